/*
 * Holds one order the game asks the SDK to pay, as six plain fields. pay sends all of them to
 * number the order, uses goodsId as the Google Play product id, and returns extrasParams as the
 * callback info on success and cancel.
 */
package com.torrora.android.sdk.bean;

/** An order that the game asks the SDK to pay. */
public class QGOrderInfo {

    private String orderSubject;
    private String productOrderId;
    private String extrasParams;
    /**
     * Boxed, so it can stay null; PaymentTest leaves it unset and the log then reads "at null".
     */
    private Double amount;
    private String goodsId;
    private String callbackURL;

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }
}
