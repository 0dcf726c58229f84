/*
 * Empties the dialog's password field after focusing it, so the clear key works wherever focus was
 * before.
 */
package com.zentezo.vending.billing;

import android.view.View;

final class ClearKeyListener implements View.OnClickListener {
    final PaymentDialog owner;

    ClearKeyListener(PaymentDialog paymentDialog) {
        owner = paymentDialog;
    }

    @Override
    public final void onClick(View view) {
        owner.passwordInput.requestFocus();
        owner.passwordInput.setText("");
    }
}
