/* Stand-in for the WeChat SDK's media message as ShareSDK hands it on (not served by any registry). */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public Object mediaObject;
}
