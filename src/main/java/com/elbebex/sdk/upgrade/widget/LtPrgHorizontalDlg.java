/*
 * Shows a horizontal progress dialog on top of the base dialog. The one-argument constructor puts
 * a progress layout into the message slot, removes the buttons and blocks cancelling. bindViews(),
 * run through readyView() when the dialog is shown, takes the text views, percent view, bar and
 * two labels by child position. setMax and setProgress store their values and push them to the bar
 * once it is bound. setProgress also writes a bold percent and a done/total label.
 */
package com.elbebex.sdk.upgrade.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbebex.sdk.upgrade.ResourceUtils;

import java.text.NumberFormat;

public class LtPrgHorizontalDlg extends LtDlgBase {

    /**
     * 0 means unset: bindViews() then uses 100.
     */
    private int max = 0;
    private int progress = 0;

    private ProgressBar progressBar;
    private TextView[] progressTexts;

    public LtPrgHorizontalDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LtPrgHorizontalDlg(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LtPrgHorizontalDlg(Context context) {
        super(context);
        // Zero buttons plus no cancelling means neither the back key nor an outside touch closes
        // the dialog.
        super.setButtonNum(BtnNum.zero);
        View view = getLayoutInflater().inflate(ResourceUtils.getLayoutId("wk_upgrade_lt_prgbar_horizontal", context), null);
        setMessage(view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected final void bindViews() {
        // Children by position: 0 is a group holding the message and percent text, 1 is the bar,
        // and 2 is a group of two labels.
        ViewGroup layout = (ViewGroup) messageView;
        messageTextView = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        percentView = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
        if (!TextUtils.isEmpty(messageText))
            messageTextView.setText(messageText);
        progressBar = (ProgressBar) layout.getChildAt(1);
        if (max == 0) {
            max = 100;
        }
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressTexts = new TextView[2];
        ViewGroup progressGroup = (ViewGroup) layout.getChildAt(2);
        progressTexts[0] = (TextView) progressGroup.getChildAt(0);
        progressTexts[1] = (TextView) progressGroup.getChildAt(1);
    }

    public LtPrgHorizontalDlg setMax(int max) {
        this.max = max;
        if (progressBar != null)
            progressBar.setMax(max);
        return this;
    }

    public LtPrgHorizontalDlg setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
            if (progressTexts.length > 0) {
                int pro = progressBar.getProgress();
                int total = progressBar.getMax();
                // Multiplying by 1.0 avoids integer division. For example, progress 50 of max 200
                // gives 0.25, which is formatted with no decimals, such as "25%" in an English
                // locale.
                double ratio = 1.0D * pro / total;
                NumberFormat percentInstance = NumberFormat.getPercentInstance();
                percentInstance.setMaximumFractionDigits(0);
                SpannableString sPct = new SpannableString(percentInstance.format(ratio));
                // StyleSpan(1) is bold, and 33 is SPAN_EXCLUSIVE_INCLUSIVE, applied over the whole
                // text.
                sPct.setSpan(new StyleSpan(1), 0, sPct.length(), 33);
                progressTexts[0].setText(sPct);
                percentView.setText(sPct);
                // 1 and 2 here are minimum widths, not argument positions: 5 of 100 gives "5/100",
                // while 5 of 9 gives "5/ 9".
                progressTexts[1].setText(String.format("%1d/%2d", pro, total));
            }
        }
        return this;
    }

    /**
     * Reads from the bar, so it needs bindViews() to have run, which happens when the dialog is
     * shown.
     */
    public int getProgress() {
        return progressBar.getProgress();
    }
}
