package com.norrotix.lbxpt.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.weltaria.common.UserApp;
import com.weltaria.common.policy.ui.BasePolicyDialog;
import com.weltaria.common.policy.ui.dialog.PrivacyAlertDialog;
import com.weltaria.common.share.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's part: the app starts from the manifest, the game's Activity opens and uses the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {
    }

    private static void print(String what) {
        System.out.println("[game] " + what);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        print("application started: " + UserApp.curApp().getClass().getName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        new PrivacyAlertDialog(game, new BasePolicyDialog.DialogConfig(new BasePolicyDialog.DialogCallback() {
            @Override
            public boolean onClick(int viewId, int which) {
                print("privacy dialog answered " + which);
                return which == 0;
            }

            @Override
            public void onHandled() {
                print("privacy dialog handled");
            }
        }), url -> print("privacy link " + url),
                "<p>Please read our <a href=\"https://example.org/privacy\">privacy policy</a>.</p>", null, null, null).show();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(com.weltaria.common.R.id.alert_confirm).performClick();

        ShareDialog share = new ShareDialog();
        share.show2(game, "I scored 1200 points!", null);
        idle();
        ListView targets = ShadowAlertDialog.getLatestAlertDialog().getListView();
        print("share targets: " + targets.getAdapter().getCount());
        share.onTargetClicked(targets.getAdapter().getCount() - 1);
        print("share started " + shadowOf(game).getNextStartedActivity());
    }
}
