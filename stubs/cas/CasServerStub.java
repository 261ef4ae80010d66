/*
 * A stand-in for a CAS server, for trying and testing the service check only: not a CAS server.
 * It issues login tickets with its login form, signs in the one user given on its command line by
 * setting a CASTGC cookie, and expires that cookie on logout.
 *
 * Run: java stubs/cas/CasServerStub.java PORT USERNAME PASSWORD
 */
package cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CAS stand-in: GET and POST /login, GET /logout.
 */
public class CasServerStub {
    /**
     * Login tickets issued with a form and not used yet.
     */
    private final Set<String> loginTickets = ConcurrentHashMap.newKeySet();

    /**
     * The one user that may sign in.
     */
    private final String username;

    /**
     * That user's password.
     */
    private final String password;

    /**
     * Lets only the given user sign in.
     */
    private CasServerStub(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Starts the stand-in on all addresses at the given port, 0 for a free one; the returned
     * server's address tells the port, and stop(0) ends it.
     */
    public static HttpServer start(int port, String username, String password) throws IOException {
        CasServerStub cas = new CasServerStub(username, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/login", cas::login);
        server.createContext("/logout", cas::logout);
        server.start();
        return server;
    }

    /**
     * Starts the stand-in from PORT USERNAME PASSWORD.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println(new StringBuilder("CAS stand-in listening on port ").append(server.getAddress().getPort()));
    }

    /**
     * GET answers the login form; POST signs in when the ticket and credentials hold, else
     * answers the form again with no cookie.
     */
    private void login(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String lt = form.get("lt");
            if (lt != null && this.loginTickets.remove(lt) && "submit".equals(form.get("_eventId"))
                    && this.username.equals(form.get("username")) && this.password.equals(form.get("password"))) {
                exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=TGT-" + UUID.randomUUID() + "; Path=/");
                respond(exchange, "<html><body><p>Log In Successful</p></body></html>");
                return;
            }
        }
        String lt = "LT-" + UUID.randomUUID();
        this.loginTickets.add(lt);
        respond(exchange, new StringBuilder("<html><body><form method=\"post\" action=\"/login\">")
                .append("<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>")
                .append("<input type=\"hidden\" name=\"lt\" value=\"").append(lt).append("\"/>")
                .append("<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/>")
                .append("<input type=\"submit\" value=\"Log In\"/></form></body></html>").toString());
    }

    /**
     * Expires the CASTGC cookie.
     */
    private void logout(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=; Max-Age=0; Path=/");
        respond(exchange, "<html><body><p>Logout Successful</p></body></html>");
    }

    /**
     * Reads a URL-encoded form body.
     */
    private static Map<String, String> parseForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = body.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("ISO-8859-1").split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "ISO-8859-1"), URLDecoder.decode(nameValue[1], "ISO-8859-1"));
            }
        }
        return form;
    }

    /**
     * Answers 200 with the given page.
     */
    private static void respond(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
