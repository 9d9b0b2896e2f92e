/*
 * Describes a modifier set and serializes it through ksoap2 as six indexed properties.
 * getPropertyCount, getPropertyInfo, getProperty and setProperty must agree on the same
 * index-to-field order. A subclass that adds properties has to start at index 6 and pass lower
 * indexes here. The public constructor gives empty strings and zero counts to a set that ksoap2
 * will then fill.
 */
package com.talrero.parafaithhlibrary.product.modifier;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * A set of modifiers offered with a product, with how many may be picked and how many of those are
 * free. Properties 0 to 5 are these fields; subclasses add theirs after them.
 */
public class ModifierSet implements KvmSerializable {
	private String modifierSetName;
	/**
	 * The id is a String, so it is written and read as STRING_CLASS, not as an integer.
	 */
	private String modifierSetId;
	private String modifierShowInPos;
	/**
	 * None of the three counts is checked against the others here, so a minimum above the maximum,
	 * or a free count above either, is accepted as given.
	 */
	private int minSelectableModsCount;
	private int maxSelectableModsCount;
	private int freeModsCount;

	public ModifierSet() {
		this("", "", "", 0, 0, 0);
	}

	protected ModifierSet(String modifierSetName, String modifierSetId, String modifierShowInPos,
			int minSelectableModsCount, int maxSelectableModsCount, int freeModsCount) {
		this.modifierSetName = modifierSetName;
		this.modifierSetId = modifierSetId;
		this.modifierShowInPos = modifierShowInPos;
		this.minSelectableModsCount = minSelectableModsCount;
		this.maxSelectableModsCount = maxSelectableModsCount;
		this.freeModsCount = freeModsCount;
	}

	public String getModifierSetName() {
		return modifierSetName;
	}

	public String getModifierSetId() {
		return modifierSetId;
	}

	public String getModifierShowInPos() {
		return modifierShowInPos;
	}

	public int getMinSelectableModsCount() {
		return minSelectableModsCount;
	}

	public int getMaxSelectableModsCount() {
		return maxSelectableModsCount;
	}

	public int getFreeModsCount() {
		return freeModsCount;
	}

	/**
	 * Returns null for an index outside 0 to 5. The ints come back boxed as Integer.
	 */
	@Override
	public Object getProperty(int index) {
		Object value = null;
		switch (index) {
		case 0:
			value = modifierSetName;
			break;
		case 1:
			value = modifierSetId;
			break;
		case 2:
			value = modifierShowInPos;
			break;
		case 3:
			value = minSelectableModsCount;
			break;
		case 4:
			value = maxSelectableModsCount;
			break;
		case 5:
			value = freeModsCount;
			break;
		}
		return value;
	}

	@Override
	public int getPropertyCount() {
		return 6;
	}

	/**
	 * Each int case unboxes an Integer, so a null or a String value for indexes 3 to 5 throws.
	 * Unknown indexes are ignored.
	 */
	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			modifierSetName = (String) value;
			break;
		case 1:
			modifierSetId = (String) value;
			break;
		case 2:
			modifierShowInPos = (String) value;
			break;
		case 3:
			minSelectableModsCount = (Integer) value;
			break;
		case 4:
			maxSelectableModsCount = (Integer) value;
			break;
		case 5:
			freeModsCount = (Integer) value;
			break;
		}
	}

	/**
	 * Leaves info untouched for an unknown index, so whatever the caller set stays in place.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ModifierSetName";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ModifierSetId";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ModifierShowInPos";
			break;
		case 3:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "MinSelectableModsCount";
			break;
		case 4:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "MaxSelectableModsCount";
			break;
		case 5:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "FreeModsCount";
			break;
		}
	}
}
