/*
 * Extends a combo category with the quantity picked and the picked lines. It adds ksoap2
 * properties 3 and 4 after the parent's 0 to 2 and hands lower indexes to the parent. Property 4
 * does not read the selections list itself but a SoapObject snapshot of it. So
 * convertListToSoapObject has to run before serialization, and again after the selections change.
 * Reading a response stores into that snapshot, not into comboCategorySelections.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A category of a purchased combo with the products picked from it. After the category's
 * properties it writes "SelectedQuantity" and "CategoryProducts": the list convertListToSoapObject
 * built last (kept out of Gson).
 */
public class TrxComboCategory extends ComboProductCategory {
    /**
     * These start right after the parent's three properties; if the parent gains a property, these
     * indexes must move.
     */
    private static final int SELECTED_QUANTITY_INDEX = 3;
    private static final int CATEGORY_PRODUCTS_INDEX = 4;

    private int selectedQuantity;
    private ArrayList<TrxLineWithModifier> comboCategorySelections;
    /**
     * Null until convertListToSoapObject runs, so property 4 is written as null before that call.
     */
    private transient SoapObject categoryProductsObject;

    public TrxComboCategory() {
        super();
    }

    public TrxComboCategory(int categoryId, String categoryName, int purchasableQty, int selectedQty,
                            ArrayList<TrxLineWithModifier> categoryProducts) {
        super(categoryId, categoryName, purchasableQty);
        this.selectedQuantity = selectedQty;
        this.comboCategorySelections = categoryProducts;
    }

    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    /**
     * May be null when nothing was picked.
     */
    public ArrayList<TrxLineWithModifier> getComboCategorySelections() {
        return comboCategorySelections;
    }

    /**
     * False both for a null list and for an empty one.
     */
    public boolean hasProducts() {
        return comboCategorySelections != null && comboCategorySelections.size() > 0;
    }

    /**
     * Builds the CategoryProducts list: a SoapObject named listName holding each picked product as
     * an item named itemName.
     */
    public void convertListToSoapObject(String namespace, String listName, String itemName) {
        categoryProductsObject = new SoapObject(namespace, listName);
        // The null check sits in the loop condition, so a null list yields an empty SoapObject
        // instead of throwing. Each call replaces any earlier object.
        for (int pIterator = 0; comboCategorySelections != null && pIterator < comboCategorySelections.size(); pIterator++) {
            categoryProductsObject.addProperty(itemName, comboCategorySelections.get(pIterator));
        }
    }

    @Override
    public Object getProperty(int index) {
        Object value;
        if (index == SELECTED_QUANTITY_INDEX) {
            value = selectedQuantity;
        } else if (index == CATEGORY_PRODUCTS_INDEX) {
            value = categoryProductsObject;
        } else {
            value = super.getProperty(index);
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        // Five properties: the parent's three plus SelectedQuantity and CategoryProducts.
        return CATEGORY_PRODUCTS_INDEX + 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        if (index == SELECTED_QUANTITY_INDEX) {
            selectedQuantity = (Integer) value;
        } else if (index == CATEGORY_PRODUCTS_INDEX) {
            // An incoming list is stored only here; comboCategorySelections keeps its old value.
            categoryProductsObject = (SoapObject) value;
        } else {
            super.setProperty(index, value);
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == SELECTED_QUANTITY_INDEX) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "SelectedQuantity";
        } else if (index == CATEGORY_PRODUCTS_INDEX) {
            info.type = SoapObject.class;
            info.name = "CategoryProducts";
        } else {
            super.getPropertyInfo(index, properties, info);
        }
    }
}
