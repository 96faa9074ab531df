/*
 * Builds a themed dialog from a fixed layout. The Builder stores a title, a first message, an
 * optional second message, an optional custom content view and up to two buttons with their
 * listeners. create() inflates the layout, fills or hides each part, and wires each shown button
 * to call its listener and then dismiss. Setters may run in any order before create(); a dialog
 * already created does not see later changes. When a first message is set, the custom content view
 * is not used.
 */
package com.elbebex.sdk.upgrade.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.sdk.upgrade.ResourceUtils;

public class CustomDialog extends Dialog {
    /**
     * Private, so instances come only from Builder.create(), which passes the looked-up dialog
     * style as the theme.
     */
    private CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;

        private DialogInterface.OnClickListener negativeListener;

        private DialogInterface.OnClickListener positiveListener;
        private View contentView;
        private String negativeButtonText;
        private String positiveButtonText;
        private String title;
        private CharSequence message;
        /**
         * Assigned only inside create(), so it refers to the second-message view of the most
         * recently built dialog.
         */
        private TextView secondMessageView;
        private CharSequence secondMessage;

        public Builder(Context context) {
            this.context = context;
        }

        //第一个消息
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        //第二个消息
        public Builder setSecondMessage(CharSequence secondMessage) {
            this.secondMessage = secondMessage;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = (String) context.getText(resId);
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = (String) context.getText(resId);
            return this;
        }

        public Builder setTitle(String text) {
            this.title = text;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) this.context.getText(resId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) this.context.getText(resId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(this.context, ResourceUtils.getStyleId("wk_upgrade_Dialog", this.context));
            final View layout = inflater.inflate(ResourceUtils.getLayoutId("wk_upgrade_dialog_normal_layout", this.context), null);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(-1, -2));
            // set the custom dialog components - title
            ((TextView) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_title", context))).setText(this.title);

            // set positive button
            Button positiveButton = (Button) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_positiveButton", context));
            // A button is shown only when its text was set. A null listener still leaves a working
            // button that just dismisses.
            if (this.positiveButtonText != null) {
                positiveButton.setText(this.positiveButtonText);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The listener runs before dismiss() and receives this dialog and
                        // BUTTON_POSITIVE, so it can still read the dialog's views.
                        if (Builder.this.positiveListener != null)
                            Builder.this.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
            } else {
                // if no confirm button just set the visibility to GONE
                positiveButton.setVisibility(View.GONE);
                // hide the divider line as well
                layout.findViewById(ResourceUtils.getViewId("wk_upgrade_devider_line", context)).setVisibility(View.GONE);
            }
            // set the cancel button
            Button negativeButton = (Button) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_negativeButton", context));
            // Both the positive and the negative branch hide the same divider, so a missing button
            // on either side removes it.
            if (this.negativeButtonText != null) {
                negativeButton.setText(this.negativeButtonText);

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Builder.this.negativeListener != null)
                            Builder.this.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            } else {
                // if no cancel button just set the visibility to GONE
                negativeButton.setVisibility(View.GONE);
                // hide the divider line as well
                layout.findViewById(ResourceUtils.getViewId("wk_upgrade_devider_line", context)).setVisibility(View.GONE);
            }

            // set the message
            if (this.message != null) {
                ((TextView) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_message", context))).setText(this.message);

                // The second-message view is looked up only when a first message exists. Without a
                // first message its visibility stays as the layout defines it, even if a second
                // message was set.
                secondMessageView = (TextView) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_message2", context));
                if (this.secondMessage != null) {
                    secondMessageView.setVisibility(View.VISIBLE);
                    secondMessageView.setText(this.secondMessage);
                } else {
                    secondMessageView.setVisibility(View.GONE);
                }
            }
            // set the content view
            else if (contentView != null) {
                ((LinearLayout) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_content", context))).removeAllViews();
                ((LinearLayout) layout.findViewById(ResourceUtils.getViewId("wk_upgrade_content", context)))
                        .addView(this.contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                // The content view is made visible here in case the caller hid it before passing
                // it in.
                this.contentView.setVisibility(View.VISIBLE);
            }
            // The same inflated layout was already added through addContentView above; this call
            // makes it the dialog's whole content.
            dialog.setContentView(layout);

            // The listeners capture this dialog instance, so each create() call yields an
            // independent dialog with its own wiring.
            return dialog;
        }
    }
}
