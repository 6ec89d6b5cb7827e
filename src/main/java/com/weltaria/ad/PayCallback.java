/*
 * Reports a pay request's outcome: parsed reply, or error code and message.
 */
package com.weltaria.ad;

public interface PayCallback {
    void onSuccess(PayBeanOut out);

    void onFail(String errorCode,String error);
}
