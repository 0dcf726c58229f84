/*
 * Appends the pressed button's label to the end of the password field, ignoring the cursor
 * position, and then moves the cursor to the end. This relies on each digit button's label being
 * only its digit.
 */
package com.zentezo.vending.billing;

import android.view.View;
import android.widget.Button;

final class DigitKeyListener implements View.OnClickListener {
    final PaymentDialog owner;

    DigitKeyListener(PaymentDialog paymentDialog) {
        owner = paymentDialog;
    }

    @Override
    public final void onClick(View view) {
        owner.passwordInput.requestFocus();
        String text = owner.passwordInput.getText().toString();
        text += ((Button) view).getText();
        owner.passwordInput.setText(text);
        owner.passwordInput.setSelection(text.length());
    }
}
