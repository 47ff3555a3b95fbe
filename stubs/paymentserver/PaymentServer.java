/*
 * Serves dealPay and uploadPayLog on a loopback port the system picks. answer parses each JSON
 * body, passes it to the handler and sends back its text with status 200, or status 400 when
 * parsing or the handler throws a RuntimeException.
 */
package paymentserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the payment SDK's server, on loopback. dealPay answers "ok" when the purchase data
 * parses and the order id is not empty; uploadPayLog keeps the log entry and answers messageCode
 * 10770. The requests that each received are kept, in order.
 */
public class PaymentServer {
    public final List<JSONObject> dealPays = new CopyOnWriteArrayList<>();
    public final List<JSONObject> payLogs = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dealPay", exchange -> answer(exchange, this::dealPay));
        server.createContext("/uploadPayLog", exchange -> answer(exchange, this::uploadPayLog));
        server.start();
    }

    /** The base URL for AppConfig.serverUrl. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String dealPay(JSONObject request) {
        dealPays.add(request);
        JSONObject purchase;
        try {
            purchase = JSON.parseObject(request.getString("purchaseData"));
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (purchase == null) {
            return "purchase data is not valid";
        }
        String orderId = request.getString("orderId");
        return orderId == null || orderId.isEmpty() ? "order id is empty" : "ok";
    }

    private String uploadPayLog(JSONObject request) {
        payLogs.add(request);
        JSONObject answer = new JSONObject();
        answer.put("messageCode", 10770);
        return answer.toJSONString();
    }

    private static void answer(HttpExchange exchange, Function<JSONObject, String> handler) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = handler.apply(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            status = 400;
            answer = "bad request";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
