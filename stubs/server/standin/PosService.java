// Stand-in for the POS service (FetchTransaction, SaveTrxWithDebitPayment, CreateOrder, AddToOrder), which
// can't be had here: it prices a transaction from the "pos" object of the data file and keeps saved
// transactions and orders in memory.
package standin;

import static standin.StandInServer.element;
import static standin.StandInServer.text;
import static standin.StandInServer.child;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Answers the four POS calls from the transaction sent. Each line is priced: the data's unit
 * price where the line carries -1 (0 for the products inside a combo), tax at the product's tax
 * percent, and its total. Lines keep their GUIDs (a line without one gets one), a card product
 * with a depositProductId gets its card deposit line just before it, and the non-cancelled
 * discounts of the history take their percentage of the lines they apply to (one line, or all).
 * The result is the transaction element; the three saving calls wrap it in Transaction, store the
 * transaction under its TrxId (a new one for an unsaved transaction), number new payments and
 * close it when the payments, to the cent, cover the net amount. CreateOrder opens an order for it, AddToOrder
 * adds it to its existing order.
 */
public class PosService {
    private static final String INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String CARD_DEPOSIT = "CARDDEPOSIT";
    private static final String[] LINE_FIELDS = {"ProductId", "ProductName", "IsCardProduct", "IsGroupMeal",
            "ProductType", "Guid", "AutoGenerateCardNumber", "ProductQuantity", "ProductPurchasePrice",
            "ProductPurchaseTax", "ProductTotalAmount", "ProductPurchasedCardNumber", "ParentModifierSetId",
            "UserVerificationId", "UserVerificationName", "TaxRuleId", "Remarks", "DBLineId"};
    private static final String[] MODIFIER_SET_FIELDS = {"ModifierSetName", "ModifierSetId", "ModifierShowInPos",
            "MinSelectableModsCount", "MaxSelectableModsCount", "FreeModsCount"};
    private static final String[] CATEGORY_FIELDS = {"CategoryId", "CategoryName", "PurchasableQuantity",
            "SelectedQuantity"};
    private static final String[] ORDER_FIELDS = {"OrderId", "CardId", "TableNumber", "CustomerName", "WaiterName",
            "Remarks", "OrderStatus", "OrderDate", "Amount", "TableId", "TrxId", "PosMachine"};
    private static final List<String> ORDER_INT_FIELDS = List.of("OrderId", "CardId", "TableId", "TrxId");

    /** How a line is priced: discounts apply to top-level lines only; a parent product is only echoed. */
    private enum Role { TOP, DEPOSIT, MODIFIER, COMBO_PART, PARENT }

    private final JsonObject pos;
    private final Map<String, SavedTransaction> savedTransactions = new HashMap<String, SavedTransaction>();
    /** Orders by OrderId, each as its OrderHeader fields. */
    private final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();

    /** A saved transaction: its lines and payments as answered, its status and its order. */
    private static class SavedTransaction {
        String lines = "";
        String payments = "";
        String status = "";
        String orderId;
    }

    /** The amounts of one answer, summed while its lines are written. */
    private static class Totals {
        BigDecimal preTax = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        /** Per discount id: its data and the amount it took so far. */
        final Map<String, JsonObject> discounts = new LinkedHashMap<String, JsonObject>();
        final Map<String, BigDecimal> discountAmounts = new LinkedHashMap<String, BigDecimal>();
        /** The non-cancelled history entries. */
        final List<Element> history = new ArrayList<Element>();
        int transactionDiscountId = 0;
        boolean saving;
        String trxId;
    }

    public PosService(JsonObject pos) {
        this.pos = pos;
    }

    public synchronized String call(String method, Element request) throws Exception {
        Element transaction = child(request, "transaction");
        if (transaction == null) {
            throw new IllegalArgumentException("No transaction sent");
        }
        boolean saving = !method.equals("FetchTransaction");
        String trxId = text(transaction, "TrxId");
        SavedTransaction saved = savedTransactions.get(trxId);
        if (saving && (trxId.isEmpty() || trxId.equals("-1"))) {
            trxId = next("nextTrxId");
        }

        Totals totals = new Totals();
        totals.saving = saving;
        totals.trxId = trxId;
        for (Element entry : children(child(transaction, "DiscountApplicationHistoryDTOList"))) {
            if (!Boolean.parseBoolean(text(entry, "IsCancelled"))) {
                String discountId = text(entry, "DiscountId");
                totals.history.add(entry);
                totals.discounts.put(discountId, discount(discountId));
                totals.discountAmounts.put(discountId, BigDecimal.ZERO);
            }
        }

        Element sentLines = child(transaction, "TrxLines");
        List<Element> lines = sentLines != null ? children(sentLines)
                : saved != null ? children(parse("TrxLines", saved.lines)) : new ArrayList<Element>();
        StringBuilder linesXml = new StringBuilder();
        for (Element line : lines) {
            // deposit lines are the server's own: made again for their card lines
            if (text(line, "ProductType").equals(CARD_DEPOSIT)) {
                continue;
            }
            boolean isCombo = type(line).equals("TrxComboLine");
            JsonObject product = product(text(line, "ProductId"));
            if (!isCombo && product != null && product.has("depositProductId")) {
                linesXml.append(depositLine(line, product.get("depositProductId").getAsString(), totals));
            }
            linesXml.append(line(line, isCombo ? "TrxComboLine" : "TrxLineWithModifier", Role.TOP, totals));
        }

        Element sentPayments = child(transaction, "TrxPayments");
        List<Element> payments = sentPayments != null ? children(sentPayments)
                : saved != null ? children(parse("TrxPayments", saved.payments)) : new ArrayList<Element>();
        StringBuilder paymentsXml = new StringBuilder();
        BigDecimal paid = BigDecimal.ZERO;
        for (Element payment : payments) {
            Map<String, String> changes = new HashMap<String, String>();
            if (saving) {
                changes.put("TrxId", trxId);
                if (text(payment, "PaymentId").equals("-1")) {
                    changes.put("PaymentId", next("nextPaymentId"));
                }
                if (text(payment, "PaymentDate").isEmpty()) {
                    changes.put("PaymentDate", LocalDateTime.now().format(DATE_TIME));
                }
            }
            paid = paid.add(new BigDecimal(text(payment, "Amount")));
            paymentsXml.append(copy(payment, "TrxPayment", changes));
        }

        StringBuilder historyXml = new StringBuilder();
        for (Element entry : totals.history) {
            historyXml.append(copy(entry, "DiscountApplicationHistoryDTO", new HashMap<String, String>()));
        }
        StringBuilder summaryXml = new StringBuilder();
        BigDecimal discounted = BigDecimal.ZERO;
        for (Map.Entry<String, JsonObject> discount : totals.discounts.entrySet()) {
            BigDecimal amount = totals.discountAmounts.get(discount.getKey());
            discounted = discounted.add(amount);
            summaryXml.append("<DiscountsSummaryDTO>").append(element("DiscountId", discount.getKey()))
                    .append(element("DiscountName", discount.getValue().get("name").getAsString()))
                    .append(element("DiscountPercentage", discount.getValue().get("percentage").getAsString()))
                    .append(element("DiscountAmount", money(amount))).append("</DiscountsSummaryDTO>");
        }

        BigDecimal total = totals.preTax.add(totals.tax);
        BigDecimal finalAmount = total.subtract(discounted);
        BigDecimal net = finalAmount.setScale(2, RoundingMode.HALF_UP);
        String status = saving ? (paid.setScale(2, RoundingMode.HALF_UP).compareTo(net) >= 0 ? "CLOSED" : "OPEN")
                : saved != null ? saved.status : "OPEN";
        Map<String, String> order = order(method, child(transaction, "OrderHeader"), saved, trxId, net);

        StringBuilder xml = new StringBuilder();
        xml.append(element("TrxId", trxId)).append(element("Tax", money(totals.tax)))
                .append(element("PreTaxAmount", money(totals.preTax))).append(element("TotalAmount", money(total)))
                .append(element("PrimaryCardNumber", text(transaction, "PrimaryCardNumber")))
                .append(element("RoundOffAmount", money(net.subtract(finalAmount))))
                .append(element("FinalAmount", money(finalAmount))).append(element("NetAmount", money(net)))
                .append(element("Remarks", text(transaction, "Remarks"))).append(element("TotalPaidAmount", money(paid)))
                .append(element("Status", status)).append(element("TaxRuleId", text(transaction, "TaxRuleId")))
                .append("<TrxLines>").append(linesXml).append("</TrxLines>")
                .append("<TrxPayments>").append(paymentsXml).append("</TrxPayments>")
                .append("<DiscountApplicationHistoryDTOList>").append(historyXml)
                .append("</DiscountApplicationHistoryDTOList>")
                .append("<DiscountsSummaryDTOList>").append(summaryXml).append("</DiscountsSummaryDTOList>");
        if (order != null) {
            xml.append("<OrderHeader>");
            for (String field : ORDER_FIELDS) {
                xml.append(element(field, order.get(field)));
            }
            xml.append("</OrderHeader>");
        }
        if (!saving) {
            return xml.toString();
        }

        SavedTransaction toSave = new SavedTransaction();
        toSave.lines = linesXml.toString();
        toSave.payments = paymentsXml.toString();
        toSave.status = status;
        toSave.orderId = order == null ? null : order.get("OrderId");
        savedTransactions.put(trxId, toSave);
        return "<Transaction>" + xml + "</Transaction>" + element("PrintKotOrKDSFailed", null);
    }

    /**
     * The order of the answer: a new one for CreateOrder, the transaction's existing one
     * otherwise (AddToOrder needs one), with the transaction's id and net amount.
     */
    private Map<String, String> order(String method, Element sentHeader, SavedTransaction saved, String trxId,
            BigDecimal net) {
        String orderId = text(sentHeader, "OrderId");
        if (!orders.containsKey(orderId)) {
            orderId = saved == null ? null : saved.orderId;
        }
        Map<String, String> order;
        if (method.equals("CreateOrder")) {
            order = new LinkedHashMap<String, String>();
            for (String field : ORDER_FIELDS) {
                String value = text(sentHeader, field);
                order.put(field, value.isEmpty() && ORDER_INT_FIELDS.contains(field) ? "-1" : value);
            }
            order.put("OrderId", next("nextOrderId"));
            order.put("OrderStatus", "OPEN");
            order.put("OrderDate", LocalDateTime.now().format(DATE_TIME));
            orders.put(order.get("OrderId"), order);
        } else if (orderId != null) {
            order = orders.get(orderId);
        } else if (method.equals("AddToOrder")) {
            throw new IllegalArgumentException("Transaction " + trxId + " has no order to add to");
        } else {
            return null;
        }
        if (!method.equals("FetchTransaction")) {
            order.put("TrxId", trxId);
            order.put("Amount", money(net));
        }
        return order;
    }

    /** The card deposit line for a card line, on the same card and for the same quantity. */
    private String depositLine(Element cardLine, String depositProductId, Totals totals) {
        JsonObject deposit = product(depositProductId);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String field : LINE_FIELDS) {
            fields.put(field, "");
        }
        fields.put("ProductId", depositProductId);
        fields.put("ProductName", deposit.get("name").getAsString());
        fields.put("ProductType", CARD_DEPOSIT);
        fields.put("IsCardProduct", "true");
        fields.put("IsGroupMeal", "false");
        fields.put("ProductQuantity", text(cardLine, "ProductQuantity"));
        fields.put("ProductPurchasePrice", "-1");
        fields.put("ProductPurchasedCardNumber", text(cardLine, "ProductPurchasedCardNumber"));
        fields.put("ParentModifierSetId", "-1");
        fields.put("DBLineId", "-1");
        return write(null, fields, "TrxLineWithModifier", Role.DEPOSIT, totals);
    }

    private String line(Element line, String name, Role role, Totals totals) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String field : LINE_FIELDS) {
            fields.put(field, text(line, field));
        }
        return write(line, fields, name, role, totals);
    }

    /** Prices the line (except a parent product) and writes it with its discounts and nested lines. */
    private String write(Element line, Map<String, String> fields, String name, Role role, Totals totals) {
        BigDecimal total = role == Role.PARENT ? BigDecimal.ZERO : price(fields, role, totals);
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append(element(field.getKey(), field.getValue()));
        }
        if (role == Role.TOP) {
            xml.append(discounts(fields, total, totals));
        }
        if (name.equals("TrxLineWithModifier")) {
            xml.append("<ModifierSets>");
            for (Element set : children(child(line, "ModifierSets"))) {
                xml.append("<TrxModifierSet>");
                for (String field : MODIFIER_SET_FIELDS) {
                    xml.append(element(field, text(set, field)));
                }
                xml.append("<Modifiers>");
                for (Element modifier : children(child(set, "Modifiers"))) {
                    xml.append(line(modifier, "TrxLine", Role.MODIFIER, totals));
                }
                xml.append("</Modifiers></TrxModifierSet>");
            }
            xml.append("</ModifierSets>");
        } else if (name.equals("TrxComboLine")) {
            xml.append("<ComboProducts>");
            for (Element product : children(child(line, "ComboProducts"))) {
                xml.append(line(product, "TrxLineWithModifier", Role.COMBO_PART, totals));
            }
            xml.append("</ComboProducts><ComboCategoryProducts>");
            for (Element category : children(child(line, "ComboCategoryProducts"))) {
                xml.append("<TrxComboCategory>");
                for (String field : CATEGORY_FIELDS) {
                    xml.append(element(field, text(category, field)));
                }
                xml.append("<CategoryProducts>");
                for (Element product : children(child(category, "CategoryProducts"))) {
                    xml.append(line(product, "TrxLineWithModifier", Role.COMBO_PART, totals));
                }
                xml.append("</CategoryProducts></TrxComboCategory>");
            }
            xml.append("</ComboCategoryProducts>");
        } else if (role == Role.MODIFIER && !fields.get("ParentModifierSetId").equals("-1")) {
            xml.append(line(child(line, "ParentModifierProduct"), "ParentModifierProduct", Role.PARENT, totals));
        }
        return xml.append("</" + name + ">").toString();
    }

    /**
     * Sets the line's price, tax and total, its name and type from the data where missing, its
     * GUID and (when saving) its line id; adds it to the totals and returns its total.
     */
    private BigDecimal price(Map<String, String> fields, Role role, Totals totals) {
        JsonObject product = product(fields.get("ProductId"));
        BigDecimal price = new BigDecimal(fields.get("ProductPurchasePrice"));
        if (price.signum() < 0) {
            if (role == Role.COMBO_PART) {
                price = BigDecimal.ZERO;
            } else if (product == null) {
                throw new IllegalArgumentException("Unknown product " + fields.get("ProductId"));
            } else {
                price = product.get("unitPrice").getAsBigDecimal();
            }
        }
        BigDecimal taxPercent = product == null ? BigDecimal.ZERO : product.get("taxPercent").getAsBigDecimal();
        BigDecimal amount = price.multiply(new BigDecimal(fields.get("ProductQuantity")));
        BigDecimal tax = amount.multiply(taxPercent).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
        BigDecimal total = amount.add(tax);
        totals.preTax = totals.preTax.add(amount);
        totals.tax = totals.tax.add(tax);

        fields.put("ProductPurchasePrice", money(price));
        fields.put("ProductPurchaseTax", money(tax));
        fields.put("ProductTotalAmount", money(total));
        if (product != null && fields.get("ProductName").isEmpty()) {
            fields.put("ProductName", product.get("name").getAsString());
        }
        if (product != null && fields.get("ProductType").isEmpty()) {
            fields.put("ProductType", product.get("type").getAsString());
        }
        if (role != Role.DEPOSIT && fields.get("Guid").isEmpty()) {
            fields.put("Guid", UUID.randomUUID().toString());
        }
        if (totals.saving && fields.get("DBLineId").equals("-1")) {
            fields.put("DBLineId", next("nextLineId"));
        }
        return total;
    }

    /** The line's TransactionDiscountsDTOList for the discounts that apply to it; "" for none. */
    private String discounts(Map<String, String> fields, BigDecimal lineTotal, Totals totals) {
        StringBuilder xml = new StringBuilder();
        for (Element entry : totals.history) {
            Element discountLine = child(entry, "TrxDiscountLine");
            if (discountLine != null && !text(discountLine, "Guid").equals(fields.get("Guid"))) {
                continue;
            }
            String discountId = text(entry, "DiscountId");
            BigDecimal percentage = totals.discounts.get(discountId).get("percentage").getAsBigDecimal();
            BigDecimal amount = lineTotal.multiply(percentage).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
            totals.discountAmounts.put(discountId, totals.discountAmounts.get(discountId).add(amount));
            String approvedBy = text(entry, "ApprovedBy");
            xml.append("<TransactionDiscountsDTO>")
                    .append(element("TransactionDiscountId", ++totals.transactionDiscountId))
                    .append(element("TransactionId", totals.trxId)).append(element("LineId", fields.get("DBLineId")))
                    .append(element("DiscountId", discountId)).append(element("DiscountPercentage", percentage))
                    .append(element("DiscountAmount", money(amount)))
                    .append(element("ApprovedBy", approvedBy.isEmpty() ? "-1" : approvedBy))
                    .append(element("MasterEntityId", -1)).append(element("IsChanged", "false"))
                    .append("</TransactionDiscountsDTO>");
        }
        return xml.length() == 0 ? "" : "<TransactionDiscountsDTOList>" + xml + "</TransactionDiscountsDTOList>";
    }

    /** The element under another name, with its text children replaced where changes name them. */
    private static String copy(Element source, String name, Map<String, String> changes) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (Element child : children(source)) {
            String childName = child.getLocalName();
            if (changes.containsKey(childName)) {
                xml.append(element(childName, changes.get(childName)));
            } else if (!children(child).isEmpty()) {
                xml.append(copy(child, childName, new HashMap<String, String>()));
            } else {
                xml.append(element(childName, child.getTextContent()));
            }
        }
        return xml.append("</" + name + ">").toString();
    }

    /** A sent line's class: its i:type, else its element name (as saved). */
    private static String type(Element line) {
        String type = line.getAttributeNS(INSTANCE_NAMESPACE, "type");
        return type.isEmpty() ? line.getLocalName() : type;
    }

    private JsonObject product(String productId) {
        return find("products", "productId", productId);
    }

    private JsonObject discount(String discountId) {
        JsonObject discount = find("discounts", "discountId", discountId);
        if (discount == null) {
            throw new IllegalArgumentException("Unknown discount " + discountId);
        }
        return discount;
    }

    private JsonObject find(String listName, String key, String value) {
        for (JsonElement item : pos.getAsJsonArray(listName)) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The next number of a counter in the data, which counts on. */
    private String next(String counter) {
        int value = pos.get(counter).getAsInt();
        pos.addProperty(counter, value + 1);
        return String.valueOf(value);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Saved XML back as an element named name holding it. */
    private static Element parse(String name, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader("<" + name + ">" + xml + "</" + name + ">")))
                .getDocumentElement();
    }

    /** The child elements in order; none for a null parent. */
    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
