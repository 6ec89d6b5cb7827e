/*
 * Lays out a Huawei native feed ad inside the Cocos2dx ad container, using the info, sizes and
 * rect/color helpers held by the base controller. The new big style pads the ad's parent view to
 * the game's picture rect and places the media view, action button and title relative to it. The
 * old big style lets the media fill the parent and hides the text views. Both styles then attach
 * the parent view, track the show and wire clicks. Small and small-video slots only log an error.
 */
package com.weltaria.game.feed.show;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.game.feed.Cocos2dxAdsViewHelper;
import com.weltaria.game.feed.FeedAdsCommonFun;

public class HWController extends BaseController{

    @Override
    protected void showNewBigAds() {
        UserApp.LogD(TAG,"添加广告View"+", Huawei广告-新版本");
        // Picture rect from the game; its left/top become the origin that every child position
        // below is measured from.
        FrameLayout.LayoutParams layoutParams = gameRectUtils.getAdsViewLayoutParams(Cocos2dxAdsViewHelper.VNPicture);
        int left = layoutParams.leftMargin;
        int top = layoutParams.topMargin;

        // Padding parent_view by the picture origin lets children use picture-relative margins.
        // Example: a picture at (40, 100) gives padding (40, 100), so the media view's margins
        // 40-40 and 100-100 are both 0.
        info.parent_view.setPadding(left, top,0,0);
        ViewGroup mediaView = info.media_view;
        if(info.isCompanyAds("huawei")){

            RelativeLayout.LayoutParams mvLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
            mvLayoutParams.leftMargin = (layoutParams.leftMargin - left);
            mvLayoutParams.topMargin =  (layoutParams.topMargin - top);
            mediaView.setLayoutParams(mvLayoutParams);

            addAdText(ctx, mediaView);

            // Action button and title are laid out only for showType 2 or 3; other types show the
            // media view alone.
            if(info.showType == 2 || info.showType == 3){

                View iconView = info.icon_view;
                TextView title = info.title_view;
                TextView desc = info.sub_title_view;
                Button action = info.active_view;

                FrameLayout.LayoutParams iconLayoutParams = gameRectUtils.getIconLayout(ctx);
                FrameLayout.LayoutParams actionLayoutParams = gameRectUtils.getActionLayout();
                if(action != null){
                    mvLayoutParams = new RelativeLayout.LayoutParams(actionLayoutParams.width, actionLayoutParams.height);
                    // The action rect is converted to picture-relative margins: an action at (300,
                    // 500) with the picture at (40, 100) gets margins (260, 400).
                    mvLayoutParams.leftMargin = (actionLayoutParams.leftMargin - left);
                    mvLayoutParams.topMargin =  (actionLayoutParams.topMargin - top);

                    int bgColor = gameColorUtil.getAdsViewRect(Cocos2dxAdsViewHelper.VBCAction);
                    action.setBackgroundDrawable(FeedAdsCommonFun.getActionBackground(bgColor));
                    int color = gameColorUtil.getAdsViewRect(Cocos2dxAdsViewHelper.VCAction);
                    action.setTextColor(color);
                    action.setPadding(0,0, 0,0);
                    action.setLayoutParams(mvLayoutParams);
                    String btnTxt = info.getClickButtonTxt(ctx);
                    action.setText(btnTxt);
                    action.setTextSize(10);
                }

                if(title != null){
                    int iconWidth = 0;
                    if(iconView != null){//有图标的情况下 才减去图标的位置
                        iconWidth = iconLayoutParams.width;
                    }
                    // getTitleLayout receives the icon width, which is 0 when there is no icon
                    // view, and the action width.
                    FrameLayout.LayoutParams titleLayoutParams = gameRectUtils.getTitleLayout(ctx, iconWidth, (actionLayoutParams.width));
                    int rightPad = gameRectUtils.getAdsViewRect(Cocos2dxAdsViewHelper.VNFooter);
                    // The title is narrowed by 10 dp, shifted to picture-relative x, and given the
                    // action's top so it sits on the button's row.
                    titleLayoutParams.width -= ((int)CommonUtil.dip2px(ctx, 10));
                    titleLayoutParams.leftMargin = (titleLayoutParams.leftMargin - left) ;
                    titleLayoutParams.topMargin =  (actionLayoutParams.topMargin - top);
                    title.setLayoutParams(titleLayoutParams);
                    int titleColor = gameColorUtil.getAdsViewRect(Cocos2dxAdsViewHelper.VCTitle);
                    title.setTextColor(titleColor);
                    // addView below needs title to have no parent, as Android throws
                    // IllegalStateException for a child that already has one.
                    removeView(title);
                    info.parent_view.addView(title);
                    title.getPaint().setFakeBoldText(true);
                    // Single line at 14 sp, bold, ending with an ellipsis when the text is too
                    // long.
                    title.setSingleLine();
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    title.setMaxEms(30);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setMaxLines(1);
                }
            }

        }
        // Runs for every ad, Huawei or not: parent_view is attached at the controller's width ×
        // height, then the show is tracked on the container and clicks are wired to it.
        cocos2dxAdsView.addView(info.parent_view, new RelativeLayout.LayoutParams(width, height));
        info.trackShow(cocos2dxAdsView);
        addAdsClickListener(info, cocos2dxAdsView,cocos2dxAdsView);
    }

    @Override
    protected void showOldBigAds() {
        UserApp.LogD(TAG,"添加广告View"+", huawei广告");
        ViewGroup mediaView = info.media_view;
        View iconView = info.icon_view;
        TextView title = info.title_view;
        TextView desc = info.sub_title_view;
        Button action = info.active_view;
        if(info.isCompanyAds("huawei")){
            int padding = (int) CommonUtil.dip2px(ctx, 8);
            // Old style: media fills parent_view and title, action and description are hidden, so
            // only the image shows.
            RelativeLayout.LayoutParams mvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.MATCH_PARENT);
            mediaView.setLayoutParams(mvLayoutParams);
            if(title != null)
                title.setVisibility(View.GONE);
            if(action != null) action.setVisibility(View.GONE);
            if(desc != null) desc.setVisibility(View.GONE);
        }
        //默认设置成白色
        cocos2dxAdsView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Same attach, track and click order as the new style, on a container whose background was
        // just set.
        cocos2dxAdsView.addView(info.parent_view, new RelativeLayout.LayoutParams(width, height));
        info.trackShow(cocos2dxAdsView);
        addAdsClickListener(info,cocos2dxAdsView,cocos2dxAdsView);
    }

    @Override
    protected void showSmallAds() {
        // Small ads only log an error; nothing is added to the container.
        UserApp.LogE(TAG,"不支持小图广告位");

    }

    @Override
    protected void showSmallVideoAds() {
        // Small video slots are likewise only logged, so no ad view appears.
        UserApp.LogE(TAG,"不支持豆腐块视频广告位");

    }
}
