/*
 * Robolectric checks of three screens: the privacy dialog's link handling and its countdown-gated
 * not-allow button, the share dialog's target list and the intents it starts, and
 * WXEntryActivity's handling of WeChat commands. The package manager shadow is set up first where
 * installed packages or launcher entries decide what the code offers or opens. Results are read
 * through shadows: the latest dialog, the next started activity and the latest toast.
 */
package com.weltaria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotix.lbxpt.mi.wxapi.WXEntryActivity;
import com.weltaria.common.policy.ui.BasePolicyDialog;
import com.weltaria.common.policy.ui.dialog.PrivacyAlertDialog;
import com.weltaria.common.share.ShareDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void privacyDialogShowsContentAndReportsEachButton() {
        List<String> urls = new ArrayList<>();
        List<Integer> clicks = new ArrayList<>();
        BasePolicyDialog.DialogConfig config = new BasePolicyDialog.DialogConfig(new BasePolicyDialog.DialogCallback() {
            @Override
            public boolean onClick(int viewId, int which) {
                // Records the which value of every callback, in call order.
                clicks.add(which);
                return false;
            }

            @Override
            public void onHandled() {
            }
        });
        // The content is HTML. The dialog shows it as text with the tags stripped and keeps the
        // link as a span.
        PrivacyAlertDialog dialog = new PrivacyAlertDialog(activity, config, urls::add,
                "请阅读<a href=\"https://example.org/privacy\">隐私政策</a>", null, "subtitle", null);
        dialog.show();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        TextView content = shown.findViewById(R.id.contentT);
        assertEquals("请阅读隐私政策", content.getText().toString());
        Spanned text = (Spanned) content.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // URLSpan's own onClick would start a view intent, so only the other clickable spans
            // are clicked. One of them hands the href to urls::add.
            if (!(span instanceof URLSpan)) {
                span.onClick(content);
            }
        }
        assertEquals("https://example.org/privacy", urls.get(0));

        TextView notAllow = shown.findViewById(R.id.alert_notAllow);
        notAllow.performClick();
        // The first not-allow click starts a five-second countdown shown in the label and disables
        // the button. Each idle second lowers the number.
        assertEquals("不同意(5)", notAllow.getText().toString());
        assertFalse(notAllow.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("不同意(4)", notAllow.getText().toString());
        // Five more seconds run past zero, so the plain label returns and the button is enabled
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("不同意", notAllow.getText().toString());
        assertTrue(notAllow.isEnabled());
        notAllow.performClick();
        shown.findViewById(R.id.alert_confirm).performClick();
        // Three callbacks arrive across the two not-allow clicks and the confirm click. The test
        // fixes their order, not which click sent each one.
        assertEquals(List.of(-1, 1, 0), clicks);
    }

    private ListView showShareList(ShareDialog share, Uri image) {
        share.show2(activity, "my score", image);
        // Idling lets anything show2 posted to the main looper run before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    @Test
    public void shareDialogListsInstalledTargetsAndStartsTheirIntents() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // With the WeChat package installed, the list offers two WeChat targets plus a generic
        // one: three rows.
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        ShareDialog share = new ShareDialog();
        ListView list = showShareList(share, Uri.parse("file:///sdcard/shot.png"));
        assertEquals(3, list.getAdapter().getCount());
        String[] labels = {"微信", "朋友圈", "更多"};
        for (int i = 0; i < labels.length; i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
            // Child 1 of each row is its label.
            assertEquals(labels[i], ((TextView) row.getChildAt(1)).getText().toString());
        }

        share.onTargetClicked(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Target 0 goes straight to WeChat's image-share screen, with the text as EXTRA_TEXT.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), sent.getComponent());
        assertEquals("my score", sent.getStringExtra(Intent.EXTRA_TEXT));

        share.onTargetClicked(2);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Target 2 is a plain-text send with no component, so any app that handles ACTION_SEND may
        // take it.
        assertNull(sent.getComponent());

        shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
        share.onTargetClicked(1);
        // Installation is checked again at click time: after removal, target 1 starts nothing and
        // shows a toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("没有安装该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatEntryOpensTheGameAndShowsTheMessage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = activity.getPackageName();
        info.activityInfo.name = "com.norrotix.lbxpt.mi.GameActivity";
        // Registers the app's launcher entry so the package manager can resolve it to
        // GameActivity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);

        Intent fromWx = new Intent().putExtra(WechatHandlerActivity.KEY_COMMAND_TYPE, WechatHandlerActivity.COMMAND_GETMESSAGE_FROM_WX);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWx).create().get();
        // Command 3 makes the entry activity start the game's launcher activity.
        assertEquals("com.norrotix.lbxpt.mi.GameActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        Intent showWx = new Intent().putExtra(WechatHandlerActivity.KEY_COMMAND_TYPE, WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX)
                .putExtra(WechatHandlerActivity.KEY_EXT_INFO, "level=3");
        Robolectric.buildActivity(WXEntryActivity.class, showWx).create();
        // Command 4 shows the ext info text as a toast.
        assertEquals("level=3", ShadowToast.getTextOfLatestToast());
    }
}
