/*
 * Modal dialog with an optional title, a message, and positive and negative buttons. The chained
 * setters only store values; refreshView copies them into the views, which exist once onCreate has
 * inflated the layout and run initView, and show() calls refreshView again so values set after
 * creation appear. A Spanned message takes priority over a plain one, and plain messages pass
 * through setTextLinkOpenByWebView so each link opens FullScreenX5Activity with the URL in the
 * "data_url" extra. Button clicks go to OnClickBottomListener when one is set.
 */
package cn.veldera.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veldera.player.FullScreenX5Activity;
import cn.veldera.player.R;

public class DpsCommonDialog extends Dialog {
    private View columnLineView;
    private LinearLayout commonDialogBtns;
    private Spanned htmlMessage;
    private String message;
    private TextView messageTv;
    private String negtive;
    private Button negtiveBn;
    public OnClickBottomListener onClickBottomListener;
    private String positive;
    private Button positiveBn;
    private String title;
    private TextView titleTv;
    private boolean isSingle = false;

    public DpsCommonDialog(Context context) {
        super(context, R.style.dpsCustomDialog);

        Window win = this.getWindow();
        if(win != null) {
            // Setting and then clearing FLAG_NOT_FOCUSABLE leaves it cleared, so the window can
            // take focus for its buttons; only the dim flag stays set.
            win.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // 窗口点遮罩效果
            win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Parses html and, when the result is a SpannableStringBuilder, swaps each URLSpan for a
     * ClickableSpan over the same range. Non-empty html that parses to another Spanned type skips
     * the swap and returns the raw html text with its markup; empty html gives an empty builder.
     */
    public static SpannableStringBuilder setTextLinkOpenByWebView(final Context context, String html) {
        if (!TextUtils.isEmpty(html)) {
            Spanned htmlSt = Html.fromHtml(html);
            if (htmlSt instanceof SpannableStringBuilder) {
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) htmlSt;
                int textLen = spannableStringBuilder.length();
                URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, textLen, URLSpan.class);
                if (urlSpans != null && urlSpans.length != 0) {
                    for (final Object urlSpan : urlSpans) {
                        int start = spannableStringBuilder.getSpanStart(urlSpan);
                        int end = spannableStringBuilder.getSpanEnd(urlSpan);
                        if (urlSpan instanceof URLSpan) {
                            String url = ((URLSpan) urlSpan).getURL();
                            // The URLSpan is removed first so that only the new span handles taps
                            // on that text.
                            spannableStringBuilder.removeSpan(urlSpan);
                            spannableStringBuilder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    // 链接在内置的X5页面中打开
                                    Intent intent;
                                    intent = new Intent(context, FullScreenX5Activity.class);
                                    intent.putExtra("data_url", url);
                                    // Set before startActivity, so the flag is already true when
                                    // the activity launches.
                                    AppConst.x5IsOpen = true;
                                    context.startActivity(intent);
                                }
                            }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                return spannableStringBuilder;
            }
        }

        // When html is null this builds a builder from null.
        return new SpannableStringBuilder(html);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, whose findViewById calls would otherwise return
        // null; refreshView and initEvent both need the fields that initView fills.
        setContentView(R.layout.dps_common_dialog);
        // Touches outside the window do not dismiss the dialog.
        this.setCanceledOnTouchOutside(false);
        initView();
        refreshView();
        initEvent();
    }

    private void initEvent() {
        positiveBn.requestFocus();
        positiveBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is read at click time, so it can be set or replaced after the
                // dialog is shown; with no listener set, the click does nothing.
                if (DpsCommonDialog.this.onClickBottomListener != null) {
                    DpsCommonDialog.this.onClickBottomListener.onPositiveClick();
                }
            }
        });
        negtiveBn.setOnClickListener(v -> {
            if (DpsCommonDialog.this.onClickBottomListener != null) {
                DpsCommonDialog.this.onClickBottomListener.onNegtiveClick();
            }
        });
    }

    /**
     * Needs the views from initView; calling it before onCreate dereferences null fields. When
     * both messages are empty, the message view keeps whatever text it already had.
     */
    public void refreshView() {
        if (!TextUtils.isEmpty(this.title)) {
            titleTv.setText(this.title);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (this.htmlMessage != null) {
            messageTv.setText(this.htmlMessage);
        } else if (!TextUtils.isEmpty(this.message)) {
            SpannableStringBuilder linkedMessage = setTextLinkOpenByWebView(this.getContext(), this.message);
            // LinkMovementMethod routes taps to the ClickableSpans built by
            // setTextLinkOpenByWebView; without it the links do not respond.
            messageTv.setMovementMethod(LinkMovementMethod.getInstance());
            messageTv.setText(linkedMessage);
        }
        if (!TextUtils.isEmpty(this.positive)) {
            positiveBn.setText(this.positive);
        } else {
            // The default labels apply whenever the stored text is null or empty.
            positiveBn.setText("确定");
        }
        if (!TextUtils.isEmpty(this.negtive)) {
            negtiveBn.setText(this.negtive);
        } else {
            negtiveBn.setText("取消");
        }
        // Single mode hides both the negative button and the divider line, leaving only the
        // positive button.
        if (this.isSingle) {
            columnLineView.setVisibility(View.GONE);
            negtiveBn.setVisibility(View.GONE);
        } else {
            negtiveBn.setVisibility(View.VISIBLE);
            columnLineView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        // The first show() runs onCreate inside super.show(), so the views exist before
        // refreshView runs here.
        super.show();
        refreshView();
    }

    private void initView() {
        negtiveBn = findViewById(R.id.negtive);
        positiveBn = findViewById(R.id.positive);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        columnLineView = findViewById(R.id.column_line);
        commonDialogBtns = findViewById(R.id.common_dialog_btn);
    }

    public DpsCommonDialog setOnClickBottomListener(final OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        /**
         * 点击确定按钮事件
         */
        void onPositiveClick();

        /**
         * 点击取消按钮事件
         */
        void onNegtiveClick();
    }

    public String getMessage() {
        return message;
    }

    public DpsCommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public Spanned getSpanned() {
        return htmlMessage;
    }

    public DpsCommonDialog setSpanned(Spanned spanned) {
        this.htmlMessage = spanned;
        return this;
    }


    public String getTitle() {
        return title;
    }

    public DpsCommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPositive() {
        return positive;
    }

    public DpsCommonDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public String getNegtive() {
        return negtive;
    }

    public DpsCommonDialog setNegtive(String negtive) {
        this.negtive = negtive;
        return this;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public DpsCommonDialog setSingle(boolean single) {
        isSingle = single;
        return this;
    }

    /**
     * Null until onCreate has run.
     */
    public Button getPositiveButton() {
        return this.positiveBn;
    }

    public void HideBtns(){
        // Needs onCreate to have run, since commonDialogBtns is assigned in initView.
        this.commonDialogBtns.setVisibility(View.GONE);
    }
}
