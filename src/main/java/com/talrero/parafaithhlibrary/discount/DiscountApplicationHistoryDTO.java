/*
 * Holds one discount's application record and moves it to and from the POS web service through
 * ksoap2. The SoapObject constructor reads it from a SOAP element, and the KvmSerializable methods
 * write it back, mapping indexes 0 to 6 onto the same seven fields in the same order under the
 * element's names. The shorter constructors fill defaults through the full one, and setCancelled
 * marks an applied discount as cancelled.
 */
package com.talrero.parafaithhlibrary.discount;

import com.talrero.parafaithhlibrary.transaction.TrxLine;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A discount applied to a transaction, or cancelled. A null trxDiscountLine means the discount
 * applies to every line; otherwise it names the one line by its GUID.
 */
public class DiscountApplicationHistoryDTO implements KvmSerializable {
    /**
     * -1 when built by the no-argument constructor.
     */
    private int discountId;
    private String couponNumber;
    private double variableDiscountAmount;
    private int approvedBy;
    private String remarks;
    private boolean isCancelled;
    /**
     * Null for a discount on every line; when read from SOAP, a TrxLine holding only the line's
     * identity.
     */
    private TrxLine trxDiscountLine;

    /**
     * Defaults: discount -1, not cancelled, no coupon, amount 0, approver -1, empty remarks, every
     * line.
     */
    public DiscountApplicationHistoryDTO() {
        this(-1, false);
    }

    public DiscountApplicationHistoryDTO(int discountId, boolean isCancelled) {
        this(discountId, "", 0, -1, "", isCancelled, null);
    }

    public DiscountApplicationHistoryDTO(int discountId, String couponNumber, double variableDiscountAmount,
                                         int approvedBy, String remarks, boolean isCancelled, TrxLine trxDiscountLine) {
        this.discountId = discountId;
        this.couponNumber = couponNumber;
        this.variableDiscountAmount = variableDiscountAmount;
        this.approvedBy = approvedBy;
        this.remarks = remarks;
        this.isCancelled = isCancelled;
        this.trxDiscountLine = trxDiscountLine;
    }

    /**
     * Reads a DiscountApplicationHistoryDTO element. Of a TrxDiscountLine only what identifies the
     * line is kept: its product and its GUID.
     */
    public DiscountApplicationHistoryDTO(SoapObject discountHistoryObject) {
        // Integer.parseInt and Double.parseDouble throw NumberFormatException on text that isn't a
        // number, so a malformed element fails the whole construction; Boolean.parseBoolean gives
        // true only for "true" in any case, false for anything else.
        this(Integer.parseInt(discountHistoryObject.getPrimitivePropertyAsString("DiscountId")),
                discountHistoryObject.getPrimitivePropertyAsString("CouponNumber"),
                Double.parseDouble(discountHistoryObject.getPrimitivePropertyAsString("VariableDiscountAmount")),
                Integer.parseInt(discountHistoryObject.getPrimitivePropertyAsString("ApprovedBy")),
                discountHistoryObject.getPrimitivePropertyAsString("Remarks"),
                Boolean.parseBoolean(discountHistoryObject.getPrimitivePropertyAsString("IsCancelled")), null);
        // Without a TrxDiscountLine element the field stays null, meaning every line.
        if (discountHistoryObject.hasProperty("TrxDiscountLine")) {
            SoapObject lineObject = (SoapObject) discountHistoryObject.getProperty("TrxDiscountLine");
            // Only ProductId, ProductName, ProductType and Guid come from the element; every other
            // argument is a constant.
            trxDiscountLine = new TrxLine(Integer.parseInt(lineObject.getPrimitivePropertyAsString("ProductId")),
                    lineObject.getPrimitivePropertyAsString("ProductName"),
                    lineObject.getPrimitivePropertyAsString("ProductType"), false, false, "", "", "",
                    lineObject.getPrimitivePropertyAsString("Guid"), "", 0, 0, 0, 0, "", -1, "", -1, null);
        }
    }

    public int getDiscountId() {
        return discountId;
    }

    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public TrxLine getTrxDiscountLine() {
        return trxDiscountLine;
    }

    public String getCouponNumber() {
        return couponNumber;
    }

    public double getVariableDiscountAmount() {
        return variableDiscountAmount;
    }

    public int getApprovedBy() {
        return approvedBy;
    }

    public String getRemarks() {
        return remarks;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Index i here, in setProperty and in getPropertyInfo must name the same field, since ksoap2
     * pairs value, name and type by index when it writes the element. Indexes outside 0 to 6 give
     * null.
     */
    @Override
    public Object getProperty(int index) {
        Object value = null;
        switch (index) {
            case 0:
                value = discountId;
                break;
            case 1:
                value = couponNumber;
                break;
            case 2:
                value = variableDiscountAmount;
                break;
            case 3:
                value = approvedBy;
                break;
            case 4:
                value = remarks;
                break;
            case 5:
                value = isCancelled;
                break;
            case 6:
                value = trxDiscountLine;
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        // Must match the seven indexes the switches handle.
        return 7;
    }

    @Override
    public void setProperty(int index, Object value) {
        // The casts throw ClassCastException on a value of another type, such as a String for
        // index 0; unknown indexes are ignored.
        switch (index) {
            case 0:
                discountId = (Integer) value;
                break;
            case 1:
                couponNumber = (String) value;
                break;
            case 2:
                variableDiscountAmount = (Double) value;
                break;
            case 3:
                approvedBy = (Integer) value;
                break;
            case 4:
                remarks = (String) value;
                break;
            case 5:
                isCancelled = (Boolean) value;
                break;
            case 6:
                trxDiscountLine = (TrxLine) value;
                break;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "DiscountId";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "CouponNumber";
                break;
            case 2:
                // Given as Double.class directly, next to the PropertyInfo constants used for the
                // other simple types.
                info.type = Double.class;
                info.name = "VariableDiscountAmount";
                break;
            case 3:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "ApprovedBy";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Remarks";
                break;
            case 5:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "IsCancelled";
                break;
            case 6:
                // Written as a nested TrxLine element, null when the discount covers every line.
                info.type = TrxLine.class;
                info.name = "TrxDiscountLine";
                break;
            default:
                break;
        }
    }
}
