/*
 * Carries one payment of a transaction between the app and the POS web service through ksoap2. A
 * payment is built either with the 18-argument constructor or as a new one for a chosen mode,
 * which the add...PaymentDetails methods and setters then complete; getCancelledTrxPayment derives
 * a reversal from this one. The KvmSerializable methods write all twenty fields by index, so three
 * places must stay in step: PROPERTY_NAMES, the value array in getProperty and the switch in
 * setProperty.
 */
package com.talrero.parafaithhlibrary.payment;

import com.talrero.parafaithhlibrary.transaction.CCTransactionsPGWDTO;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * One payment of a transaction. A payment the server has not saved yet has paymentId -1; a
 * reversal names the payment it cancels in parentPaymentId and carries the negated amount.
 * Property i is written under PROPERTY_NAMES[i], the names Transaction reads back.
 */
public class TrxPayment implements KvmSerializable {
    /**
     * Twenty names; getPropertyCount returns this length, so each name added here needs a value at
     * the same position in getProperty and a case in setProperty.
     */
    private static final String[] PROPERTY_NAMES = {"PaymentId", "TrxId", "Amount", "CreditCardNumber",
            "NameOnCreditCard", "CreditCardName", "CreditCardExpiry", "CreditCardAuthorization", "CardId", "CardNumber",
            "CardEntitlementType", "Reference", "CCResponseId", "ParentPaymentId", "TenderedAmount", "PosMachine",
            "PaymentDate", "LoginId", "SelectedPaymentMode", "CCTransactionsPGWDTO"};

    /**
     * -1 until the server has saved the payment; isPaymentSaved tests exactly that.
     */
    private int paymentId;
    private int trxId;
    /**
     * Kept as text; getCancelledTrxPayment parses it as a double to negate it.
     */
    private String amount;
    private String creditCardNumber;
    private String nameOnCreditCard;
    private String creditCardName;
    private String creditCardExpiry;
    private String creditCardAuthorization;
    private int cardId;
    private String cardNumber;
    private String cardEntitlementType;
    private String reference;
    private int cCResponseId;
    private int parentPaymentId;
    /**
     * The constructors set it to amount; addCashPaymentDetails or setProperty can set it apart,
     * such as 50.00 tendered for an amount of 42.50.
     */
    private String tenderedAmount;
    private String posMachine;
    private String paymentDate;
    /**
     * Empty after the 18-argument constructor; only the new-payment constructor, the reversal and
     * setProperty fill it.
     */
    private String loginId;
    private PaymentModeDTO selectedPaymentMode;
    private CCTransactionsPGWDTO ccTransactionsPGWDTO;

    /**
     * An empty payment: ids -1, amount "0", blank texts, and no mode or gateway record.
     */
    public TrxPayment() {
        this(-1, -1, "0", "", "", "", "", "", -1, "", "", "", -1, -1, "", "", null, null);
    }

    /**
     * A payment as the server saved it. Its tendered amount is its amount.
     */
    public TrxPayment(int paymentId, int trxId, String amount, String creditCardNumber, String nameOnCreditCard,
                      String creditCardName, String creditCardExpiry, String creditCardAuthorization, int cardId,
                      String cardNumber, String cardEntitlementType, String reference, int cCResponseId,
                      int parentPaymentId, String posMachine, String paymentDate, PaymentModeDTO selectedPaymentMode,
                      CCTransactionsPGWDTO ccTransactionsPGWDTO) {
        this.paymentId = paymentId;
        this.trxId = trxId;
        this.amount = amount;
        this.creditCardNumber = creditCardNumber;
        this.nameOnCreditCard = nameOnCreditCard;
        this.creditCardName = creditCardName;
        this.creditCardExpiry = creditCardExpiry;
        this.creditCardAuthorization = creditCardAuthorization;
        this.cardId = cardId;
        this.cardNumber = cardNumber;
        this.cardEntitlementType = cardEntitlementType;
        this.reference = reference;
        this.cCResponseId = cCResponseId;
        this.parentPaymentId = parentPaymentId;
        this.tenderedAmount = amount;
        this.posMachine = posMachine;
        this.paymentDate = paymentDate;
        // Blank here; the new-payment constructor and getCancelledTrxPayment set it afterwards.
        this.loginId = "";
        this.selectedPaymentMode = selectedPaymentMode;
        this.ccTransactionsPGWDTO = ccTransactionsPGWDTO;
    }

    /**
     * A new payment of paymentAmount, made by loginId on the POS machine macId. cardNumber is the
     * customer's card, if any; the add...PaymentDetails methods fill in the mode's details.
     */
    public TrxPayment(PaymentModeDTO selectedPaymentMode, String cardNumber, String loginId, String macId,
                      String paymentAmount) {
        // Ids of -1 mark the payment unsaved; paymentDate is blank, and macId is stored as the POS
        // machine.
        this(-1, -1, paymentAmount, "", "", "", "", "", -1, cardNumber, "", "", -1, -1, macId, "",
                selectedPaymentMode, null);
        // Assigned after the chained call because that constructor blanks loginId.
        this.loginId = loginId;
    }

    public boolean isPaymentSaved() {
        // Only the -1 sentinel counts as unsaved; any other id, including 0, counts as saved.
        return paymentId != -1;
    }

    /**
     * A new, unsaved payment reversing this one: the same mode and card details, the negated
     * amount and this payment's id as its parent.
     */
    public TrxPayment getCancelledTrxPayment() {
        // Negation goes through a double, so "25.5" becomes "-25.5" and "25" becomes "-25.0", and
        // text that isn't a number throws NumberFormatException. The response id is reset to -1,
        // the gateway record to null, and the tendered amount equals the negated amount.
        TrxPayment cancelledPayment = new TrxPayment(-1, trxId, String.valueOf(-Double.parseDouble(amount)),
                creditCardNumber, nameOnCreditCard, creditCardName, creditCardExpiry, creditCardAuthorization, cardId,
                cardNumber, cardEntitlementType, reference, -1, paymentId, posMachine, "", selectedPaymentMode, null);
        // Copied by hand because the constructor used above blanks loginId.
        cancelledPayment.loginId = loginId;
        return cancelledPayment;
    }

    /**
     * The invoice number and transaction status are the gateway's: they travel in
     * ccTransactionsPGWDTO (InvoiceNo, TextResponse).
     */
    public void addCreditCardPaymentDetails(String cCardNumber, String cCardHolderName, String creditCardType,
                                            String cCardExpDate, String referenceNumber, String invoiceNumber,
                                            String transactionStatus, String approvalNumber,
                                            CCTransactionsPGWDTO ccTransactionsPGWDTO) {
        // Overwrites any card details already set; the order of this call and the setters decides
        // which reference and authorization remain.
        this.creditCardNumber = cCardNumber;
        this.nameOnCreditCard = cCardHolderName;
        this.creditCardName = creditCardType;
        this.creditCardExpiry = cCardExpDate;
        this.reference = referenceNumber;
        this.creditCardAuthorization = approvalNumber;
        this.ccTransactionsPGWDTO = ccTransactionsPGWDTO;
    }

    public void addCashPaymentDetails(String tenderedAmount) {
        // The only field it changes; amount stays what the payment was created with.
        this.tenderedAmount = tenderedAmount;
    }

    /**
     * The card the amount is debited from.
     */
    public void addDebitCardPaymentDetails(String paymentCardNumber) {
        // Replaces the customer's card number given at construction.
        this.cardNumber = paymentCardNumber;
    }

    public void addOthersPaymentDetails(String reference) {
        this.reference = reference;
    }

    public void setCcTransactionsPGWDTO(CCTransactionsPGWDTO ccTransactionsPGWDTO) {
        this.ccTransactionsPGWDTO = ccTransactionsPGWDTO;
    }

    public void setReference(String reference) {
        // Also set by addCreditCardPaymentDetails and addOthersPaymentDetails; the last call wins.
        this.reference = reference;
    }

    public void setCreditCardAuthorization(String creditCardAuthorization) {
        this.creditCardAuthorization = creditCardAuthorization;
    }

    public PaymentModeDTO getSelectedPaymentMode() {
        return selectedPaymentMode;
    }

    public int getParentPaymentId() {
        return parentPaymentId;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public CCTransactionsPGWDTO getCcTransactionsPGWDTO() {
        return ccTransactionsPGWDTO;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    @Override
    public Object getProperty(int index) {
        // Rebuilt on every call in PROPERTY_NAMES order, with ints boxed; an index outside 0 to 19
        // gives null.
        Object[] values = {paymentId, trxId, amount, creditCardNumber, nameOnCreditCard, creditCardName,
                creditCardExpiry, creditCardAuthorization, cardId, cardNumber, cardEntitlementType, reference,
                cCResponseId, parentPaymentId, tenderedAmount, posMachine, paymentDate, loginId, selectedPaymentMode,
                ccTransactionsPGWDTO};
        return index >= 0 && index < values.length ? values[index] : null;
    }

    @Override
    public int getPropertyCount() {
        return PROPERTY_NAMES.length;
    }

    @Override
    public void setProperty(int index, Object value) {
        // Index numbers follow PROPERTY_NAMES; a value of the wrong type throws
        // ClassCastException, and unknown indexes are ignored.
        switch (index) {
            case 0:
                paymentId = (Integer) value;
                break;
            case 1:
                trxId = (Integer) value;
                break;
            case 2:
                amount = (String) value;
                break;
            case 3:
                creditCardNumber = (String) value;
                break;
            case 4:
                nameOnCreditCard = (String) value;
                break;
            case 5:
                creditCardName = (String) value;
                break;
            case 6:
                creditCardExpiry = (String) value;
                break;
            case 7:
                creditCardAuthorization = (String) value;
                break;
            case 8:
                cardId = (Integer) value;
                break;
            case 9:
                cardNumber = (String) value;
                break;
            case 10:
                cardEntitlementType = (String) value;
                break;
            case 11:
                reference = (String) value;
                break;
            case 12:
                cCResponseId = (Integer) value;
                break;
            case 13:
                parentPaymentId = (Integer) value;
                break;
            case 14:
                tenderedAmount = (String) value;
                break;
            case 15:
                posMachine = (String) value;
                break;
            case 16:
                paymentDate = (String) value;
                break;
            case 17:
                loginId = (String) value;
                break;
            case 18:
                selectedPaymentMode = (PaymentModeDTO) value;
                break;
            case 19:
                ccTransactionsPGWDTO = (CCTransactionsPGWDTO) value;
                break;
            default:
                break;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Out-of-range indexes return with info untouched, before PROPERTY_NAMES is indexed.
        if (index < 0 || index >= PROPERTY_NAMES.length) {
            return;
        }
        // Indexes 0, 1, 8, 12 and 13 (PaymentId, TrxId, CardId, CCResponseId, ParentPaymentId) are
        // integers, 18 and 19 are nested objects, and every other field is a string.
        switch (index) {
            case 0:
            case 1:
            case 8:
            case 12:
            case 13:
                info.type = PropertyInfo.INTEGER_CLASS;
                break;
            case 18:
                info.type = PaymentModeDTO.class;
                break;
            case 19:
                info.type = CCTransactionsPGWDTO.class;
                break;
            default:
                info.type = PropertyInfo.STRING_CLASS;
                break;
        }
        info.name = PROPERTY_NAMES[index];
    }
}
