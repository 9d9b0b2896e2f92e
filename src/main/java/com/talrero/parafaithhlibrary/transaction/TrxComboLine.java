/*
 * Holds a combo purchase as a transaction line and exposes it to ksoap2 as 21 indexed properties.
 * The 19 inherited line properties sit at indices 0 to 18, the fixed-products list at 19 and the
 * category list at 20. Each list is kept twice: as an ArrayList for the app and as a SoapObject
 * for the wire. convertListToSoapObject fills the SoapObjects from the ArrayLists, and getProperty
 * returns only what that call last built. The caller must therefore run convertListToSoapObject
 * after the lists hold their final contents and before serializing, or indices 19 and 20 are
 * written as null.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A purchased combo: its fixed products and its categories with the products picked from them.
 * After the line's properties it writes "ComboProducts" and "ComboCategoryProducts": the lists
 * convertListToSoapObject built last (kept out of Gson).
 */
public class TrxComboLine extends TrxLine {
    /**
     * Equals 19, the first index after the inherited properties, so the combo's two lists come
     * after every line property.
     */
    private static final int COMBO_PRODUCTS_INDEX = TRX_LINE_PROPERTY_COUNT;
    private static final int COMBO_CATEGORIES_INDEX = TRX_LINE_PROPERTY_COUNT + 1;

    /**
     * The app-side lists; hasMainProducts, hasCategories and convertListToSoapObject treat null
     * the same as an empty list.
     */
    private ArrayList<TrxLineWithModifier> comboProducts;
    private ArrayList<TrxComboCategory> comboCategories;
    /**
     * Wire-side snapshots of the two lists, null until convertListToSoapObject runs; transient
     * keeps them out of Gson and out of Java serialization.
     */
    private transient SoapObject comboProductsObject;
    private transient SoapObject comboCategoriesObject;

    public TrxComboLine() {
        super();
    }

    /**
     * A new combo line, with a new GUID. parentLineId is -1 for a line that belongs to no other
     * line. A productPurchasePrice of -1 asks the server for the combo's own price.
     */
    public TrxComboLine(int productId, String productName, String productDescription, String productType,
                        boolean isCardProduct, boolean isGroupMeal, String userVerificationId,
                        String userVerificationName, int parentLineId, String autoGenerateCardNumber,
                        double productQuantity, double productPurchasePrice, double productPurchaseTax,
                        double productTotalAmount, String remarks, int dbLineId,
                        ArrayList<TransactionDiscountsDTO> transactionDiscountsList,
                        ArrayList<TrxLineWithModifier> comboProducts, ArrayList<TrxComboCategory> comboCategories) {
        // Fixed defaults: lineId -1, no product category, parentModifierSetId -1 with no parent
        // product, and an empty taxRuleId. The GUID comes from newGuid, so two combos built from
        // the same arguments still get distinct GUIDs.
        super(productId, productName, productDescription, 0, productType, "", "", isCardProduct, isGroupMeal, -1,
                null, newGuid(), "", false, autoGenerateCardNumber, "", "", 0, -1, "", "", "", parentLineId,
                productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount, "", dbLineId, -1, null,
                remarks, transactionDiscountsList, userVerificationId, userVerificationName, "");
        this.comboProducts = comboProducts;
        this.comboCategories = comboCategories;
    }

    /**
     * A copy of a combo line, GUID included.
     */
    public TrxComboLine(int productId, String productName, String productDescription, double productPrice,
                        String productType, String displayGroup, String displayInPos, boolean isCardProduct,
                        boolean isGroupMeal, int lineId, ProductCategory productCategory, String guid,
                        String productImageFileName, boolean invokeCustomerRegistration, String autoGenerateCardNumber,
                        String buttonColor, String textColor, double taxPercentage, int displayGroupId,
                        String trxHeaderRemarksMandatory, String trxLineRemarksMandatory, String barcode,
                        int parentLineId, double productQuantity, double productPurchasePrice,
                        double productPurchaseTax, double productTotalAmount, String productPurchasedCardNumber,
                        int dbLineId, int parentModifierSetId, TrxLine parentProduct, String remarks,
                        ArrayList<TransactionDiscountsDTO> transactionDiscountsList,
                        ArrayList<TrxLineWithModifier> comboProducts, ArrayList<TrxComboCategory> comboCategories) {
        // This constructor takes no parameters for the user verification id, name and taxRuleId,
        // so they start as empty strings.
        super(productId, productName, productDescription, productPrice, productType, displayGroup, displayInPos,
                isCardProduct, isGroupMeal, lineId, productCategory, guid, productImageFileName,
                invokeCustomerRegistration, autoGenerateCardNumber, buttonColor, textColor, taxPercentage,
                displayGroupId, trxHeaderRemarksMandatory, trxLineRemarksMandatory, barcode, parentLineId,
                productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount,
                productPurchasedCardNumber, dbLineId, parentModifierSetId, parentProduct, remarks,
                transactionDiscountsList, "", "", "");
        this.comboProducts = comboProducts;
        this.comboCategories = comboCategories;
    }

    /**
     * May be null when the combo has no fixed products.
     */
    public ArrayList<TrxLineWithModifier> getComboProducts() {
        return comboProducts;
    }

    /**
     * May be null when the combo has no categories.
     */
    public ArrayList<TrxComboCategory> getComboCategories() {
        return comboCategories;
    }

    /**
     * False for both null and an empty list, so callers can skip the products section without a
     * separate null check.
     */
    public boolean hasMainProducts() {
        return comboProducts != null && comboProducts.size() > 0;
    }

    public boolean hasCategories() {
        return comboCategories != null && comboCategories.size() > 0;
    }

    /**
     * Builds the ComboProducts list (a SoapObject named productsListName with each product as an
     * item named productItemName) and the ComboCategoryProducts list (named categoriesListName,
     * items named categoryItemName). Each category's own list is built by its
     * convertListToSoapObject.
     */
    public void convertListToSoapObject(String namespace, String productsListName, String categoriesListName,
                                        String productItemName, String categoryItemName) {
        // Each call creates a new SoapObject that replaces the previous one, so calling twice does
        // not duplicate items. A null list yields an empty list object rather than null.
        comboProductsObject = new SoapObject(namespace, productsListName);
        // The null test sits in the loop condition, so a null list gives zero iterations. Items
        // keep the list order: products [A, B] become two children, both named productItemName,
        // with A first.
        for (int pIterator = 0; comboProducts != null && pIterator < comboProducts.size(); pIterator++) {
            comboProductsObject.addProperty(productItemName, comboProducts.get(pIterator));
        }
        comboCategoriesObject = new SoapObject(namespace, categoriesListName);
        for (int cIterator = 0; comboCategories != null && cIterator < comboCategories.size(); cIterator++) {
            comboCategoriesObject.addProperty(categoryItemName, comboCategories.get(cIterator));
        }
    }

    @Override
    public Object getProperty(int index) {
        Object value;
        // Indices 19 and 20 come from the snapshots. Every other index goes to TrxLine, including
        // out-of-range ones, and TrxLine returns null past 18.
        if (index == COMBO_PRODUCTS_INDEX) {
            value = comboProductsObject;
        } else if (index == COMBO_CATEGORIES_INDEX) {
            value = comboCategoriesObject;
        } else {
            value = super.getProperty(index);
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        // 21: the 19 inherited properties plus the two lists.
        return COMBO_CATEGORIES_INDEX + 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        if (index == COMBO_PRODUCTS_INDEX) {
            // The cast accepts only a SoapObject or null; any other type throws
            // ClassCastException. Only the snapshot changes; comboProducts and comboCategories are
            // not rebuilt from it.
            comboProductsObject = (SoapObject) value;
        } else if (index == COMBO_CATEGORIES_INDEX) {
            comboCategoriesObject = (SoapObject) value;
        } else {
            super.setProperty(index, value);
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == COMBO_PRODUCTS_INDEX) {
            // Declared as SoapObject, matching what getProperty returns for these two indices.
            info.type = SoapObject.class;
            info.name = "ComboProducts";
        } else if (index == COMBO_CATEGORIES_INDEX) {
            info.type = SoapObject.class;
            info.name = "ComboCategoryProducts";
        } else {
            super.getPropertyInfo(index, properties, info);
        }
    }
}
