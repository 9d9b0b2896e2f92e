/*
 * Fetches one purchase transaction from the server over SOAP and sorts its lines into a flat list
 * and three lookup tables. The constructor builds a PurchasesListParams request, sends it, and
 * checks that exactly one transaction came back. It then walks the product lines once, keeping
 * manual and combo lines and filing each as a main product, a sub-product of a combo, or a
 * modifier of another line. The getters only read that state afterwards. Any failure during the
 * fetch surfaces as a TransactionDetailsException carrying the underlying message.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.product.LinkedPurchasedProducts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class TransactionDetails {
	
	/**
	 * Read directly from the response's TransactionGrandTotal rather than summed from the kept
	 * lines.
	 */
	private double grandTotal = 0;
	/**
	 * Every kept line in response order. getTransactionLines and getTransactionLine index into
	 * this list, so lines of other product types are not counted.
	 */
	private ArrayList<LinkedPurchasedProducts> purchasedProducts = new ArrayList<LinkedPurchasedProducts>();
	/**
	 * Main lines keyed by their own line identifier, in insertion order. A repeated identifier
	 * replaces the earlier entry.
	 */
	private LinkedHashMap<Integer, LinkedPurchasedProducts> mainProducts = new LinkedHashMap<Integer, LinkedPurchasedProducts>();
	/**
	 * Sub-product lists keyed by the line identifier of the combo they belong to.
	 */
	private LinkedHashMap<Integer, ArrayList<LinkedPurchasedProducts>> subProducts = new LinkedHashMap<Integer, ArrayList<LinkedPurchasedProducts>>();
	/**
	 * Modifier lists keyed by the line identifier of the non-combo line they are linked to.
	 */
	private LinkedHashMap<Integer, ArrayList<LinkedPurchasedProducts>> modifierProducts = new LinkedHashMap<Integer, ArrayList<LinkedPurchasedProducts>>();
	
	public TransactionDetails() {		
	}
	
	/**
	 * Fills all state from one GetPurchaseTransactions call. On any failure it throws, so no
	 * half-filled instance reaches the caller.
	 */
	public TransactionDetails(Server server, String loginId, int transactionId, int userId) throws TransactionDetailsException {
		this();
		try {
			LinkedHashMap<String, Object> mapping = new LinkedHashMap<String, Object>();
			// Pairs the type name PurchasesListParams with a blank instance. This mapping is
			// handed to the call handler alongside the real parameters.
			mapping.put("PurchasesListParams", new PurchasesListParams());
			// The customer filter is -1 and both flags are true. The argument order must follow
			// the constructor: loginId, transactionId, customerId, showTransactionLines, userId,
			// showAllTransaction.
			PurchasesListParams purchasesListParams = new PurchasesListParams(loginId, transactionId, -1, true, userId, true);
			
			LinkedHashMap<String, Object> getPurchaseTransactionParams = new LinkedHashMap<String, Object>();
			getPurchaseTransactionParams.put("purchasesListParams", purchasesListParams);
			SoapObject responseObject = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(server, "GetPurchaseTransactions", "http://service.example/GetPurchaseTransactions", getPurchaseTransactionParams, mapping);
			// Exactly one top-level element is expected: zero and more than one both throw. Each
			// message then gets the catch block's prefix.
			int count = responseObject.getPropertyCount();
			if(count == 0) {
				throw new Exception("Transaction details list empty, please check setups..");
			}
			else if (count>1) {
				throw new Exception("Multiple transactions found, Please check");
			}
			SoapObject transactionResponseElement = (SoapObject) responseObject.getProperty(0);
			// A missing or non-numeric total throws here and aborts the whole fetch.
			grandTotal = Double.parseDouble(transactionResponseElement.getPropertyAsString("TransactionGrandTotal"));
			SoapObject transactionProducts =(SoapObject) transactionResponseElement.getProperty("Products");
			int trxProductsCount = transactionProducts.getPropertyCount();
			// Line identifiers of combo lines seen so far. The set only grows during the walk, so
			// how a line is classified depends on response order.
			HashSet<Integer> comboLineIdentifiers = new HashSet<Integer>();
			// Only an empty Products list throws. A list holding only other product types yields
			// an instance with no lines at all.
			if(trxProductsCount == 0) {
				throw new Exception("Transaction doesn't contain any products. TrxId:"+transactionId);
			}
			for (int pIterator = 0; pIterator < trxProductsCount; pIterator++) {
				SoapObject productElement = (SoapObject) transactionProducts.getProperty(pIterator);
				final String productType = productElement.getPropertyAsString("ProductType");
				// only manual and combo products are kept as transaction lines
				if(productType.compareTo("MANUAL") == 0 
						|| productType.compareTo("COMBO") == 0) {					
					// Every numeric field is parsed strictly, so one malformed value in a kept
					// line fails the whole transaction.
					int productId = Integer.parseInt(productElement.getPropertyAsString("ProductId"));
					final String productName = productElement.getPropertyAsString("ProductName");
					int productQuantity = Integer.parseInt(productElement.getPropertyAsString("Quantity"));
					double productPurchasePrice = Double.parseDouble(productElement.getPropertyAsString("Price")); 
					double productPurchaseTax = Double.parseDouble(productElement.getPropertyAsString("TaxAmount"));
					double productTotalAmount = Double.parseDouble(productElement.getPropertyAsString("GrandTotal"));
					int productLineIdentifier = Integer.parseInt(productElement.getPropertyAsString("ProductLineIdentifier"));
					int linkedLineIdentifier = Integer.parseInt(productElement.getPropertyAsString("LinkedLineIdentifier"));
					final LinkedPurchasedProducts linkedPurchasedProduct = new LinkedPurchasedProducts(productId, productName, productType, productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount, productLineIdentifier, linkedLineIdentifier);
					purchasedProducts.add(linkedPurchasedProduct);
					// A line linked to no other (-1) is a main product. A line linked to a combo
					// line is one of its sub-products, and one linked to any other line is a
					// modifier of it.
					if(linkedLineIdentifier == -1) {
						// A later line with the same identifier overwrites this entry, though both
						// lines stay in purchasedProducts.
						mainProducts.put(productLineIdentifier, linkedPurchasedProduct);
					}
					else if(comboLineIdentifiers.contains(linkedLineIdentifier)) {
						// This works only if the combo line came earlier. Take combo 10 (linked
						// -1), item 11 (linked 10) and item 12 (linked 11): 10 becomes main, 11 a
						// sub-product of 10, and 12 a modifier of 11. Had 11 been listed before
						// 10, it would be filed as a modifier of 10.
						addToSubProducts(linkedLineIdentifier, linkedPurchasedProduct);
					}
					else {
						addToModifierProducts(linkedLineIdentifier, linkedPurchasedProduct);
					}
					if(productType.compareTo("COMBO") == 0) {
						// Recorded after the combo line itself is filed, so only lines that follow
						// it are seen as its sub-products.
						comboLineIdentifiers.add(productLineIdentifier);
					}
				}
			}
			
		}
		catch(Exception e) {
			// Parse errors, cast errors and the count checks above all end here. Only the message
			// text is kept, not the cause.
			throw new TransactionDetailsException("Fetch Transaction details failed. "+e.getMessage());
		}
		
	}

	/**
	 * Appends to the list for linkedLineIdentifier, creating a list on first use. The
	 * Arrays.asList result is copied into an ArrayList so that later adds are allowed.
	 */
	private void addToModifierProducts(int linkedLineIdentifier, LinkedPurchasedProducts linkedPurchasedProduct) {
		if(modifierProducts.containsKey(linkedLineIdentifier)) {
			ArrayList<LinkedPurchasedProducts> valueList = modifierProducts.get(linkedLineIdentifier);
			valueList.add(linkedPurchasedProduct);
		}
		else {
			modifierProducts.put(linkedLineIdentifier, (new ArrayList<LinkedPurchasedProducts>(Arrays.asList(linkedPurchasedProduct))));
		}
	}
	
	/**
	 * Same as addToModifierProducts but for combo children. Order within each list follows the
	 * response.
	 */
	private void addToSubProducts(int linkedLineIdentifier, LinkedPurchasedProducts linkedPurchasedProduct) {
		if(subProducts.containsKey(linkedLineIdentifier)) {
			ArrayList<LinkedPurchasedProducts> valueList = subProducts.get(linkedLineIdentifier);
			valueList.add(linkedPurchasedProduct);
		}
		else {
			subProducts.put(linkedLineIdentifier, (new ArrayList<LinkedPurchasedProducts>(Arrays.asList(linkedPurchasedProduct))));
		}
	}
	
	/**
	 * Counts kept manual and combo lines of every role, not only main ones.
	 */
	public int getTransactionLines() {
		return purchasedProducts.size();
	}
	
	/**
	 * Copies the values into a new list in insertion order, so changing the returned list leaves
	 * mainProducts untouched.
	 */
	public ArrayList<LinkedPurchasedProducts> getAllMainProducts() {
		ArrayList<LinkedPurchasedProducts> allMainProducts = new ArrayList<LinkedPurchasedProducts>();
		Iterator<Map.Entry<Integer, LinkedPurchasedProducts>> mPIterator = mainProducts.entrySet().iterator();
		while(mPIterator.hasNext()) {
			Map.Entry<Integer, LinkedPurchasedProducts> mapEntry = mPIterator.next();
			LinkedPurchasedProducts value = mapEntry.getValue();
			allMainProducts.add(value);
		}
		return allMainProducts;
	}
	
	public int getMainProductsCount() {
		return mainProducts.size();
	}
	
	/**
	 * Number of combos with at least one sub-product, not the number of sub-product lines.
	 */
	public int getSubProductsCount() {
		return subProducts.size();
	}
	
	/**
	 * Number of distinct lines that carry modifiers, not the number of modifier lines.
	 */
	public int getModifierProductsCount() {
		return modifierProducts.size();
	}
	
	/**
	 * Returns the live map, so changes made by a caller alter this object's state.
	 */
	public HashMap<Integer, LinkedPurchasedProducts> getMainProducts() {
		return mainProducts;
	}
	
	public HashMap<Integer, ArrayList<LinkedPurchasedProducts>> getSubProducts() {
		return subProducts;
	}
	
	/**
	 * Returns null when the combo line has no sub-products, and the live list otherwise.
	 */
	public ArrayList<LinkedPurchasedProducts> getSubProductList(int linkedLineIdentifier) {
		return subProducts.get(linkedLineIdentifier);
	}
	
	/**
	 * Returns null when the line has no modifiers, and the live list otherwise.
	 */
	public ArrayList<LinkedPurchasedProducts> getModifierProductList(int linkedLineIdentifier) {
		return modifierProducts.get(linkedLineIdentifier);
	}
	
	public HashMap<Integer, ArrayList<LinkedPurchasedProducts>> getModifierProducts() {
		return modifierProducts;
	}
	
	public double getGrandTotal() {
		return grandTotal;
	}
	
	/**
	 * The index runs over kept lines only, from 0 to getTransactionLines() - 1. An index out of
	 * range throws IndexOutOfBoundsException.
	 */
	public LinkedPurchasedProducts getTransactionLine(int index) {
		return purchasedProducts.get(index);
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing TransactionDetails, which the
	 * constructor supplies.
	 */
	public class TransactionDetailsException extends Exception {
		private static final long serialVersionUID = 1L;

		public TransactionDetailsException() {
			super();
		}

		public TransactionDetailsException(String excepMessage) {
			super(excepMessage);
		}
	}
	
	/**
	 * Request body for GetPurchaseTransactions, with its six fields exposed to ksoap2 by index.
	 * getProperty, setProperty and getPropertyInfo must use the same index for each field, and
	 * getPropertyCount must match their range.
	 */
	public class PurchasesListParams implements KvmSerializable {
		private String loginId;
		private int transactionId;
		private int customerId;
		private boolean showTransactionLines;
		private int userId;
		private boolean showAllTransaction;
		
		/**
		 * Sets only the string and the two ids. The boolean flags stay false and userId stays 0.
		 */
		public PurchasesListParams() {
			loginId = "";
			transactionId = -1;
			customerId = -1;
		}
		
		public PurchasesListParams(String loginId,
				int transactionId, int customerId, boolean showTransactionLines,
				int userId, boolean showAllTransaction) {
			this.loginId = loginId;
			this.transactionId = transactionId;
			this.customerId = customerId;
			this.showTransactionLines = showTransactionLines;
			this.userId = userId;
			this.showAllTransaction = showAllTransaction;
		}
	
		public String getLoginId() {
			return loginId;
		}
		public int getTransactionId() {
			return transactionId;
		}
		public int getCustomerId() {
			return customerId;
		}
		public boolean isShowTransactionLines() {
			return showTransactionLines;
		}
		public int getUserId() {
			return userId;
		}
		public boolean isShowAllTransaction() {
			return showAllTransaction;
		}	
		@Override
		public Object getProperty(int index) {
			// An index outside 0 to 5 yields null. Ints and booleans come back boxed.
			Object result = null;
			switch(index) {
			case 0:
				result = loginId;
				break;
			case 1:
				result = transactionId;
				break;
			case 2:
				result = customerId;
				break;
			case 3:
				result = showTransactionLines;
				break;
			case 4:
				result = userId;
				break;
			case 5:
				result = showAllTransaction;
				break;
			}	
			return result;
		}
		@Override
		public int getPropertyCount() {
			return 6;
		}
		@Override
		public void setProperty(int index, Object value) {
			// Each value is cast to its field's boxed type, so a value of another type throws
			// ClassCastException. A null for an int or boolean field fails on unboxing, and an
			// unknown index is ignored.
			switch(index) {
			case 0:
				loginId = (String) value;
				break;
			case 1:
				transactionId = (Integer) value;
				break;
			case 2:
				customerId = (Integer) value;
				break;
			case 3:
				showTransactionLines = (Boolean) value;
				break;
			case 4:
				userId = (Integer) value;
				break;
			case 5:
				showAllTransaction = (Boolean) value;
				break;
			}	
		}
		@Override
		public void getPropertyInfo(int index, Hashtable hashtable,
				PropertyInfo info) {
			// Sets the wire element name and type for each index. These names, not the Java field
			// names, appear in the request, and an unknown index leaves info untouched.
			switch(index) {
			case 0:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "LoginId";
				break;
			case 1:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "TranscationId";
				break;
			case 2:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "CustomerId";
				break;
			case 3:
				info.type = PropertyInfo.BOOLEAN_CLASS;
				info.name = "ShowTransactionLines";
				break;
			case 4:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "UserId";
				break;
			case 5:
				info.type = PropertyInfo.BOOLEAN_CLASS;
				info.name = "ShowAllTransaction";
				break;
			}		
		}
	}	
}
