/*
 * Carries one lookup value between the app and the POS web service through ksoap2: the SoapObject
 * constructor reads it from an element, and the KvmSerializable methods write it back by index 0
 * to 2, in the order id, value, description.
 */
package com.talrero.parafaithhlibrary.lookups;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One value of a POS lookup, such as the payment gateway a payment mode uses. It is written and
 * read under the names LookupValueId, LookupValue and Description.
 */
public class LookupValuesDTO implements KvmSerializable {
    private int lookupValueId;
    private String lookupValue;
    private String description;

    /**
     * An empty value: id -1 and blank texts.
     */
    public LookupValuesDTO() {
        lookupValueId = -1;
        lookupValue = "";
        description = "";
    }

    public LookupValuesDTO(SoapObject lookupValueObject) {
        // Text that isn't a whole number makes Integer.parseInt throw NumberFormatException,
        // failing the construction.
        lookupValueId = Integer.parseInt(lookupValueObject.getPrimitivePropertyAsString("LookupValueId"));
        lookupValue = lookupValueObject.getPrimitivePropertyAsString("LookupValue");
        description = lookupValueObject.getPrimitivePropertyAsString("Description");
    }

    /**
     * Indexes outside 0 to 2 give null; the order must stay the same here, in setProperty and in
     * getPropertyInfo.
     */
    @Override
    public Object getProperty(int index) {
        Object value = null;
        switch (index) {
            case 0:
                value = lookupValueId;
                break;
            case 1:
                value = lookupValue;
                break;
            case 2:
                value = description;
                break;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        // Three, one for each index the switches handle.
        return 3;
    }

    @Override
    public void setProperty(int index, Object value) {
        // A value of the wrong type throws ClassCastException; indexes outside 0 to 2 change
        // nothing.
        switch (index) {
            case 0:
                lookupValueId = (Integer) value;
                break;
            case 1:
                lookupValue = (String) value;
                break;
            case 2:
                description = (String) value;
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // For an unknown index, info is left as the caller passed it.
        switch (index) {
            case 0:
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "LookupValueId";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "LookupValue";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Description";
                break;
        }
    }
}
