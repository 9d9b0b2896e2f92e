/*
 * Carries a payment mode between the app and the POS web service through ksoap2: the SoapObject
 * constructor reads it from a SelectedPaymentMode element, and the KvmSerializable methods write
 * it back by index 0 to 3 (id, name, credit-card flag, gateway). isCreditCard and
 * isGatewayConfigured let callers check whether a mode takes cards and whether it has a gateway.
 */
package com.talrero.parafaithhlibrary.payment;

import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A way of paying offered by the POS. A credit card mode may name the payment gateway that
 * processes its payments; a mode without one has a null gateway.
 */
public class PaymentModeDTO implements KvmSerializable {
    private int paymentModeId;
    private String paymentMode;
    private boolean isCreditCard;
    /**
     * Null when the mode has no gateway; isGatewayConfigured is this null check.
     */
    private LookupValuesDTO gateway;

    /**
     * An empty mode: id -1, no name, not a credit card, no gateway.
     */
    public PaymentModeDTO() {
        paymentModeId = -1;
        paymentMode = "";
        isCreditCard = false;
        gateway = null;
    }

    /**
     * Reads a SelectedPaymentMode element. A Gateway element without content counts as no gateway.
     */
    public PaymentModeDTO(SoapObject paymentModeObject) {
        paymentModeId = Integer.parseInt(paymentModeObject.getPrimitivePropertyAsString("PaymentModeId"));
        paymentMode = paymentModeObject.getPrimitivePropertyAsString("PaymentMode");
        // Only "true", in any case, sets the flag; any other text leaves it false.
        isCreditCard = Boolean.parseBoolean(paymentModeObject.getPrimitivePropertyAsString("IsCreditCard"));
        gateway = null;
        if (paymentModeObject.hasProperty("Gateway")) {
            SoapObject gatewayObject = (SoapObject) paymentModeObject.getProperty("Gateway");
            // An empty Gateway element has zero properties, so it leaves the gateway null instead
            // of being parsed into a LookupValuesDTO.
            if (gatewayObject.getPropertyCount() > 0) {
                gateway = new LookupValuesDTO(gatewayObject);
            }
        }
    }

    public boolean isCreditCard() {
        return isCreditCard;
    }

    public boolean isGatewayConfigured() {
        return gateway != null;
    }

    /**
     * Index 3 may be null, and indexes past 3 give null; the order must match setProperty and
     * getPropertyInfo.
     */
    @Override
    public Object getProperty(int index) {
        Object value = null;
        switch (index) {
            case 0:
                value = paymentModeId;
                break;
            case 1:
                value = paymentMode;
                break;
            case 2:
                value = isCreditCard;
                break;
            case 3:
                value = gateway;
                break;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        return 4;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Wrong value types throw ClassCastException; unknown indexes are ignored.
        switch (index) {
            case 0:
                paymentModeId = (Integer) value;
                break;
            case 1:
                paymentMode = (String) value;
                break;
            case 2:
                isCreditCard = (Boolean) value;
                break;
            case 3:
                gateway = (LookupValuesDTO) value;
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "PaymentModeId";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "PaymentMode";
                break;
            case 2:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "IsCreditCard";
                break;
            case 3:
                // The gateway is written as a nested LookupValuesDTO element.
                info.type = LookupValuesDTO.class;
                info.name = "Gateway";
                break;
        }
    }
}
