/*
 * Carries a category id and name and maps them to ksoap2 properties 0 and 1. The four
 * KvmSerializable methods must agree on that index order.
 */
package com.talrero.parafaithhlibrary.product.category;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The category a product is listed under.
 */
public class ProductCategory implements KvmSerializable {
	private int categoryId;
	private String categoryName;

	/**
	 * Starts as -1 and an empty name, so an unread category can be told apart before setProperty
	 * runs.
	 */
	public ProductCategory() {
		categoryId = -1;
		categoryName = "";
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
		}
		return value;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	/**
	 * Casts without checks: a null for index 0 fails on unboxing. Indexes other than 0 and 1 are
	 * ignored.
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
		}
	}
}
