/*
 * Deletes the character just before the cursor in the dialog's password field. For "1234" with the
 * cursor at 2 the text becomes "134" and the cursor moves to 1. With the cursor at 0 nothing is
 * removed and the cursor is not set again.
 */
package com.zentezo.vending.billing;

import android.view.View;

final class DeleteKeyListener implements View.OnClickListener {
    final PaymentDialog owner;

    DeleteKeyListener(PaymentDialog paymentDialog) {
        owner = paymentDialog;
    }

    @Override
    public final void onClick(View view) {
        owner.passwordInput.requestFocus();
        String text = owner.passwordInput.getText().toString();
        StringBuilder sb = new StringBuilder(text);
        int index = owner.passwordInput.getSelectionStart();
        if (index > 0) {
            sb.deleteCharAt(index - 1);
        }
        owner.passwordInput.setText(sb.toString());
        if (index > 0) {
            owner.passwordInput.setSelection(index - 1);
        }
    }
}
