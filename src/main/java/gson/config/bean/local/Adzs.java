/*
 * Holds the settings of one ad zone: its type and key, ids and version, accepted types and size,
 * timing values, close-button and splash options, and two lists, one of VirIds and one of IdsInfo
 * entries for the platforms that serve the zone. Values are read through getters only. Timings are
 * doubles, so fractions such as 0.5 can be given.
 */
package gson.config.bean.local;

import java.util.List;

public class Adzs {
    /**
     * Zone kind; the tests pair 0 with banner, 1 with interstitial, 2 with splash, 3 with native
     * and 4 with video zone keys.
     */
    private int zoneType;
    private String zkey;
    private String adzId;
    private int jhType;
    private String jhId;
    private String adzVer;
    private String zoneSize;
    private String acceptType;
    private double rotaTimeout;
    private double reqTimeout;
    private double spaceTime;
    /**
     * In the show-rule tests a delayTime of 2 holds interstitials until 120 s of play, while a
     * spaceTime of 20 leaves a 20 s video wait after a close.
     */
    private double delayTime;
    private double dayDelayTime;
    private int closeBtn;
    private double banRefreshTime;
    private double banCloseTime;
    private double countDown;
    private int splaClickSkip;
    private double splaMaxShowTm;
    private List<VirIds> virIds;
    private List<IdsInfo> idsInfo;

    public int getZoneType() {
        return zoneType;
    }

    public String getZkey() {
        return zkey;
    }

    public String getAdzId() {
        return adzId;
    }

    public int getJhType() {
        return jhType;
    }

    public String getJhId() {
        return jhId;
    }

    public String getAdzVer() {
        return adzVer;
    }

    public String getZoneSize() {
        return zoneSize;
    }

    public String getAcceptType() {
        return acceptType;
    }

    public double getRotaTimeout() {
        return rotaTimeout;
    }

    public double getReqTimeout() {
        return reqTimeout;
    }

    public double getSpaceTime() {
        return spaceTime;
    }

    public double getDelayTime() {
        return delayTime;
    }

    public double getDayDelayTime() {
        return dayDelayTime;
    }

    public int getCloseBtn() {
        return closeBtn;
    }

    public double getBanRefreshTime() {
        return banRefreshTime;
    }

    public double getBanCloseTime() {
        return banCloseTime;
    }

    public double getCountDown() {
        return countDown;
    }

    public int getSplaClickSkip() {
        return splaClickSkip;
    }

    public double getSplaMaxShowTm() {
        return splaMaxShowTm;
    }

    public List<VirIds> getVirIds() {
        return virIds;
    }

    public List<IdsInfo> getIdsInfo() {
        return idsInfo;
    }
}
