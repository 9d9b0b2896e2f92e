/*
 * Holds one line's discount record, with its ids, percentage, amount and approver, fixed at
 * construction. Only discountId and discountPercentage can be read back.
 */
package com.talrero.parafaithhlibrary.transaction;

/**
 * A discount the server applied to one line: which discount, at what percentage and for what
 * amount.
 */
public class TransactionDiscountsDTO {
    private int transactionDiscountId;
    private int transactionId;
    private int lineId;
    private int discountId;
    private double discountPercentage;
    private double discountAmount;
    private int approvedBy;
    private int masterEntityId;
    /**
     * A String rather than a boolean, stored exactly as passed.
     */
    private String isChanged;

    /**
     * Nothing is checked, so a percentage and an amount that disagree, or ids that match no line,
     * are kept as given.
     */
    public TransactionDiscountsDTO(int transactionDiscountId, int transactionId, int lineId, int discountId,
                                   double discountPercentage, double discountAmount, int approvedBy,
                                   int masterEntityId, String isChanged) {
        this.transactionDiscountId = transactionDiscountId;
        this.transactionId = transactionId;
        this.lineId = lineId;
        this.discountId = discountId;
        this.discountPercentage = discountPercentage;
        this.discountAmount = discountAmount;
        this.approvedBy = approvedBy;
        this.masterEntityId = masterEntityId;
        this.isChanged = isChanged;
    }

    public int getDiscountId() {
        return discountId;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }
}
