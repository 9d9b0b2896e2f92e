/*
 * Keeps a point-of-sale transaction on the client, made of product lines with modifiers, combo
 * lines, payments, discount history, an optional order header and the amounts the server works
 * out, and exchanges it with a SOAP web service. Each service method checks that lines exist,
 * resets line prices, wraps lines, payments and discount history in temporary SoapObjects, and
 * sends the transaction itself as a KvmSerializable parameter. It then parses the reply back into
 * fields and fresh lists, and drops the wrappers in a finally block. Line edits (add, updateLine,
 * updateLineQuantity) work on a deep clone and only rebuild the line wrapper, which
 * fetchTrxDetails sends because it does not rebuild it. Gson helpers pack the lines into two JSON
 * strings and restore them.
 */
package com.talrero.parafaithhlibrary.transaction;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talrero.parafaithhlibrary.R;
import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.PrintFormat;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.ServerCallHandler;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.lookups.LookupValuesDTO;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.product.Product;
import com.talrero.parafaithhlibrary.product.category.ComboProductCategory;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;
import com.talrero.parafaithhlibrary.product.modifier.ModifierSet;
import com.talrero.parafaithhlibrary.transaction.order.OrderHeader;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Transaction implements Serializable, KvmSerializable {
    /**
     * JSON arrays of the product lines and combo lines, written by convertListToGson and read back
     * by convertGsonToList; both start as empty strings after construction.
     */
    private String products = null, combos = null;

    /**
     * Mixes TrxLineWithModifier and TrxComboLine entries in display order; removeLine relies on a
     * card deposit line sitting directly before its card line. It is null while packed by
     * convertListToGson.
     */
    private ArrayList<TrxLine> trxLines;
    private ArrayList<TrxPayment> trxPayments;
    /**
     * "-1" marks a transaction the server has not saved yet; isSaved and isFetchTrxDetails test
     * for it.
     */
    private String trxId = "-1";
    /**
     * Amounts are kept as the server's strings and replaced on each parsed reply; "-1" means no
     * reply yet. getBalanceAmount parses netAmount and totalPaidAmount, so both must stay numeric.
     */
    private String totalAmount = "-1";
    private String roundOffAmount = "-1";
    private String finalAmount = "-1";
    private String netAmount = "-1";
    private String preTaxAmount = "-1";
    private String tax = "-1";
    private String remarks = "";
    /**
     * Sent to the service as property 15 and replaced by the reply's TaxRuleId, with the empty
     * placeholder mapped to "".
     */
    private String taxRuleId;
    private String primaryCardNumber;

    private OrderHeader orderHeader;
    /**
     * Non-empty text means the last save, createOrder or addToOrder reported a print failure;
     * those calls clear it before sending.
     */
    private String printKotKDSStatus;

    /**
     * Labels returned by getTableRowOptions, the last two only when called from the transaction
     * screen.
     */
    public static final String LINE_OPTION_REMARK = "Remark";
    public static final String LINE_OPTION_DISCOUNT = "Apply Discount";
    public static final String LINE_OPTION_TRANSACTION_PROFILE = "Apply Tax Rule"; // Tax Rule

    /**
     * Server status text; isOpen compares it with TRANSACTION_STATUS_OPEN.
     */
    private String status;
    private String totalPaidAmount;

    // discounts related properties
    private ArrayList<DiscountsSummaryDTO> trxDiscountSummary;
    /**
     * Discounts requested for this transaction, sent as property 13; the summary list above comes
     * only from server replies and is what isDiscounted checks.
     */
    private ArrayList<DiscountApplicationHistoryDTO> discountApplicationHistoryList;

    // soap properties
    private String failedProductNames;
    /**
     * Wrappers returned by getProperty for indexes 13, 8 and 7. They are built just before a call
     * and nulled by clearSoapObjects, so outside a call they are null unless a line edit built
     * trxLinesObject.
     */
    private SoapObject discountHistoryObject;
    private SoapObject trxLinesObject;
    private SoapObject trxPaymentsObject;

    public static final String INTENT_EXTRA_KEY = "Transaction";

    public static final String TRANSACTION_STATUS_OPEN = "OPEN";
    public static final String TRANSACTION_STATUS_CLOSED = "CLOSED";
    private String kotReceiptString;
    /**
     * Set true after a reply is parsed, and back to false by preWSCallValidation at the start of
     * each service call.
     */
    private boolean isTransactionUpdated;

    /**
     * Runs the no-argument constructor first so every list exists; the id and header are set
     * afterwards because that constructor resets orderHeader to null.
     */
    public Transaction(String trxId, OrderHeader orderHeader) {
        this();
        this.trxId = trxId;
        this.orderHeader = orderHeader;
    }

    public Transaction(String primaryCardNumber) {
        this();
        this.primaryCardNumber = primaryCardNumber;
    }

    /**
     * Sets the defaults every instance starts from: empty lists, empty strings, and "-1" for
     * amounts and totalPaidAmount. Blank instances built here also fill the SOAP type mapping in
     * each service method.
     */
    public Transaction() {
        products = "";
        combos = "";
        trxLines = new ArrayList<TrxLine>();
        discountApplicationHistoryList = new ArrayList<DiscountApplicationHistoryDTO>();
        trxDiscountSummary = new ArrayList<DiscountsSummaryDTO>();
        trxPayments = new ArrayList<TrxPayment>();
        isTransactionUpdated = false;

        discountHistoryObject = null;
        trxLinesObject = null;
        trxPaymentsObject = null;
        kotReceiptString = "";
        taxRuleId = "";
        failedProductNames = "";
        orderHeader = null;
        printKotKDSStatus = "";
        status = "";
        primaryCardNumber = "";
        totalPaidAmount = "-1";
    }

    public boolean isFetchTrxDetails() {
        // True when the server already holds the transaction but no lines are loaded locally, e.g.
        // trxId "125" with zero lines gives true, and trxId "-1" gives false whatever the lines.
        return trxId.compareTo("-1") != 0 && getLineCount() == 0;
    }

    public void convertListToGson() {
        // Packs the lines into JSON and sets trxLines to null, so getLineCount returns 0 and every
        // service call fails its pre-check until convertGsonToList runs.
        ArrayList<TrxLineWithModifier> selectedProductsList = new ArrayList<TrxLineWithModifier>();
        ArrayList<TrxComboLine> selectedCombosList = new ArrayList<TrxComboLine>();

        // Lines are split by runtime type into two lists so Gson serialises each with its own
        // fields. A line of any other TrxLine type is dropped, and the relative order of product
        // and combo lines is lost.
        for (int i = 0; i < getLineCount(); i++) {
            if (trxLines.get(i) instanceof TrxLineWithModifier) {
                selectedProductsList.add((TrxLineWithModifier) trxLines.get(i));
            } else if (trxLines.get(i) instanceof TrxComboLine) {
                selectedCombosList.add((TrxComboLine) trxLines.get(i));
            }
        }

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        products = gson.toJson(selectedProductsList);

        combos = gson.toJson(selectedCombosList);
        trxLines = null;
    }

    public void convertGsonToList() {
        // Always starts a new list, then appends all product lines and after them all combo lines;
        // a packed order of [combo A, product B] comes back as [B, A].
        trxLines = new ArrayList<TrxLine>();
        // The anonymous TypeToken keeps the generic element type that erasure would drop, so Gson
        // builds TrxLineWithModifier and TrxComboLine objects rather than plain maps.
        Type productLinesType = new TypeToken<ArrayList<TrxLineWithModifier>>() {}.getType();
        Type comboLinesType = new TypeToken<ArrayList<TrxComboLine>>() {}.getType();
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // A null string is skipped, leaving that kind of line absent from the list.
        if (products != null) {
            ArrayList<TrxLineWithModifier> selectedProductsList = gson.fromJson(products, productLinesType);
            trxLines.addAll(selectedProductsList);
        }
        if (combos != null) {
            ArrayList<TrxComboLine> selectedCombosList = gson.fromJson(combos, comboLinesType);
            trxLines.addAll(selectedCombosList);
        }
    }

    public void applyDiscount(Server serverDetails, DiscountApplicationHistoryDTO discountApplicationHistoryDTO,
                              String cardNumber, TransactionParams transactionParams) throws TransactionException {
        // Sends the current lines together with the discount history plus the new discount. The
        // local history only changes when the reply is parsed, so a failed call leaves it as it
        // was.
        try {
            // Resets the updated flag and stops here when the lines are packed as JSON.
            preWSCallValidation();
            // The context is cast to Activity for the network check, so a Server built with any
            // other context fails here with a ClassCastException, which the catch below reports as
            // a TransactionException.
            if (!Utilities.isNetworkAvailable((Activity) serverDetails.getContext())) {
                throw new Exception(serverDetails.getContext().getResources().getString(R.string.networkUnavailableMsg));
            }
            failedProductNames = "";
            // Mutates the real lines before wrapping them: unsaved lines get price -1 and free
            // modifiers get price 0, as done in resetTrxLineWithModifier.
            resetTrxLines();
            convertTrxLineToSoapObject(serverDetails, trxLines);
            convertTrxPaymentsToSoapObject(serverDetails);

            // Adds to a copy so the new entry is sent without joining
            // discountApplicationHistoryList; the parsed reply replaces that list with the
            // server's version.
            ArrayList<DiscountApplicationHistoryDTO> existingDiscountHistory = getDiscountsHistoryClone();
            existingDiscountHistory.add(discountApplicationHistoryDTO);
            convertDiscountListToSoapObject(serverDetails, existingDiscountHistory);

            // LinkedHashMap keeps insertion order, so transactionParams is passed before
            // transaction. Passing this works because getProperty hands out the wrappers built
            // just above.
            LinkedHashMap<String, Object> fetchParams = new LinkedHashMap<>();
            fetchParams.put("transactionParams", transactionParams);
            fetchParams.put("transaction", this);

            // Pairs each SOAP type name with a blank instance of its class; this table goes to the
            // call helper together with the parameters.
            LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("TransactionParams", new TransactionParams());
            mapping.put("Transaction", new Transaction());
            mapping.put("OrderHeader", new OrderHeader());
            mapping.put("TrxLine", new TrxLine());
            mapping.put("TrxLineWithModifier", new TrxLineWithModifier());
            mapping.put("TrxComboLine", new TrxComboLine());
            mapping.put("ModifierSet", new ModifierSet());
            mapping.put("TrxModifierSet", new TrxModifierSet());
            mapping.put("ProductCategory", new ProductCategory());
            mapping.put("ComboProductCategory", new ComboProductCategory());
            mapping.put("TrxComboCategory", new TrxComboCategory());
            mapping.put("TrxPayment", new TrxPayment());
            mapping.put("PaymentModeDTO", new PaymentModeDTO());
            mapping.put("LookupValuesDTO", new LookupValuesDTO());
            mapping.put("CCTransactionsPGWDTO", new CCTransactionsPGWDTO());
            mapping.put("DiscountApplicationHistoryDTO", new DiscountApplicationHistoryDTO());

            // The reply is cast to SoapObject, so any other reply type ends in the catch below.
            SoapObject trxSoapObject = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(serverDetails,
                    "FetchTransaction", "http://pos.example/FetchTransaction", fetchParams, mapping);
            parseTransactionDetailsResponse(trxSoapObject);
        } catch (Exception ex) {
            // Every failure, from the network check to parsing, surfaces as one
            // TransactionException; the "" prefix turns a null message into the text "null".
            throw new TransactionException("" + ex.getMessage());
        } finally {
            // Runs on success and failure alike, so no later call can send wrappers left over from
            // this one.
            clearSoapObjects();
        }
    }

    public void fetchTrxDetails(Server serverDetails, TransactionParams transactionParams) throws TransactionException {
        // Reloads the transaction from the server. Payments and the current discount history are
        // rewrapped, but lines are neither reset nor rewrapped, so the line wrapper last built by
        // add, updateLine or updateLineQuantity is what gets sent, or null if none was built since
        // the last call.
        try {
            preWSCallValidation();
            if (!Utilities.isNetworkAvailable((Activity) serverDetails.getContext())) {
                throw new Exception(serverDetails.getContext().getResources().getString(R.string.networkUnavailableMsg));
            }
            failedProductNames = "";
            convertTrxPaymentsToSoapObject(serverDetails);
            convertDiscountListToSoapObject(serverDetails, discountApplicationHistoryList);

            LinkedHashMap<String, Object> fetchParams = new LinkedHashMap<>();
            fetchParams.put("transactionParams", transactionParams);
            fetchParams.put("transaction", this);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("TransactionParams", new TransactionParams());
            mapping.put("Transaction", new Transaction());
            mapping.put("OrderHeader", new OrderHeader());
            mapping.put("TrxLine", new TrxLine());
            mapping.put("TrxLineWithModifier", new TrxLineWithModifier());
            mapping.put("TrxComboLine", new TrxComboLine());
            mapping.put("ModifierSet", new ModifierSet());
            mapping.put("TrxModifierSet", new TrxModifierSet());
            mapping.put("ProductCategory", new ProductCategory());
            mapping.put("ComboProductCategory", new ComboProductCategory());
            mapping.put("TrxComboCategory", new TrxComboCategory());
            mapping.put("TrxPayment", new TrxPayment());
            mapping.put("PaymentModeDTO", new PaymentModeDTO());
            mapping.put("LookupValuesDTO", new LookupValuesDTO());
            mapping.put("CCTransactionsPGWDTO", new CCTransactionsPGWDTO());
            mapping.put("DiscountApplicationHistoryDTO", new DiscountApplicationHistoryDTO());

            SoapObject trxSoapObject = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(serverDetails,
                    "FetchTransaction", "http://pos.example/FetchTransaction", fetchParams, mapping);

            parseTransactionDetailsResponse(trxSoapObject);
        } catch (Exception ex) {
            throw new TransactionException("" + ex.getMessage());
        } finally {
            clearSoapObjects();
        }
    }

    public void save(Server serverDetails, TransactionParams transactionParams) throws TransactionException {
        // Saves through SaveTrxWithDebitPayment. The print status is cleared first so that only
        // this reply can set it; unlike the fetch calls, this path has no network check.
        try {
            preWSCallValidation();
            failedProductNames = "";
            printKotKDSStatus = "";
            resetTrxLines();
            convertTrxLineToSoapObject(serverDetails, trxLines);
            convertTrxPaymentsToSoapObject(serverDetails);
            convertDiscountListToSoapObject(serverDetails, discountApplicationHistoryList);

            LinkedHashMap<String, Object> transactionSaveParams = new LinkedHashMap<>();
            transactionSaveParams.put("transactionParams", transactionParams);
            transactionSaveParams.put("transaction", this);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("TransactionParams", new TransactionParams());
            mapping.put("Transaction", new Transaction());
            mapping.put("OrderHeader", new OrderHeader());
            mapping.put("TrxLine", new TrxLine());
            mapping.put("TrxLineWithModifier", new TrxLineWithModifier());
            mapping.put("TrxComboLine", new TrxComboLine());
            mapping.put("ModifierSet", new ModifierSet());
            mapping.put("TrxModifierSet", new TrxModifierSet());
            mapping.put("ProductCategory", new ProductCategory());
            mapping.put("ComboProductCategory", new ComboProductCategory());
            mapping.put("TrxComboCategory", new TrxComboCategory());
            mapping.put("TrxPayment", new TrxPayment());
            mapping.put("PaymentModeDTO", new PaymentModeDTO());
            mapping.put("LookupValuesDTO", new LookupValuesDTO());
            mapping.put("CCTransactionsPGWDTO", new CCTransactionsPGWDTO());
            mapping.put("DiscountApplicationHistoryDTO", new DiscountApplicationHistoryDTO());

            SoapObject responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(serverDetails,
                    "SaveTrxWithDebitPayment", "http://pos.example/SaveTrxWithDebitPayment", transactionSaveParams, mapping);
            // A null reply becomes an error rather than leaving the fields as they were without
            // notice.
            if (responseFromWS == null) {
                throw new TransactionException("Transaction details list empty, please check setups..");
            }
            // parseTransactionResponse reads both the transaction and the print failure field from
            // the wrapper reply.
            parseTransactionResponse(responseFromWS);
            isTransactionUpdated = true;
        } catch (Exception ex) {
            // The exception message passes through unchanged, unlike the fetch calls, which prefix
            // it with "".
            throw new TransactionException(ex.getMessage());
        } finally {
            clearSoapObjects();
        }
    }

    private void preWSCallValidation() throws TransactionException {
        // An empty line list passes; only a null list, as left by convertListToGson, is rejected.
        isTransactionUpdated = false;
        if (trxLines == null) {
            throw new TransactionException("No lines to save, please check");
        }
    }

    public void createOrder(Server serverDetails, TransactionParams transactionParams) throws TransactionException {
        // Follows the same steps as save but calls CreateOrder, and its type mapping has no
        // CCTransactionsPGWDTO entry. A null reply is an error, and a parsed reply sets the order
        // header when the server returns one.
        try {
            preWSCallValidation();
            failedProductNames = "";
            printKotKDSStatus = "";
            resetTrxLines();
            convertTrxLineToSoapObject(serverDetails, trxLines);
            convertTrxPaymentsToSoapObject(serverDetails);
            convertDiscountListToSoapObject(serverDetails, discountApplicationHistoryList);

            LinkedHashMap<String, Object> transactionSaveParams = new LinkedHashMap<>();
            transactionSaveParams.put("transactionParams", transactionParams);
            transactionSaveParams.put("transaction", this);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("TransactionParams", new TransactionParams());
            mapping.put("Transaction", new Transaction());
            mapping.put("OrderHeader", new OrderHeader());
            mapping.put("TrxLine", new TrxLine());
            mapping.put("TrxLineWithModifier", new TrxLineWithModifier());
            mapping.put("TrxComboLine", new TrxComboLine());
            mapping.put("ModifierSet", new ModifierSet());
            mapping.put("TrxModifierSet", new TrxModifierSet());
            mapping.put("ProductCategory", new ProductCategory());
            mapping.put("ComboProductCategory", new ComboProductCategory());
            mapping.put("TrxComboCategory", new TrxComboCategory());
            mapping.put("TrxPayment", new TrxPayment());
            mapping.put("PaymentModeDTO", new PaymentModeDTO());
            mapping.put("LookupValuesDTO", new LookupValuesDTO());
            mapping.put("DiscountApplicationHistoryDTO", new DiscountApplicationHistoryDTO());

            SoapObject responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(serverDetails,
                    "CreateOrder", "http://pos.example/CreateOrder", transactionSaveParams, mapping);
            if (responseFromWS == null) {
                throw new TransactionException("Order details empty, please check..");
            }
            parseTransactionResponse(responseFromWS);
            isTransactionUpdated = true;
        } catch (Exception ex) {
            throw new TransactionException(ex.getMessage());
        } finally {
            clearSoapObjects();
        }
    }

    public void addToOrder(Server serverDetails, TransactionParams transactionParams) throws TransactionException {
        // Same steps as createOrder against the AddToOrder operation; the server reply replaces
        // lines, payments and discounts.
        try {
            preWSCallValidation();
            failedProductNames = "";
            printKotKDSStatus = "";
            resetTrxLines();
            convertTrxLineToSoapObject(serverDetails, trxLines);
            convertTrxPaymentsToSoapObject(serverDetails);
            convertDiscountListToSoapObject(serverDetails, discountApplicationHistoryList);

            LinkedHashMap<String, Object> transactionSaveParams = new LinkedHashMap<>();
            transactionSaveParams.put("transactionParams", transactionParams);
            transactionSaveParams.put("transaction", this);

            LinkedHashMap<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("TransactionParams", new TransactionParams());
            mapping.put("Transaction", new Transaction());
            mapping.put("OrderHeader", new OrderHeader());
            mapping.put("TrxLine", new TrxLine());
            mapping.put("TrxLineWithModifier", new TrxLineWithModifier());
            mapping.put("TrxComboLine", new TrxComboLine());
            mapping.put("ModifierSet", new ModifierSet());
            mapping.put("TrxModifierSet", new TrxModifierSet());
            mapping.put("ProductCategory", new ProductCategory());
            mapping.put("ComboProductCategory", new ComboProductCategory());
            mapping.put("TrxComboCategory", new TrxComboCategory());
            mapping.put("TrxPayment", new TrxPayment());
            mapping.put("PaymentModeDTO", new PaymentModeDTO());
            mapping.put("LookupValuesDTO", new LookupValuesDTO());
            mapping.put("DiscountApplicationHistoryDTO", new DiscountApplicationHistoryDTO());

            SoapObject responseFromWS = (SoapObject) ServerCallHandler.performGenericComplexParamsWSCall(serverDetails,
                    "AddToOrder", "http://pos.example/AddToOrder", transactionSaveParams, mapping);
            if (responseFromWS == null) {
                throw new TransactionException("Order details empty, please check..");
            }
            parseTransactionResponse(responseFromWS);
            isTransactionUpdated = true;
        } catch (Exception ex) {
            throw new TransactionException(ex.getMessage());
        } finally {
            clearSoapObjects();
        }
    }

    private void clearSoapObjects() {
        // Nulling these makes getProperty send nothing for lines, payments and discount history
        // until they are rebuilt.
        trxLinesObject = null;
        trxPaymentsObject = null;
        discountHistoryObject = null;
    }

    /**
     * Overwrites the scalar fields first, then allocates fresh lists and fills them from the
     * reply. A missing element or a bad number throws, and the error is rethrown with a "Parse
     * transaction failed." prefix; fields assigned before the failure keep their new values.
     */
    @SuppressWarnings("unchecked")
    private void parseTransactionDetailsResponse(SoapObject trxSoapObject) throws Exception {
        try {
            trxId = trxSoapObject.getPropertyAsString("TrxId");
            tax = trxSoapObject.getPropertyAsString("Tax");
            preTaxAmount = trxSoapObject.getPropertyAsString("PreTaxAmount");

            totalAmount = trxSoapObject.getPropertyAsString("TotalAmount");
            // A field that comes back as the "anyType{}" placeholder is stored as "", so callers
            // can test for an empty string.
            primaryCardNumber = trxSoapObject.getPropertyAsString("PrimaryCardNumber").compareTo("anyType{}") == 0 ? "" : trxSoapObject.getPropertyAsString("PrimaryCardNumber");

            roundOffAmount = trxSoapObject.getPropertyAsString("RoundOffAmount");
            finalAmount = trxSoapObject.getPropertyAsString("FinalAmount");
            netAmount = trxSoapObject.getPropertyAsString("NetAmount");
            remarks = trxSoapObject.getPropertyAsString("Remarks").compareTo("anyType{}") == 0 ? "" : trxSoapObject.getPropertyAsString("Remarks");
            totalPaidAmount = trxSoapObject.getPropertyAsString("TotalPaidAmount");
            status = trxSoapObject.getPropertyAsString("Status");
            taxRuleId = trxSoapObject.getPropertyAsString("TaxRuleId").compareTo("anyType{}") == 0 ? "" : trxSoapObject.getPropertyAsString("TaxRuleId");

            // Lists are replaced rather than cleared, so a list a caller got earlier from getLines
            // or getTrxPayments keeps the old contents.
            trxLines = new ArrayList<TrxLine>();
            trxPayments = new ArrayList<TrxPayment>();
            trxDiscountSummary = new ArrayList<DiscountsSummaryDTO>();
            discountApplicationHistoryList = new ArrayList<DiscountApplicationHistoryDTO>();

            // discounts handling
            if (trxSoapObject.hasProperty("DiscountApplicationHistoryDTOList")) {
                // Both discount sections are optional; when missing, the matching list stays
                // empty.
                SoapObject discountsHistoryListObject = (SoapObject) trxSoapObject.getProperty("DiscountApplicationHistoryDTOList");
                int count = discountsHistoryListObject.getPropertyCount();
                for (int dHIterator = 0; dHIterator < count; dHIterator++) {
                    discountApplicationHistoryList.add(new DiscountApplicationHistoryDTO((SoapObject) discountsHistoryListObject.getProperty(dHIterator)));
                }
            }
            if (trxSoapObject.hasProperty("DiscountsSummaryDTOList")) {
                SoapObject discountsListObject = (SoapObject) trxSoapObject.getProperty("DiscountsSummaryDTOList");
                int discountsCount = discountsListObject.getPropertyCount();
                for (int dIterator = 0; dIterator < discountsCount; dIterator++) {
                    SoapObject discountObject = (SoapObject) discountsListObject.getProperty(dIterator);
                    trxDiscountSummary.add(new DiscountsSummaryDTO(discountObject));
                }
            }

            // order header, if present
            if (trxSoapObject.hasProperty("OrderHeader")) {
                // The header is only replaced when the reply carries one; otherwise the existing
                // header stays. The locals remarks and trxId below belong to the header and do not
                // touch the fields of the same names.
                SoapObject orderHeaderObject = (SoapObject) trxSoapObject.getProperty("OrderHeader");
                // OrderId, CardId, TableId and TrxId must parse as integers, or the whole parse
                // fails.
                int orderId = Integer.parseInt(orderHeaderObject.getPropertyAsString("OrderId"));
                int cardId = Integer.parseInt(orderHeaderObject.getPropertyAsString("CardId"));
                String tableNumber = orderHeaderObject.getPropertyAsString("TableNumber").compareTo("anyType{}") == 0 ? "" : orderHeaderObject.getPropertyAsString("TableNumber");
                String customerName = orderHeaderObject.getPropertyAsString("CustomerName").compareTo("anyType{}") == 0 ? "" : orderHeaderObject.getPropertyAsString("CustomerName");
                String waiterName = orderHeaderObject.getPropertyAsString("WaiterName").compareTo("anyType{}") == 0 ? "" : orderHeaderObject.getPropertyAsString("WaiterName");
                String remarks = orderHeaderObject.getPropertyAsString("Remarks").compareTo("anyType{}") == 0 ? "" : orderHeaderObject.getPropertyAsString("Remarks");
                String orderStatus = orderHeaderObject.getPropertyAsString("OrderStatus");
                String orderDate = orderHeaderObject.getPropertyAsString("OrderDate");
                String orderAmount = orderHeaderObject.getPropertyAsString("Amount");
                int tableId = Integer.parseInt(orderHeaderObject.getPropertyAsString("TableId"));
                int trxId = Integer.parseInt(orderHeaderObject.getPropertyAsString("TrxId"));
                String posMachine = orderHeaderObject.getPropertyAsString("PosMachine").compareTo("anyType{}") == 0 ? "" : orderHeaderObject.getPropertyAsString("PosMachine");

                orderHeader = new OrderHeader(orderId, cardId, tableNumber, customerName, waiterName, remarks,
                        orderStatus, orderDate, orderAmount, tableId, trxId, posMachine);
            }

            // handle trx lines
            if (!trxSoapObject.hasProperty("TrxLines")) {
                // The lines section is required; by the time this throws, the amounts, discounts
                // and header are already updated.
                throw new TransactionException("Trx lines not found");
            }

            // handle trx payments
            if (trxSoapObject.hasProperty("TrxPayments")) {
                // With no payments section, trxPayments stays the empty list allocated above.
                convertSavedPaymentsToList((SoapObject) trxSoapObject.getProperty("TrxPayments"));
            }

            SoapObject trxLinesSoapObject = (SoapObject) trxSoapObject.getProperty("TrxLines");
            int trxLinesCount = trxLinesSoapObject.getPropertyCount();
            // Each element is routed by its SOAP name matching a class's simple name, e.g. an
            // element named "TrxComboLine" becomes a combo line. Elements with any other name are
            // skipped.
            for (int trxLIterator = 0; trxLIterator < trxLinesCount; trxLIterator++) {
                SoapObject trxLineObject = (SoapObject) trxLinesSoapObject.getProperty(trxLIterator);
                String trxLineClassName = trxLineObject.getName();
                String trxLineWithModifierClassName = TrxLineWithModifier.class.getSimpleName();
                String trxComboLineClassName = TrxComboLine.class.getSimpleName();

                if (trxLineWithModifierClassName.compareTo(trxLineClassName) == 0) {
                    trxLines.add(convertToTrxLineWithModifier(trxLineObject));
                } else if (trxComboLineClassName.compareTo(trxLineClassName) == 0) {
                    trxLines.add(convertToTrxComboLine(trxLineObject));
                }
            }
            isTransactionUpdated = true;
        } catch (Exception e) {
            throw new Exception("Parse transaction failed. " + e.getMessage());
        }
    }

    /**
     * Builds each payment from primitive SOAP fields into a new list and assigns it at the end, so
     * a failure part way through leaves trxPayments untouched. PaymentId, TrxId, CardId,
     * CCResponseId and ParentPaymentId must parse as integers.
     */
    private void convertSavedPaymentsToList(SoapObject trxPaymentsSoapObject) throws ParseException {
        int paymentId, trxId, cardId, cCResponseId, parentPaymentId;
        String amount, creditCardNumber, nameOnCreditCard, creditCardName, creditCardExpiry, creditCardAuthorization, cardNumber, cardEntitlementType, reference, posMachine, paymentDate;
        String cardType;
        String invoiceNo;
        String purchase;
        String authorize;
        String tokenID;
        String userTraceData;
        String dSIXReturnCode;
        String transactionDatetime;
        String processData;
        String authCode;
        String textResponse;
        int captureStatus;
        String tranCode;
        String acqRefData;
        CCTransactionsPGWDTO ccTransactionsPGWDTO;

        // Soap object properties
        SoapObject trxPaymentObject;
        int trxPaymentsObjectCount = trxPaymentsSoapObject.getPropertyCount();

        ArrayList<TrxPayment> savedPayments = new ArrayList<TrxPayment>();
        for (int pIterator = 0; pIterator < trxPaymentsObjectCount; pIterator++) {
            trxPaymentObject = (SoapObject) trxPaymentsSoapObject.getProperty(pIterator);
            paymentId = Integer.parseInt(trxPaymentObject.getPrimitivePropertyAsString("PaymentId"));
            trxId = Integer.parseInt(trxPaymentObject.getPrimitivePropertyAsString("TrxId"));
            amount = trxPaymentObject.getPrimitivePropertyAsString("Amount");
            creditCardNumber = trxPaymentObject.getPrimitivePropertyAsString("CreditCardNumber");
            nameOnCreditCard = trxPaymentObject.getPrimitivePropertyAsString("NameOnCreditCard");
            creditCardName = trxPaymentObject.getPrimitivePropertyAsString("CreditCardName");
            creditCardExpiry = trxPaymentObject.getPrimitivePropertyAsString("CreditCardExpiry");
            creditCardAuthorization = trxPaymentObject.getPrimitivePropertyAsString("CreditCardAuthorization");
            cardId = Integer.parseInt(trxPaymentObject.getPrimitivePropertyAsString("CardId"));
            cardNumber = trxPaymentObject.getPrimitivePropertyAsString("CardNumber");
            cardEntitlementType = trxPaymentObject.getPrimitivePropertyAsString("CardEntitlementType");
            reference = trxPaymentObject.getPrimitivePropertyAsString("Reference");
            cCResponseId = Integer.parseInt(trxPaymentObject.getPrimitivePropertyAsString("CCResponseId"));
            parentPaymentId = Integer.parseInt(trxPaymentObject.getPrimitivePropertyAsString("ParentPaymentId"));
            // tendered amount is read but not kept for saved payments
            trxPaymentObject.getPrimitivePropertyAsString("TenderedAmount");
            posMachine = trxPaymentObject.getPrimitivePropertyAsString("PosMachine");
            paymentDate = trxPaymentObject.getPrimitivePropertyAsString("PaymentDate");

            // SelectedPaymentMode is required for each payment and turned into a PaymentModeDTO.
            SoapObject selectedPaymentModeObject = (SoapObject) trxPaymentObject.getProperty("SelectedPaymentMode");
            PaymentModeDTO selectedPaymentMode = new PaymentModeDTO(selectedPaymentModeObject);

            // Reset for each payment so a payment without gateway data does not inherit the
            // previous payment's DTO.
            ccTransactionsPGWDTO = null;
            if (trxPaymentObject.hasProperty("CCTransactionsPGWDTO")) {
                SoapObject ccTransactionsPGWObject = (SoapObject) trxPaymentObject.getProperty("CCTransactionsPGWDTO");
                cardType = ccTransactionsPGWObject.getPrimitivePropertyAsString("CardType");
                invoiceNo = ccTransactionsPGWObject.getPrimitivePropertyAsString("InvoiceNo");
                purchase = ccTransactionsPGWObject.getPrimitivePropertyAsString("Purchase");
                authorize = ccTransactionsPGWObject.getPrimitivePropertyAsString("Authorize");
                tokenID = ccTransactionsPGWObject.getPrimitivePropertyAsString("TokenID");
                userTraceData = ccTransactionsPGWObject.getPrimitivePropertyAsString("UserTraceData");
                dSIXReturnCode = ccTransactionsPGWObject.getPrimitivePropertyAsString("DSIXReturnCode");
                transactionDatetime = ccTransactionsPGWObject.getPrimitivePropertyAsString("TransactionDatetime");
                processData = ccTransactionsPGWObject.getPrimitivePropertyAsString("ProcessData");
                authCode = ccTransactionsPGWObject.getPrimitivePropertyAsString("AuthCode");
                textResponse = ccTransactionsPGWObject.getPrimitivePropertyAsString("TextResponse");
                // CaptureStatus must parse as an integer; the other gateway fields are kept as
                // text.
                captureStatus = Integer.parseInt(ccTransactionsPGWObject.getPrimitivePropertyAsString("CaptureStatus"));
                tranCode = ccTransactionsPGWObject.getPrimitivePropertyAsString("TranCode");
                acqRefData = ccTransactionsPGWObject.getPrimitivePropertyAsString("AcqRefData");
                if (acqRefData.compareTo("anyType{}") == 0) {
                    acqRefData = "";
                }

                // The gateway date is converted by Utilities.convertFromDBDateFormat, which can
                // throw the ParseException this method declares.
                ccTransactionsPGWDTO = new CCTransactionsPGWDTO(cardType, invoiceNo, purchase, authorize,
                        tokenID, userTraceData, dSIXReturnCode, Utilities.convertFromDBDateFormat(transactionDatetime), processData, authCode, textResponse,
                        captureStatus, tranCode, acqRefData);
                ccTransactionsPGWDTO.setAcqRefData(acqRefData);
            }

            TrxPayment trxPayment = new TrxPayment(paymentId, trxId,
                    amount, creditCardNumber, nameOnCreditCard, creditCardName,
                    creditCardExpiry, creditCardAuthorization, cardId,
                    cardNumber, cardEntitlementType, reference, cCResponseId,
                    parentPaymentId,
                    posMachine, paymentDate,
                    selectedPaymentMode,
                    ccTransactionsPGWDTO);
            savedPayments.add(trxPayment);
        }
        this.trxPayments = savedPayments;
    }

    private TrxComboLine convertToTrxComboLine(SoapObject trxLineObject) {
        // Reads the shared line fields through convertToTrxLine, then the combo's own products and
        // categories.
        TrxLine trxComboLineInfo = convertToTrxLine(trxLineObject);

        SoapObject trxComboProductsObject, comboProductObject, trxComboCategoriesObject, comboCategoryObject, comboCategoryProductObject, categoryProductsObject;
        TrxLineWithModifier comboMainProduct;
        // gather combo information
        ArrayList<TrxLineWithModifier> comboProducts = null;
        // Both lists stay null, not empty, when their section is missing or has no elements, which
        // the null checks in later loops rely on.
        ArrayList<TrxComboCategory> comboCategories = null;

        if (trxLineObject.hasProperty("ComboProducts")) {
            trxComboProductsObject = (SoapObject) trxLineObject.getProperty("ComboProducts");
            int comboProductsCount = trxComboProductsObject.getPropertyCount();
            if (comboProductsCount > 0) {
                comboProducts = new ArrayList<>();
                for (int cPIterator = 0; cPIterator < comboProductsCount; cPIterator++) {
                    comboProductObject = (SoapObject) trxComboProductsObject.getProperty(cPIterator);
                    comboMainProduct = convertToTrxLineWithModifier(comboProductObject);
                    comboProducts.add(comboMainProduct);
                }
            }
        }

        if (trxLineObject.hasProperty("ComboCategoryProducts")) {
            trxComboCategoriesObject = (SoapObject) trxLineObject.getProperty("ComboCategoryProducts");
            int comboCategoriesCount = trxComboCategoriesObject.getPropertyCount();
            if (comboCategoriesCount > 0) {
                comboCategories = new ArrayList<>();
                for (int cCIterator = 0; cCIterator < comboCategoriesCount; cCIterator++) {
                    comboCategoryObject = (SoapObject) trxComboCategoriesObject.getProperty(cCIterator);
                    int categoryId = Integer.parseInt(comboCategoryObject.getPropertyAsString("CategoryId"));
                    String categoryName = comboCategoryObject.getPropertyAsString("CategoryName");
                    int purchasableQty = Integer.parseInt(comboCategoryObject.getPropertyAsString("PurchasableQuantity"));
                    int selectedQty = Integer.parseInt(comboCategoryObject.getPropertyAsString("SelectedQuantity"));

                    ArrayList<TrxLineWithModifier> categoryProducts = null;
                    // Every category must carry a CategoryProducts element; an empty one leaves
                    // categoryProducts null.
                    categoryProductsObject = (SoapObject) comboCategoryObject.getProperty("CategoryProducts");
                    int categoryProductsCount = categoryProductsObject.getPropertyCount();
                    if (categoryProductsCount > 0) {
                        categoryProducts = new ArrayList<>();
                        for (int cCPIterator = 0; cCPIterator < categoryProductsCount; cCPIterator++) {
                            comboCategoryProductObject = (SoapObject) categoryProductsObject.getProperty(cCPIterator);
                            TrxLineWithModifier categoryMainProduct = convertToTrxLineWithModifier(comboCategoryProductObject);
                            categoryProducts.add(categoryMainProduct);
                        }
                    }
                    TrxComboCategory trxComboCategory = new TrxComboCategory(categoryId, categoryName, purchasableQty, selectedQty, categoryProducts);
                    comboCategories.add(trxComboCategory);
                }
            }
        }

        // The description is "" and two further arguments are -1 and "" because the reply carries
        // no values for them.
        TrxComboLine trxComboLine = new TrxComboLine(trxComboLineInfo.getProductId(), trxComboLineInfo.getProductName(), "",
                trxComboLineInfo.getProductType(), trxComboLineInfo.isCardProduct(),
                trxComboLineInfo.isGroupMeal, trxComboLineInfo.userVerificationId, trxComboLineInfo.userVerificationName, -1, "",
                trxComboLineInfo.getProductQuantity(), trxComboLineInfo.getPurchasePrice(),
                trxComboLineInfo.getPurchaseTax(), trxComboLineInfo.getPurchasedTotalAmount(),
                trxComboLineInfo.getRemarks(), trxComboLineInfo.getDbLineId(), trxComboLineInfo.getTransactionDiscountsList(),
                comboProducts, comboCategories);
        // Passes the server's Guid to resetGUID so getLine(String) and removeLine can match this
        // line by guid later.
        trxComboLine.resetGUID(trxComboLineInfo.getGuid());
        return trxComboLine;
    }

    private TrxLineWithModifier convertToTrxLineWithModifier(SoapObject trxLineObject) {
        // Reads the shared line fields, then any modifier sets with their count limits and
        // selected modifiers, each modifier parsed as a TrxLine.
        TrxLine trxLineInfo = convertToTrxLine(trxLineObject);

        String modifierSetId;
        int minCount, maxCount, freeCount;
        SoapObject modifierSetsObject, modifierSetObject, modifiersObject, modifierObject, parentModifierProductObject;

        // handle modifier sets, if available
        ArrayList<TrxModifierSet> modifierSetsList = null;
        // When ModifierSets is missing or empty, modifierSetsList stays null, and the loops
        // elsewhere skip a null set list.
        if (trxLineObject.hasProperty("ModifierSets")) {
            modifierSetsObject = (SoapObject) trxLineObject.getProperty("ModifierSets");
            int modifierSetsCount = modifierSetsObject.getPropertyCount();
            if (modifierSetsCount > 0) {
                modifierSetsList = new ArrayList<TrxModifierSet>();
                for (int mSetIterator = 0; mSetIterator < modifierSetsCount; mSetIterator++) {
                    modifierSetObject = (SoapObject) modifierSetsObject.getProperty(mSetIterator);
                    String modifierSetName = modifierSetObject.getPrimitivePropertyAsString("ModifierSetName");
                    modifierSetId = modifierSetObject.getPrimitivePropertyAsString("ModifierSetId");
                    String modifierSetShowInPOS = modifierSetObject.getPrimitivePropertyAsString("ModifierShowInPos");
                    minCount = Integer.parseInt(modifierSetObject.getPrimitivePropertyAsString("MinSelectableModsCount"));
                    maxCount = Integer.parseInt(modifierSetObject.getPrimitivePropertyAsString("MaxSelectableModsCount"));
                    freeCount = Integer.parseInt(modifierSetObject.getPrimitivePropertyAsString("FreeModsCount"));

                    modifiersObject = (SoapObject) modifierSetObject.getProperty("Modifiers");
                    ArrayList<TrxLine> modifiersList = null;
                    int modifiersCount = modifiersObject.getPropertyCount();
                    if (modifiersCount > 0) {
                        modifiersList = new ArrayList<TrxLine>();
                        for (int mIterator = 0; mIterator < modifiersCount; mIterator++) {
                            modifierObject = (SoapObject) modifiersObject.getProperty(mIterator);
                            TrxLine modifierLine = convertToTrxLine(modifierObject);

                            int parentModifierSetId = Integer.parseInt(modifierObject.getPrimitivePropertyAsString("ParentModifierSetId"));
                            TrxLine parentModifierProduct = null;
                            // A modifier with a parent set id other than -1 must carry a
                            // ParentModifierProduct element, which is parsed as a line; -1 means
                            // no parent, and null is stored.
                            if (parentModifierSetId != -1) {
                                parentModifierProductObject = (SoapObject) modifierObject.getProperty("ParentModifierProduct");
                                parentModifierProduct = convertToTrxLine(parentModifierProductObject);

                                modifierLine.setProductPurchasePrice(modifierLine.getPurchasePrice());
                            }
                            modifierLine.setParentInfo(parentModifierSetId, parentModifierProduct);
                            modifiersList.add(modifierLine);
                        }
                    }

                    TrxModifierSet trxModifierSet = new TrxModifierSet(modifierSetName, modifierSetId, modifierSetShowInPOS,
                            minCount, maxCount, freeCount, modifiersList);
                    modifierSetsList.add(trxModifierSet);
                }
            }
        }

        // The category argument is a blank ProductCategory because the reply carries none; unlike
        // the combo constructor, this one also takes the line's tax rule id.
        TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(trxLineInfo.getProductId(), trxLineInfo.getProductName(), "",
                trxLineInfo.getProductType(), trxLineInfo.isCardProduct(),
                trxLineInfo.isGroupMeal, trxLineInfo.userVerificationId, trxLineInfo.userVerificationName, trxLineInfo.taxRuleId,
                trxLineInfo.getProductPurchasedCardNumber(), -1, "",
                new ProductCategory(), trxLineInfo.getProductQuantity(),
                trxLineInfo.getPurchasePrice(), trxLineInfo.getPurchaseTax(),
                trxLineInfo.getPurchasedTotalAmount(), trxLineInfo.getRemarks(),
                trxLineInfo.getDbLineId(), trxLineInfo.getTransactionDiscountsList(),
                modifierSetsList);

        trxLineWithModifier.resetGUID(trxLineInfo.getGuid());
        return trxLineWithModifier;
    }

    private void updateFailedProductNameString(String productName) {
        // When no name is recorded yet, the product name becomes the whole string, with no leading
        // separator.
        if (failedProductNames.compareTo("") == 0) {
            failedProductNames = productName;
        } else {
            failedProductNames.concat(", " + productName);
        }
    }

    private TrxLine convertToTrxLine(SoapObject trxLineObject) {
        // Reads one line's primitive fields. Boolean.parseBoolean gives true only for "true" in
        // any case, so any other text reads as false. Quantities and prices must parse as doubles
        // and ids as integers.
        int productId = Integer.parseInt(trxLineObject.getPrimitivePropertyAsString("ProductId"));
        String productName = trxLineObject.getPrimitivePropertyAsString("ProductName");
        Boolean isCardProduct = Boolean.parseBoolean(trxLineObject.getPrimitivePropertyAsString("IsCardProduct"));
        boolean isGroupMeal = Boolean.parseBoolean(trxLineObject.getPrimitivePropertyAsString("IsGroupMeal"));
        String productType = "";
        // ProductType is optional and defaults to "", which differs from the card deposit type, so
        // Guid and AutoGenerateCardNumber are then required.
        if (trxLineObject.hasProperty("ProductType")) {
            productType = trxLineObject.getPrimitivePropertyAsString("ProductType");
        }
        String guid = "";
        // Card deposit lines carry no Guid or AutoGenerateCardNumber, so both stay "" for them.
        if (productType.compareTo(Product.PRODUCT_TYPE_CARD_DEPOSIT) != 0) {
            guid = trxLineObject.getPrimitivePropertyAsString("Guid");
        }
        String autoGenerateCardNumber = "";
        if (productType.compareTo(Product.PRODUCT_TYPE_CARD_DEPOSIT) != 0) {
            autoGenerateCardNumber = trxLineObject.getPrimitivePropertyAsString("AutoGenerateCardNumber");
        }

        double productQuantity = Double.parseDouble(trxLineObject.getPrimitivePropertyAsString("ProductQuantity"));
        double productPurchasePrice = Double.parseDouble(trxLineObject.getPrimitivePropertyAsString("ProductPurchasePrice"));
        double productPurchaseTax = Double.parseDouble(trxLineObject.getPrimitivePropertyAsString("ProductPurchaseTax"));
        double productTotalAmount = Double.parseDouble(trxLineObject.getPrimitivePropertyAsString("ProductTotalAmount"));
        String productPurchasedCardNumber = trxLineObject.getPrimitivePropertyAsString("ProductPurchasedCardNumber");
        int parentModifierSetId = Integer.parseInt(trxLineObject.getPrimitivePropertyAsString("ParentModifierSetId"));
        String userVerificationId = trxLineObject.getPrimitivePropertyAsString("UserVerificationId");
        String userVerificationName = trxLineObject.getPrimitivePropertyAsString("UserVerificationName");
        String taxRuleId = trxLineObject.getPrimitivePropertyAsString("TaxRuleId");
        String trxLineRemark = trxLineObject.getPrimitivePropertyAsString("Remarks");
        int dbLineId = Integer.parseInt(trxLineObject.getPrimitivePropertyAsString("DBLineId"));

        SoapObject transactionDiscountsObject = null;
        ArrayList<TransactionDiscountsDTO> transactionDiscountsList = null;
        // Discounts stay null when the section is missing, but become an empty list when it is
        // present and empty; compareDiscounts treats these two cases differently.
        if (trxLineObject.hasProperty("TransactionDiscountsDTOList")) {
            transactionDiscountsObject = (SoapObject) trxLineObject.getProperty("TransactionDiscountsDTOList");
            transactionDiscountsList = convertToDiscountsList(transactionDiscountsObject);
        }

        return new TrxLine(productId, productName, productType, isCardProduct,
                isGroupMeal, userVerificationId, userVerificationName, taxRuleId, guid, autoGenerateCardNumber,
                productQuantity, productPurchasePrice, productPurchaseTax, productTotalAmount,
                productPurchasedCardNumber, parentModifierSetId, trxLineRemark, dbLineId,
                transactionDiscountsList);
    }

    private ArrayList<TransactionDiscountsDTO> convertToDiscountsList(SoapObject discountsListObject) {
        // Builds one DTO per discount element, in reply order; IsChanged is kept as text, and an
        // empty element gives an empty list.
        ArrayList<TransactionDiscountsDTO> transactionDiscountsList = new ArrayList<>();

        int transactionDiscountId, transactionId, lineId, discountId, approvedBy, masterEntityId;
        String isChanged;
        SoapObject discountElementObject;
        double discountPercentage, discountAmount;
        int discountsCount = discountsListObject.getPropertyCount();
        for (int dIterator = 0; dIterator < discountsCount; dIterator++) {
            discountElementObject = (SoapObject) discountsListObject.getProperty(dIterator);
            transactionDiscountId = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("TransactionDiscountId"));
            transactionId = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("TransactionId"));
            lineId = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("LineId"));
            discountId = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("DiscountId"));
            discountPercentage = Double.parseDouble(discountElementObject.getPrimitivePropertyAsString("DiscountPercentage"));
            discountAmount = Double.parseDouble(discountElementObject.getPrimitivePropertyAsString("DiscountAmount"));
            approvedBy = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("ApprovedBy"));
            masterEntityId = Integer.parseInt(discountElementObject.getPrimitivePropertyAsString("MasterEntityId"));
            isChanged = discountElementObject.getPrimitivePropertyAsString("IsChanged");

            TransactionDiscountsDTO transactionDiscountsDTO = new TransactionDiscountsDTO(transactionDiscountId,
                    transactionId, lineId, discountId, discountPercentage, discountAmount, approvedBy,
                    masterEntityId, isChanged);
            transactionDiscountsList.add(transactionDiscountsDTO);
        }

        return transactionDiscountsList;
    }

    private TrxComboLine resetTrxLineWithModifier(TrxComboLine trxComboLine) {
        // An unsaved combo (dbLineId -1) gets price -1. Combos have no VARIABLECARD exception,
        // unlike single lines.
        if (trxComboLine.getDbLineId() == -1) {
            trxComboLine.setProductPurchasePrice(-1);
        }

        // Nested main products and category selections get the same reset; the combo is changed in
        // place and returned so callers can pass the result straight to set or add.
        List<TrxLineWithModifier> comboMainProducts = trxComboLine.getComboProducts();
        resetTrxLineWithModifier(comboMainProducts);

        ArrayList<TrxComboCategory> trxComboCategories = trxComboLine.getComboCategories();
        TrxComboCategory trxComboCategory;
        List<TrxLineWithModifier> comboCategoryProducts;
        for (int cCIterator = 0; trxComboCategories != null && cCIterator < trxComboCategories.size(); cCIterator++) {
            trxComboCategory = trxComboCategories.get(cCIterator);
            comboCategoryProducts = trxComboCategory.getComboCategorySelections();
            resetTrxLineWithModifier(comboCategoryProducts);
        }

        return trxComboLine;
    }

    // reset the below properties when we are passing the purchased products to services
    private TrxLineWithModifier resetTrxLineWithModifier(TrxLineWithModifier trxLineWithModifier) {
        // For an unsaved line the price becomes -1, except for VARIABLECARD lines, which keep
        // their price. Saved lines (dbLineId 0 or more) keep theirs.
        if (trxLineWithModifier.getProductType().compareTo("VARIABLECARD") != 0
                && trxLineWithModifier.getDbLineId() == -1) {
            trxLineWithModifier.setProductPurchasePrice(-1);
        }

        List<TrxModifierSet> trxModifierSets = trxLineWithModifier.getModifierSetList();
        TrxModifierSet trxModifierSet;
        List<TrxLine> modifiers;
        for (int mSetIterator = 0; trxModifierSets != null && mSetIterator < trxModifierSets.size(); mSetIterator++) {
            trxModifierSet = trxModifierSets.get(mSetIterator);
            modifiers = trxModifierSet.getSelectedModifiers();

            int freeModifiersCount = trxModifierSet.getFreeModsCount();
            TrxLine modifier;
            // The first freeModsCount modifiers in each set are priced 0; with a count of 2 and
            // modifiers [a, b, c], a and b become 0 and c keeps its price. This step runs for
            // saved lines as well.
            for (int mIterator = 0; modifiers != null && mIterator < modifiers.size(); mIterator++) {
                modifier = modifiers.get(mIterator);
                if (freeModifiersCount > mIterator) {
                    modifier.setProductPurchasePrice(0);
                }
            }
        }
        return trxLineWithModifier;
    }

    /**
     * Applies the single-line reset to each entry, and does nothing for a null list.
     */
    private void resetTrxLineWithModifier(List<TrxLineWithModifier> trxLineWithModifier) {
        TrxLineWithModifier lineWithModifier;
        for (int cPIterator = 0; trxLineWithModifier != null && cPIterator < trxLineWithModifier.size(); cPIterator++) {
            lineWithModifier = trxLineWithModifier.get(cPIterator);
            resetTrxLineWithModifier(lineWithModifier);
        }
    }

    public int getAppliedDiscountsCount() {
        // Counts the server's discount summary, not the local history, and gives 0 when the
        // summary is null.
        return trxDiscountSummary == null ? 0 : trxDiscountSummary.size();
    }

    public DiscountsSummaryDTO getDiscount(int index) {
        // Indexes the server summary; an index outside 0 to getAppliedDiscountsCount() - 1 throws
        // IndexOutOfBoundsException.
        return trxDiscountSummary.get(index);
    }

    public boolean hasOrder() {
        boolean hasOrder = false;
        if (orderHeader != null) {
            hasOrder = true;
        }
        return hasOrder;
    }

    public OrderHeader getOrderHeader() {
        return orderHeader;
    }

    public boolean didPrintKotKDSFail() {
        // True only when the last order or save reply set a non-empty print status.
        return printKotKDSStatus != null && printKotKDSStatus.compareTo("") != 0;
    }

    public String getTotalPaidAmount() {
        return totalPaidAmount;
    }

    public String getBalanceAmount() {
        // Works the balance out as a double and returns its text, e.g. net "150.0" and paid "100"
        // give "50.0"; before any reply both are "-1", giving "0.0". Plain double subtraction can
        // give long decimals such as 0.19999999999999998 for 0.3 - 0.1.
        return String.valueOf(Double.parseDouble(netAmount) - Double.parseDouble(totalPaidAmount));
    }

    public List<TrxPayment> getTrxPayments() {
        // Returns the live list, so changes made through it, as removePayment does, change this
        // transaction.
        return trxPayments;
    }

    public boolean isSaved() {
        // Guards against null before the "-1" test, unlike isFetchTrxDetails.
        return trxId != null && trxId.compareTo("-1") != 0;
    }

    public boolean isOpen() {
        return status != null && status.compareTo(TRANSACTION_STATUS_OPEN) == 0;
    }

    public void setOrderHeader(OrderHeader orderHeader) {
        this.orderHeader = orderHeader;
    }

    public boolean removePayment(TrxPayment trxPayment) {
        // Matches by equals on the live list and reports whether an entry was removed.
        return getTrxPayments().remove(trxPayment);
    }

    public void removeLastFailedPayment() {
        // Only the last entry is checked, and it is removed only if it is not saved; earlier
        // unsaved payments stay.
        if (trxPayments == null || trxPayments.size() == 0) {
            return;
        }

        TrxPayment lastAppliedPayment = getLastAppliedPayment();
        if (!lastAppliedPayment.isPaymentSaved()) {
            trxPayments.remove(lastAppliedPayment);
        }
    }

    public TrxPayment getLastAppliedPayment() {
        return trxPayments == null || trxPayments.size() == 0 ? null : trxPayments.get(trxPayments.size() - 1);
    }

    public boolean removeDiscountLine(int discountId) {
        // With an empty history, a new entry marked cancelled is added so the server learns of the
        // cancellation; otherwise the first entry with this id is marked cancelled. History [5, 7]
        // with id 7 marks 7 and returns true, while id 9 returns false.
        boolean isCancelled = false;
        int dCount = discountApplicationHistoryList == null ? 0 : discountApplicationHistoryList.size();
        if (dCount == 0) {
            DiscountApplicationHistoryDTO discountApplicationHistoryDTO = new DiscountApplicationHistoryDTO(discountId, true);
            discountApplicationHistoryList.add(discountApplicationHistoryDTO);
            isCancelled = true;
        } else {
            DiscountApplicationHistoryDTO discountApplicationHistoryDTO;
            for (int dHIterator = 0; !isCancelled && dHIterator < discountApplicationHistoryList.size(); dHIterator++) {
                discountApplicationHistoryDTO = discountApplicationHistoryList.get(dHIterator);
                if (discountApplicationHistoryDTO.getDiscountId() == discountId) {
                    discountApplicationHistoryDTO.setCancelled(true);
                    isCancelled = true;
                }
            }
        }

        return isCancelled;
    }

    public void clearAppliedDiscounts() {
        // Clears only the local history; the server summary that isDiscounted reads stays until
        // the next reply.
        if (discountApplicationHistoryList != null && discountApplicationHistoryList.size() > 0) {
            discountApplicationHistoryList.clear();
        }
    }

    public void setTrxPayments(ArrayList<TrxPayment> trxPayments) {
        this.trxPayments = trxPayments;
    }

    /**
     * Prepares the nested SOAP lists of one product line in the service namespace, deepest level
     * first: each set's modifiers, then the line's sets.
     */
    private void convertToSoapObject(Server serverDetails, TrxLineWithModifier trxLineWithModifier) {
        // convert modifiers before the modifier sets
        List<TrxModifierSet> trxModifierSets = trxLineWithModifier.getModifierSetList();
        TrxModifierSet trxModifierSet;
        for (int mSetIterator = 0; trxModifierSets != null && mSetIterator < trxModifierSets.size(); mSetIterator++) {
            trxModifierSet = trxModifierSets.get(mSetIterator);
            trxModifierSet.convertListToSoapObject(serverDetails.getWsdlTargetNamespace(), "modifiers", "TrxLine");
        }
        trxLineWithModifier.convertListToSoapObject(serverDetails.getWsdlTargetNamespace(), "modifierSets", "TrxModifierSet");
    }

    private void convertToSoapObject(Server serverDetails, ArrayList<TrxLineWithModifier> trxLines) {
        // Does nothing for a null list, which combos with no main products or empty categories
        // pass in.
        for (int pIterator = 0; trxLines != null && pIterator < trxLines.size(); pIterator++) {
            convertToSoapObject(serverDetails, trxLines.get(pIterator));
        }
    }

    private void convertToSoapObject(Server serverDetails, TrxComboLine trxComboLine) {
        // Handle combo main products
        ArrayList<TrxLineWithModifier> comboProducts = trxComboLine.getComboProducts();
        // Main products are prepared first; then each category's products and the category itself;
        // last, the combo's own two lists.
        convertToSoapObject(serverDetails, comboProducts);

        // Handle combo categories
        ArrayList<TrxComboCategory> comboCategories = trxComboLine.getComboCategories();
        ArrayList<TrxLineWithModifier> comboCategoryProducts;
        TrxComboCategory trxComboCategory;
        for (int cCIterator = 0; comboCategories != null && cCIterator < comboCategories.size(); cCIterator++) {
            trxComboCategory = comboCategories.get(cCIterator);
            comboCategoryProducts = trxComboCategory.getComboCategorySelections();
            convertToSoapObject(serverDetails, comboCategoryProducts);
            trxComboCategory.convertListToSoapObject(serverDetails.getWsdlTargetNamespace(), "categoryProducts", "TrxLineWithModifier");
        }

        trxComboLine.convertListToSoapObject(serverDetails.getWsdlTargetNamespace(), "comboProducts",
                "comboCategoryProducts", "TrxLineWithModifier", "TrxComboCategory");
    }

    /**
     * The reply wraps a Transaction element and a PrintKotOrKDSFailed field. The print status is
     * only overwritten when that field is not the empty placeholder, leaving the "" the caller set
     * before sending.
     */
    @SuppressWarnings("unchecked")
    private void parseTransactionResponse(SoapObject responseFromWS) throws TransactionException {
        try {
            SoapObject trxDetails = (SoapObject) responseFromWS.getProperty("Transaction");
            parseTransactionDetailsResponse(trxDetails);

            // A missing PrintKotOrKDSFailed element throws only after the transaction fields were
            // already parsed.
            String printKotOrKDSFailed = responseFromWS.getPropertyAsString("PrintKotOrKDSFailed");
            if (printKotOrKDSFailed.compareTo("anyType{}") != 0) {
                printKotKDSStatus = printKotOrKDSFailed;
            }
        } catch (Exception ex) {
            throw new TransactionException(ex.getMessage());
        }
    }

    public String getPrintKotKDSStatus() {
        return printKotKDSStatus;
    }

    public void setPrintKotKDSStatus(String printKotKDSStatus) {
        this.printKotKDSStatus = printKotKDSStatus;
    }

    public String getKotReceiptString() {
        return kotReceiptString;
    }

    public void setKotReceiptString(String kotReceiptString) {
        this.kotReceiptString = kotReceiptString;
    }

    public String getTaxRuleId() {
        return taxRuleId;
    }

    public void setTaxRuleId(String taxRuleId) {
        this.taxRuleId = taxRuleId;
    }

    public String getPreTaxAmount() {
        return preTaxAmount;
    }

    public String getTax() {
        return tax;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getPrimaryCardNumber() {
        return primaryCardNumber;
    }

    public String getRoundOffAmount() {
        return roundOffAmount;
    }

    public String getFinalAmount() {
        return finalAmount;
    }

    public String getTrxId() {
        return trxId;
    }

    public String getNetAmount() {
        return netAmount;
    }

    public boolean hasInvalidProducts() {
        // True only when failedProductNames holds text; every service call clears it first.
        boolean hasInvalidProducts = false;
        if (failedProductNames != null && failedProductNames.compareTo("") != 0) {
            hasInvalidProducts = true;
        }
        return hasInvalidProducts;
    }

    public String getFailedProductNames() {
        return failedProductNames;
    }

    public boolean isDiscounted() {
        // Based on the server summary, so discounts added locally don't count until a reply comes
        // back.
        return trxDiscountSummary != null && trxDiscountSummary.size() != 0;
    }

    public boolean isAllTrxLinesDiscounted() {
        DiscountApplicationHistoryDTO discountApplicationHistoryDTO;
        boolean isAllDiscounted = false;
        // Cancelled entries are not filtered out, so any entry without a line makes this true.
        if (discountApplicationHistoryList != null && discountApplicationHistoryList.size() != 0) {
            // a discount not bound to a single line applies to all lines
            for (Iterator<DiscountApplicationHistoryDTO> iterator = discountApplicationHistoryList.iterator(); iterator.hasNext(); ) {
                discountApplicationHistoryDTO = iterator.next();
                if (discountApplicationHistoryDTO.getTrxDiscountLine() == null) {
                    isAllDiscounted = true;
                    break;
                }
            }
        }

        return isAllDiscounted;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String[] getGsonString() {
        // Builds the same two JSON strings as convertListToGson but leaves trxLines and the stored
        // strings unchanged; index 0 holds the products and index 1 the combos.
        ArrayList<TrxLineWithModifier> selectedProductsList = new ArrayList<>();
        ArrayList<TrxComboLine> selectedCombosList = new ArrayList<>();

        for (int i = 0; i < trxLines.size(); i++) {
            if (trxLines.get(i) instanceof TrxLineWithModifier) {
                selectedProductsList.add((TrxLineWithModifier) trxLines.get(i));
            } else if (trxLines.get(i) instanceof TrxComboLine) {
                selectedCombosList.add((TrxComboLine) trxLines.get(i));
            }
        }

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String products = gson.toJson(selectedProductsList);

        String comboProducts = gson.toJson(selectedCombosList);
        return new String[]{products, comboProducts};
    }

    public int getLineIndex(TrxLineWithModifier trxLineWithModifier) {
        // Looks up only top-level lines using equals; nested combo products and modifiers give -1.
        return trxLines.indexOf(trxLineWithModifier);
    }

    public TrxLine getLine(int index) {
        return trxLines.get(index);
    }

    public TrxLine getLine(String guid) {
        // Searches top-level lines only and returns the first guid match, or null; modifiers and
        // combo contents are not searched.
        TrxLine matchingLine = null;
        for (int tlIterator = 0; matchingLine == null && tlIterator < trxLines.size(); tlIterator++) {
            if (trxLines.get(tlIterator).getGuid().compareTo(guid) == 0) {
                matchingLine = trxLines.get(tlIterator);
            }
        }
        return matchingLine;
    }

    /**
     * Remove lines from transaction. True when any of them was found.
     */
    public boolean removeLines(ArrayList<TrxLine> linesToRemove) {
        // The call is placed before || so removeLine still runs for every guid after an earlier
        // one was found; with the operands swapped, short-circuiting would skip the rest.
        boolean isLineFound = false;
        for (TrxLine lineToRemove : linesToRemove) {
            isLineFound = removeLine(lineToRemove.getGuid()) || isLineFound;
        }
        return isLineFound;
    }

    public boolean removeLine(String removableLineGuid) {
        // Searches depth-first and stops at the first guid match: each top-level line, then that
        // line's modifiers, or for a combo its main products, their modifiers, its category
        // products and their modifiers. A found line leads to one matching discount history entry
        // being dropped.
        boolean isLineFound = false;
        int spIterator = 0;
        // The loop stops once a line is found, so removing from trxLines inside it never skips an
        // element.
        while (spIterator < trxLines.size() && !isLineFound) {
            if (trxLines.get(spIterator) instanceof TrxLineWithModifier) {
                TrxLineWithModifier purchasedProduct = (TrxLineWithModifier) trxLines.get(spIterator);
                if (purchasedProduct.getGuid().compareTo(removableLineGuid) == 0) {
                    // Card lines come in pairs: a new card, VARIABLECARD or card sale line looks
                    // one place back for a deposit line, and a deposit line looks one place
                    // forward. The neighbour is removed only if both carry the same purchased card
                    // number, e.g. [deposit(card X), new card(card X)] loses both lines.
                    if (purchasedProduct.isCardProduct()) {
                        TrxLineWithModifier relatedProductLine = null;
                        if (purchasedProduct.getProductType().compareTo(Product.PRODUCT_TYPE_NEW_CARD) == 0
                                || purchasedProduct.getProductType().compareTo("VARIABLECARD") == 0
                                || purchasedProduct.getProductType().compareTo(Product.PRODUCT_TYPE_CARD_SALE) == 0) {
                            int cardDepositProductIndex = trxLines.indexOf(purchasedProduct) - 1;
                            if (cardDepositProductIndex >= 0 && trxLines.get(cardDepositProductIndex) instanceof TrxLineWithModifier) {
                                TrxLineWithModifier deletableProduct = (TrxLineWithModifier) trxLines.get(cardDepositProductIndex);
                                if (deletableProduct.isCardDepositProduct()) {
                                    relatedProductLine = deletableProduct;
                                }
                            }
                        } else if (purchasedProduct.isCardDepositProduct()) {
                            int correspondingNewCardProductIndex = trxLines.indexOf(purchasedProduct) + 1;
                            if (correspondingNewCardProductIndex < trxLines.size()
                                    && trxLines.get(correspondingNewCardProductIndex) instanceof TrxLineWithModifier) {
                                relatedProductLine = (TrxLineWithModifier) trxLines.get(correspondingNewCardProductIndex);
                            }
                        }

                        if (relatedProductLine != null) {
                            if (purchasedProduct.getProductPurchasedCardNumber().compareTo(relatedProductLine.getProductPurchasedCardNumber()) == 0) {
                                trxLines.remove(relatedProductLine);
                            }
                        }
                    }

                    trxLines.remove(purchasedProduct);
                    isLineFound = true;
                } else {
                    ArrayList<TrxModifierSet> modifierSetList = purchasedProduct.getModifierSetList();
                    TrxModifierSet modifierSet;
                    for (int mSetIterator = 0; modifierSetList != null && !isLineFound
                            && mSetIterator < modifierSetList.size(); mSetIterator++) {
                        modifierSet = modifierSetList.get(mSetIterator);
                        ArrayList<TrxLine> selectedModifiers = modifierSet.getSelectedModifiers();
                        for (int mIterator = 0; selectedModifiers != null && !isLineFound
                                && mIterator < selectedModifiers.size(); mIterator++) {
                            if (selectedModifiers.get(mIterator).getGuid().compareTo(removableLineGuid) == 0) {
                                selectedModifiers.remove(selectedModifiers.get(mIterator));
                                isLineFound = true;
                            }
                        }

                        // A modifier set left with no modifiers is removed from its line.
                        if (isLineFound && selectedModifiers.size() == 0) { // Empty modifiers list check
                            modifierSetList.remove(modifierSet);
                        }
                    }
                }
            } else if (trxLines.get(spIterator) instanceof TrxComboLine) {
                // A guid match on the combo removes the whole combo; otherwise the search moves
                // into its main products and their modifiers.
                TrxComboLine purchasedComboProduct = (TrxComboLine) trxLines.get(spIterator);
                if (purchasedComboProduct.getGuid().compareTo(removableLineGuid) == 0) {
                    trxLines.remove(purchasedComboProduct);
                    isLineFound = true;
                } else {
                    ArrayList<TrxLineWithModifier> comboProducts = purchasedComboProduct.getComboProducts();
                    ArrayList<TrxComboCategory> comboCategorySelections = purchasedComboProduct.getComboCategories();

                    TrxLineWithModifier purchasedProduct;
                    for (int cpIterator = 0; comboProducts != null && !isLineFound
                            && cpIterator < comboProducts.size(); cpIterator++) {
                        purchasedProduct = comboProducts.get(cpIterator);
                        if (purchasedProduct.getGuid().compareTo(removableLineGuid) == 0) {
                            comboProducts.remove(purchasedProduct);
                            isLineFound = true;
                        } else {
                            ArrayList<TrxModifierSet> modifierSetList = purchasedProduct.getModifierSetList();
                            TrxModifierSet modifierSet;

                            for (int mSetIterator = 0; modifierSetList != null && !isLineFound
                                    && mSetIterator < modifierSetList.size(); mSetIterator++) {
                                modifierSet = modifierSetList.get(mSetIterator);
                                ArrayList<TrxLine> selectedModifiers = modifierSet.getSelectedModifiers();
                                for (int mIterator = 0; selectedModifiers != null && !isLineFound
                                        && mIterator < selectedModifiers.size(); mIterator++) {
                                    if (selectedModifiers.get(mIterator).getGuid().compareTo(removableLineGuid) == 0) {
                                        selectedModifiers.remove(selectedModifiers.get(mIterator));
                                        isLineFound = true;
                                    }
                                }

                                if (isLineFound && selectedModifiers.size() == 0) { // Empty modifiers list check
                                    modifierSetList.remove(modifierSet);
                                }
                            }
                        }
                    }

                    TrxComboCategory purchasedProductCategory;
                    // Category selections are searched only when nothing matched among the main
                    // products.
                    for (int ccsIterator = 0; comboCategorySelections != null && !isLineFound
                            && ccsIterator < comboCategorySelections.size(); ccsIterator++) {
                        purchasedProductCategory = comboCategorySelections.get(ccsIterator);
                        ArrayList<TrxLineWithModifier> comboCategoryProducts = purchasedProductCategory.getComboCategorySelections();

                        for (int pcIterator = 0; comboCategoryProducts != null && !isLineFound
                                && pcIterator < comboCategoryProducts.size(); pcIterator++) {
                            purchasedProduct = comboCategoryProducts.get(pcIterator);
                            if (purchasedProduct.getGuid().compareTo(removableLineGuid) == 0) {
                                comboCategoryProducts.remove(purchasedProduct);
                                isLineFound = true;
                            } else {
                                ArrayList<TrxModifierSet> modifierSetList = purchasedProduct.getModifierSetList();
                                TrxModifierSet modifierSet;

                                for (int mSetIterator = 0; modifierSetList != null && !isLineFound
                                        && mSetIterator < modifierSetList.size(); mSetIterator++) {
                                    modifierSet = modifierSetList.get(mSetIterator);
                                    ArrayList<TrxLine> selectedModifiers = modifierSet.getSelectedModifiers();
                                    for (int mIterator = 0; selectedModifiers != null && !isLineFound
                                            && mIterator < selectedModifiers.size(); mIterator++) {
                                        if (selectedModifiers.get(mIterator).getGuid().compareTo(removableLineGuid) == 0) {
                                            selectedModifiers.remove(selectedModifiers.get(mIterator));
                                            isLineFound = true;
                                        }
                                    }
                                    if (isLineFound && selectedModifiers.size() == 0) { // Empty modifiers list check
                                        modifierSetList.remove(modifierSet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            spIterator++;
        }

        // removing discount line from the discounts history
        if (isLineFound) {
            // Drops only the first history entry whose discount line has this guid; entries
            // without a line are kept.
            boolean isDiscountFound = false;
            DiscountApplicationHistoryDTO discountApplicationHistoryDTO;
            for (spIterator = 0; spIterator < discountApplicationHistoryList.size() && !isDiscountFound; spIterator++) {
                discountApplicationHistoryDTO = discountApplicationHistoryList.get(spIterator);
                if (discountApplicationHistoryDTO.getTrxDiscountLine() != null) {
                    if (discountApplicationHistoryDTO.getTrxDiscountLine().getGuid().compareTo(removableLineGuid) == 0) {
                        discountApplicationHistoryList.remove(spIterator);
                        isDiscountFound = true;
                    }
                }
            }
        }

        return isLineFound;
    }

    public void updateLine(TrxComboLine existingLine, TrxComboLine updatedLine, TrxLineWithModifier extraLine,
                           Server serverDetails) throws TransactionException {
        // Works on a clone so trxLines keeps the old combo. The clone keeps the same order, so the
        // index found in trxLines points at the same line in the copy, and -1 raises "Invalid
        // index: -1".
        ArrayList<TrxLine> clonedLines = getClonedTrxLines();
        int existingLineIndex = trxLines.indexOf(existingLine);

        if (existingLineIndex != -1) {
            // The reset mutates updatedLine itself. The optional extra line goes to the end of the
            // copy, and only the line wrapper is rebuilt; the server reply later replaces
            // trxLines.
            clonedLines.set(existingLineIndex, resetTrxLineWithModifier(updatedLine));
            if (extraLine != null) {
                add(clonedLines, extraLine);
            }
        } else {
            throw new TransactionException("Invalid index: " + existingLineIndex);
        }

        convertTrxLineToSoapObject(serverDetails, clonedLines);
    }

    public void updateLine(TrxLineWithModifier existingLine, TrxLineWithModifier updatedLine, Server serverDetails) throws TransactionException {
        // Same clone-and-replace flow as the combo overload for a single product line, without an
        // extra line.
        ArrayList<TrxLine> clonedLines = getClonedTrxLines();
        int existingLineIndex = trxLines.indexOf(existingLine);
        if (existingLineIndex != -1) {
            clonedLines.set(existingLineIndex, resetTrxLineWithModifier(updatedLine));
        } else {
            throw new TransactionException("Invalid index: " + existingLineIndex);
        }
        convertTrxLineToSoapObject(serverDetails, clonedLines);
    }

    public void updateLineQuantity(TrxLineWithModifier line, int updatableQty, Server serverDetails) throws TransactionException {
        // The quantity changes only on the clone, so the line in trxLines keeps its old quantity
        // until a reply replaces the lines.
        ArrayList<TrxLine> clonedLines = getClonedTrxLines();
        int lineIndex = trxLines.indexOf(line);
        if (lineIndex != -1) {
            clonedLines.get(lineIndex).setProductQuantity(updatableQty);
        } else {
            throw new TransactionException("Invalid index: " + lineIndex);
        }

        convertTrxLineToSoapObject(serverDetails, clonedLines);
    }

    public void add(TrxLine currentTrxLine, Server serverDetails) {
        // Combos are reset and appended to a cloned list; anything else is cast to
        // TrxLineWithModifier, so another TrxLine type throws ClassCastException. Only the line
        // wrapper is rebuilt.
        ArrayList<TrxLine> clonedLines = getClonedTrxLines();
        if (currentTrxLine instanceof TrxComboLine) {
            clonedLines.add(resetTrxLineWithModifier((TrxComboLine) currentTrxLine));
        } else {
            add(clonedLines, currentTrxLine);
        }
        convertTrxLineToSoapObject(serverDetails, clonedLines);
    }

    private void add(ArrayList<TrxLine> lines, TrxLine currentTrxLine) {
        lines.add(resetTrxLineWithModifier((TrxLineWithModifier) currentTrxLine));
    }

    private TrxLineWithModifier getExistingLine(ArrayList<TrxLine> clonedLines, TrxLineWithModifier currentLine) {
        // Looks for a line the new one could merge with: an unsaved, non-card product line with
        // the same product id, no modifier sets, no parent line and the same remarks. The loop
        // does not break, so the last match wins; card lines and lines with modifiers always give
        // null.
        TrxLineWithModifier existingLine = null;
        if (!currentLine.isCardProduct()) {
            if (currentLine.getModifierSetCount() == 0) {
                for (int lineIterator = 0; lineIterator < clonedLines.size(); lineIterator++) {
                    TrxLine trxLine = clonedLines.get(lineIterator);
                    if (trxLine instanceof TrxLineWithModifier) {
                        TrxLineWithModifier existingProductLine = (TrxLineWithModifier) trxLine;
                        if (existingProductLine.getDbLineId() == -1) {
                            if (currentLine.getProductType() != null) {
                                if ((currentLine.getProductId() == existingProductLine.getProductId())
                                        && existingProductLine.getModifierSetCount() == 0 && existingProductLine.getParentLineId() == -1) {
                                    if (existingProductLine.getRemarks().compareTo(currentLine.getRemarks()) == 0) {
                                        existingLine = existingProductLine;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return existingLine;
    }

    public boolean contains(TrxLine trxLine) {
        // contains, indexOf and set act directly on the top-level lines and match by equals.
        return trxLines.contains(trxLine);
    }

    public int indexOf(TrxLine trxLine) {
        return trxLines.indexOf(trxLine);
    }

    public TrxLine set(int index, TrxLine trxLine) {
        return trxLines.set(index, trxLine);
    }

    public int getLineCount() {
        // Null-safe because trxLines is null while packed as JSON.
        return trxLines == null ? 0 : trxLines.size();
    }

    /**
     * Indexes 0 to 15 must match getPropertyInfo and setProperty one for one, because ksoap2
     * serialises by walking these indexes. Indexes 7, 8 and 13 hand out the prepared wrappers
     * rather than the lists.
     */
    @Override
    public Object getProperty(int index) {
        Object value;
        switch (index) {
            case 0:
                // TrxId
                value = trxId;
                break;
            case 1:
                // Tax
                value = tax;
                break;
            case 2:
                // PreTaxAmount
                value = preTaxAmount;
                break;
            case 3:
                // TotalAmount
                value = totalAmount;
                break;
            case 4:
                // RoundOffAmount
                value = roundOffAmount;
                break;
            case 5:
                // FinalAmount
                value = finalAmount;
                break;
            case 6:
                // NetAmount
                value = netAmount;
                break;
            case 7:
                // trxPayments
                value = trxPaymentsObject;
                break;
            case 8:
                // trxLines
                value = trxLinesObject;
                break;
            case 9:
                // Remarks
                value = remarks;
                break;
            case 10:
                // orderHeader
                value = orderHeader;
                break;
            case 11:
                // totalPaidAmount
                value = totalPaidAmount;
                break;
            case 12:
                // status
                value = status;
                break;
            case 13:
                value = discountHistoryObject;
                break;
            case 14:
                value = primaryCardNumber;
                break;
            case 15:
                value = taxRuleId;
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    @Override
    public int getPropertyCount() {
        // Sixteen properties, indexes 0 to 15; adding a property means raising this and extending
        // all three switches.
        return 16;
    }

    /**
     * Each cast fails with ClassCastException if the value has another type; unknown indexes are
     * ignored. Parsed replies go through parseTransactionDetailsResponse, not through this method.
     */
    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                trxId = ((String) value);
                break;
            case 1:
                tax = ((String) value);
                break;
            case 2:
                preTaxAmount = ((String) value);
                break;
            case 3:
                totalAmount = ((String) value);
                break;
            case 4:
                roundOffAmount = ((String) value);
                break;
            case 5:
                finalAmount = ((String) value);
                break;
            case 6:
                netAmount = ((String) value);
                break;
            case 7:
                trxPaymentsObject = ((SoapObject) value);
                break;
            case 8:
                trxLinesObject = ((SoapObject) value);
                break;
            case 9:
                remarks = ((String) value);
                break;
            case 10:
                orderHeader = ((OrderHeader) value);
                break;
            case 11:
                totalPaidAmount = ((String) value);
                break;
            case 12:
                status = ((String) value);
                break;
            case 13:
                discountHistoryObject = ((SoapObject) value);
                break;
            case 14:
                primaryCardNumber = ((String) value);
                break;
            case 15:
                taxRuleId = ((String) value);
                break;

            default:
                break;
        }
    }

    /**
     * These names are the element names the service receives, and parseTransactionDetailsResponse
     * reads the same names back; the three wrappers and the order header are declared as complex
     * SoapObject values.
     */
    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "TrxId";
                break;

            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Tax";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "PreTaxAmount";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "TotalAmount";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "RoundOffAmount";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "FinalAmount";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "NetAmount";
                break;
            case 7:
                info.type = SoapObject.class;  // type for Complex object
                info.name = "TrxPayments";
                break;
            case 8:
                info.type = SoapObject.class;  // type for Complex object
                info.name = "TrxLines";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Remarks";
                break;
            case 10:
                info.type = SoapObject.class;
                info.name = "OrderHeader";
                break;
            case 11:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "TotalPaidAmount";
                break;
            case 12:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Status";
                break;
            case 13:
                info.type = SoapObject.class;
                info.name = "DiscountApplicationHistoryDTOList";
                break;
            case 14:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "PrimaryCardNumber";
                break;
            case 15:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "TaxRuleId";
                break;

            default:
                break;
        }
    }

    private void convertTrxPaymentsToSoapObject(Server serverDetails) {
        // With no payments the wrapper is null rather than empty, so property 7 is sent as null.
        if (trxPayments == null || trxPayments.size() == 0) {
            trxPaymentsObject = null;
            return;
        }

        trxPaymentsObject = new SoapObject(serverDetails.getWsdlTargetNamespace(), "trxPayments");
        for (int pIterator = 0; pIterator < trxPayments.size(); pIterator++) {
            trxPaymentsObject.addProperty("TrxPayment", trxPayments.get(pIterator));
        }
    }

    public void cancelPayment(TrxPayment trxPayment) {
        // Puts the reversal right after the payment it cancels, e.g. [A, B, C] with B cancelled
        // becomes [A, B, B', C], and cancelling C appends. A payment not in a non-empty list gives
        // indexOf -1, so the reversal goes to the front.
        TrxPayment cancelledPayment = trxPayment.getCancelledTrxPayment();
        int insertIndex = trxPayments.indexOf(trxPayment) + 1; // Next to the payment to be cancelled
        if (insertIndex == trxPayments.size()) { // If payment to be cancelled is the last payment entry
            trxPayments.add(cancelledPayment);
        } else {
            trxPayments.add(insertIndex, cancelledPayment);
        }
    }

    private TrxPayment getTrxPaymentObject(String cardNumber, String loginId, String macId,
                                           PaymentModeDTO selectedPaymentModeDTO, String paymentAmount) {
        return new TrxPayment(selectedPaymentModeDTO, cardNumber, loginId, macId, paymentAmount);
    }

    public void setPrimaryCardNumber(String primaryCardNumber) {
        this.primaryCardNumber = primaryCardNumber;
    }

    public void applyPayment(PaymentModeDTO selectedPaymentModeDTO, String cardNumber, String loginId, String macId,
                             String paymentAmount, String cCardNumber, String cCardHolderName, String creditCardType,
                             String cCardExpDate, String referenceNumber, String invoiceNumber, String transactionStatus,
                             String approvalNumber, CCTransactionsPGWDTO ccTransactionsPGWDTO) {
        // Adds a credit card payment with card and gateway details, appended at the end of the
        // list.
        TrxPayment creditCardPayment = getTrxPaymentObject(cardNumber, loginId, macId, selectedPaymentModeDTO, paymentAmount);
        creditCardPayment.addCreditCardPaymentDetails(cCardNumber, cCardHolderName, creditCardType, cCardExpDate,
                referenceNumber, invoiceNumber, transactionStatus, approvalNumber, ccTransactionsPGWDTO);
        trxPayments.add(creditCardPayment);
    }

    public void applyPayment(TrxPayment voidedPayment, String referenceNumber, String invoiceNumber,
                             CCTransactionsPGWDTO ccTransactionPGW) {
        // The gateway DTO is set on the original payment, while the appended reversal gets the
        // reference and the invoice number as its authorisation. It goes to the end of the list,
        // not next to the original as cancelPayment places it.
        TrxPayment voidPayment = voidedPayment.getCancelledTrxPayment();
        voidedPayment.setCcTransactionsPGWDTO(ccTransactionPGW);
        voidPayment.setReference(referenceNumber);
        voidPayment.setCreditCardAuthorization(invoiceNumber);
        trxPayments.add(voidPayment);
    }

    public void applyPayment(PaymentModeDTO selectedPaymentModeDTO, String cardNumber, String loginId, String macId,
                             double paymentAmount, double tenderedAmount) {
        // Both amounts become text through String.valueOf, e.g. 25 gives "25.0".
        TrxPayment cashPayment = getTrxPaymentObject(cardNumber, loginId, macId, selectedPaymentModeDTO, String.valueOf(paymentAmount));
        cashPayment.addCashPaymentDetails(String.valueOf(tenderedAmount));
        trxPayments.add(cashPayment);
    }

    public void applyPayment(PaymentModeDTO selectedPaymentModeDTO, String cardNumber, String loginId, String macId,
                             String paymentAmount, String referenceString, String paymentCardNumber) {
        // A null or empty payment card number falls back to the generic payment with a reference.
        if (paymentCardNumber == null || paymentCardNumber.compareTo("") == 0) {
            applyPayment(selectedPaymentModeDTO, cardNumber, loginId, macId, paymentAmount, referenceString);
        } else {
            TrxPayment debitCardPayment = getTrxPaymentObject(cardNumber, loginId, macId, selectedPaymentModeDTO, paymentAmount);
            debitCardPayment.addDebitCardPaymentDetails(paymentCardNumber);
            trxPayments.add(debitCardPayment);
        }
    }

    public void applyPayment(PaymentModeDTO selectedPaymentModeDTO, String cardNumber, String loginId, String macId,
                             String paymentAmount, String referenceString) {
        // Generic payment that carries only a reference string.
        TrxPayment otherPayment = getTrxPaymentObject(cardNumber, loginId, macId, selectedPaymentModeDTO, paymentAmount);
        otherPayment.addOthersPaymentDetails(referenceString);
        trxPayments.add(otherPayment);
    }

    public String getStatus() {
        return status;
    }

    public LinkedHashMap<String, String> getPaymentReceipts(Activity activity, String siteName, String address, String hostName, String terminal) throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException {
        TrxPayment trxPayment;
        LinkedHashMap<String, String> receipts = new LinkedHashMap<String, String>();
        // gateway credit card payments whose cancellation is not among the payments
        LinkedHashMap<Integer, TrxPayment> tempPaymentsHashMap = new LinkedHashMap<Integer, TrxPayment>();
        // Keeps only gateway credit card payments that were not reversed: a payment with parent id
        // -1 is stored under its own id, and a later entry whose parent id matches removes it.
        // With A (id 10), B (id 11) and a reversal of A (parent 10), only B stays, so the keys are
        // MerchantReceipt0 and CustomerReceipt0. A reversal listed before its original would not
        // remove it.
        for (int pIterator = 0; pIterator < this.getTrxPayments().size(); pIterator++) {
            trxPayment = this.getTrxPayments().get(pIterator);
            if (trxPayment.getSelectedPaymentMode().isCreditCard() && trxPayment.getSelectedPaymentMode().isGatewayConfigured()) {
                int parentPaymentId = trxPayment.getParentPaymentId();
                if (parentPaymentId == -1) {
                    tempPaymentsHashMap.put(Integer.valueOf(trxPayment.getPaymentId()), trxPayment);
                } else {
                    tempPaymentsHashMap.remove(Integer.valueOf(parentPaymentId));
                }
            }
        }

        List<TrxPayment> paymentsList = new ArrayList<>(tempPaymentsHashMap.values());
        for (int pIterator = 0; paymentsList != null && pIterator < paymentsList.size(); pIterator++) {
            String cCardReceipt = getCreditCardReceipt(activity, paymentsList.get(pIterator), siteName, address, hostName, terminal);
            // Merchant and customer entries hold the same text, numbered from 0 in payment order.
            receipts.put("MerchantReceipt" + pIterator, cCardReceipt);
            receipts.put("CustomerReceipt" + pIterator, cCardReceipt);
        }
        return receipts;
    }

    private String getCreditCardReceipt(Activity activity, TrxPayment trxPayment, String siteName, String address, String hostName,
                                        String terminal) throws PreferencesHandler.SavePreferencesException, TalreroFormatter.TalreroFormatException {
        // Needs gateway data on the payment, which the filter in getPaymentReceipts makes likely.
        // The text before the first "T" is the date and the text after it the time; a value
        // without "T" throws ArrayIndexOutOfBoundsException.
        String paymentDate = trxPayment.getCcTransactionsPGWDTO().getTransactionDatetime();
        String[] dateTime = paymentDate.split("T");
        String date = dateTime[0];
        String time = dateTime[1];
        // The amount is formatted with TalreroFormatter, which can throw the formatter exception
        // this method declares.
        String grandTotal = new TalreroFormatter(activity).formatAmount(trxPayment.getAmount());

        PrintFormat printFormat = new PrintFormat();
        return printFormat.getCreditCardReceipt(siteName, address, date, time, hostName, terminal,
                grandTotal, trxPayment.getCreditCardNumber(), trxPayment.getCcTransactionsPGWDTO().getInvoiceNo(),
                trxPayment.getCcTransactionsPGWDTO().getTextResponse(), trxPayment.getCcTransactionsPGWDTO().getRefNo());
    }

    /* Cloning methods - start */
    public TrxComboCategory getClone(TrxComboCategory trxComboCategory) {
        // Clones the category's selected products through getClone, so each clone comes back
        // already price-reset.
        ArrayList<TrxLineWithModifier> comboCategoryProducts = trxComboCategory.getComboCategorySelections();
        ArrayList<TrxLineWithModifier> cloneCategoryProducts = getClone(comboCategoryProducts);
        return new TrxComboCategory(trxComboCategory.getCategoryId(), trxComboCategory.getCategoryName(),
                trxComboCategory.getPurchasableQuantity(), trxComboCategory.getSelectedQuantity(), cloneCategoryProducts);
    }

    public TrxComboLine getClone(TrxComboLine originalLine) {
        // handle products in the combo line
        ArrayList<TrxLineWithModifier> mainProducts = null;
        // Main products are cloned only when present, and categories with no products are dropped,
        // so a clone can hold fewer categories than the original.
        ArrayList<TrxComboCategory> comboCategories = null;

        if (originalLine.hasMainProducts()) {
            mainProducts = getClone(originalLine.getComboProducts());
        }

        if (originalLine.hasCategories()) {
            comboCategories = new ArrayList<TrxComboCategory>();
            ArrayList<TrxComboCategory> trxComboCategories = originalLine.getComboCategories();
            TrxComboCategory trxComboCategory;
            for (int cCIterator = 0; trxComboCategories != null && cCIterator < trxComboCategories.size(); cCIterator++) {
                trxComboCategory = trxComboCategories.get(cCIterator);
                if (trxComboCategory.hasProducts()) {
                    comboCategories.add(getClone(trxComboCategory));
                }
            }
        }
        TrxComboLine trxComboLine = new TrxComboLine(originalLine.getProductId(), originalLine.getProductName(),
                originalLine.getProductDescription(), originalLine.getProductPrice(), originalLine.getProductType(),
                originalLine.getDisplayGroup(), originalLine.getDisplayInPos(),
                originalLine.isCardProduct(), originalLine.isGroupMeal, originalLine.getLineId(),
                originalLine.getProductCategory(), originalLine.getGuid(), originalLine.getProductImageFileName(),
                originalLine.isInvokeCustomerRegistration(), originalLine.getAutoGenerateCardNumber(),
                originalLine.getButtonColor(), originalLine.getTextColor(),
                originalLine.getTaxPercentage(), originalLine.getDisplayGroupId(),
                originalLine.getTrxHeaderRemarksMandatory(), originalLine.getTrxLineRemarksMandatory(),
                originalLine.getBarcode(), originalLine.getParentLineId(),
                originalLine.getProductQuantity(), originalLine.getProductPurchasePrice(),
                originalLine.getProductPurchaseTax(), originalLine.getProductTotalAmount(),
                originalLine.getProductPurchasedCardNumber(), originalLine.getDbLineId(),
                originalLine.getParentModifierSetId(), originalLine.getParentProduct() == null ? null :
                originalLine.getParentProduct().clone(), originalLine.getRemarks(), originalLine.getTransactionDiscountsList(),
                mainProducts, comboCategories);
        // The constructor takes no verification or tax rule, so the clone gets the line's here.
        trxComboLine.userVerificationId = originalLine.userVerificationId;
        // The clone is price-reset before it is returned, so unsaved combos in cloned lists carry
        // -1 as price.
        trxComboLine.userVerificationName = originalLine.userVerificationName;
        trxComboLine.taxRuleId = originalLine.taxRuleId;

        return resetTrxLineWithModifier(trxComboLine);
    }

    public void resetTrxLines() {
        TrxLineWithModifier trxLineWithModifier;
        TrxComboLine trxComboLine;
        for (int tLIterator = 0; tLIterator < getLineCount(); tLIterator++) {
            // Resets each top-level line in place, skipping card deposit lines; any line that is
            // not a TrxLineWithModifier is cast to TrxComboLine.
            if (!getLine(tLIterator).isCardDepositProduct()) {
                if (getLine(tLIterator) instanceof TrxLineWithModifier) {
                    trxLineWithModifier = (TrxLineWithModifier) getLine(tLIterator);
                    resetTrxLineWithModifier(trxLineWithModifier);
                } else {
                    trxComboLine = (TrxComboLine) getLine(tLIterator);
                    resetTrxLineWithModifier(trxComboLine);
                }
            }
        }
    }

    private ArrayList<TrxLineWithModifier> getClone(ArrayList<TrxLineWithModifier> comboProducts) {
        // The list must not be null; callers check hasMainProducts or hasProducts first.
        ArrayList<TrxLineWithModifier> cloneLinesList = new ArrayList<TrxLineWithModifier>();
        for (int cpIterator = 0; cpIterator < comboProducts.size(); cpIterator++) {
            cloneLinesList.add(getClone(comboProducts.get(cpIterator)));
        }
        return cloneLinesList;
    }

    public TrxLineWithModifier getClone(TrxLineWithModifier originalLine) {
        // handle modifiers in the parent
        ArrayList<TrxModifierSet> cloneModifierSets = null;
        // Modifier sets with no modifiers are left out of the clone. Each remaining modifier is
        // copied through TrxLine.clone, so edits to the clone's modifiers do not reach trxLines.
        if (originalLine.hasModifierSets()) {
            cloneModifierSets = new ArrayList<TrxModifierSet>();
            ArrayList<TrxModifierSet> trxModifierSets = originalLine.getModifierSetList();
            TrxModifierSet originalModifierSet, trxModifierSet;
            for (int mSetIterator = 0; trxModifierSets != null && mSetIterator < trxModifierSets.size(); mSetIterator++) {
                originalModifierSet = trxModifierSets.get(mSetIterator);
                if (originalModifierSet.hasModifiers()) {
                    ArrayList<TrxLine> cloneModifierList = new ArrayList<TrxLine>();
                    List<TrxLine> modifiers = originalModifierSet.getSelectedModifiers();
                    TrxLine cloneModifier, originalModifier;
                    for (int mIterator = 0; modifiers != null && mIterator < modifiers.size(); mIterator++) {
                        originalModifier = modifiers.get(mIterator);
                        cloneModifier = originalModifier.clone();
                        cloneModifierList.add(cloneModifier);
                    }
                    trxModifierSet = new TrxModifierSet(originalModifierSet.getModifierSetName(), originalModifierSet.getModifierSetId(),
                            originalModifierSet.getModifierShowInPos(), originalModifierSet.getMinSelectableModsCount(),
                            originalModifierSet.getMaxSelectableModsCount(), originalModifierSet.getFreeModsCount(),
                            cloneModifierList);
                    cloneModifierSets.add(trxModifierSet);
                }
            }
        }

        TrxLineWithModifier trxLineWithModifier = new TrxLineWithModifier(originalLine.getProductId(),
                originalLine.getProductName(), originalLine.getProductDescription(),
                originalLine.getProductPrice(), originalLine.getProductType(),
                originalLine.getDisplayGroup(),
                originalLine.getDisplayInPos(), originalLine.isCardProduct(),
                originalLine.getLineId(), originalLine.getProductCategory(), originalLine.getGuid(), originalLine.getProductImageFileName(),
                originalLine.isInvokeCustomerRegistration(), originalLine.getAutoGenerateCardNumber(),
                originalLine.getButtonColor(),
                originalLine.getTextColor(), originalLine.getTaxPercentage(), originalLine.getDisplayGroupId(),
                originalLine.getTrxHeaderRemarksMandatory(), originalLine.getTrxLineRemarksMandatory(),
                originalLine.getBarcode(), originalLine.getParentLineId(),
                originalLine.getProductQuantity(), originalLine.getProductPurchasePrice(),
                originalLine.getProductPurchaseTax(), originalLine.getProductTotalAmount(),
                originalLine.getProductPurchasedCardNumber(),
                originalLine.getDbLineId(), originalLine.getParentModifierSetId(),
                originalLine.getParentProduct() == null ? null : originalLine.getParentProduct().clone(),
                originalLine.getRemarks(), originalLine.getTransactionDiscountsList(), cloneModifierSets);
        // The constructor takes no group meal flag, verification or tax rule, so the clone gets
        // the line's here.
        trxLineWithModifier.isGroupMeal = originalLine.isGroupMeal;
        // The clone is then price-reset: unsaved non-VARIABLECARD lines get -1 and free modifiers
        // get 0.
        trxLineWithModifier.userVerificationId = originalLine.userVerificationId;
        trxLineWithModifier.userVerificationName = originalLine.userVerificationName;
        trxLineWithModifier.taxRuleId = originalLine.taxRuleId;

        return resetTrxLineWithModifier(trxLineWithModifier);
    }

    private ArrayList<TrxLine> getClonedTrxLines() {
        // Deep-copies the top-level lines in the same order, which lets updateLine use an index
        // from trxLines on the copy.
        ArrayList<TrxLine> trxLinesCopy = new ArrayList<TrxLine>();
        for (int tLIterator = 0; tLIterator < trxLines.size(); tLIterator++) {
            if (trxLines.get(tLIterator) instanceof TrxLineWithModifier) {
                trxLinesCopy.add(getClone((TrxLineWithModifier) trxLines.get(tLIterator)));
            } else {
                trxLinesCopy.add(getClone((TrxComboLine) trxLines.get(tLIterator)));
            }
        }
        return trxLinesCopy;
    }

    public void convertTrxLineToSoapObject(Server serverDetails, ArrayList<TrxLine> updatedTrxLines) {
        // Always builds a new wrapper, even for an empty list. Card deposit lines are left out of
        // it, and each other line gets its nested lists prepared before it is added as a "TrxLine"
        // element.
        trxLinesObject = new SoapObject(serverDetails.getWsdlTargetNamespace(), "trxLines");
        for (int lIterator = 0; lIterator < updatedTrxLines.size(); lIterator++) {
            if (!updatedTrxLines.get(lIterator).isCardDepositProduct()) {
                if (updatedTrxLines.get(lIterator) instanceof TrxLineWithModifier) {
                    convertToSoapObject(serverDetails, (TrxLineWithModifier) updatedTrxLines.get(lIterator));
                } else if (updatedTrxLines.get(lIterator) instanceof TrxComboLine) {
                    convertToSoapObject(serverDetails, (TrxComboLine) updatedTrxLines.get(lIterator));
                }
                trxLinesObject.addProperty("TrxLine", updatedTrxLines.get(lIterator));
            }
        }
    }

    public ArrayList<DiscountApplicationHistoryDTO> getDiscountsHistoryClone() {
        // Builds a new DTO for each entry, so appending to the returned list, as applyDiscount
        // does, leaves discountApplicationHistoryList unchanged.
        ArrayList<DiscountApplicationHistoryDTO> discountHistoryCloneList = new ArrayList<DiscountApplicationHistoryDTO>();
        DiscountApplicationHistoryDTO discountHistory;
        for (int dIterator = 0; dIterator < discountApplicationHistoryList.size(); dIterator++) {
            discountHistory = discountApplicationHistoryList.get(dIterator);
            discountHistoryCloneList.add(new DiscountApplicationHistoryDTO(discountHistory.getDiscountId(),
                    discountHistory.getCouponNumber(), discountHistory.getVariableDiscountAmount(),
                    discountHistory.getApprovedBy(), discountHistory.getRemarks(),
                    discountHistory.isCancelled(), discountHistory.getTrxDiscountLine()));
        }
        return discountHistoryCloneList;
    }

    public void convertDiscountListToSoapObject(Server serverDetails, ArrayList<DiscountApplicationHistoryDTO> discountHistory) {
        // Always builds a wrapper, empty when the history is empty, unlike payments, which become
        // null.
        discountHistoryObject = new SoapObject(serverDetails.getWsdlTargetNamespace(), "discountApplicationHistoryDTOList");
        for (int dIterator = 0; dIterator < discountHistory.size(); dIterator++) {
            discountHistoryObject.addProperty("DiscountApplicationHistoryDTO", discountHistory.get(dIterator));
        }
    } /* Cloning methods - end */

    public ArrayList<TrxLine> getLines() {
        // Returns the live list, or null while packed as JSON.
        return trxLines;
    }

    public ArrayList<DiscountsSummaryDTO> getTrxDiscountSummary() {
        return trxDiscountSummary;
    }

    public ArrayList<ArrayList<TrxLine>> getGroupedLines() {
        // Groups lines for display: each line joins the first existing group whose first line
        // matches it, otherwise it starts a new group. Combo lines always start their own group
        // because getMatchingGroup only matches product lines.
        ArrayList<ArrayList<TrxLine>> groupedLines = new ArrayList<>();
        ArrayList<TrxLine> matchingGroup;
        if (trxLines != null) {
            for (TrxLine trxLine : trxLines) {
                matchingGroup = getMatchingGroup(groupedLines, trxLine);
                if (matchingGroup == null) {
                    groupedLines.add(new ArrayList<>(Arrays.asList(trxLine)));
                } else {
                    matchingGroup.add(trxLine);
                }
            }
        }
        return groupedLines;
    }

    private ArrayList<TrxLine> getMatchingGroup(ArrayList<ArrayList<TrxLine>> groupedLines, TrxLine lineToMatch) {
        // Compares only with the first line of each group. A match needs that line to be MANUAL or
        // RECHARGE_CARD type, with the same product id and an equal total amount. Non-card lines
        // also need both sides free of modifier sets; card lines need the same purchased card
        // number. Both cases then go through validateGenericGroupingCondition.
        ArrayList<TrxLine> matchingGroup = null;
        if (lineToMatch instanceof TrxLineWithModifier) {
            ArrayList<TrxLine> linesGroup;
            TrxLine groupLine;
            for (int gLIterator = 0; matchingGroup == null && gLIterator < groupedLines.size(); gLIterator++) {
                linesGroup = groupedLines.get(gLIterator);
                groupLine = linesGroup.get(0);
                if (groupLine.getProductType() != null) {
                    if (Arrays.asList(Product.PRODUCT_TYPE_MANUAL, Product.PRODUCT_TYPE_RECHARGE_CARD).contains(groupLine.getProductType())) {
                        if (groupLine.getProductId() == lineToMatch.getProductId()) {
                            if (groupLine.getProductTotalAmount().compareTo(lineToMatch.getProductTotalAmount()) == 0) {
                                TrxLineWithModifier existingGroupLine = (TrxLineWithModifier) groupLine;
                                if (!existingGroupLine.isCardProduct()) {
                                    if (existingGroupLine.getModifierSetCount() == 0 && ((TrxLineWithModifier) lineToMatch).getModifierSetCount() == 0) {
                                        if (validateGenericGroupingCondition(existingGroupLine, (TrxLineWithModifier) lineToMatch)) {
                                            matchingGroup = linesGroup;
                                        }
                                    }
                                } else {
                                    if (existingGroupLine.getProductPurchasedCardNumber().compareTo(lineToMatch.getProductPurchasedCardNumber()) == 0) {
                                        if (validateGenericGroupingCondition(existingGroupLine, (TrxLineWithModifier) lineToMatch)) {
                                            matchingGroup = linesGroup;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return matchingGroup;
    }

    private boolean validateGenericGroupingCondition(TrxLineWithModifier existingGroupLine, TrxLineWithModifier lineToMatch) {
        // Requires the group line to have no parent line, both lines to be unsaved (-1) or both
        // saved (0 or more), and equal remarks, with null counted as "", and then the same
        // discounts.
        boolean isValid = false;
        if (existingGroupLine.getParentLineId() == -1) {
            if ((existingGroupLine.getDbLineId() == -1 && lineToMatch.getDbLineId() == -1)
                    || (existingGroupLine.getDbLineId() >= 0 && lineToMatch.getDbLineId() >= 0)) {
                String existingRemarks = existingGroupLine.getRemarks() == null ? "" : existingGroupLine.getRemarks();
                if (existingRemarks.compareTo(lineToMatch.getRemarks() == null ? "" : lineToMatch.getRemarks()) == 0) {
                    if (compareDiscounts(existingGroupLine, lineToMatch)) {
                        isValid = true;
                    }
                }
            }
        }
        return isValid;
    }

    private boolean compareDiscounts(TrxLineWithModifier existingGroupLine, TrxLineWithModifier lineToMatch) {
        // Both discount lists null counts as the same; one null and one present does not.
        // Otherwise the counts must match and each discount of lineToMatch must be found in the
        // other line, so [d1, d2] and [d2, d1] match while lists of different sizes never do.
        boolean isSame = false;
        if (lineToMatch.getTransactionDiscountsList() == null && existingGroupLine.getTransactionDiscountsList() == null) {
            isSame = true;
        } else if (lineToMatch.getTransactionDiscountsList() != null && existingGroupLine.getTransactionDiscountsList() != null) {
            int existingDiscountsCount = existingGroupLine.getDiscountsCount();
            int lineDiscountsCount = lineToMatch.getDiscountsCount();
            if (existingDiscountsCount == lineDiscountsCount) {
                boolean hasDiscount = true;
                for (int lSDIterator = 0; hasDiscount && lSDIterator < lineDiscountsCount; lSDIterator++) {
                    hasDiscount = existingGroupLine.hasDiscount(lineToMatch.getdiscount(lSDIterator));
                }
                isSame = hasDiscount;
            }
        }
        return isSame;
    }

    public List<String> getTableRowOptions(boolean fromTransactionActivity) {
        // Lines opened from the transaction screen get all three options; elsewhere only the
        // remark option is offered.
        return fromTransactionActivity ? Arrays.asList(LINE_OPTION_REMARK, LINE_OPTION_DISCOUNT,
                LINE_OPTION_TRANSACTION_PROFILE) : Arrays.asList(LINE_OPTION_REMARK);
    }

    /**
     * An inner, non-static class, so each instance is tied to a Transaction; the methods above
     * create it directly.
     */
    public class TransactionException extends Exception {
        private static final long serialVersionUID = 1L;

        public TransactionException() {
            super();
        }

        public TransactionException(String excepMessage) {
            super(excepMessage);
        }
    }
}
