/*
 * A RelativeLayout whose intercept flag, when set, makes onInterceptTouchEvent return true, so
 * touches stop reaching its children and go to this layout instead; when unset, normal dispatch
 * applies.
 */
package com.jh.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MimoNativeInterceptView extends RelativeLayout {
    public MimoNativeInterceptView(Context context) {
        super(context);
    }

    private boolean intercept;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (intercept) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean isIntercept() {
        return intercept;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }
}
