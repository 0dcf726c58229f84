/*
 * Plain holder for a parsed billing reply: a result code that BillingTask branches on, a message
 * it uses as the product id, and Base64 image text it decodes into a bitmap.
 */
package com.zentezo.vending.billing;

public final class BillResponse {

    private String resultCode; 
    private String message;
    private String image;
    
    public final String getResultCode() {
        return resultCode;
    }
    public final void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
    public final String getMessage() {
        return message;
    }
    public final void setMessage(String message) {
        this.message = message;
    }
    public final String getImage() {
        return image;
    }
    public final void setImage(String image) {
        this.image = image;
    }
}
