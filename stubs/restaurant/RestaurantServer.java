// Stand-in for the restaurant server, which can't be had here: GET /restaurant/NAME answers
// {"site": ..., "app": ...} from restaurants.properties beside this file (404 for a name it doesn't
// hold), and POST /token keeps and prints each token that the app registers.
// Start: java stubs/restaurant/RestaurantServer.java [port, default 18080]
package restaurant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestaurantServer {
    public static final List<String> tokens = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        Properties restaurants = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/restaurant/restaurants.properties"))) {
            restaurants.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/restaurant/", exchange -> {
            String urls = restaurants.getProperty(exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
            if (urls == null) {
                reply(exchange, 404, "unknown restaurant");
            } else {
                String[] siteAndApp = urls.split(" ");
                reply(exchange, 200, "{\"site\":\"" + siteAndApp[0] + "\",\"app\":\"" + siteAndApp[1] + "\"}");
            }
        });
        server.createContext("/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String param : body.split("&")) {
                if (param.startsWith("token=")) {
                    String token = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8);
                    tokens.add(token);
                    System.out.println("token: " + token);
                }
            }
            reply(exchange, 200, "ok");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("restaurant server on localhost:" + port);
    }
}
