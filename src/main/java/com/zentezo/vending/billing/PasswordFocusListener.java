/*
 * Records the id of a view that gains focus in the dialog's focusedId field. For id 1, the
 * password field, it hides the soft keyboard, so that field only takes input from the on-screen
 * keypad.
 */
package com.zentezo.vending.billing;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class PasswordFocusListener implements View.OnFocusChangeListener {
    final PaymentDialog owner;

    PasswordFocusListener(PaymentDialog paymentDialog) {
        owner = paymentDialog;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            owner.focusedId = view.getId();
            if (owner.focusedId == 1) {
                InputMethodManager imm = (InputMethodManager) owner.activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
