/* Stand-in for the WeChat SDK's app-extend media object as ShareSDK hands it on (not served by any registry). */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public String extInfo;
}
