/*
 * Holds the settings for one purchase as plain fields with getters and setters and no validation.
 * PaymentDialog's constructor reads the input and quantity visibility, the image, the quantity and
 * the extra id and info from it; the product id, product name and listener are not read there.
 */
package com.zentezo.vending.billing;

import android.graphics.Bitmap;

import mm.vending.OnBillingListener;

/**
 * 计费选项
 *
 */
public final class BillingOptions {
    private String productId;
    private String productName;
    private Bitmap image;
    private OnBillingListener listener;
    /**
     * Defaults to false, which makes PaymentDialog hide both the password row and the keypad.
     */
    private boolean inputVisible;
    private boolean quantityVisible = false;
    /**
     * Shown in the dialog only when quantityVisible is true; no range is checked, so 0 or a
     * negative count is shown as given.
     */
    private int quantity = 1;
    private String extraId;
    private String extraInfo;

    public BillingOptions() {
        super();
    }

    public final OnBillingListener getListener() {
        return listener;
    }

    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setListener(OnBillingListener listener) {
        this.listener = listener;
    }

    public final void setInputVisible(boolean inputVisible) {
        this.inputVisible = inputVisible;
    }

    public final void setProductName(String productName) {
        this.productName = productName;
    }

    public final void setQuantityVisible(boolean quantityVisible) {
        this.quantityVisible = quantityVisible;
    }

    public final boolean isInputVisible() {
        return inputVisible;
    }

    public final String getProductId() {
        return productId;
    }

    public final void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final String getProductName() {
        return productName;
    }

    public final void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public final Bitmap getImage() {
        return image;
    }

    public final boolean isQuantityVisible() {
        return quantityVisible;
    }

    public final int getQuantity() {
        return quantity;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final String getExtraId() {
        return extraId;
    }
}
