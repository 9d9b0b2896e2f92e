/*
 * Extends a purchased line with the modifier sets chosen for it and adds them to the ksoap2
 * property sequence as index 19, after TrxLine's 0 to 18. The sets are kept in an ArrayList for
 * the app and in a SoapObject for the wire. convertListToSoapObject copies the list into the
 * SoapObject, and getProperty(19) returns only that last-built snapshot. The caller must run
 * convertListToSoapObject before serializing, or index 19 is written as null.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A purchased product line with the modifier sets picked for it. After the line's properties it
 * writes "ModifierSets": the list convertListToSoapObject built last (kept out of Gson).
 */
public class TrxLineWithModifier extends TrxLine {
    /**
     * getModifierSetCount, and every method built on it, treats null the same as an empty list.
     */
    private ArrayList<TrxModifierSet> modifierSetList;
    /**
     * Null until convertListToSoapObject runs; transient keeps it out of Gson and out of Java
     * serialization.
     */
    private transient SoapObject modifierSetsObject;

    public TrxLineWithModifier() {
        super();
    }

    /**
     * A new line of a product, with a new GUID. parentLineId is -1 for a line that belongs to no
     * other line. A productPurchasePrice of -1 asks the server for the product's own price.
     */
    public TrxLineWithModifier(int productId, String productName, String productDescription, String productType,
                               boolean isCardProduct, boolean isGroupMeal, String userVerificationId,
                               String userVerificationName, String taxRuleId, String productPurchasedCardNumber,
                               int parentLineId, String autoGenerateCardNumber, ProductCategory productCategory,
                               double productQuantity, double productPurchasePrice, double productPurchaseTax,
                               double productTotalAmount, String remarks, int dbLineId,
                               ArrayList<TransactionDiscountsDTO> transactionDiscountsList,
                               ArrayList<TrxModifierSet> modifierSetList) {
        // Defaults: lineId -1, parentModifierSetId -1 with no parent product, and empty display
        // fields. The verification fields, taxRuleId and purchased card number come from the
        // arguments, and the GUID is always new.
        super(productId, productName, productDescription, 0, productType, "", "", isCardProduct, isGroupMeal, -1,
                productCategory, newGuid(), "", false, autoGenerateCardNumber, "", "", 0, -1, "", "", "",
                parentLineId, productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount,
                productPurchasedCardNumber, dbLineId, -1, null, remarks, transactionDiscountsList, userVerificationId,
                userVerificationName, taxRuleId);
        this.modifierSetList = modifierSetList;
    }

    /**
     * A copy of a line, GUID included.
     */
    public TrxLineWithModifier(int productId, String productName, String productDescription, double productPrice,
                               String productType, String displayGroup, String displayInPos, boolean isCardProduct,
                               int lineId, ProductCategory productCategory, String guid, String productImageFileName,
                               boolean invokeCustomerRegistration, String autoGenerateCardNumber, String buttonColor,
                               String textColor, double taxPercentage, int displayGroupId,
                               String trxHeaderRemarksMandatory, String trxLineRemarksMandatory, String barcode,
                               int parentLineId, double productQuantity, double productPurchasePrice,
                               double productPurchaseTax, double productTotalAmount, String productPurchasedCardNumber,
                               int dbLineId, int parentModifierSetId, TrxLine parentProduct, String remarks,
                               ArrayList<TransactionDiscountsDTO> transactionDiscountsList,
                               ArrayList<TrxModifierSet> modifierSetList) {
        // isGroupMeal is fixed to false, and the verification id, name and taxRuleId are set to
        // empty strings, because this constructor takes no parameters for them.
        super(productId, productName, productDescription, productPrice, productType, displayGroup, displayInPos,
                isCardProduct, false, lineId, productCategory, guid, productImageFileName, invokeCustomerRegistration,
                autoGenerateCardNumber, buttonColor, textColor, taxPercentage, displayGroupId,
                trxHeaderRemarksMandatory, trxLineRemarksMandatory, barcode, parentLineId, productQuantity,
                productPurchasePrice, productPurchaseTax, productTotalAmount, productPurchasedCardNumber, dbLineId,
                parentModifierSetId, parentProduct, remarks, transactionDiscountsList, "", "", "");
        this.modifierSetList = modifierSetList;
    }

    /**
     * May be null when the line has no modifier sets.
     */
    public ArrayList<TrxModifierSet> getModifierSetList() {
        return modifierSetList;
    }

    public int getModifierSetCount() {
        // Null counts as zero: a line without modifier sets gives 0 here and false from
        // hasModifierSets.
        return modifierSetList == null ? 0 : modifierSetList.size();
    }

    public boolean hasModifierSets() {
        return getModifierSetCount() > 0;
    }

    /**
     * Builds the ModifierSets list: a SoapObject named listName holding each modifier set as an
     * item named itemName. Each set's own Modifiers list is built by its convertListToSoapObject.
     */
    public void convertListToSoapObject(String namespace, String listName, String itemName) {
        // Each call starts a fresh SoapObject, so repeat calls reflect the current list without
        // duplicating items, and a null list gives an empty list object. Sets keep their list
        // order, each as a child named itemName.
        modifierSetsObject = new SoapObject(namespace, listName);
        for (int mSetIterator = 0; mSetIterator < getModifierSetCount(); mSetIterator++) {
            modifierSetsObject.addProperty(itemName, modifierSetList.get(mSetIterator));
        }
    }

    @Override
    public Object getProperty(int index) {
        // Index 19 returns the snapshot; any other index goes to TrxLine, which returns null past
        // 18.
        return index == TRX_LINE_PROPERTY_COUNT ? modifierSetsObject : super.getProperty(index);
    }

    @Override
    public int getPropertyCount() {
        // 20: the 19 line properties plus ModifierSets.
        return TRX_LINE_PROPERTY_COUNT + 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        if (index == TRX_LINE_PROPERTY_COUNT) {
            // Accepts only a SoapObject or null; modifierSetList is not rebuilt from it.
            modifierSetsObject = (SoapObject) value;
        } else {
            super.setProperty(index, value);
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == TRX_LINE_PROPERTY_COUNT) {
            info.type = SoapObject.class;
            info.name = "ModifierSets";
        } else {
            super.getPropertyInfo(index, properties, info);
        }
    }
}
