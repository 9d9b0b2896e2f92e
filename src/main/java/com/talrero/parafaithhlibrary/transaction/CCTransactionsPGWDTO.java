/*
 * Stores one payment-gateway card transaction as fourteen fields and serializes them for ksoap2 by
 * position. getProperty builds its value array in the same order as PROPERTY_NAMES, and
 * getPropertyInfo takes names from that array, so index i pairs field i with name i. Only
 * captureStatus is an int and every other field is text, which is why getPropertyInfo
 * special-cases a single index.
 */
package com.talrero.parafaithhlibrary.transaction;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The payment gateway's record of a credit card transaction. Property i is written under
 * PROPERTY_NAMES[i], the names Transaction reads back from a saved payment.
 */
public class CCTransactionsPGWDTO implements KvmSerializable {
    /**
     * Order matters: it must match the value array in getProperty and the cases in setProperty,
     * and its length is the property count.
     */
    private static final String[] PROPERTY_NAMES = {"CardType", "InvoiceNo", "Purchase", "Authorize", "TokenID",
            "UserTraceData", "DSIXReturnCode", "TransactionDatetime", "ProcessData", "AuthCode", "TextResponse",
            "CaptureStatus", "TranCode", "AcqRefData"};
    /**
     * Position of captureStatus in PROPERTY_NAMES and the only index typed as INTEGER_CLASS.
     */
    private static final int CAPTURE_STATUS_INDEX = 11;

    private String cardType;
    private String invoiceNo;
    private String purchase;
    private String authorize;
    private String tokenID;
    private String userTraceData;
    private String dSIXReturnCode;
    private String transactionDatetime;
    private String processData;
    private String authCode;
    private String textResponse;
    private int captureStatus;
    private String tranCode;
    private String acqRefData;

    /**
     * Sets every text field to empty and captureStatus to -1, so a fresh object has no null fields
     * before setProperty fills it.
     */
    public CCTransactionsPGWDTO() {
        this("", "", "", "", "", "", "", "", "", "", "", -1, "", "");
    }

    /**
     * transactionDatetime is in the form yyyy-MM-ddTHH:mm:ss; receipts split it at the T.
     */
    public CCTransactionsPGWDTO(String cardType, String invoiceNo, String purchase, String authorize, String tokenID,
                                String userTraceData, String dSIXReturnCode, String transactionDatetime,
                                String processData, String authCode, String textResponse, int captureStatus,
                                String tranCode, String acqRefData) {
        this.cardType = cardType;
        this.invoiceNo = invoiceNo;
        this.purchase = purchase;
        this.authorize = authorize;
        this.tokenID = tokenID;
        this.userTraceData = userTraceData;
        this.dSIXReturnCode = dSIXReturnCode;
        this.transactionDatetime = transactionDatetime;
        this.processData = processData;
        this.authCode = authCode;
        this.textResponse = textResponse;
        this.captureStatus = captureStatus;
        this.tranCode = tranCode;
        this.acqRefData = acqRefData;
    }

    /**
     * The only setter besides setProperty, so the value getRefNo returns can be replaced after
     * construction.
     */
    public void setAcqRefData(String acqRefData) {
        this.acqRefData = acqRefData;
    }

    public String getTransactionDatetime() {
        return transactionDatetime;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getTextResponse() {
        return textResponse;
    }

    /**
     * The acquirer's reference data, printed on receipts as the reference number.
     */
    public String getRefNo() {
        return acqRefData;
    }

    @Override
    public Object getProperty(int index) {
        // Builds a new array on each call and boxes captureStatus. For example, index 11 yields
        // captureStatus as an Integer, and index 14 or -1 yields null.
        Object[] values = {cardType, invoiceNo, purchase, authorize, tokenID, userTraceData, dSIXReturnCode,
                transactionDatetime, processData, authCode, textResponse, captureStatus, tranCode, acqRefData};
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override
    public int getPropertyCount() {
        // Taken from PROPERTY_NAMES, so it is fourteen only while the name array and the value
        // array in getProperty stay the same length.
        return PROPERTY_NAMES.length;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Case numbers follow PROPERTY_NAMES. Case 11 unboxes an Integer, so a null or text value
        // there throws, while the String cases accept null.
        switch (index) {
            case 0:
                cardType = (String) value;
                break;
            case 1:
                invoiceNo = (String) value;
                break;
            case 2:
                purchase = (String) value;
                break;
            case 3:
                authorize = (String) value;
                break;
            case 4:
                tokenID = (String) value;
                break;
            case 5:
                userTraceData = (String) value;
                break;
            case 6:
                dSIXReturnCode = (String) value;
                break;
            case 7:
                transactionDatetime = (String) value;
                break;
            case 8:
                processData = (String) value;
                break;
            case 9:
                authCode = (String) value;
                break;
            case 10:
                textResponse = (String) value;
                break;
            case 11:
                captureStatus = (Integer) value;
                break;
            case 12:
                tranCode = (String) value;
                break;
            case 13:
                acqRefData = (String) value;
                break;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index >= 0 && index < PROPERTY_NAMES.length) {
            // Index 11 gets INTEGER_CLASS, and indexes 0 to 10 and 12 to 13 get STRING_CLASS.
            // Out-of-range indexes leave info unchanged.
            info.type = index == CAPTURE_STATUS_INDEX ? PropertyInfo.INTEGER_CLASS : PropertyInfo.STRING_CLASS;
            info.name = PROPERTY_NAMES[index];
        }
    }
}
