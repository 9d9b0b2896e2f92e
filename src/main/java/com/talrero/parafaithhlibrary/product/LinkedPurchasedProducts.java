/*
 * Holds one purchased line's identity, quantity and money values exactly as given to its
 * constructor, together with its own line identifier and the identifier of the line it points to,
 * so two lines of one transaction can be paired by number.
 */
package com.talrero.parafaithhlibrary.product;

/**
 * One purchased line of a fetched transaction, with the line it is linked to.
 */
public class LinkedPurchasedProducts {
	private int productId;
	private String productName;
	private String productType;
	private int productQuantity;
	private double productPurchasePrice;
	private double productPurchaseTax;
	private double productTotalAmount;
	private int productLineIdentifier;
	private int linkedLineIdentifier;

	/**
	 * All nine values are stored as passed, with no checks, so a zero quantity, a negative amount
	 * or a null name or type is kept unchanged.
	 */
	public LinkedPurchasedProducts(int productId, String productName, String productType, int productQuantity,
			double productPurchasePrice, double productPurchaseTax, double productTotalAmount,
			int productLineIdentifier, int linkedLineIdentifier) {
		this.productId = productId;
		this.productName = productName;
		this.productType = productType;
		this.productQuantity = productQuantity;
		this.productPurchasePrice = productPurchasePrice;
		this.productPurchaseTax = productPurchaseTax;
		this.productTotalAmount = productTotalAmount;
		this.productLineIdentifier = productLineIdentifier;
		this.linkedLineIdentifier = linkedLineIdentifier;
	}
}
