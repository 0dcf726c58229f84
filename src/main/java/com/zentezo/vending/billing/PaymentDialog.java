/*
 * Builds the payment password dialog's whole view tree once, in the constructor, from a
 * BillingOptions, and exposes the entered values through getters. The layout is picked from
 * orientation and screen width, and both branches add the same rows: image, answer field, optional
 * quantity, password field, shuffled digit keypad and pay and cancel buttons. The key and focus
 * listeners are separate classes that reach back into the package-private activity, passwordInput
 * and focusedId fields. Callers attach pay and cancel handlers through the setters, call
 * createDialog to wrap the scroll view in a title-less, non-cancelable Dialog, then read
 * getAnswer, getPassword and getQuantityText.
 */
package com.zentezo.vending.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * 计费密码对话框
 *
 */
public final class PaymentDialog {
    /**
     * Used to build every view; both password listeners also read it to reach the input method
     * service.
     */
    Activity activity;
    /**
     * Id of the input that last got focus or a touch-down, written by the two password listeners;
     * 1 is passwordInput and 0 is answerInput.
     */
    int focusedId = 0;
    /**
     * Package-private so the key listeners can edit it directly; createPasswordRow sets it during
     * construction, before any key can be pressed.
     */
    EditText passwordInput;
    private EditText answerInput;
    private TextView quantityView;
    private Bitmap image;
    private String extraInfo;
    private boolean inputVisible;
    private String extraId;
    /**
     * When false no quantity row is built, quantityView stays null and getQuantityText answers
     * "1".
     */
    private boolean quantityShown = false;
    private Button payButton;
    private Button cancelButton;
    /**
     * The listeners are created while fields are initialized, before the constructor body runs, so
     * the row builders can attach them.
     */
    private View.OnClickListener digitListener = new DigitKeyListener(this);
    private View.OnClickListener deleteListener = new DeleteKeyListener(this);
    private View.OnClickListener clearListener = new ClearKeyListener(this);
    private View.OnFocusChangeListener focusListener = new PasswordFocusListener(this);
    private View.OnTouchListener touchListener = new PasswordTouchListener(this);
    /**
     * Outermost view, handed to the Dialog by createDialog; everything else hangs from rootLayout
     * inside it.
     */
    private ScrollView scrollView;
    private LinearLayout rootLayout;

    public PaymentDialog(Activity activity, BillingOptions billingOptions) {
        this.activity = activity;
        this.inputVisible = billingOptions.isInputVisible();
        this.image = billingOptions.getImage();
        this.quantityShown = billingOptions.isQuantityVisible();
        this.extraId = billingOptions.getExtraId();
        this.extraInfo = billingOptions.getExtraInfo();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // An 800x480 screen in landscape has widthPixels 800 and gets two columns side by side; a
        // landscape screen only 320 pixels wide, or any portrait screen, gets the single vertical
        // column below.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && dm.widthPixels >= 480) {
            // 条件: 横屏 并且 宽度大于等于480
            // 界面: 放在一行
            scrollView = new ScrollView(activity);

            rootLayout = new LinearLayout(activity);
            rootLayout.setBackgroundColor(Color.WHITE);
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setGravity(Gravity.CENTER);
            rootLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            rootLayout.setPadding(5, 5, 5, 5);

            LinearLayout mainLayout = new LinearLayout(activity);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT));
            // Left column: the image on top, then the answer, quantity and password rows stacked
            // in containerLayout.
            mainLayout.addView(createImageView(activity));

            LinearLayout containerLayout = new LinearLayout(activity);
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            containerLayout.setGravity(Gravity.CENTER);
            containerLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            containerLayout.addView(createAnswerRow(activity));
            if (quantityShown) {
                containerLayout.addView(createQuantityRow(activity, billingOptions.getQuantity()));
            }
            LinearLayout pwdRow = createPasswordRow(activity);
            containerLayout.addView(pwdRow);
            // Hidden rows are GONE but still built, so passwordInput exists and getPassword
            // returns its text, normally empty.
            if (!inputVisible) {
                pwdRow.setVisibility(View.GONE);
            }
            mainLayout.addView(containerLayout);
            rootLayout.addView(mainLayout);


            // Right column: the keypad above the pay and cancel buttons.
            LinearLayout rightLayout = new LinearLayout(activity);
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            rightLayout.setGravity(Gravity.CENTER);
            rightLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT));
            LinearLayout keypad = createKeypad(activity);
            rightLayout.addView(keypad);
            // The keypad is hidden together with the password row, since it only types into
            // passwordInput.
            if (!inputVisible) {
                keypad.setVisibility(View.GONE);
            }
            LinearLayout buttonRow = createButtonRow(activity);
            rightLayout.addView(buttonRow);
            rootLayout.addView(rightLayout);

            scrollView.addView(rootLayout);
        } else {
            scrollView = new ScrollView(activity);

            rootLayout = new LinearLayout(activity);
            rootLayout.setBackgroundColor(Color.WHITE);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setGravity(Gravity.CENTER);
            rootLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            rootLayout.setPadding(5, 5, 5, 5);
            // Same rows, in the same order as the landscape branch, stacked in one column.
            rootLayout.addView(createImageView(activity));
            rootLayout.addView(createAnswerRow(activity));
            if (quantityShown) {
                rootLayout.addView(createQuantityRow(activity, billingOptions.getQuantity()));
            }
            LinearLayout pwdRow = createPasswordRow(activity);
            rootLayout.addView(pwdRow);
            if (!inputVisible) {
                pwdRow.setVisibility(View.GONE);
            }
            LinearLayout keypad = createKeypad(activity);
            rootLayout.addView(keypad);
            if (!inputVisible) {
                keypad.setVisibility(View.GONE);
            }
            rootLayout.addView(createButtonRow(activity));
            scrollView.addView(rootLayout);
        }
    }

    private ImageView createImageView(Activity activity) {
        final ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(image);
        imageView.setScaleType(ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        imageView.setPadding(5, 0, 5, 5);
        return imageView;
    }

    private LinearLayout createAnswerRow(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        TextView labelView = new TextView(activity);
        labelView.setText("请输答案：");
        labelView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
        labelView.setTextColor(Color.BLACK);
        layout.addView(labelView);

        answerInput = new EditText(activity);
        // Id 0 keeps the focus and touch listeners from hiding the soft keyboard for this field,
        // since they act only on id 1.
        answerInput.setId(0);
        answerInput.setWidth(150);
        layout.addView(answerInput);

        return layout;
    }

    private LinearLayout createQuantityRow(Activity activity, int quantity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        TextView labelView = new TextView(activity);
        labelView.setText("订购数量：");
        labelView.setTextColor(Color.BLACK);
        layout.addView(labelView);

        quantityView = new TextView(activity);
        quantityView.setId(2);
        // The count is shown as plain text with no editing, so getQuantityText returns the value
        // set here.
        quantityView.setText(String.valueOf(quantity));
        quantityView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        quantityView.setGravity(Gravity.CENTER);
        quantityView.setTextColor(Color.BLUE);
        quantityView.setWidth(150);
        layout.addView(quantityView);

        return layout;
    }

    private LinearLayout createPasswordRow(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        TextView labelView = new TextView(activity);
        labelView.setText("支付密码：");
        labelView.setTextColor(Color.BLACK);
        layout.addView(labelView);

        passwordInput = new EditText(activity);
        // Id 1 is what PasswordFocusListener and PasswordTouchListener check before hiding the
        // soft keyboard.
        passwordInput.setId(1);
        passwordInput.setWidth(150);
        // TYPE_NULL together with those listeners keeps the system keyboard away, so digits arrive
        // only through the keypad; the transformation masks what is entered.
        passwordInput.setInputType(InputType.TYPE_NULL);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnTouchListener(touchListener);
        layout.addView(passwordInput);

        return layout;
    }

    private LinearLayout createKeypad(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams fullParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(fullParams);

        LinearLayout row1 = new LinearLayout(activity);
        row1.setGravity(Gravity.CENTER);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setLayoutParams(fullParams);
        layout.addView(row1);

        LinearLayout row2 = new LinearLayout(activity);
        row2.setGravity(Gravity.CENTER);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setLayoutParams(fullParams);
        layout.addView(row2);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(2, 0, 2, 0);
        List<Button> list = new LinkedList<Button>();
        // All ten buttons share digitListener, which appends the button's own label, so each label
        // must stay the bare digit.
        for (int i = 0; i < 10; i++) {
            Button digitButton = new Button(activity);
            digitButton.setText(String.valueOf(i));
            digitButton.setOnClickListener(digitListener);
            digitButton.setTypeface(Typeface.DEFAULT_BOLD);
            digitButton.setLayoutParams(buttonParams);
            list.add(digitButton);
        }

        // digits are placed in random order over the two rows
        Random random = new Random();
        for (int i = 0; i < 10; i++) {
            // Round i draws from the 10 - i buttons still in the list, 10 choices first and 1
            // last, so each digit is placed once; the first five drawn go to row 1 and the rest to
            // row 2. A new order is drawn each time a dialog is constructed.
            Button digitButton = list.remove(random.nextInt(10 - i));
            if (i < 5) {
                row1.addView(digitButton);
            } else {
                row2.addView(digitButton);
            }
        }

        Button deleteButton = new Button(activity);
        deleteButton.setText("删除");
        deleteButton.setLayoutParams(buttonParams);
        deleteButton.setOnClickListener(deleteListener);
        // Each row ends with an edit key: delete after row 1's digits, clear after row 2's.
        row1.addView(deleteButton);

        Button clearButton = new Button(activity);
        clearButton.setText("清除");
        clearButton.setLayoutParams(buttonParams);
        clearButton.setOnClickListener(clearListener);
        row2.addView(clearButton);

        return layout;
    }

    private LinearLayout createButtonRow(Activity activity) {
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        LayoutParams fullParams = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        buttonRow.setLayoutParams(fullParams);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(10, 5, 10, 0);

        // Pay and cancel get no listener here; setPayClickListener and setCancelClickListener
        // attach them after construction.
        payButton = new Button(activity);
        payButton.setText("支付");
        payButton.setLayoutParams(buttonParams);
        buttonRow.addView(payButton);

        cancelButton = new Button(activity);
        cancelButton.setText("取消");
        cancelButton.setLayoutParams(buttonParams);
        buttonRow.addView(cancelButton);

        return buttonRow;
    }

    public final String getExtraId() {
        return extraId;
    }

    public final void setPayClickListener(View.OnClickListener payClickListener) {
        payButton.setOnClickListener(payClickListener);
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final void setCancelClickListener(View.OnClickListener cancelClickListener) {
        cancelButton.setOnClickListener(cancelClickListener);
    }

    public final boolean isQuantityShown() {
        return quantityShown;
    }

    public final Dialog createDialog() {
        Dialog dialog = new Dialog(activity);
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scrollView);
        // Back key and outside touches do not close the dialog; closing is left to the button
        // listeners.
        dialog.setCancelable(false);
        return dialog;
    }

    public final String getAnswer() {
        return answerInput.getText().toString();
    }

    public final String getPassword() {
        return passwordInput.getText().toString();
    }

    public final String getQuantityText() {
        // Returns "1" whenever the quantity row is hidden, even if BillingOptions carried a larger
        // quantity.
        return quantityShown ? quantityView.getText().toString() : "1";
    }
}
