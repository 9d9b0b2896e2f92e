/*
 * Models a purchased product line and maps its fields to and from ksoap2's index-based
 * KvmSerializable contract. Four structures must stay aligned, all keyed by the same index 0 to
 * 18: PROPERTY_NAMES, the value array in getProperty, and the cases of setProperty and
 * getPropertyInfo. Subclasses extend the sequence by handling indices from TRX_LINE_PROPERTY_COUNT
 * upward and passing lower ones here. Some fields, such as parentLineId and the discount list, are
 * kept in memory but are not among the written properties. clone gives a copy whose discount list
 * and parent chain can be changed without touching this line.
 */
package com.talrero.parafaithhlibrary.transaction;

import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * A product as purchased in a transaction: quantity, price, tax and total, the card it was bought
 * on, its database line id (-1 until saved) and the discounts the server applied to it. A line is
 * identified by its GUID. A modifier line also names the modifier set it belongs to and, when
 * that set hangs under another modifier, that parent product.
 * Property i is written under PROPERTY_NAMES[i], the names Transaction reads back; subclasses add
 * their properties after TRX_LINE_PROPERTY_COUNT.
 */
public class TrxLine extends Product implements KvmSerializable, Cloneable {
    /**
     * Index order is the contract. Moving a name without moving the matching array entry in
     * getProperty and the cases in setProperty and getPropertyInfo would write one field's value
     * under another field's name.
     */
    private static final String[] PROPERTY_NAMES = {"ProductId", "ProductName", "ProductType", "IsCardProduct",
            "IsGroupMeal", "Guid", "AutoGenerateCardNumber", "ProductQuantity", "ProductPurchasePrice",
            "ProductPurchaseTax", "ProductTotalAmount", "ProductPurchasedCardNumber", "ParentModifierSetId",
            "UserVerificationId", "UserVerificationName", "TaxRuleId", "Remarks", "DBLineId", "ParentModifierProduct"};
    /**
     * Equals 19. Subclasses use it as their first own index, so appending a name here shifts their
     * indices with it.
     */
    protected static final int TRX_LINE_PROPERTY_COUNT = PROPERTY_NAMES.length;

    private String guid;
    /**
     * Not one of the written properties; only the constructors set it and only getParentLineId
     * reads it.
     */
    private int parentLineId;
    private double productQuantity;
    private double productPurchasePrice;
    private double productPurchaseTax;
    private double productTotalAmount;
    private String productPurchasedCardNumber;
    private int dbLineId;
    private int parentModifierSetId;
    /**
     * The modifier line this one hangs under. It is written as property 18, so a chain of parents
     * nests one TrxLine inside another.
     */
    private TrxLine parentProduct;
    private String remarks;
    private ArrayList<TransactionDiscountsDTO> transactionDiscountsList;
    /**
     * Package-private, unlike the fields above, so other classes in this package can read and set
     * these four directly.
     */
    boolean isGroupMeal;
    String userVerificationId;
    String userVerificationName;
    String taxRuleId;

    public TrxLine() {
        // Defaults: productId, parentModifierSetId and dbLineId are -1, the GUID is empty and
        // there are no discounts. resetGUID replaces an empty GUID with a fresh one.
        this(-1, "", "", false, false, "", "", "", "", "", 0, 0, 0, 0, "", -1, "", -1, null);
    }

    public TrxLine(int productId, String productName, String productType, Boolean isCardProduct, boolean isGroupMeal,
                   String userVerificationId, String userVerificationName, String taxRuleId, String guid,
                   String autoGenerateCardNumber, double productQuantity, double productPurchasePrice,
                   double productPurchaseTax, double productTotalAmount, String productPurchasedCardNumber,
                   int parentModifierSetId, String trxLineRemark, int dbLineId,
                   ArrayList<TransactionDiscountsDTO> transactionDiscountsList) {
        // The Boolean isCardProduct is unboxed for the boolean parameter, so passing null throws
        // NullPointerException. Display fields get empty or -1 defaults, parentLineId is -1 and
        // there is no parent product.
        this(productId, productName, "", 0, productType, "", "", isCardProduct, isGroupMeal, -1, null, guid, "",
                false, autoGenerateCardNumber, "", "", 0, -1, "", "", "", -1, productQuantity, productPurchasePrice,
                productPurchaseTax, productTotalAmount, productPurchasedCardNumber, dbLineId, parentModifierSetId, null,
                trxLineRemark, transactionDiscountsList, userVerificationId, userVerificationName, taxRuleId);
    }

    /**
     * Every field of a line; the subclasses' constructors pass theirs through this one.
     */
    protected TrxLine(int productId, String productName, String productDescription, double productPrice,
                      String productType, String displayGroup, String displayInPos, boolean isCardProduct,
                      boolean isGroupMeal, int lineId, ProductCategory productCategory, String guid,
                      String productImageFileName, boolean invokeCustomerRegistration, String autoGenerateCardNumber,
                      String buttonColor, String textColor, double taxPercentage, int displayGroupId,
                      String trxHeaderRemarksMandatory, String trxLineRemarksMandatory, String barcode,
                      int parentLineId, double productQuantity, double productPurchasePrice, double productPurchaseTax,
                      double productTotalAmount, String productPurchasedCardNumber, int dbLineId,
                      int parentModifierSetId, TrxLine parentProduct, String remarks,
                      ArrayList<TransactionDiscountsDTO> transactionDiscountsList, String userVerificationId,
                      String userVerificationName, String taxRuleId) {
        // Fields inherited from Product are assigned here too, so every one of them comes from
        // these arguments.
        this.productId = productId;
        this.productName = productName;
        this.productDescription = productDescription;
        this.productPrice = productPrice;
        this.productType = productType;
        this.displayGroup = displayGroup;
        this.displayInPos = displayInPos;
        this.isCardProduct = isCardProduct;
        this.lineId = lineId;
        this.productCategory = productCategory;
        this.productImageFileName = productImageFileName;
        this.invokeCustomerRegistration = invokeCustomerRegistration;
        this.autoGenerateCardNumber = autoGenerateCardNumber;
        this.buttonColor = buttonColor;
        this.textColor = textColor;
        this.taxPercentage = taxPercentage;
        this.displayGroupId = displayGroupId;
        this.trxHeaderRemarksMandatory = trxHeaderRemarksMandatory;
        this.trxLineRemarksMandatory = trxLineRemarksMandatory;
        this.barcode = barcode;
        this.guid = guid;
        this.parentLineId = parentLineId;
        this.productQuantity = productQuantity;
        this.productPurchasePrice = productPurchasePrice;
        this.productPurchaseTax = productPurchaseTax;
        this.productTotalAmount = productTotalAmount;
        this.productPurchasedCardNumber = productPurchasedCardNumber;
        this.dbLineId = dbLineId;
        this.parentModifierSetId = parentModifierSetId;
        this.parentProduct = parentProduct;
        this.remarks = remarks;
        this.transactionDiscountsList = transactionDiscountsList;
        this.isGroupMeal = isGroupMeal;
        this.userVerificationId = userVerificationId;
        this.userVerificationName = userVerificationName;
        this.taxRuleId = taxRuleId;
    }

    /**
     * A GUID for a new line.
     */
    protected static String newGuid() {
        // A random UUID in its standard 36-character text form.
        return UUID.randomUUID().toString();
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Takes the given GUID. Lines that come without one, as card deposit lines do, get a new one,
     * so that every line can be found by its GUID.
     */
    public void resetGUID(String guid) {
        // resetGUID(null) and resetGUID("") both store a fresh UUID, while resetGUID("abc") stores
        // "abc" unchanged.
        this.guid = guid == null || guid.isEmpty() ? newGuid() : guid;
    }

    public boolean isCardDepositProduct() {
        // Calling equals on the constant makes a null product type return false instead of
        // throwing.
        return PRODUCT_TYPE_CARD_DEPOSIT.equals(getProductType());
    }

    public int getParentLineId() {
        return parentLineId;
    }

    public double getProductQuantity() {
        return productQuantity;
    }

    /**
     * Takes an int and widens it into the double field. A fractional quantity can only be set
     * through a constructor or setProperty index 7.
     */
    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    /**
     * -1 asks the server for the product's own price.
     */
    public void setProductPurchasePrice(double productPurchasePrice) {
        this.productPurchasePrice = productPurchasePrice;
    }

    public double getPurchasePrice() {
        return productPurchasePrice;
    }

    public double getPurchaseTax() {
        return productPurchaseTax;
    }

    public double getPurchasedTotalAmount() {
        return productTotalAmount;
    }

    /**
     * The same price as getPurchasePrice, boxed, as are the tax and total getters below.
     */
    public Double getProductPurchasePrice() {
        return productPurchasePrice;
    }

    public Double getProductPurchaseTax() {
        return productPurchaseTax;
    }

    public Double getProductTotalAmount() {
        return productTotalAmount;
    }

    public String getProductPurchasedCardNumber() {
        return productPurchasedCardNumber;
    }

    public int getDbLineId() {
        return dbLineId;
    }

    public int getParentModifierSetId() {
        return parentModifierSetId;
    }

    public TrxLine getParentProduct() {
        return parentProduct;
    }

    /**
     * parentModifierSetId -1 means the modifier hangs under no other modifier, with a null
     * parentModifierProduct.
     */
    public void setParentInfo(int parentModifierSetId, TrxLine parentModifierProduct) {
        this.parentModifierSetId = parentModifierSetId;
        this.parentProduct = parentModifierProduct;
    }

    public String getRemarks() {
        return remarks;
    }

    public ArrayList<TransactionDiscountsDTO> getTransactionDiscountsList() {
        return transactionDiscountsList;
    }

    public int getDiscountsCount() {
        // Counts a null discount list as zero, so loops bounded by this count never index a null
        // list.
        return transactionDiscountsList == null ? 0 : transactionDiscountsList.size();
    }

    public TransactionDiscountsDTO getdiscount(int index) {
        // Does no bounds or null check. The index must lie between 0 and getDiscountsCount() - 1;
        // otherwise the list throws, and a null list throws NullPointerException.
        return transactionDiscountsList.get(index);
    }

    /**
     * True when this line carries the same discount (id and percentage).
     */
    public boolean hasDiscount(TransactionDiscountsDTO discount) {
        boolean hasDiscount = false;
        // Stops at the first match. Percentages are compared with ==, so 10.0 matches 10.0 but not
        // 10.000001. With a list holding id 5 at 10.0, the argument (5, 10.0) gives true and (5,
        // 12.5) gives false. A null argument throws only when the line has discounts.
        for (int dIterator = 0; !hasDiscount && dIterator < getDiscountsCount(); dIterator++) {
            TransactionDiscountsDTO lineDiscount = transactionDiscountsList.get(dIterator);
            hasDiscount = lineDiscount.getDiscountId() == discount.getDiscountId()
                    && lineDiscount.getDiscountPercentage() == discount.getDiscountPercentage();
        }
        return hasDiscount;
    }

    /**
     * A copy with the same GUID. Its discount list and parent product are copies too, so changing
     * the copy leaves this line as it is.
     */
    @Override
    public TrxLine clone() {
        TrxLine clonedLine;
        try {
            // The steps below give the copy its own discount list and parent product, so neither
            // is shared with this line.
            clonedLine = (TrxLine) super.clone();
        } catch (CloneNotSupportedException e) {
            // not thrown: TrxLine is Cloneable
            throw new IllegalStateException(e);
        }
        if (transactionDiscountsList != null) {
            // A new list holding the same TransactionDiscountsDTO objects. Adding or removing
            // entries on the copy leaves this line's list alone, but editing a DTO shows in both
            // lines.
            clonedLine.transactionDiscountsList = new ArrayList<TransactionDiscountsDTO>(transactionDiscountsList);
        }
        if (parentProduct != null) {
            // Recursive, so the whole parent chain is cloned, one level per parent.
            clonedLine.parentProduct = parentProduct.clone();
        }
        return clonedLine;
    }

    @Override
    public Object getProperty(int index) {
        // Rebuilt on every call, with the primitives boxed; the order must match PROPERTY_NAMES.
        // For example, index 5 returns guid and index 18 returns the parent line or null.
        Object[] values = {productId, productName, productType, isCardProduct, isGroupMeal, guid,
                autoGenerateCardNumber, productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount,
                productPurchasedCardNumber, parentModifierSetId, userVerificationId, userVerificationName, taxRuleId,
                remarks, dbLineId, parentProduct};
        // Indices outside 0 to 18 return null rather than throwing.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override
    public int getPropertyCount() {
        return TRX_LINE_PROPERTY_COUNT;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Each cast must match the type getPropertyInfo declares for that index. A null value for
        // an int, double or boolean field throws NullPointerException on unboxing, and a value of
        // the wrong boxed type throws ClassCastException.
        switch (index) {
            case 0:
                productId = (Integer) value;
                break;
            case 1:
                productName = (String) value;
                break;
            case 2:
                productType = (String) value;
                break;
            case 3:
                isCardProduct = (Boolean) value;
                break;
            case 4:
                isGroupMeal = (Boolean) value;
                break;
            case 5:
                guid = (String) value;
                break;
            case 6:
                autoGenerateCardNumber = (String) value;
                break;
            case 7:
                productQuantity = (Double) value;
                break;
            case 8:
                productPurchasePrice = (Double) value;
                break;
            case 9:
                productPurchaseTax = (Double) value;
                break;
            case 10:
                productTotalAmount = (Double) value;
                break;
            case 11:
                productPurchasedCardNumber = (String) value;
                break;
            case 12:
                parentModifierSetId = (Integer) value;
                break;
            case 13:
                userVerificationId = (String) value;
                break;
            case 14:
                userVerificationName = (String) value;
                break;
            case 15:
                taxRuleId = (String) value;
                break;
            case 16:
                remarks = (String) value;
                break;
            case 17:
                dbLineId = (Integer) value;
                break;
            case 18:
                parentProduct = (TrxLine) value;
                break;
            default:
                // Unknown indices, negative ones included, change nothing.
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Out-of-range indices leave info untouched rather than naming a property.
        if (index < 0 || index >= TRX_LINE_PROPERTY_COUNT) {
            return;
        }
        switch (index) {
            case 0:
            case 12:
            case 17:
                // ProductId, ParentModifierSetId and DBLineId.
                info.type = PropertyInfo.INTEGER_CLASS;
                break;
            case 3:
            case 4:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // The four amounts: quantity, price, tax and total.
                info.type = Double.class;
                break;
            case 18:
                // ParentModifierProduct is declared as a nested TrxLine object.
                info.type = TrxLine.class;
                break;
            default:
                // The remaining indices 1, 2, 5, 6, 11, 13, 14, 15 and 16 are the string fields.
                info.type = PropertyInfo.STRING_CLASS;
                break;
        }
        // For example, index 17 yields INTEGER_CLASS under the name DBLineId.
        info.name = PROPERTY_NAMES[index];
    }
}
