/*
 * Base for dialogs built from a subclass layout. The constructor inflates getLayoutId() and
 * creates the AlertDialog at once, and show runs the onStart hook before displaying it. The
 * callback comes from the optional DialogConfig and is null without one.
 */
package com.weltaria.common.policy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BasePolicyDialog {

    public interface DialogCallback {
        boolean onClick(int viewId, int which);

        void onHandled();
    }

    public static class DialogConfig {
        final DialogCallback callback;

        public DialogConfig(DialogCallback callback) {
            this.callback = callback;
        }
    }

    protected Context ctx;
    protected DialogCallback callback;
    protected AlertDialog alertDialog;

    public BasePolicyDialog(Context ctx, DialogConfig dialogConf) {
        this.ctx = ctx;
        this.callback = dialogConf == null ? null : dialogConf.callback;
        // Built in the constructor, so the subclass's getLayoutId and isCancelable run before its
        // own field initializers and constructor body; overrides must not depend on subclass
        // fields.
        alertDialog = new AlertDialog.Builder(ctx)
                .setView(createView(ctx))
                .setCancelable(isCancelable())
                .create();
    }

    protected abstract int getLayoutId();

    public View createView(Context ctx) {
        return LayoutInflater.from(ctx).inflate(getLayoutId(), null);
    }

    protected Activity getActivity() {
        // Null when the dialog was given a context that is not an Activity.
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    protected int getOrientation() {
        return ctx.getResources().getConfiguration().orientation;
    }

    protected boolean isCancelable() {
        return true;
    }

    protected void onStart() {
    }

    public void show() {
        // The hook runs before the dialog appears, on every show.
        onStart();
        alertDialog.show();
    }

    public void dismiss() {
        alertDialog.dismiss();
    }
}
