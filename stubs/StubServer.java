/*
 * Stand-in for the app's servers, which can't be reached from here: the sign-in gateway
 * (GET /gw/android.php), the member server (POST /gw/index.php) and the database update file
 * (/gw/drugs.sql). It answers on 127.0.0.1 only.
 *
 * Run: java stubs/StubServer.java PORT MEMBERS_FILE DATABASE_FILE
 * The members file holds one member a line: membership number, surname, expiry in Unix seconds,
 * separated by commas. The database file is served as the update.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class StubServer {
    private static final String REFUSAL = "Sorry, that membership number and surname were not recognised.";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(int port, Path members, Path database) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gw/android.php", exchange -> {
            // A name given twice makes the request ambiguous: it is refused.
            Map<String, String> params = new HashMap<>();
            boolean repeated = false;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    repeated |= params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)) != null;
                }
            }
            String expiry = repeated ? null : expiry(members, params.get("memberID"), params.get("surname"));
            reply(exchange, expiry != null ? "<expiry>" + expiry + "</expiry>"
                    : "<invalidpassword>" + REFUSAL + "</invalidpassword>");
        });
        server.createContext("/gw/index.php", exchange -> {
            String expiry = null;
            try {
                Element auth = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
                        .getElementsByTagName("auth").item(0);
                expiry = expiry(members, auth.getAttribute("i"), auth.getAttribute("p"));
            } catch (Exception e) {
                System.err.println("Unreadable sign-in: " + e);
            }
            reply(exchange, expiry != null ? "<expiry ts=\"" + expiry + "\"/>"
                    : "<invalidpassword m=\"" + REFUSAL + "\"/>");
        });
        server.createContext("/gw/drugs.sql", exchange -> {
            byte[] data = Files.readAllBytes(database);
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Files.getLastModifiedTime(database).toInstant().atZone(ZoneOffset.UTC)));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            }
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head) {
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The member's expiry, or null when the number and surname are not on the list. */
    private static String expiry(Path members, String memberId, String surname) throws IOException {
        for (String line : Files.readAllLines(members)) {
            String[] fields = line.split(",");
            if (fields.length == 3 && fields[0].trim().equals(memberId) && fields[1].trim().equalsIgnoreCase(surname)) {
                return fields[2].trim();
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
