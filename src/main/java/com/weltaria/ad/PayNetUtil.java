/*
 * Sends form-encoded POST requests through a shared Volley queue and turns each reply into a
 * PayCallback result. The reply is parsed with Gson into PayBeanOut, and only an errcode of "200"
 * counts as success; network errors map to -1 and parse errors to -2. getEncryptionData separately
 * joins a map into a key=value string.
 */
package com.weltaria.ad;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PayNetUtil {

    public static void post(Context context, String url, final Map<String, String> params, final PayCallback callback){
        // params must be non-null here, since toString is called on it before the request is
        // built.
        log("开始请求：url：" + url +" params:" + params.toString());
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseStr) {
                log("请求成功：response：" + responseStr);
                try {
                    PayBeanOut payBeanOut = new PayBeanOut();
                    Gson gson= new Gson();
                    payBeanOut = gson.fromJson(responseStr, PayBeanOut.class);
                    // Comparing from the constant side keeps a null errcode on the onFail path; a
                    // null payBeanOut, which Gson returns for an empty body, throws here and
                    // reaches the catch as -2.
                    if("200".equals(payBeanOut.getErrcode())){
                        callback.onSuccess(payBeanOut);
                    }else{
                        // Any other server errcode is passed through unchanged, paired with a
                        // fixed message.
                        callback.onFail(payBeanOut.getErrcode(),"数据解析异常");
                    }
                }catch (Exception e){
                    log("解析报错:"+e.getMessage());
                    callback.onFail("-2","数据解析异常");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != error) {
                    log("onErrorResponse:"+error.getMessage());
                }
                // Every Volley error, including the ten-second timeout, reports -1 whether or not
                // error is null.
                callback.onFail("-1","请求出错");
            }
        };
        HeaderStringComRequest comRequest = new HeaderStringComRequest(
                Request.Method.POST,
                url,
                params,
                responseListener,
                errorListener
        );
        VolleySingleton.getInstance(context).getRequestQueue().add(comRequest);
    }

    /**
     * 将参数拼接成 key=value&key=value 形式
     */
    public static String getEncryptionData(Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        Set<Entry<String, String>> entrySet = params.entrySet();
        for (Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value)
                    .append("&");
        }
        // Each entry ends with &, so the last & is always the trailing one, and an empty map
        // yields an empty string. Example: {a=1, b=2} becomes "a=1&b=2", in the map's iteration
        // order, with keys and values appended unencoded.
        int lastAmp = sb.lastIndexOf("&");
        if (lastAmp >= 0) {
            sb.delete(lastAmp, sb.length());
        }
        return sb.toString();
    }

    /**
     * 封装的 请求类
     */
    private static class HeaderStringComRequest extends StringRequest {
        public final static int TIME_OUT = 10 * 1000;
        private Map<String, String> map;

        public HeaderStringComRequest(int method, String url,
                               Map<String, String> params,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.map = params;
            // Timeout 10000 ms, zero retries, backoff 1.0: one attempt only.
            setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 0, 1.0f));
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // A null map falls back to Volley's default, which returns null and so sends no body.
            if (map != null) {
                return map;
            }
            return super.getParams();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headersMap = new HashMap<>();
            headersMap.put("Content-Type", "application/x-www-form-urlencoded");
            return headersMap;
        }
    }

    public static void log(String msg) {
        Log.d("DBT-PayNet",msg);
    }

}
