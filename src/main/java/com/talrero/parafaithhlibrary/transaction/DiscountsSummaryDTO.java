package com.talrero.parafaithhlibrary.transaction;

import org.ksoap2.serialization.SoapObject;

/**
 * One discount applied to a transaction, as the server sums it up over the lines.
 */
public class DiscountsSummaryDTO {
    private int discountId;
    private String discountName;
    private double discountPercentage;
    private double discountAmount;

    /**
     * Reads a DiscountsSummaryDTO element.
     */
    public DiscountsSummaryDTO(SoapObject discountObject) {
        discountId = Integer.parseInt(discountObject.getPrimitivePropertyAsString("DiscountId"));
        discountName = discountObject.getPrimitivePropertyAsString("DiscountName");
        discountPercentage = Double.parseDouble(discountObject.getPrimitivePropertyAsString("DiscountPercentage"));
        discountAmount = Double.parseDouble(discountObject.getPrimitivePropertyAsString("DiscountAmount"));
    }
}
