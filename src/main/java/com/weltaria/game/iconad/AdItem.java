/*
 * Holds one icon ad's configuration and decides whether it can be shown. Its per-day and lifetime
 * show counts are stored as integers in the app's shared preferences, under keys built from the
 * slot key and the ad name. canShow checks the daily count, then the lifetime count, then that the
 * needed material file exists in the slot's folder under the external cache directory. AdSlot
 * advances and resets the counters, so the slot key and name must be set before any count is read
 * or written.
 */
package com.weltaria.game.iconad;

import android.text.TextUtils;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.DataEncoder;
import com.weltaria.game.GameActHelper;

import java.io.File;
import java.util.List;

public class AdItem {

    public void setDailyLimit(int dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public void setTotalLimit(int totalLimit) {
        this.totalLimit = totalLimit;
    }

    /**
     * 每天最多展示次数
     */
    private int dailyLimit;

    /**
     * 总共能展示多少次
     */
    private int totalLimit;

    /**
     * 广告名
     */
    private String name;
    /**
     * 小图URL地址
     */
    private String iconName;
    /**
     * 大图URL地址
     */
    private String imageName;
    /**
     * 缓存的素材文件
     */
    private List<String> materials;
    /**
     * 点击广告后打开的目标
     */
    private String target;
    /**
     * 广告所在位置
     */
    private String slotKey;

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
    public String getIconName() {
        return iconName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    public String getImageName() {
        return imageName;
    }

    public void setMaterials(List<String> materials) {
        this.materials = materials;
    }
    public List<String> getMaterials() {
        return materials;
    }

    public void setTarget(String target) {
        this.target = target;
    }
    public String getTarget() {
        return target;
    }

    public void setSlotKey(String slotKey){
        this.slotKey = slotKey;
    }

    private String buildKeyPrefix(){
        // Both the slot key and the name go into the key, so ads with the same name in different
        // slots keep separate counts.
        return "dbt_icon_ads_" + slotKey + "_" + this.name;
    }

    public void resetDayCount(){
        String dayKey = buildKeyPrefix() + "_day_count";
        UserApp.curApp().setSharePrefParamIntValue(dayKey, 0);
    }

    /**
     * Reads the stored count, adds one and writes it back; a missing key counts as 0, so the first
     * call stores 1.
     */
    public void incrementDayCount(){
        int count = getDayCount();
        count++;

        String dayKey = buildKeyPrefix() + "_day_count";
        UserApp.curApp().setSharePrefParamIntValue(dayKey, count);
    }

    public int getDayCount(){
        String dayKey = buildKeyPrefix() + "_day_count";
        int count = UserApp.curApp().getSharePrefParamIntValue(dayKey, 0);
        return count;
    }

    /**
     * Checks run in order: daily limit, lifetime limit, then material file. Because dayCount
     * starts at 0, a dailyLimit left at 0 already blocks the ad. type selects the material: 1
     * needs the large image and 0 needs the icon.
     */
    public boolean canShow(int type){
        int dayCount = getDayCount();
        log("每天次数限制，每天总次数:"+this.dailyLimit+"，当前次数:"+dayCount);
        if(dayCount >= this.dailyLimit) return false;
        if(isTotalLimitReached()) return false;
        String materialRootPath = GameActHelper.getExternalCacheDirPathStatic()+this.slotKey + File.separator;
        if(!checkMaterials(materialRootPath, type)) return false;

        return true;
    }

    private boolean isTotalLimitReached(){
        int total = getTotalCount();
        log("总次数限制，总次数:"+this.totalLimit+"，当前次数:"+total);
        // A totalLimit of 0 or less means no lifetime cap; e.g. with a limit of 10, the ad is
        // blocked once 10 shows are recorded.
        return this.totalLimit > 0 && total >= this.totalLimit;
    }

    public int getTotalCount(){
        String totalKey = buildKeyPrefix() + "_total";
        int count = UserApp.curApp().getSharePrefParamIntValue(totalKey, 0);
        return count;
    }

    public void incrementTotal(){
        int count = getTotalCount();
        count++;

        String totalKey = buildKeyPrefix() + "_total";
        UserApp.curApp().setSharePrefParamIntValue(totalKey, count);
    }

    /**
     * 检查icon和image素材是否存在
     * @return true:所需素材存在  false:所需素材缺失
     */
    public boolean checkMaterials(String rootPath, int type){
        boolean iconExists = materialExists(rootPath, iconName);
        boolean imageExists = materialExists(rootPath, imageName);
        log("检查"+type+"类型广告素材，icon是否存在:"+iconExists+",大图是否存在:"+imageExists);
        // Only the material for the requested type is required; any other type passes whatever
        // files exist.
        if(type==1 && !imageExists){
            return false;
        }
        if(type==0 && !iconExists){
            return false;
        }
        return true;
    }

    /**
     * The file name is the name passed through DataEncoder.encode, plus ".png". If encoding
     * throws, null is returned.
     */
    public String buildMaterialPath(String rootPath, String name) {
        String decodeName;
        try {
            decodeName = DataEncoder.encode(name);
            String materialPath = rootPath + decodeName + ".png";
            return materialPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean materialExists(String rootPath, String name) {
        // An empty or null name counts as missing. A null path from buildMaterialPath makes the
        // File constructor throw, which is caught and also reported as missing.
        if (TextUtils.isEmpty(name)) return false;
        try {
            String matchname = buildMaterialPath(rootPath, name);
            File file = new File(matchname);
            if (file != null && file.exists()) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        // This text is what the log lines use to identify the ad.
        return name+"广告";
    }

    private final void log(String msg){
        UserApp.LogD("DBT-IconAdsView", slotKey + "位置, " + name + "广告, " + msg);
    }
}
