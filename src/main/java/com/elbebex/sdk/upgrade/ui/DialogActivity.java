/*
 * Base activity that looks like a two-button dialog, with its layout and view ids looked up by
 * name through ResourceUtils. Subclasses call super.onCreate first, then set the title, message
 * and button texts, and override the click hooks. The finishable and cancelable flags decide
 * whether the buttons and the back key may close it.
 */
package com.elbebex.sdk.upgrade.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elbebex.sdk.upgrade.ResourceUtils;

public class DialogActivity extends Activity implements View.OnClickListener
{
    /**
     * Both permissions are requested together when write access is missing.
     */
    private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private boolean cancelable = true, finishable = true;

    private TextView titleView, messageView;

    private android.widget.Button negativeButton, positiveButton;

    private View dividerLine;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("wk_upgrade_dialog_normal_layout", this));
        // Touches outside the dialog never close it, leaving the buttons and the back key as the
        // only exits.
        setFinishOnTouchOutside(false);
        
        // Uses request code 1; any exception from the check or the request is swallowed, and the
        // dialog still opens.
        try {
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
            }
        }catch (Exception e) {
        }

        titleView = (TextView) findViewById(ResourceUtils.getViewId("wk_upgrade_title", this));
        messageView = (TextView) findViewById(ResourceUtils.getViewId("wk_upgrade_message", this));
        negativeButton = (android.widget.Button) findViewById(ResourceUtils.getViewId("wk_upgrade_negativeButton", this));
        positiveButton = (android.widget.Button) findViewById(ResourceUtils.getViewId("wk_upgrade_positiveButton", this));
        dividerLine = findViewById(ResourceUtils.getViewId("wk_upgrade_devider_line", this));
        // The cancel button and its divider stay hidden until setCancelText receives non-empty
        // text.
        negativeButton.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    /**
     * The default hooks close the dialog only while finishable; subclasses do their own work and
     * then call these.
     */
    protected void onConfirmButtonClick()
    {
        if (finishable)
            finish();
    }

    protected void onCancelButtonClick()
    {
        if (finishable)
            finish();
    }

    protected void setFinishable(boolean finishable)
    {
        this.finishable = finishable;
    }

    /**
     * The setters need the views, so they only work after onCreate has run.
     */
    protected void setDialogTitle(CharSequence title)
    {
        titleView.setText(title);
    }

    protected void setDialogMessage(CharSequence message)
    {
        messageView.setText(message);
    }

    protected void setCancelText(CharSequence text)
    {
        if (TextUtils.isEmpty(text))
        {
            negativeButton.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }
        else
        {
            negativeButton.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            negativeButton.setText(text);
        }
    }

    protected void setConfirmText(CharSequence text)
    {
        positiveButton.setText(text);
    }

    /**
     * cancelable only affects the back key, not the buttons.
     */
    protected void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed when either flag is false; other keys pass through.
        if (!finishable || !cancelable)
        {
            if (KeyEvent.KEYCODE_BACK == keyCode)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View view)
    {
        // Ids are resolved by name on every click; clicks on views with any other id do nothing.
        if (view.getId() == ResourceUtils.getViewId("wk_upgrade_negativeButton", this))
        {
            onCancelButtonClick();
        }
        else if (view.getId() == ResourceUtils.getViewId("wk_upgrade_positiveButton", this))
        {
            onConfirmButtonClick();
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }
}
