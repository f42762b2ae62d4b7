// Stand-in for the app's backend, which can't be had here: a small HTTP server (JDK only) that keeps
// members in memory (wallet balance, saved card) and answers the calls that the app makes.
// Start it with `java stubs/backend/StubBackend.java`; tests start it in-process with start(PORT).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StubBackend {
    public static final int PORT = 18765;

    private final Map<String, Double> balances = new HashMap<>();
    private final Set<String> savedCards = new HashSet<>();

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Stub backend on http://localhost:" + PORT + "/");
    }

    public static HttpServer start(int port) throws IOException {
        StubBackend backend = new StubBackend();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/pay")) {
            String result = pay(parse(exchange.getRequestURI().getRawQuery()));
            exchange.getResponseHeaders().set("Location", base + "return?" + result.replace(" ", "%20"));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer(parse(form), base).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private String answer(Map<String, String> form, String base) {
        String type = form.getOrDefault("type", "");
        String member = form.getOrDefault(type.equals("addMoneyUserWalletMpesaFlutterWave") ? "iMemberId" : "iUserId", "");
        if (member.isBlank()) {
            return reply("0", quote("No member id was given."));
        }
        String page = base + "pay?member=" + URLEncoder.encode(member, StandardCharsets.UTF_8);
        switch (type) {
            case "GenerateCustomer":
                return reply("1", quote(page));
            case "addMoneyUserWalletMpesaFlutterWave":
                String amount = form.getOrDefault("fAmount", "");
                return amount(amount) > 0 ? reply("1", quote(page + "&amount=" + amount))
                        : reply("0", quote("Enter an amount above zero."));
            case "getDetail":
                return reply("1", "{\"iUserId\":" + quote(member) + ",\"walletBalance\":"
                        + balances.getOrDefault(member, 0.0) + ",\"cardSaved\":" + savedCards.contains(member) + "}");
            default:
                return reply("0", quote("Unknown request type."));
        }
    }

    private String pay(Map<String, String> query) {
        String member = query.getOrDefault("member", "");
        String amount = query.get("amount");
        double value = amount == null ? 0 : amount(amount);
        if (member.isBlank()) {
            return "success=0&message=No member id was given";
        } else if (amount == null) {
            savedCards.add(member);
            return "success=1&message=Your card is saved";
        } else if (value > 0) {
            balances.merge(member, value, Double::sum);
            return "success=1&message=" + amount + " is credited into your wallet";
        }
        return "success=0&message=Enter an amount above zero";
    }

    private static double amount(String text) {
        try {
            double value = Double.parseDouble(text);
            return value > 0 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String reply(String action, String messageJson) {
        return "{\"Action\":\"" + action + "\",\"message\":" + messageJson + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
