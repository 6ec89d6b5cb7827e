/*
 * Carries one ad configuration as read-only data: a response code, app id, config version,
 * country, a detail setting string and the ad zones as a list of Adzs.
 */
package gson.config.bean.local;

import java.util.List;

public class AdzConfig {
    private String code;
    private String appId;
    private String cfgVer;
    private String country;
    private String adsUpMoreDtl;
    private List<Adzs> adzs;

    public String getCode() {
        return code;
    }

    public String getAppId() {
        return appId;
    }

    public String getCfgVer() {
        return cfgVer;
    }

    public String getCountry() {
        return country;
    }

    public String getAdsUpMoreDtl() {
        return adsUpMoreDtl;
    }

    public List<Adzs> getAdzs() {
        return adzs;
    }
}
