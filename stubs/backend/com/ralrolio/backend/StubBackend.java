package com.ralrolio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's backend, a beacon and ad platform (an ad service, not rebuilt here).
 * HTTPS on 127.0.0.1:443, TLS through Conscrypt, so that it runs inside the Robolectric JVM; the
 * build's hosts file and trust store point the backend's host names at it. A POST is answered
 * with the answer set by {@link #answer}, else the data file of its exact path (data/advert/ID.json),
 * else the file of its route (data/advert.json), else an empty 200. A GET is answered with the
 * data file of its path (an advert's image). Each request is printed and kept.
 */
public class StubBackend {

    /** One request as the backend saw it. */
    public static class Request {
        public final String host, method, path, apiToken, body;

        Request(String host, String method, String path, String apiToken, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.apiToken = apiToken;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " API_TOKEN=" + apiToken + " " + body;
        }
    }

    private final File data;
    private final HttpsServer server;
    private final Map<String, Object[]> answers = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** Starts the backend on the data files of the given folder. */
    public StubBackend(File data) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("test.tls.password").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    /** Starts the backend on the data files of stubs/backend/data. */
    public StubBackend() throws Exception {
        this(new File("stubs/backend/data"));
    }

    /** Answers the POSTs to this path (e.g. "/config/") with this status and body from now on. */
    public synchronized void answer(String path, int status, String body) {
        answers.put(path, new Object[] {status, body});
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestMethod(),
                path, exchange.getRequestHeaders().getFirst("API_TOKEN"), body);
        System.out.println("backend: " + request);
        Object[] answer;
        synchronized (this) {
            requests.add(request);
            answer = answers.get(path);
        }
        int status = 200;
        byte[] out = new byte[0];
        if (answer != null) {
            status = (Integer) answer[0];
            out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        } else {
            String name = path.replaceAll("^/+|/+$", "");
            File file = request.method.equals("GET") ? new File(data, name) : new File(data, name + ".json");
            if (!file.isFile() && name.contains("/")) {
                file = new File(data, name.substring(0, name.lastIndexOf('/')) + ".json");
            }
            if (file.isFile()) {
                out = Files.readAllBytes(file.toPath());
            } else if (request.method.equals("GET")) {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
