// Stand-in for the analytics collection server: not the real service. It listens on 127.0.0.1,
// takes POST /collect, keeps each hit's form fields in the order they came and answers with the
// status it is told (200 unless set). Point QueueSender at it with the system property
// gamecard.analytics.url set to getUrl().
package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HitCollector implements AutoCloseable {

    private final HttpServer server;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private volatile int status = 200;

    public HitCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/collect", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> fields = parseForm(readAll(exchange.getRequestBody()));
                synchronized (hits) {
                    hits.add(fields);
                }
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Every hit received, whatever it was answered, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
