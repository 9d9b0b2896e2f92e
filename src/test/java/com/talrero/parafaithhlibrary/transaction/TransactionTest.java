package com.talrero.parafaithhlibrary.transaction;

import android.app.Activity;

import com.talrero.parafaithhlibrary.discount.DiscountApplicationHistoryDTO;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.TalreroFormatter;
import com.talrero.parafaithhlibrary.payment.PaymentModeDTO;
import com.talrero.parafaithhlibrary.payment.TrxPayment;
import com.talrero.parafaithhlibrary.product.category.ProductCategory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import standin.StandInServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    /**
     * One default parameter set is passed to every fetch, save and order call.
     */
    private static final TransactionParams PARAMS = new TransactionParams();
    private Activity activity;
    private Server pos;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    @Before
    public void setUp() throws Exception {
        // A new activity and Server per test keep Server state from carrying between tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pos = new Server(new URL("http://gateway.example:449/gateway"));
        pos.setContext(activity);
    }

    /** Two of a product at the price the POS gives it. */
    private static TrxLineWithModifier line(int productId, String type, String card, ArrayList<TrxModifierSet> sets) {
        // The 2 in the fourteenth argument is the unit count, so each line here covers two units;
        // a non-empty card also sets the card flag.
        return new TrxLineWithModifier(productId, "", "", type, !card.isEmpty(), false, "", "", "", card, -1, "",
                new ProductCategory(), 2, -1, 0, 0, "", -1, null, sets);
    }

    /** Adds each line and fetches, as a screen does for each product picked. */
    private Transaction addAndFetch(Transaction trx, TrxLine... lines) throws Exception {
        // Fetching after each add follows the order a screen uses, rather than fetching once at
        // the end.
        for (TrxLine line : lines) {
            trx.add(line, pos);
            trx.fetchTrxDetails(pos, PARAMS);
        }
        return trx;
    }

    private static PaymentModeDTO mode(boolean gatewayCard) {
        // A gateway card gets mode id 2, IsCreditCard true and a Gateway lookup object; cash gets
        // id 1 and no Gateway.
        SoapObject mode = new SoapObject("", "SelectedPaymentMode").addProperty("PaymentModeId", gatewayCard ? "2" : "1")
                .addProperty("PaymentMode", gatewayCard ? "Credit Card" : "Cash").addProperty("IsCreditCard", "" + gatewayCard);
        if (gatewayCard) {
            mode.addProperty("Gateway", new SoapObject("", "Gateway").addProperty("LookupValueId", "4")
                    .addProperty("LookupValue", "CardGateway").addProperty("Description", ""));
        }
        return new PaymentModeDTO(mode);
    }

    @Test
    public void fetchedLinesComePricedWithTheirGuids_equalManualLinesGroup_andRemovalTakesTheCardDeposit() throws Exception {
        TrxLineWithModifier drink = line(101, "MANUAL", "", null), pizza = line(102, "MANUAL", "", null);
        Transaction trx = addAndFetch(new Transaction(), drink, pizza);
        assertEquals(2, trx.getLineCount());
        // Fetched lines keep the added lines' guids in add order, so later lookups and removals by
        // guid still match.
        assertEquals(drink.getGuid(), trx.getLine(0).getGuid());
        assertEquals(pizza.getGuid(), trx.getLine(1).getGuid());
        // At two units, the drink totals 5.50 (2.50 price, 0.50 tax) and the pizza 8.80, so
        // pre-tax is 5.00 + 8.00 = 13.00, tax is 0.50 + 0.80 = 1.30, and net is 14.30.
        assertEquals(2.5, trx.getLine(0).getPurchasePrice(), 0);
        assertEquals(0.5, trx.getLine(0).getPurchaseTax(), 0);
        assertEquals(8.8, trx.getLine(1).getPurchasedTotalAmount(), 0);
        assertEquals(Arrays.asList("13.00", "1.30", "14.30", "OPEN"),
                Arrays.asList(trx.getPreTaxAmount(), trx.getTax(), trx.getNetAmount(), trx.getStatus()));

        addAndFetch(trx, line(101, "MANUAL", "", null));
        // The second drink equals the first and groups with it: group 0 holds both drinks and
        // group 1 the pizza.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(trx.getGroupedLines().get(0).size(), trx.getGroupedLines().get(1).size()));
        assertTrue(trx.removeLine(pizza.getGuid()));
        assertNull(trx.getLine(pizza.getGuid()));

        // The card brings a card-deposit line at index 2, so three lines become four and net goes
        // from 11.00 for the two drinks to 37.00; removing the card drops back to the two drinks.
        TrxLineWithModifier card = line(201, "NEWCARD", "C-77", null);
        addAndFetch(trx, card);
        assertEquals(4, trx.getLineCount());
        assertTrue(trx.getLine(2).isCardDepositProduct());
        assertEquals("C-77", trx.getLine(2).getProductPurchasedCardNumber());
        assertEquals("37.00", trx.getNetAmount());
        assertTrue(trx.removeLine(card.getGuid()));
        assertEquals(2, trx.getLineCount());
        assertFalse(trx.getLine(1).isCardDepositProduct());

        TrxComboLine combo = new TrxComboLine(301, "", "", "COMBO", false, false, "", "", -1, "", 1, -1, 0, 0, "", -1, null,
                new ArrayList<>(), new ArrayList<>());
        TrxLineWithModifier cardSale = line(203, "CARDSALE", "C-78", null);
        addAndFetch(trx, combo, cardSale);
        assertTrue(trx.removeLine(cardSale.getGuid()));
        // Removing the card sale leaves the combo, added just before it, at index 2 after the two
        // drinks.
        assertEquals(combo.getGuid(), trx.getLine(2).getGuid());
    }

    @Test
    public void aLineKeepsItsGroupMealFlagAndTaxRuleWhenAnotherIsAdded() throws Exception {
        // The sixth argument sets the group-meal flag and the ninth the tax rule id 5; both must
        // survive the fetch that follows a second add.
        TrxLineWithModifier meal = new TrxLineWithModifier(102, "", "", "MANUAL", false, true, "", "", "5", "", -1, "",
                new ProductCategory(), 2, -1, 0, 0, "", -1, null, null);
        Transaction trx = addAndFetch(new Transaction(), meal, line(101, "MANUAL", "", null));
        assertEquals(Arrays.asList(true, "5"), Arrays.asList(trx.getLine(0).isGroupMeal, trx.getLine(0).taxRuleId));
    }

    @Test
    public void modifiersAndCombosSurviveTheServerAndGson_andSaveRefusesLinesPackedAway() throws Exception {
        // The cheese is a modifier in a Toppings set on a pizza line; the combo carries a pizza as
        // a combo product and a Drinks category with a drink selection.
        TrxLine cheese = new TrxLine(103, "", "", false, false, "", "", "", "", "", 1, -1, 0, 0, "", -1, "", -1, null);
        TrxModifierSet toppings = new TrxModifierSet("Toppings", "7", "Y", 0, 2, 0, new ArrayList<>(Arrays.asList(cheese)));
        TrxComboCategory drinks = new TrxComboCategory(5, "Drinks", 1, 1, new ArrayList<>(Arrays.asList(line(101, "MANUAL", "", null))));
        TrxComboLine combo = new TrxComboLine(301, "", "", "COMBO", false, false, "", "", -1, "", 1, -1, 0, 0, "", -1, null,
                new ArrayList<>(Arrays.asList(line(102, "MANUAL", "", null))), new ArrayList<>(Arrays.asList(drinks)));
        Transaction trx = addAndFetch(new Transaction(), line(102, "MANUAL", "", new ArrayList<>(Arrays.asList(toppings))), combo);

        TrxLine pizzaCheese = ((TrxLineWithModifier) trx.getLine(0)).getModifierSetList().get(0).getSelectedModifiers().get(0);
        // The cheese comes back priced 0.75 with a guid of its own; the combo totals 26.40 while
        // its pizza is priced 0, and net is 36.03.
        assertEquals(0.75, pizzaCheese.getPurchasePrice(), 0);
        assertFalse(pizzaCheese.getGuid().isEmpty());
        TrxComboLine fetchedCombo = (TrxComboLine) trx.getLine(1);
        assertEquals(combo.getGuid(), fetchedCombo.getGuid());
        assertEquals(26.4, fetchedCombo.getPurchasedTotalAmount(), 0);
        assertEquals(0, fetchedCombo.getComboProducts().get(0).getPurchasePrice(), 0);
        assertEquals(101, fetchedCombo.getComboCategories().get(0).getComboCategorySelections().get(0).getProductId());
        assertEquals("36.03", trx.getNetAmount());

        // Removing by a modifier's guid removes only that modifier, leaving the pizza with no
        // modifier sets.
        assertTrue(trx.removeLine(pizzaCheese.getGuid()));
        assertEquals(0, ((TrxLineWithModifier) trx.getLine(0)).getModifierSetCount());

        // After convertListToGson packs the lines away, save finds none and refuses;
        // convertGsonToList then rebuilds both lines, the combo with its guid, category name and
        // combo product.
        trx.convertListToGson();
        try {
            trx.save(pos, PARAMS);
            fail("saved without lines");
        } catch (Transaction.TransactionException e) {
            assertEquals("No lines to save, please check", e.getMessage());
        }
        trx.convertGsonToList();
        assertEquals(2, trx.getLineCount());
        TrxComboLine rebuilt = (TrxComboLine) trx.getLine(1);
        assertEquals(combo.getGuid(), rebuilt.getGuid());
        assertEquals("Drinks", rebuilt.getComboCategories().get(0).getCategoryName());
        assertEquals(102, rebuilt.getComboProducts().get(0).getProductId());
    }

    @Test
    public void aDiscountLowersTheNetAmountUntilCancelled() throws Exception {
        Transaction trx = addAndFetch(new Transaction(), line(101, "MANUAL", "", null));
        // Discount 11 takes a tenth off: the drink's 5.50 becomes 4.95, and the discount is
        // counted both on the transaction and on the line.
        trx.applyDiscount(pos, new DiscountApplicationHistoryDTO(11, false), "", PARAMS);
        assertEquals("4.95", trx.getNetAmount());
        assertEquals(1, trx.getAppliedDiscountsCount());
        assertEquals(1, ((TrxLineWithModifier) trx.getLine(0)).getDiscountsCount());

        // Removing the discount and saving brings net back to 5.50 with no discount left.
        assertTrue(trx.removeDiscountLine(11));
        trx.save(pos, PARAMS);
        assertEquals("5.50", trx.getNetAmount());
        assertFalse(trx.isDiscounted());
    }

    @Test
    public void cashAndGatewayCardPaymentsCloseTheTransaction_andOnlyTheLiveCardPaymentHasReceipts() throws Exception {
        // Preference 121 is saved as '$' before the receipt check, whose amount reads '$ 5.00'.
        new PreferencesHandler(activity).saveSharedPrefProperty(121, "$");
        Transaction trx = addAndFetch(new Transaction(), line(102, "MANUAL", "", null));
        // Cash of 3.80 plus the 5.00 card payment covers the pizza's 8.80, so after save the
        // status is CLOSED with balance 0.0.
        trx.applyPayment(mode(false), "", "mara.quinn", "POS-1", 3.8, 5);
        CCTransactionsPGWDTO gatewayRecord = new CCTransactionsPGWDTO("VISA", "INV-9", "5.00", "5.00", "TK-1", "", "000000",
                "2024-05-01T10:15:00", "", "AUTH-1", "APPROVED", 1, "Sale", "REF-42");
        trx.applyPayment(mode(true), "", "mara.quinn", "POS-1", "5.00", "4111111111111111", "Ann Lee",
                "VISA", "12/27", "REF-42", "INV-9", "APPROVED", "AUTH-1", gatewayRecord);
        trx.save(pos, PARAMS);
        assertTrue(trx.isSaved());
        assertEquals(Arrays.asList("CLOSED", "0.0"), Arrays.asList(trx.getStatus(), trx.getBalanceAmount()));
        assertTrue(trx.getTrxPayments().get(1).isPaymentSaved());

        // Only the gateway card payment yields receipts, a merchant and a customer copy numbered
        // 0; the merchant copy shows the amount, the date and time, the card masked to its last
        // four digits, the invoice and the reference.
        LinkedHashMap<String, String> receipts = trx.getPaymentReceipts(activity, "Harbor Point Arcade", "1 Pier Rd", "gw", "T1");
        assertEquals(Arrays.asList("MerchantReceipt0", "CustomerReceipt0"), new ArrayList<>(receipts.keySet()));
        String receipt = receipts.get("MerchantReceipt0");
        for (String part : Arrays.asList("$ 5.00", "2024-05-01", "10:15:00", "XXXXXXXXXXXX1111", "INV-9", "REF-42")) {
            assertTrue(part + " in " + receipt, receipt.contains(part));
        }

        // Once the card payment is cancelled no receipts remain; a payment applied from the
        // cancelled one with a new reference and invoice is appended, holding them in properties
        // 11 and 7.
        trx.cancelPayment(trx.getTrxPayments().get(1));
        assertTrue(trx.getPaymentReceipts(activity, "Harbor Point Arcade", "1 Pier Rd", "gw", "T1").isEmpty());
        trx.applyPayment(trx.getTrxPayments().get(1), "VOID-REF-7", "INV-10", gatewayRecord);
        TrxPayment voidPayment = trx.getTrxPayments().get(trx.getTrxPayments().size() - 1);
        assertEquals(Arrays.asList("VOID-REF-7", "INV-10"), Arrays.asList(voidPayment.getProperty(11), voidPayment.getProperty(7)));
        try {
            // formatAmount refuses text that is not a number with TalreroFormatException.
            new TalreroFormatter(activity).formatAmount("five");
            fail("formatted text");
        } catch (TalreroFormatter.TalreroFormatException expected) {
        }
    }

    @Test
    public void payingTheBalanceLeftByAPartPaymentCloses_aCentShortStaysOpen() throws Exception {
        // Runs once paying the exact balance and once paying a cent short.
        for (double shortBy : new double[] {0, 0.01}) {
            Transaction trx = addAndFetch(new Transaction(), line(102, "MANUAL", "", null), line(102, "MANUAL", "", null),
                    line(102, "MANUAL", "", null));
            // Three pizzas make 26.40; 1.10 is paid and saved first, leaving a balance of 25.30
            // read back as text.
            trx.applyPayment(mode(false), "", "mara.quinn", "POS-1", 1.1, 1.1);
            trx.save(pos, PARAMS);
            double balance = Double.parseDouble(trx.getBalanceAmount()) - shortBy;
            trx.applyPayment(mode(false), "", "mara.quinn", "POS-1", balance, balance);
            trx.save(pos, PARAMS);
            // Balances are compared as rounded cents to avoid floating-point noise: the exact
            // payment closes at 0, while a cent short stays OPEN at 1.
            assertEquals(Arrays.asList(shortBy == 0 ? "CLOSED" : "OPEN", Math.round(shortBy * 100)),
                    Arrays.asList(trx.getStatus(), Math.round(Double.parseDouble(trx.getBalanceAmount()) * 100)));
        }
    }

    @Test
    public void createOrderThenAddToOrderKeepOneOrder() throws Exception {
        Transaction trx = addAndFetch(new Transaction(), line(101, "MANUAL", "", null));
        // createOrder sets the order header and transaction id; addToOrder after another line
        // keeps both, and header property 8 totals both lines: 5.50 + 8.80 = 14.30.
        trx.createOrder(pos, PARAMS);
        Object orderId = trx.getOrderHeader().getProperty(0);
        String trxId = trx.getTrxId();

        addAndFetch(trx, line(102, "MANUAL", "", null));
        trx.addToOrder(pos, PARAMS);
        assertEquals(orderId, trx.getOrderHeader().getProperty(0));
        assertEquals(trxId, trx.getTrxId());
        assertEquals(2, trx.getLineCount());
        assertEquals("14.30", trx.getOrderHeader().getProperty(8));
    }
}
