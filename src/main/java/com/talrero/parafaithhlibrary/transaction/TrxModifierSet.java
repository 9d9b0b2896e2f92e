package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.modifier.ModifierSet;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * A modifier set of a purchased line with the modifiers picked from it, in the order picked.
 * After the set's properties it writes "Modifiers": the list convertListToSoapObject built last
 * (kept out of Gson).
 */
public class TrxModifierSet extends ModifierSet {
    private ArrayList<TrxLine> selectedModifiers;
    private transient SoapObject modifiersObject;

    public TrxModifierSet() {
        super();
    }

    public TrxModifierSet(String modifierSetName, String modifierSetId, String modifierSetShowInPOS, int minCount,
                          int maxCount, int freeCount, ArrayList<TrxLine> modifiersList) {
        super(modifierSetName, modifierSetId, modifierSetShowInPOS, minCount, maxCount, freeCount);
        this.selectedModifiers = modifiersList;
    }

    /**
     * May be null when nothing was picked.
     */
    public ArrayList<TrxLine> getSelectedModifiers() {
        return selectedModifiers;
    }

    public boolean hasModifiers() {
        return selectedModifiers != null && selectedModifiers.size() > 0;
    }

    /**
     * Builds the Modifiers list: a SoapObject named listName holding each modifier as an item
     * named itemName.
     */
    public void convertListToSoapObject(String namespace, String listName, String itemName) {
        modifiersObject = new SoapObject(namespace, listName);
        for (int mIterator = 0; selectedModifiers != null && mIterator < selectedModifiers.size(); mIterator++) {
            modifiersObject.addProperty(itemName, selectedModifiers.get(mIterator));
        }
    }

    @Override
    public Object getProperty(int index) {
        return index == super.getPropertyCount() ? modifiersObject : super.getProperty(index);
    }

    @Override
    public int getPropertyCount() {
        return super.getPropertyCount() + 1;
    }

    @Override
    public void setProperty(int index, Object value) {
        if (index == super.getPropertyCount()) {
            modifiersObject = (SoapObject) value;
        } else {
            super.setProperty(index, value);
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == super.getPropertyCount()) {
            info.type = SoapObject.class;
            info.name = "Modifiers";
        } else {
            super.getPropertyInfo(index, properties, info);
        }
    }
}
