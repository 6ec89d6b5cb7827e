/* Stand-in for Xiaomi's mediation ad SDK (not served by any registry). */
package com.xiaomi.ad.mediation;

public class MMAdError {
    public static final int LOAD_FAILED = -100;

    public int errorCode;
    public String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
