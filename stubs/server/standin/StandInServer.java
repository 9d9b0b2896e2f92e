// Stand-in for the servers the app talks to (registry, app server, company gateway and its token
// service), which can't be had here. All of them answer on 127.0.0.1:449 from one JSON data file.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP server for every host name in stubs/hosts. A POST to the path of the gateway's
 * reportUrl asks the token service for a ticket, a GET below that path loads a dashboard view, and
 * every other POST is a SOAP 1.1 call dispatched on the local name of the first element in the
 * Body. Requests are handled one at a time on the server's dispatcher thread. Binding port 449
 * needs root.
 */
public class StandInServer {
    private static final int PORT = 449;
    private static final String XML_TYPE = "text/xml; charset=utf-8";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** Figures in the order of the weekly collection elements: period i at 2i, game play at 2i + 1. */
    private static final String[] FIGURES = {"CollectionToday", "GamePlayToday", "CollectionPreviousDay",
            "GamePlayPreviousDay", "CollectionWeek", "GamePlayWeek", "CollectionPreviousWeek", "GamePlayPreviousWeek"};
    /** The days ago that each period covers: today, the previous day, this week, the previous week. */
    private static final int[] FIRST_DAY = {0, 1, 0, 7};
    private static final int[] LAST_DAY = {0, 1, 6, 13};

    private static StandInServer shared;

    private final JsonObject data;
    private final HttpServer server;
    private final PosService posService;
    /** Registered "deviceId loginId" pairs and the client each was registered with. */
    private final Map<String, JsonObject> registrations = new HashMap<String, JsonObject>();
    /** Tickets of the token service and the user each was made for. */
    private final Map<String, String> tickets = new HashMap<String, String>();

    private StandInServer(JsonObject data, HttpServer server) {
        this.data = data;
        this.server = server;
        this.posService = new PosService(data.getAsJsonObject("pos"));
        if (server != null) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /**
     * Starts the server once and returns it on every later call. Under Robolectric each sandbox
     * loads its own copy of this class: when another copy already holds the port, this logs it and
     * returns an instance that does not serve. Its data() is then its own copy of the data file,
     * and changes to it do not reach the serving instance.
     */
    public static synchronized StandInServer startShared() {
        if (shared == null) {
            try {
                try {
                    shared = start(true);
                } catch (BindException e) {
                    System.err.println("Stand-in: port " + PORT + " is already bound, not serving: " + e.getMessage());
                    shared = start(false);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Stand-in failed to start: " + e.getMessage(), e);
            }
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        start(true);
        System.out.println("Stand-in servers listening on http://127.0.0.1:" + PORT + "/ with data " + dataPath());
    }

    private static String dataPath() {
        return System.getProperty("standin.data", "stubs/standin-data.json");
    }

    private static StandInServer start(boolean serve) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath()), UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = null;
        if (serve) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        }
        return new StandInServer(data, server);
    }

    /** The live data: changes show in the answers that follow. */
    public JsonObject data() {
        return data;
    }

    /** Stops serving; a later startShared() starts a new server. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** {@code <name>escaped text</name>}, or {@code <name/>} for null or "". */
    public static String element(String name, Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    /** The text of the first child element with that local name, "" when absent. */
    public static String text(Element parent, String childName) {
        Element child = child(parent, childName);
        return child == null ? "" : child.getTextContent();
    }

    /** The first child element with that local name (any name for null); null when absent. */
    static Element child(Element parent, String localName) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String tokenPath = URI.create(string(tableau(), "reportUrl")).getPath();
            if (method.equals("POST") && path.equals(tokenPath)) {
                issueTicket(exchange);
            } else if (method.equals("GET") && path.startsWith(tokenPath + "/")) {
                showView(exchange, path.substring(tokenPath.length() + 1));
            } else if (method.equals("POST")) {
                answerSoap(exchange);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Answers the call's result, or a SOAP fault holding the message of whatever it threw. */
    private void answerSoap(HttpExchange exchange) throws IOException {
        String content;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element request = child(child(envelope, "Body"), null);
            if (request == null) {
                throw new IllegalArgumentException("No method in the SOAP body");
            }
            String method = request.getLocalName();
            String namespace = request.getNamespaceURI() == null ? "" : request.getNamespaceURI();
            content = "<" + method + "Response xmlns=\"" + escape(namespace) + "\"><" + method + "Result>"
                    + call(method, request) + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            content = "<soap:Fault>" + element("faultcode", "soap:Server") + element("faultstring", e.getMessage())
                    + "</soap:Fault>";
        }
        send(exchange, status, XML_TYPE, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + content
                + "</soap:Body></soap:Envelope>");
    }

    private String call(String method, Element request) throws Exception {
        return switch (method) {
            case "ValidateClient" -> validateClient(text(request, "token"));
            case "RegisterClientAppUser" -> registerClientAppUser(child(request, "clientAppUserParams"));
            case "ValidateClientAppUser" -> validateClientAppUser(child(request, "clientAppUserParams"));
            case "GetApkInfo" -> apkInfo(text(request, "apkName"));
            case "AuthenticateUser" -> authenticateUser(text(request, "loginId"), text(request, "password"));
            case "GetTableauDashboardURL" -> tableauLookup(text(request, "reportLookUpName"));
            case "GetWeeklyCollection" -> weeklyCollection();
            case "GetPurchaseTransactions" -> purchaseTransactions(child(request, "purchasesListParams"));
            case "FetchTransaction", "SaveTrxWithDebitPayment", "CreateOrder", "AddToOrder" ->
                    posService.call(method, request);
            default -> throw new IllegalArgumentException("Unknown method " + method);
        };
    }

    private static String string(JsonElement object, String key) {
        return object.getAsJsonObject().get(key).getAsString();
    }

    private JsonObject gateway() {
        return data.getAsJsonObject("gateway");
    }

    private JsonObject tableau() {
        return gateway().getAsJsonObject("tableau");
    }

    /** Key/Value pairs from alternating keys and values. */
    private static String keyValues(String... keysAndValues) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<KeyValue>").append(element("Key", keysAndValues[i]))
                    .append(element("Value", keysAndValues[i + 1])).append("</KeyValue>");
        }
        return xml.toString();
    }

    private JsonObject client(String verificationCode) {
        for (JsonElement client : data.getAsJsonObject("registry").getAsJsonArray("clients")) {
            if (string(client, "verificationCode").equals(verificationCode)) {
                return client.getAsJsonObject();
            }
        }
        return null;
    }

    private String validateClient(String verificationCode) {
        JsonObject client = client(verificationCode);
        if (client == null) {
            return keyValues("ERROR", "Invalid verification code");
        }
        return keyValues("CompanyName", string(client, "companyName"), "GatewayUrl", string(client, "gatewayUrl"));
    }

    /** Records the device and user under the client of the verification code, with a new client id. */
    private String registerClientAppUser(Element params) {
        JsonObject client = client(text(params, "Token"));
        if (client == null) {
            return keyValues("ERROR", "Invalid verification code");
        }
        JsonObject registry = data.getAsJsonObject("registry");
        int clientId = registry.get("nextClientId").getAsInt();
        registry.addProperty("nextClientId", clientId + 1);
        registrations.put(text(params, "DeviceId") + " " + text(params, "LoginId"), client);
        return keyValues("SUCCESS", "Registered", "ClientId", String.valueOf(clientId));
    }

    private String validateClientAppUser(Element params) {
        JsonObject client = registrations.get(text(params, "DeviceId") + " " + text(params, "LoginId"));
        if (client == null) {
            return keyValues("ERROR", "Device or user not registered");
        }
        return keyValues("Status", "SUCCESS", "CompanyName", string(client, "companyName"),
                "GatewayUrl", string(client, "gatewayUrl"));
    }

    private String apkInfo(String apkName) {
        JsonElement versionCode = data.getAsJsonObject("apps").get(apkName);
        return "<ApkInfo>" + element("ApkName", apkName)
                + element("VersionCode", versionCode == null ? null : versionCode.getAsString()) + "</ApkInfo>";
    }

    private JsonObject user(String loginId) {
        for (JsonElement user : gateway().getAsJsonArray("users")) {
            if (string(user, "loginId").equals(loginId)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** A known user and password get the gateway's settings. */
    private String authenticateUser(String loginId, String password) {
        JsonObject user = user(loginId);
        if (user == null || !string(user, "password").equals(password)) {
            return keyValues("ERROR", "Invalid Username / Password");
        }
        JsonObject settings = gateway().getAsJsonObject("settings");
        return keyValues("Status", "SUCCESS", "CurrencySymbol", string(settings, "currencySymbol"),
                "EncryptionKey", string(settings, "encryptionKey"),
                "BusinessStartHour", string(settings, "businessStartHour"));
    }

    private static String lookupValue(String name, String value) {
        return "<LookupValue>" + element("Name", name) + element("Value", value) + "</LookupValue>";
    }

    private String tableauLookup(String lookupName) {
        StringBuilder xml = new StringBuilder();
        if (lookupName.equals("TABLEAU_DASHBOARDS")) {
            for (JsonElement dashboard : gateway().getAsJsonArray("dashboards")) {
                xml.append(lookupValue(string(dashboard, "name"), string(dashboard, "link")));
            }
        } else if (lookupName.equals("TABLEAU_REPORT_URL")) {
            xml.append(lookupValue("REPORT_URL", string(tableau(), "reportUrl")))
                    .append(lookupValue("TOKENIZATION_URL", string(tableau(), "tokenizationUrl")));
        } else {
            xml.append(lookupValue("ERROR", "No lookup values for " + lookupName));
        }
        return xml.toString();
    }

    /** Sums of daily entries, in the order of FIGURES. */
    private static BigDecimal[] sums(JsonArray days) {
        BigDecimal[] sums = new BigDecimal[FIGURES.length];
        Arrays.fill(sums, BigDecimal.ZERO);
        for (JsonElement entry : days) {
            JsonObject day = entry.getAsJsonObject();
            int daysAgo = day.get("daysAgo").getAsInt();
            for (int period = 0; period < FIRST_DAY.length; period++) {
                if (daysAgo >= FIRST_DAY[period] && daysAgo <= LAST_DAY[period]) {
                    sums[2 * period] = sums[2 * period].add(day.get("collection").getAsBigDecimal());
                    sums[2 * period + 1] = sums[2 * period + 1].add(day.get("gamePlay").getAsBigDecimal());
                }
            }
        }
        return sums;
    }

    private static String amount(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /** Each site with its own daily entries plus those of its POS machines, and each machine's collections. */
    private String weeklyCollection() {
        StringBuilder xml = new StringBuilder();
        for (JsonElement site : gateway().getAsJsonArray("sites")) {
            JsonObject siteObject = site.getAsJsonObject();
            BigDecimal[] siteSums = sums(siteObject.has("days") ? siteObject.getAsJsonArray("days") : new JsonArray());
            StringBuilder machines = new StringBuilder();
            for (JsonElement machine : siteObject.getAsJsonArray("posMachines")) {
                BigDecimal[] machineSums = sums(machine.getAsJsonObject().getAsJsonArray("days"));
                machines.append("<WeeklyCollectionPOSReportDTO>")
                        .append(element("POSMachine", string(machine, "name")));
                for (int i = 0; i < FIGURES.length; i++) {
                    siteSums[i] = siteSums[i].add(machineSums[i]);
                    if (i % 2 == 0) {
                        machines.append(element(FIGURES[i], amount(machineSums[i])));
                    }
                }
                machines.append("</WeeklyCollectionPOSReportDTO>");
            }
            xml.append("<WeeklyCollectionReportDTO>").append(element("SiteId", string(site, "siteId")))
                    .append(element("SiteName", string(site, "siteName")));
            for (int i = 0; i < FIGURES.length; i++) {
                xml.append(element(FIGURES[i], amount(siteSums[i])));
            }
            xml.append("<POSCollections>").append(machines).append("</POSCollections></WeeklyCollectionReportDTO>");
        }
        return xml.toString();
    }

    /** The stored transactions with the requested id, each line's tax and total computed. */
    private String purchaseTransactions(Element params) {
        int transactionId = Integer.parseInt(text(params, "TranscationId"));
        StringBuilder xml = new StringBuilder();
        for (JsonElement transaction : gateway().getAsJsonArray("purchaseTransactions")) {
            if (transaction.getAsJsonObject().get("transactionId").getAsInt() != transactionId) {
                continue;
            }
            BigDecimal grandTotal = BigDecimal.ZERO;
            StringBuilder products = new StringBuilder();
            for (JsonElement line : transaction.getAsJsonObject().getAsJsonArray("lines")) {
                JsonObject lineObject = line.getAsJsonObject();
                BigDecimal price = lineObject.get("price").getAsBigDecimal();
                BigDecimal net = price.multiply(lineObject.get("quantity").getAsBigDecimal());
                BigDecimal tax = net.multiply(lineObject.get("taxPercent").getAsBigDecimal()).movePointLeft(2);
                grandTotal = grandTotal.add(net).add(tax);
                products.append("<Product>").append(element("ProductType", string(line, "productType")))
                        .append(element("ProductId", string(line, "productId")))
                        .append(element("ProductName", string(line, "productName")))
                        .append(element("Quantity", string(line, "quantity")))
                        .append(element("Price", amount(price))).append(element("TaxAmount", amount(tax)))
                        .append(element("GrandTotal", amount(net.add(tax))))
                        .append(element("ProductLineIdentifier", string(line, "lineId")))
                        .append(element("LinkedLineIdentifier", string(line, "linkedLineId"))).append("</Product>");
            }
            xml.append("<PurchaseTransaction>").append(element("TransactionGrandTotal", amount(grandTotal)))
                    .append("<Products>").append(products).append("</Products></PurchaseTransaction>");
        }
        return xml.toString();
    }

    /** Token service: a ticket for a user of the gateway, which the app quotes and strips again. */
    private void issueTicket(HttpExchange exchange) throws IOException {
        JsonElement username;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), UTF_8)) {
            username = JsonParser.parseReader(reader).getAsJsonObject().get("username");
        }
        String user = username == null ? "" : username.getAsString();
        JsonObject reply = new JsonObject();
        if (user(user) == null) {
            reply.addProperty("Message", "No such user: " + user);
            send(exchange, 400, JSON_TYPE, reply.toString());
            return;
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, user);
        reply.addProperty("d", "\"" + ticket + "\"");
        send(exchange, 200, JSON_TYPE, reply.toString());
    }

    /** The page of a view, such as "ticket/views/Sales/Overview", for a known ticket. */
    private void showView(HttpExchange exchange, String ticketAndView) throws IOException {
        int slash = ticketAndView.indexOf('/');
        String user = tickets.get(slash < 0 ? ticketAndView : ticketAndView.substring(0, slash));
        if (user == null) {
            send(exchange, 401, "text/plain; charset=utf-8", "Unknown ticket");
            return;
        }
        String view = escape(ticketAndView.substring(slash + 1));
        send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + view + "</title></head><body><h1>"
                + view + "</h1><p>Signed in as " + escape(user) + "</p></body></html>");
    }
}
