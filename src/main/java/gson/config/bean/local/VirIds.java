/*
 * Pairs a virtual id string with the numeric id of its platform.
 */
package gson.config.bean.local;

public class VirIds {
    private String virId;
    private int platformId;

    public String getVirId() {
        return virId;
    }

    public int getPlatformId() {
        return platformId;
    }
}
