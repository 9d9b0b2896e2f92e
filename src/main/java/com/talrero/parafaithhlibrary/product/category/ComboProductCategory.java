/*
 * Holds a combo category's id, name and purchasable quantity and exposes them to ksoap2 as three
 * indexed properties. getPropertyInfo names each index, getProperty supplies its value when
 * writing, and setProperty fills it when a response is read. All three methods must keep the same
 * index order.
 */
package com.talrero.parafaithhlibrary.product.category;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * A category of a combo product: the customer picks up to purchasableQuantity of its products.
 * Properties 0 to 2 are these fields; subclasses add theirs after them.
 */
public class ComboProductCategory implements KvmSerializable {
	private int categoryId;
	private String categoryName;
	private int purchasableQuantity;

	/**
	 * Defaults of -1, an empty name and zero quantity mark a category that setProperty has not
	 * filled yet.
	 */
	public ComboProductCategory() {
		this(-1, "", 0);
	}

	/**
	 * Protected, so only subclasses such as TrxComboCategory can set all three values at once.
	 */
	protected ComboProductCategory(int categoryId, String categoryName, int purchasableQuantity) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.purchasableQuantity = purchasableQuantity;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getPurchasableQuantity() {
		return purchasableQuantity;
	}

	@Override
	public Object getProperty(int index) {
		Object value = null;
		switch (index) {
		case 0:
			value = categoryId;
			break;
		case 1:
			value = categoryName;
			break;
		case 2:
			value = purchasableQuantity;
			break;
		}
		return value;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	/**
	 * Other indexes are ignored. A null or non-Integer value for index 0 or 2 throws when it is
	 * cast and unboxed.
	 */
	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			categoryId = (Integer) value;
			break;
		case 1:
			categoryName = (String) value;
			break;
		case 2:
			purchasableQuantity = (Integer) value;
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "CategoryId";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "CategoryName";
			break;
		case 2:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "PurchasableQuantity";
			break;
		}
	}
}
