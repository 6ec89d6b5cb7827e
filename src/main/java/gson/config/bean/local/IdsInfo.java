/*
 * Describes one platform serving a zone: its platform id and id string, rotation priority and
 * percent, request interval, show time, a request-limit string, close-button position and size, an
 * ensure flag, failure and retry counts, and nested VirIds.
 */
package gson.config.bean.local;

import java.util.List;

public class IdsInfo {
    private int platformId;
    /**
     * The tests give this as two comma-separated ids, the second being a placement; when the
     * second part is empty, the Mimo adapters refuse to request.
     */
    private String idVals;
    private int priority;
    private double percent;
    private double reqInter;
    private double banShowTime;
    /**
     * A comma-separated list; the tests use four numbers such as "2,0,1,0", and "0,0,0,0" leaves
     * requests unlimited.
     */
    private String timesLimit;
    private int clsBtnPosition;
    private int clsBtnSize;
    private int ensure;
    private int maxReqFailTimes;
    private int retryTimes;
    private List<VirIds> virIds;

    public int getPlatformId() {
        return platformId;
    }

    public String getIdVals() {
        return idVals;
    }

    public int getPriority() {
        return priority;
    }

    public double getPercent() {
        return percent;
    }

    public double getReqInter() {
        return reqInter;
    }

    public double getBanShowTime() {
        return banShowTime;
    }

    public String getTimesLimit() {
        return timesLimit;
    }

    public int getClsBtnPosition() {
        return clsBtnPosition;
    }

    public int getClsBtnSize() {
        return clsBtnSize;
    }

    public int getEnsure() {
        return ensure;
    }

    public int getMaxReqFailTimes() {
        return maxReqFailTimes;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public List<VirIds> getVirIds() {
        return virIds;
    }
}
