/*
 * Stand-in for the payment gateway server, which can't be had here; for tests and the example only.
 * It knows one merchant, checks the HMAC signatures that the SDK sends, keeps its transactions in
 * memory, and counts a transaction as paid only when a test's own call marks it so.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class GatewayStandIn {

    private final String gatewayId, secretKey;
    private final HttpServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    //starts on 127.0.0.1, on a free port
    public GatewayStandIn(String gatewayId, String secretKey) throws IOException {
        this.gatewayId = gatewayId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/gateway/v2.0", this::handle);
        server.start();
    }

    public String url() {
        return base() + "/api/gateway/v2.0";
    }

    //the URLs that the secure page sends the WebView back to
    public String successUrl(String transactionId) {
        return base() + "/return?status=success&transactionId=" + transactionId;
    }

    public String cancelUrl() {
        return base() + "/return?status=cancel";
    }

    //the customer paid on the secure page
    public void markPaid(String transactionId) {
        paid.add(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> answer;
        try {
            answer = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            answer = refusal("Malformed request: " + e.getMessage());
        }
        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, String> answer(JSONObject request) throws Exception {
        String action = request.optString("action");
        if (!action.equals("capture") && !action.equals("status")) {
            return refusal("Unknown action.");
        }
        if (!gatewayId.equals(request.optString("gatewayId"))) {
            return refusal("Unknown gateway Id.");
        }
        String idField = action.equals("capture") ? "referenceId" : "transactionId";
        String amount = new BigDecimal(request.getString("amount")).setScale(2, RoundingMode.HALF_DOWN).toString();
        String input = "gatewayId=" + gatewayId + ",amount=" + amount + "," + idField + "=" + request.optString(idField);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(request.optString("signature").trim())) {
            return refusal("Invalid signature.");
        }
        if (action.equals("capture")) {
            String transactionId = UUID.randomUUID().toString();
            orders.put(transactionId, request);
            return Map.of("status", "success", "transactionId", transactionId,
                    "secureUrl", base() + "/pay?transactionId=" + transactionId);
        }
        String transactionId = request.getString("transactionId");
        JSONObject order = orders.get(transactionId);
        if (order == null) {
            return refusal("Unknown transaction.");
        }
        if (!paid.contains(transactionId)) {
            return refusal("Transaction is not paid.");
        }
        return Map.of("status", "success", "transactionId", transactionId, "amount", order.getString("amount"),
                "currency", order.getString("currency"), "referenceId", order.getString("referenceId"));
    }

    private static Map<String, String> refusal(String reason) {
        return Map.of("status", "error", "reason", reason);
    }
}
