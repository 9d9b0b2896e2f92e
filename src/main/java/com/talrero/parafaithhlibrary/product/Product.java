/*
 * Describes a sellable product as protected fields with read-only getters. There are no setters,
 * so subclasses give it values by writing the protected fields directly. Defaults mark an unfilled
 * product: ids are -1, strings are empty, numbers are zero and productCategory is null. The
 * PRODUCT_TYPE constants are the text values productType can be compared with.
 */
package com.talrero.parafaithhlibrary.product;

import com.talrero.parafaithhlibrary.product.category.ProductCategory;

/**
 * A product as the POS sells it. Purchased lines (TrxLine and its subclasses) extend it with their
 * purchase fields and set these fields in their constructors.
 */
public class Product {
	/**
	 * These are plain Strings, so compare productType with equals, not ==, against these
	 * constants.
	 */
	public static final String PRODUCT_TYPE_CARD_DEPOSIT = "CARDDEPOSIT";
	public static final String PRODUCT_TYPE_NEW_CARD = "NEWCARD";
	public static final String PRODUCT_TYPE_CARD_SALE = "CARDSALE";
	public static final String PRODUCT_TYPE_MANUAL = "MANUAL";
	public static final String PRODUCT_TYPE_RECHARGE_CARD = "RECHARGECARD";

	/**
	 * Stays -1 until a subclass assigns an id, so -1 tells a caller that no product id was set.
	 */
	protected int productId = -1;
	protected String productName = "";
	protected String productDescription = "";
	protected double productPrice;
	protected String productType = "";
	protected String displayGroup = "";
	/**
	 * Kept as a String rather than a boolean, like autoGenerateCardNumber and the two
	 * remarks-mandatory fields, so callers test its text value.
	 */
	protected String displayInPos = "";
	protected boolean isCardProduct;
	protected int lineId = -1;
	/**
	 * Unlike the String fields, which start empty, this starts null, so getProductCategory can
	 * return null.
	 */
	protected ProductCategory productCategory;
	protected String productImageFileName = "";
	protected boolean invokeCustomerRegistration;
	protected String autoGenerateCardNumber = "";
	protected String buttonColor = "";
	protected String textColor = "";
	protected double taxPercentage;
	protected int displayGroupId = -1;
	protected String trxHeaderRemarksMandatory = "";
	protected String trxLineRemarksMandatory = "";
	protected String barcode = "";

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public String getProductType() {
		return productType;
	}

	public String getDisplayGroup() {
		return displayGroup;
	}

	public String getDisplayInPos() {
		return displayInPos;
	}

	public boolean isCardProduct() {
		return isCardProduct;
	}

	public int getLineId() {
		return lineId;
	}

	public ProductCategory getProductCategory() {
		return productCategory;
	}

	public String getProductImageFileName() {
		return productImageFileName;
	}

	public boolean isInvokeCustomerRegistration() {
		return invokeCustomerRegistration;
	}

	public String getAutoGenerateCardNumber() {
		return autoGenerateCardNumber;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public double getTaxPercentage() {
		return taxPercentage;
	}

	public int getDisplayGroupId() {
		return displayGroupId;
	}

	public String getTrxHeaderRemarksMandatory() {
		return trxHeaderRemarksMandatory;
	}

	public String getTrxLineRemarksMandatory() {
		return trxLineRemarksMandatory;
	}

	public String getBarcode() {
		return barcode;
	}
}
