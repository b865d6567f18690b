/*
 * Stand-in for the mobile-ticket service (tickets.example), which can't be had here. It answers
 * GET /mobileticket?resort=RESORT&tickcode=CODE with the ticket the resort sold under that code,
 * read from the data file tickets.example/RESORT/CODE.plist, or 404 for a code it never sold.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TicketApi implements StandInServer.Api {
    private final Path tickets;

    public TicketApi(Path tickets) {
        this.tickets = tickets;
    }

    @Override
    public void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String resort = query.get("resort"), code = query.get("tickcode");
        if (!"/mobileticket".equals(path) || resort == null || code == null
                || !resort.matches("[A-Za-z0-9]+") || !code.matches("[A-Za-z0-9]+")) {
            StandInServer.send(exchange, 400, new byte[0]);
            return;
        }
        Path ticket = tickets.resolve(resort).resolve(code + ".plist");
        if (!Files.isRegularFile(ticket)) {
            StandInServer.send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        StandInServer.send(exchange, 200, Files.readAllBytes(ticket));
    }
}
