/*
 * Does the same as the focus listener on each touch-down: records the touched view's id and hides
 * the soft keyboard when it is the password field, id 1. It returns false, so the touch is not
 * consumed and still reaches the field's own handling.
 */
package com.zentezo.vending.billing;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class PasswordTouchListener implements View.OnTouchListener {
    final PaymentDialog owner;

    PasswordTouchListener(PaymentDialog paymentDialog) {
        owner = paymentDialog;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            owner.focusedId = view.getId();
            if (owner.focusedId == 1) {
                InputMethodManager imm = (InputMethodManager) owner.activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        return false;
    }
}
