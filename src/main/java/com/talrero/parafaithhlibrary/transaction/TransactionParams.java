/*
 * Exposes two strings to ksoap2 by index. getPropertyInfo supplies the name and type, getProperty
 * supplies the value when a request is written, and setProperty stores it when one is read. There
 * are no other setters, so the values change only through setProperty.
 */
package com.talrero.parafaithhlibrary.transaction;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Who sends a transaction call and from which POS machine, written as LoginId and PosMachine.
 */
public class TransactionParams implements KvmSerializable {
    private String loginId;
    private String posMachine;

    /**
     * Empty strings rather than null, so a fresh object writes empty values instead of nulls.
     */
    public TransactionParams() {
        loginId = "";
        posMachine = "";
    }

    @Override
    public Object getProperty(int index) {
        Object value = null;
        switch (index) {
            case 0:
                value = loginId;
                break;
            case 1:
                value = posMachine;
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    /**
     * A value that is not a String throws ClassCastException, while null is accepted. Other
     * indexes are ignored.
     */
    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                loginId = (String) value;
                break;
            case 1:
                posMachine = (String) value;
                break;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "LoginId";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "PosMachine";
                break;
            default:
                break;
        }
    }
}
