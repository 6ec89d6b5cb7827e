/*
 * Shows a non-cancelable privacy consent dialog whose HTML content has its links rerouted to a
 * listener, with a confirm button and a decline label that takes two taps. createView looks up the
 * views, wires the click handlers and sizes the layout from the screen metrics; the width computed
 * there is applied to the window when the dialog shows. The first tap on the decline label reports
 * -1 to the callback, disables the label and starts a once-per-second countdown from 5 that
 * re-enables it; a later tap reports 1, and confirm reports 0. onButtonClick dismisses only when
 * the callback's onClick returns true.
 */
package com.weltaria.common.policy.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.policy.ui.BasePolicyDialog;

public class PrivacyAlertDialog extends BasePolicyDialog {

    public interface UrlClickListener{
        void onUrlClick(String url);
    }

    private TextView contentView;
    private Button confirmButton;
    private TextView notAllowView;
    private ScrollView scrollView;
    private LinearLayout container;

    private UrlClickListener urlListener;
    protected int width;
    protected int height;
    private double ratio;

    /**
     * True until the decline label's first tap, then false, so the next tap is treated as the real
     * refusal.
     */
    private boolean countdownPending = true;
    /**
     * Seconds left before the decline label is re-enabled; confirm sets it to -1 to stop the
     * countdown.
     */
    private int countdown = 5;
    final Handler handler = new Handler();
    /**
     * Each tick decrements countdown and shows it, so from 5 the label reads 4, 3, 2, 1 a second
     * apart. At 0 it restores the plain label in grey and enables it without posting another tick.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that was queued before confirm was pressed returns here without touching the
            // label.
            if(countdown==-1)
                return;
            countdown--;
            String content = "不同意("+countdown+")";
            if(countdown<=0){
                notAllowView.setText("不同意");
                notAllowView.setTextColor(Color.parseColor("#666666"));
                notAllowView.setEnabled(true);
                return;
            }
            notAllowView.setText(content);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * title, subtitle and btnText fall back to empty defaults when null. content falls back to a
     * centred heading and is parsed as HTML by setContentHtml.
     */
    public PrivacyAlertDialog(Context ctx, BasePolicyDialog.DialogConfig dialogConf, UrlClickListener urlListener, String content, String title, String subtitle, String btnText) {
        super(ctx, dialogConf);

        if(content==null)
            content = defaultContent();

        if(title == null)
            title = defaultTitle();
        if(subtitle == null)
            subtitle = defaultSubtitle();
        if(btnText == null)
            btnText = defaultFooter();

        this.urlListener = urlListener;

        setContentHtml(content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.userprivacyalert_l;
    }

    @Override
    public View createView(Context ctx) {
        View view = super.createView(ctx);

        container = (LinearLayout)view.findViewById(R.id.alertBackgroud);
        contentView = (TextView)view.findViewById(R.id.contentT);

        confirmButton = (Button)view.findViewById(R.id.alert_confirm);
        notAllowView = (TextView)view.findViewById(R.id.alert_notAllow);
        scrollView = (ScrollView)view.findViewById(R.id.scrollV);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback the tap is ignored. Otherwise countdown is set to -1 so any
                // pending tick stops, and result code 0 is reported.
                if(callback==null)
                    return;
                countdown = -1;
                onButtonClick(v, 0);
            }
        });
        notAllowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap: shows the current countdown value, disables the label, schedules the
                // first tick one second later and reports -1. countdownPending is cleared after
                // that report, so the later, enabled tap reports 1.
                if(countdownPending){
                    String content = "不同意("+countdown+")";
                    notAllowView.setText(content);
                    notAllowView.setEnabled(false);
                    if(handler!=null) {
                        handler.postDelayed(countdownRunnable, 1000);
                    }
                    onButtonClick(v, -1);
                    countdownPending = false;
                }else {
                    if (callback == null)
                        return;
                    onButtonClick(v, 1);
                }
            }
        });

        // Sizing runs only after the views are found, because it reads and rewrites their layout
        // params.
        updateLayoutSize();
        return view;
    }


    void setContentHtml(String content) {
        contentView.setText(buildHtmlText(content));
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Lays a ClickableSpan over the same range, with the same flags, as the URLSpan, so a tap
     * passes the span's URL to urlListener. The original URLSpan stays in place.
     */
    private void applyUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(urlListener !=null)
                    urlListener.onUrlClick(span.getURL());
            }
        }, start, end, flags);
    }
    private CharSequence buildHtmlText(String content) {
        // FROM_HTML_MODE_COMPACT exists from API 24 (N); older versions use the single-argument
        // fromHtml.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(content);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = ssb.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            applyUrlSpan(ssb, urlSpan);
        }

        return ssb;
    }

    private String defaultContent(){
        return "<h4 style=\"text-align:center;\">温馨提示</h4>";
    }
    private String defaultTitle(){
        return "";
    }
    private String defaultSubtitle(){
        return "";
    }
    private String defaultFooter(){
        return "";
    }

    // 适配不一样的分辨率，计算对话框大小
    private void updateLayoutSize() {
        // Without an activity nothing is resized. Width is 350dp, capped to the screen width minus
        // 25dp per side; e.g. at density 2 on a 600px-wide screen, 600-100=500 is below 700, so
        // the width is 500px. Portrait height is the screen height minus 100dp per side. Landscape
        // height is the screen height minus 25dp per side, capped at the same 350dp.
        Activity act = getActivity();
        if (act != null) {
            int defWidth = dpToPx(act, 350);
            RelativeLayout.LayoutParams contentP = (RelativeLayout.LayoutParams)container.getLayoutParams(); //取控件当前的布局参数
            int screenW = getScreenWidth(act) - 2 * dpToPx(act, 25);//获得窗口宽度(减去两边宽度留白)
            if (screenW >= defWidth) {
                contentP.width = defWidth;
            } else {
                contentP.width = screenW;
            }
            if(getOrientation()==Configuration.ORIENTATION_PORTRAIT){
                int screenH = getScreenHeight(act) - 2 * dpToPx(act, 100);// 上、下100 高度留白
                contentP.height = screenH;
            }else {
                int screenH = getScreenHeight(act) - 2 * dpToPx(act, 25);// 上、下25 高度留白
                if (screenH >= defWidth) {
                    contentP.height = defWidth;
                } else {
                    contentP.height = screenH;
                }
            }
            container.setLayoutParams(contentP); //使设置好的布局参数应用到控件

            ViewGroup.LayoutParams tvP = contentView.getLayoutParams();
            // Text and button widths are fixed fractions of the container width, and the button
            // height is a fraction of the button width; e.g. a 500px container gives 388px of text
            // width and a 431px button that is 68px tall.
            tvP.width = (int)(contentP.width * 0.7769f);
            contentView.setLayoutParams(tvP);

            LinearLayout.LayoutParams btnP = (LinearLayout.LayoutParams)confirmButton.getLayoutParams();
            btnP.width = (int)(contentP.width * 0.8630f);
            btnP.height = (int)(btnP.width * 0.158f);
            confirmButton.setLayoutParams(btnP);

            // width and height are kept for the show listener, which applies width to the window.
            height = contentP.height;
            setSize(contentP.width, contentP.height);
            updateRatio(height);
        }
    }

    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Ratio is the dialog height in dp divided by 379; e.g. 758px at density 2 is 379dp, giving a
     * ratio of 1.0, which is passed to onRatioChanged.
     */
    private void updateRatio(int height) {
        int dpHeight = pxToDp(getActivity(), height);
        ratio = (dpHeight * 1.0 / 379);
        onRatioChanged((float) ratio);
    }
    /**
     * Empty hook; subclasses can override it to scale their content by the ratio.
     */
    protected void onRatioChanged(float ratio) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The show listener is set again on each start, so the window width comes from the latest
        // sizing.
        setupShowListener();
    }
    private void setupShowListener() {
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Window window = alertDialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // Only the width is overridden; the window keeps its existing height.
                params.width = width;
                window.setAttributes(params);
            }
        });
    }

    @Override
    protected boolean isCancelable() {
        // Reports the dialog as non-cancelable to the base class.
        return false;
    }

    /**
     * The callback decides whether this click closes the dialog: true calls onHandled and then
     * dismiss, while false keeps the dialog open.
     */
    void onButtonClick(View view, int which) {
        if (callback.onClick(view.getId(), which)) {
            callback.onHandled();
            dismiss();
        }
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 获得窗口宽度
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (displayMetrics.widthPixels);
    }
    /**
     * 获得窗口高度
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (displayMetrics.heightPixels);
    }

    /**
     * 以dp为单位的宽度值,转换为px值
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 25dp at density 2.75 is
        // 68.75, which becomes 69.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 以px为单位的宽度,转换为dp值
     */
    public static int pxToDp(Context context, float px) {
        float densityDpi = context.getResources().getDisplayMetrics().density;
        // Uses the same half-up rounding in the other direction; e.g. 758px at density 2 gives
        // 379dp.
        return (int) (px / densityDpi + 0.5f);
    }
}
