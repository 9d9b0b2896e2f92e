/*
 * Carries an order's header fields and exposes them to ksoap2 as twelve indexed properties, 0 to
 * 11, in PROPERTY_NAMES order. getProperty, setProperty and getPropertyInfo all work by that same
 * index, so the name table, the value array and the cases must stay in step. Ids are ints using -1
 * for none, and every other field, the amount included, is sent as a string.
 */
package com.talrero.parafaithhlibrary.transaction.order;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The order a transaction belongs to: its table, customer and waiter, status and amount. An order
 * the server has not created yet has orderId -1. Property i is written under PROPERTY_NAMES[i],
 * the names Transaction reads back.
 */
public class OrderHeader implements KvmSerializable {
    /**
     * This is the wire order. The value array in getProperty and the cases in setProperty must
     * list the fields in the same order.
     */
    private static final String[] PROPERTY_NAMES = {"OrderId", "CardId", "TableNumber", "CustomerName",
            "WaiterName", "Remarks", "OrderStatus", "OrderDate", "Amount", "TableId", "TrxId", "PosMachine"};

    private int orderId;
    private int cardId;
    private String tableNumber;
    private String customerName;
    private String waiterName;
    private String remarks;
    private String orderStatus;
    private String orderDate;
    /**
     * Held and written as a string, so the amount's formatting depends on whoever supplies it; the
     * default is "0".
     */
    private String orderAmount;
    private int tableId;
    private int trxId;
    private String posMachine;

    public OrderHeader() {
        // All four ids (orderId, cardId, tableId and trxId) start at -1, the text fields start
        // empty and the amount starts as "0".
        this(-1, -1, "", "", "", "", "", "", "0", -1, -1, "");
    }

    public OrderHeader(int orderId, int cardId, String tableNumber, String customerName, String waiterName,
                       String remarks, String orderStatus, String orderDate, String orderAmount, int tableId,
                       int trxId, String posMachine) {
        this.orderId = orderId;
        this.cardId = cardId;
        this.tableNumber = tableNumber;
        this.customerName = customerName;
        this.waiterName = waiterName;
        this.remarks = remarks;
        this.orderStatus = orderStatus;
        this.orderDate = orderDate;
        this.orderAmount = orderAmount;
        this.tableId = tableId;
        this.trxId = trxId;
        this.posMachine = posMachine;
    }

    @Override
    public Object getProperty(int index) {
        Object[] values = {orderId, cardId, tableNumber, customerName, waiterName, remarks, orderStatus, orderDate,
                orderAmount, tableId, trxId, posMachine};
        // Out-of-range indices return null instead of throwing.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override
    public int getPropertyCount() {
        return PROPERTY_NAMES.length;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Indices 0, 1, 9 and 10 unbox their value, so a null there throws NullPointerException.
        // The string indices accept null.
        switch (index) {
            case 0:
                orderId = (Integer) value;
                break;
            case 1:
                cardId = (Integer) value;
                break;
            case 2:
                tableNumber = (String) value;
                break;
            case 3:
                customerName = (String) value;
                break;
            case 4:
                waiterName = (String) value;
                break;
            case 5:
                remarks = (String) value;
                break;
            case 6:
                orderStatus = (String) value;
                break;
            case 7:
                orderDate = (String) value;
                break;
            case 8:
                orderAmount = (String) value;
                break;
            case 9:
                tableId = (Integer) value;
                break;
            case 10:
                trxId = (Integer) value;
                break;
            case 11:
                posMachine = (String) value;
                break;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index >= 0 && index < PROPERTY_NAMES.length) {
            // For example, index 9 is TableId and is written as an integer, while index 8, Amount,
            // is a string. Indices outside 0 to 11 leave info untouched.
            boolean isInteger = index == 0 || index == 1 || index == 9 || index == 10;
            info.type = isInteger ? PropertyInfo.INTEGER_CLASS : PropertyInfo.STRING_CLASS;
            info.name = PROPERTY_NAMES[index];
        }
    }
}
