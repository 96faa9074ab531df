/*
 * Provides an abstract dialog that builds a title area, a content area and three buttons lazily.
 * Setters store the title, message, icon, button count and button labels. readyView() inflates one
 * of two layouts on its first call, takes the containers and buttons by child position, wires the
 * buttons to an OnButtonListener, and creates title and message text views when no custom views
 * were given. Subclasses supply bindViews(), which runs on every readyView() call once the views
 * exist. Each show() variant calls readyView() first, so anything set earlier takes effect at that
 * point. Button slots 0, 1 and 2 match the BtnName ordinals cancel, extend and ok.
 */
package com.elbebex.sdk.upgrade.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbebex.sdk.upgrade.ResourceUtils;

public abstract class LtDlgBase extends Dialog {
    /**
     * zero hides the whole button bar, one keeps only the ok slot, two hides the middle extend
     * slot, and three shows all three slots.
     */
    public enum BtnNum {zero, one, two, three}

    /**
     * 取消-extend-确定
     */
    public enum BtnName {
        cancel, extend, ok;

        /**
         * The array order follows the enum ordinals, so buttonNames[name.ordinal()] yields that
         * button's label.
         */
        public static String[] getNameArray(android.content.Context context) {
            return new String[]{context.getString(ResourceUtils.getStringId("wk_upgrade_dialog_cancle", context)),
                    context.getString(ResourceUtils.getStringId("wk_upgrade_dialog_setting", context)),
                    context.getString(ResourceUtils.getStringId("wk_upgrade_dialog_ok", context))};
        }
    }

    /**
     * Each callback's return value matters only when dismissForce is false: true lets the click
     * dismiss the dialog, false keeps it open. The defaults return true.
     */
    public static abstract class OnButtonListener {
        public boolean onCancel() {
            return true;
        }

        public boolean onExtend() {
            return true;
        }

        public boolean onConfirm() {
            return true;
        }
    }

    public static enum LayoutType {linear, relative}

    /**
     * Chooses which layout readyView() inflates. Only the two-argument constructor sets it; every
     * other constructor keeps linear.
     */
    protected LayoutType layoutType = LayoutType.linear;
    /**
     * When true, a click dismisses the dialog before the listener is called. When false, the
     * dialog is dismissed after the listener, and only if the listener returns true.
     */
    protected boolean dismissForce = true;
    protected BtnNum buttonNum;
    protected boolean showIcon = true;
    protected Drawable iconDrawable;
    protected String titleText;
    protected String messageText;
    protected View titleView;
    protected View messageView;
    protected OnButtonListener buttonListener = null;
    protected ViewGroup rootView;
    protected ViewGroup titleContainer;
    /**
     * Indexed by BtnName ordinal and filled in readyView(); entries stay null until then.
     */
    protected Button[] buttons;
    protected ViewGroup messageContainer;
    protected ViewGroup buttonContainer;
    protected View[] titleDividers;
    protected View[] buttonDividers;
    /**
     * Copied onto the buttons only while readyView() builds the views, so label changes made
     * afterwards do not reach the visible buttons.
     */
    private String[] buttonNames;
    protected TextView titleTextView;
    protected TextView messageTextView;
    protected TextView percentView;

    public LtDlgBase(Context context, LayoutType type) {
        super(context, ResourceUtils.getStyleId("wk_upgrade_Lt_Dlg_Translucent_NoTitle",context));
        layoutType = type;
        initFields(context);
    }


    public LtDlgBase(Context context) {
        super(context, ResourceUtils.getStyleId("wk_upgrade_Lt_Dlg_Translucent_NoTitle",context));
        initFields(context);
    }

    public LtDlgBase(Context context, int themeResId) {
        super(context, themeResId);
        initFields(context);
    }

    public LtDlgBase(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initFields(context);
    }

    /**
     * Applied at the end of readyView(), so setting it after the dialog is shown takes effect on
     * the next show().
     */
    public void setNoBackground() {
        this.noBackground = true;
    }

    /**
     * Defaults to two buttons. The array sizes of 3, 2 and 2 match the button and divider slots
     * that readyView() reads from the layout.
     */
    private void initFields(Context context) {
        buttonNum = BtnNum.two;
        buttonNames = BtnName.getNameArray(context);
        buttons = new Button[3];
        titleDividers = new View[2];
        buttonDividers = new View[2];
    }

    /**
     * Returns Object, so a caller chaining calls must cast the result back to the dialog type.
     */
    public Object setDismissForce(boolean force) {
        dismissForce = force;
        return this;
    }

    private void updateTitleView(String title) {
        if (this.titleTextView == null)
            return;
        this.titleTextView.setText(title);
    }

    /**
     * Does nothing before readyView(), because the views do not exist yet. It first makes every
     * slot visible and then hides slots for the chosen count, so switching counts does not leave
     * hidden views behind.
     */
    private void applyButtonNum() {
        if (this.rootView == null)
            return;
        this.buttonContainer.setVisibility(View.VISIBLE);
        this.buttons[0].setVisibility(View.VISIBLE);
        this.buttonDividers[0].setVisibility(View.VISIBLE);
        this.buttons[1].setVisibility(View.VISIBLE);
        this.buttonDividers[1].setVisibility(View.VISIBLE);
        this.buttons[2].setVisibility(View.VISIBLE);
        switch (buttonNum) {
            case zero:
                buttonContainer.setVisibility(View.GONE);
                return;
            case one:
                buttons[0].setVisibility(View.GONE);
                buttonDividers[0].setVisibility(View.GONE);
                buttons[1].setVisibility(View.GONE);
                buttonDividers[1].setVisibility(View.GONE);
                // In one mode only the ok slot remains, so it gets the background drawable meant
                // for a lone button.
                buttons[2].setBackgroundResource(ResourceUtils.getDrawableId("wk_upgrade_lt_bg_dlg_btn_all",getContext()));
                break;
            case two:
                buttons[1].setVisibility(View.GONE);
                buttonDividers[1].setVisibility(View.GONE);
                break;
            case three:
                // In three mode the cancel button gets a color looked up by name at run time in
                // the host package's resources.
                buttons[0].setTextColor(getContext().getResources()
                        .getColorStateList(getContext().getResources()
                                .getIdentifier("wk_upgrade_lt_dlg_btn_ok", "color", getContext().getPackageName())));
                break;
            default:
                break;
        }

    }

    public Object setButtonNum(BtnNum number) {
        this.buttonNum = number;
        applyButtonNum();
        return this;
    }

    public Object setIcon(boolean show) {
        this.showIcon = show;
        return this;
    }

    public Object setIcon(int resId) {
        // Ids of 0 or below are ignored, so the icon stays unchanged.
        if (resId > 0) {
            setIcon(getContext().getResources().getDrawable(resId));
        }
        return this;
    }

    public Object setIcon(Drawable icon) {
        this.iconDrawable = icon;
        return this;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    /**
     * charSequence must not be null, because toString() is called on it.
     */
    @Override
    public void setTitle(CharSequence charSequence) {
        titleText = charSequence.toString();
        updateTitleView(titleText);
    }

    /**
     * A call with a String argument picks this overload rather than the CharSequence one, and
     * returns the dialog for chaining.
     */
    public Object setTitle(String title) {
        titleText = title;
        updateTitleView(this.titleText);
        return this;
    }

    /**
     * Used only while readyView() first builds the views, and it takes precedence over titleText.
     */
    public Object setTitle(View view) {
        titleView = view;
        return this;
    }

    public Object setTitleId(int resId) {
        setTitle(resId);
        return this;
    }

    public Object setMessageString(int resId) {
        return setMessage(getContext().getString(resId));
    }

    /**
     * Inflated without a parent, so the layout_ attributes on the inflated root are not applied.
     */
    public Object setMessageView(int layoutResId) {
        View view = getLayoutInflater().inflate(layoutResId, null);
        return setMessage(view);
    }

    /**
     * Updates the live text view only once readyView() or a subclass's bindViews() has assigned
     * messageTextView.
     */
    public Object setMessage(String message) {
        this.messageText = message;
        if (this.messageTextView != null) {
            this.messageTextView.setText(message);
        }
        return this;
    }

    public Object setMessage(View view) {
        this.messageView = view;
        return this;
    }

    /**
     * A one-argument overload that is separate from Dialog.addContentView. It does nothing before
     * readyView() creates messageContainer.
     */
    public Object addContentView(View view) {
        if (this.messageContainer != null) {
            this.messageContainer.addView(view);
        }
        return this;
    }

    public Object setOnButtonListener(OnButtonListener listener) {
        this.buttonListener = listener;
        return this;
    }

    public Object setButtonName(BtnName name, int resId) {
        return setButtonName(name, getContext().getString(resId));
    }

    /**
     * Stored by ordinal; for example, setButtonName(BtnName.ok, "Yes") replaces entry 2.
     */
    public Object setButtonName(BtnName name, String text) {
        this.buttonNames[name.ordinal()] = text;
        return this;
    }

    public ViewGroup getMessageContainer() {
        return this.messageContainer;
    }

    /**
     * Returns null before readyView() has filled the array.
     */
    public Button getButton(BtnName name) {
        return this.buttons[name.ordinal()];
    }

    /**
     * 按钮区置于底部，标题区置于顶部，内容区位于两者之间
     */
    public void setButtonIsShow() {
        //父布局的底部
        RelativeLayout.LayoutParams rLP = new RelativeLayout.LayoutParams(-1, -2);
        // These RelativeLayout params expect the relative layout type, and the containers must
        // already exist from readyView().
        rLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonContainer.setLayoutParams(rLP);

        //标题的顶部
        RelativeLayout.LayoutParams tLP = new RelativeLayout.LayoutParams(-1, -2);
        tLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleContainer.setLayoutParams(tLP);

        //中间部分
        RelativeLayout.LayoutParams mLP = new RelativeLayout.LayoutParams(-1, -2);
        // The ABOVE and BELOW rules use the containers' ids, so the inflated layout has to give
        // those containers ids.
        mLP.addRule(RelativeLayout.ABOVE, buttonContainer.getId());
        mLP.addRule(RelativeLayout.BELOW, titleContainer.getId());
        messageContainer.setLayoutParams(mLP);
    }

    /**
     * 设置title不显示
     */
    public void setTitleGone() {
        // Needs readyView() first, since the containers and dividers are null before it. Both
        // title-side dividers are hidden with the title.
        titleContainer.setVisibility(View.GONE);
        titleDividers[0].setVisibility(View.GONE);
        titleDividers[1].setVisibility(View.GONE);
    }

    protected abstract void bindViews();

    private boolean noBackground = false;

    /**
     * Safe to call repeatedly: the views are built only once, while bindViews() and the background
     * step run on every call.
     */
    public Object readyView() {
        if (rootView == null) {
            switch (layoutType) {
                case relative:
                    rootView = (ViewGroup) getLayoutInflater()
                            .inflate(ResourceUtils.getLayoutId("wk_upgrade_lt_dlg_rela_title_content_button", getContext())
                                    , null);
                    break;

                default:
                    rootView = (ViewGroup) getLayoutInflater()
                            .inflate(ResourceUtils.getLayoutId("wk_upgrade_lt_dlg_title_content_button", getContext())
                                    , null);
                    break;
            }
            // The layout's children are read by position: 0 title, 1 divider, 2 content, 3
            // divider, 4 button bar. Reordering the XML breaks these casts.
            titleContainer = (ViewGroup) rootView.getChildAt(0);
            titleDividers[0] = rootView.getChildAt(1);
            messageContainer = (ViewGroup) rootView.getChildAt(2);
            titleDividers[1] = rootView.getChildAt(3);
            buttonContainer = (ViewGroup) rootView.getChildAt(4);

            // Inside the button bar, the buttons sit at positions 0, 2 and 4 and the dividers at 1
            // and 3.
            buttons[0] = (Button) buttonContainer.getChildAt(0);
            buttonDividers[0] = buttonContainer.getChildAt(1);

            buttons[1] = (Button) buttonContainer.getChildAt(2);

            buttonDividers[1] = buttonContainer.getChildAt(3);
            buttons[2] = (Button) buttonContainer.getChildAt(4);
            for (int i = 0, len = buttons.length; i < len; i++) {
                Button bt = buttons[i];
                bt.setText(buttonNames[i]);
            }
            buttons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with dismissForce false and onCancel() returning false, the handler
                    // returns early and the dialog stays open. With dismissForce true, it
                    // dismisses first and the return value no longer changes the outcome.
                    if (dismissForce)
                        dismiss();
                    if (null != buttonListener && !buttonListener.onCancel())
                        return;
                    if (!dismissForce)
                        dismiss();
                }
            });
            buttons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissForce)
                        dismiss();
                    if (null != buttonListener && !buttonListener.onExtend())
                        return;
                    if (!dismissForce)
                        dismiss();
                }
            });
            buttons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissForce)
                        dismiss();
                    if (null != buttonListener && !buttonListener.onConfirm())
                        return;
                    if (!dismissForce)
                        dismiss();
                }
            });
            // Repeated here because any earlier setButtonNum() call returned early while rootView
            // was null.
            applyButtonNum();
            // Title precedence is a custom view, then non-empty text, and otherwise the title area
            // and the divider below it are hidden.
            if (titleView != null) {
                titleContainer.addView(titleView);
            } else if (!TextUtils.isEmpty(titleText)) {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setText(titleText);

                textView.setTextColor(Color.parseColor("#0285f0"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                if (showIcon) {
                    if (iconDrawable == null) {
                        // Falls back to a packaged default icon when showIcon is true but no icon
                        // was given.
                        iconDrawable = getContext().getResources().getDrawable(ResourceUtils.getDrawableId("wk_upgrade_ic_dlg_icon_i", getContext()));
                    }
                    // setCompoundDrawables uses the drawable's bounds as they are, so the bounds
                    // are set from its minimum size first.
                    iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());
                    textView.setCompoundDrawables(iconDrawable, null, null, null);
                    // Converts a 10dp gap to pixels for the current display density.
                    textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                            getContext().getResources().getDisplayMetrics()));
                }
                // Set only on this path, so later setTitle calls refresh the text. After a custom
                // title view it stays null and those calls only store the text.
                titleTextView = textView;
                titleContainer.addView(textView);
            } else {
                titleContainer.setVisibility(View.GONE);
                titleDividers[0].setVisibility(View.GONE);
            }
            // Message precedence is a custom view, then non-empty text. Otherwise the content area
            // stays empty and the divider between title and content is hidden.
            if (messageView != null) {
                messageContainer.addView(messageView);
            } else if (!TextUtils.isEmpty(messageText)) {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.LEFT);
                textView.setText(messageText);
                textView.setTextColor(Color.parseColor("#666666"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                messageContainer.addView(textView);
                messageTextView = textView;
            } else {
                titleDividers[0].setVisibility(View.GONE);
            }

            setContentView(rootView);
        }
        // Runs after the views exist on every readyView() call, so a subclass's bindViews() may
        // run more than once.
        bindViews();
        if (noBackground && rootView != null) {
            rootView.setBackgroundDrawable(null);
        }
        return this;
    }

    @Override
    public void show() {
        // Builds the views before showing, so settings made before show() are applied.
        readyView();
        super.show();
    }

    /**
     * String arguments select the setTitle(String) and setMessage(String) overloads.
     */
    public void show(String title, String message) {
        setTitle(title);
        setMessage(message);
        readyView();
        super.show();
    }

    public void show(int title, int message) {
        setTitle(title);
        setMessageString(message);
        readyView();
        super.show();
    }
}
