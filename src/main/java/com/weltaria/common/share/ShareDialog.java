/*
 * Shows a list dialog of share targets and fires an ACTION_SEND-style intent for the entry the
 * user taps. The constructor fills the target list once, with entries for specific packages found
 * installed plus a final "more" entry that has no package. show2 stores the text and image and
 * binds the list through ShareTargetAdapter. onTargetClicked shapes the intent from the chosen
 * entry's label resource and sends it to a fixed activity, except for "more", which leaves the
 * system to pick the receiver. Label resource ids serve as each target's identity throughout.
 */
package com.weltaria.common.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

	/**
	 * The title ids double as target identities, compared by value in onTargetClicked to choose
	 * the intent shape.
	 */
	static final int shareSinaTitle = R.string.share_sina;
	static final int shareSinaIcon = R.drawable.ssdk_oks_classic_sinaweibo;
	static final int shareWechatTitle = R.string.share_wechat;
	static final int shareWechatIcon = R.drawable.ssdk_oks_classic_wechat;
	static final int shareMomentsTitle = R.string.share_moments;
	static final int shareMomentsIcon = R.drawable.ssdk_oks_classic_wechatmoments;
	static final int shareFacebookTitle = R.string.share_facebook;
	static final int shareFacebookIcon = R.drawable.ssdk_oks_classic_facebook;
	static final int shareTwitterTitle = R.string.share_twitter;
	static final int shareTwitterIcon = R.drawable.ssdk_oks_classic_twitter;
	static final int shareMoreTitle = R.string.share_more;
	static final int shareMoreIcon = R.drawable.logo_more;
	
	
	/**
	 * Scratch reference used while buildTargets creates entries; afterwards it holds the last
	 * entry added, the "more" one.
	 */
	ShareTarget currentTarget;
	/**
	 * The same list is given to the adapter, so a dialog position "which" indexes it directly;
	 * entries keep the order buildTargets adds them.
	 */
	List<ShareTarget> targets = new ArrayList<ShareTarget>();
	/**
	 * shareText, shareImageUri and context are set by show2, so onTargetClicked depends on show2
	 * having run first.
	 */
	String shareText;
	Uri shareImageUri;
	Context context;
	/**
	 * Entries added by buildTargets all carry package and activity names, except the "more" entry,
	 * which leaves both null.
	 */
	class ShareTarget{
		String packageName;
		String activityName;
		int iconRes;
		int labelRes;
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getActivityName() {
			return activityName;
		}
		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}
		public int getLabelRes() {
			return labelRes;
		}
		public void setLabelRes(int labelRes) {
			this.labelRes = labelRes;
		}
		public int getIconRes() {
			return iconRes;
		}
		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}
	} 
	/**
	 * Builds the list once; buildTargets never clears it, so calling it again appends a second
	 * copy of every entry.
	 */
	public ShareDialog() {
		buildTargets();
	}
	
	/**
	 * The title argument becomes the shared text, not the dialog title, which always comes from
	 * R.string.share_title. The cancel button's null listener just dismisses the dialog.
	 */
	public void show2(Context context, String title,Uri image){
		this.context = context;
		this.shareText = title;
		this.shareImageUri = image;
		ShareTargetAdapter adp = new ShareTargetAdapter(context, targets);
		
		DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTargetClicked(which);
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		builder
		.setTitle(R.string.share_title)
		.setNegativeButton(R.string.cancel, null)
		.setAdapter(adp, clk)
		.show();
	}
	
	/**
	 * An image is attached only when one was given and the entry's label is none of the WeChat,
	 * "more" or Facebook titles; otherwise a text/plain send carries only the text. For example, a
	 * non-null image with the shareWechatTitle entry drops the image. The shareTwitterTitle entry
	 * gets a single-stream ACTION_SEND; any other image case gets ACTION_SEND_MULTIPLE with a
	 * one-element Uri list.
	 */
	public void onTargetClicked(int which){
		Intent intent;
		if(shareImageUri != null && shareWechatTitle != targets.get(which).getLabelRes() &&
				shareMoreTitle != targets.get(which).getLabelRes() && 
				shareFacebookTitle != targets.get(which).getLabelRes()){
			if(shareTwitterTitle == targets.get(which).getLabelRes()){
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
			}else{
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("image/*");
				ArrayList<Uri> image = new ArrayList<Uri>();  
				image.add(shareImageUri);
				// For the shareMomentsTitle entry, the text travels under the "Kdescription" extra
				// instead of EXTRA_TEXT.
				if(shareMomentsTitle == targets.get(which).getLabelRes()){
					intent.putExtra("Kdescription", shareText);
				}else{
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				intent.putExtra(Intent.EXTRA_STREAM, image); 
			}
		}else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
		}
		// setFlags replaces any earlier flags; NEW_TASK lets startActivity work when the stored
		// context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(shareMoreTitle != targets.get(which).getLabelRes()){
			try{
				// Only used to check whether the target app is installed
				try {
					// The check runs at tap time, so a package removed after the dialog was built
					// still gets the toast instead of a launch attempt.
					context.createPackageContext(targets.get(which).getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					UserApp.showToast(context, context.getString(R.string.no_app));
					return;
				}
				ComponentName componentName;
				// An explicit component pins the fixed activity class; if that class cannot be
				// resolved, ActivityNotFoundException leads to the same toast as a missing
				// package.
				componentName = new ComponentName(targets.get(which).getPackageName(), targets.get(which).getActivityName());
				intent.setComponent(componentName);
				context.startActivity(intent);
			}catch(ActivityNotFoundException e){
				UserApp.showToast(context, context.getString(R.string.no_app));
				return;
			}
		}else{
			// The "more" entry has no package or activity names, so the intent is launched without
			// a component and the system resolves the receiver.
			context.startActivity(intent);
		}
	}
	
	/**
	 * The first package contributes two entries that share one package name but use different
	 * activities, so each of them is identified by its label rather than its package.
	 */
	public void buildTargets(){
		if(UserApp.checkInstallPkg(null, "com.tencent.mm")){
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(shareWechatTitle);
			currentTarget.setIconRes(shareWechatIcon);
			currentTarget.setPackageName("com.tencent.mm");
			currentTarget.setActivityName("com.tencent.mm.ui.tools.ShareImgUI");
			targets.add(currentTarget);
			
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(shareMomentsTitle);
			currentTarget.setIconRes(shareMomentsIcon);
			currentTarget.setPackageName("com.tencent.mm");
			currentTarget.setActivityName("com.tencent.mm.ui.tools.ShareToTimeLineUI");
			targets.add(currentTarget);
		}
		if(UserApp.checkInstallPkg(null, "com.sina.weibo")){
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(shareSinaTitle);
			currentTarget.setIconRes(shareSinaIcon);
			currentTarget.setPackageName("com.sina.weibo");
			currentTarget.setActivityName("com.sina.weibo.EditActivity");
			targets.add(currentTarget);
		}
		if(UserApp.checkInstallPkg(null, "com.twitter.android")){
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(shareTwitterTitle);
			currentTarget.setIconRes(shareTwitterIcon);
			currentTarget.setPackageName("com.twitter.android");
			currentTarget.setActivityName("com.twitter.android.composer.TextFirstComposerActivity");
			targets.add(currentTarget);
		}
		// Appended unconditionally, so the list always has at least this one entry and is never
		// empty.
		currentTarget = new ShareTarget();
		currentTarget.setLabelRes(shareMoreTitle);
		currentTarget.setIconRes(shareMoreIcon);
		targets.add(currentTarget);
	}
	
	/**
	 * Passes layout resource 0 to the superclass because getView builds every row in code;
	 * convertView is not reused, so each call creates a new row.
	 */
	static class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {
		
		private Context context;
		private List<ShareTarget> targets;
		public ShareTargetAdapter(Context context,
				List<ShareTarget> objects) {
			super(context, 0, objects);
			this.context = context;
			this.targets = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareTarget item = targets.get(position);

            RelativeLayout relativeLayout = new RelativeLayout(context);
            
            ImageView imageView = new ImageView(context);

            // The icon size is 60 raw pixels, while all margins are converted from dp through
            // CommonUtil.dip2px.
            RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(60,60);
            lp01.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp01.addRule(RelativeLayout.CENTER_VERTICAL);
            lp01.leftMargin = CommonUtil.dip2px(context, 20);
            lp01.topMargin = CommonUtil.dip2px(context, 15);
            lp01.bottomMargin = CommonUtil.dip2px(context, 15);
            
            String texts = context.getString(item.getLabelRes());
            int res = item.getIconRes();
            imageView.setLayoutParams(lp01);
            imageView.setBackgroundResource(res);
            // The icon's drawable id doubles as the view id so the text can be placed RIGHT_OF it;
            // it only needs to be unique within the row.
            imageView.setId(res);
            
            relativeLayout.addView(imageView,lp01);

        
            TextView textview = new TextView(context);
            RelativeLayout.LayoutParams lp02 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp02.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            lp02.addRule(RelativeLayout.CENTER_VERTICAL);
            lp02.leftMargin = CommonUtil.dip2px(context, 10);
            textview.setLayoutParams(lp02);
            textview.setTextColor(Color.parseColor("#333333"));
            // setTextSize(float) interprets 18 in sp units.
            textview.setTextSize(18);
            textview.setText(texts);
            relativeLayout.addView(textview,lp02);
			return relativeLayout;
		}
	}
	
	
	
}
