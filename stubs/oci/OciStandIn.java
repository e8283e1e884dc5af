// Stand-in for the OCI cloud (identity, object storage, Database Tools, secrets, database): a small
// HTTPS server for tests and tries on this machine, run by start.sh beside it. It checks each
// request's signature with public.pem over the headers that its Authorization names (401 when it
// doesn't verify), and keeps resources as files under a data folder, one file for each host and path
// (query included): GET answers the file (a folder's own resource is its index.json), PUT stores the
// body, DELETE removes the file, POST to a folder answers a zip of that folder's files.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The main method loads the TLS key store and the RSA public key into static fields before the
 * server starts, so handler threads only read them after they are set. Each request then goes
 * through handle, which reads the body, calls verified, and maps the host and target to a path
 * under the data folder. The method and whether that path is a folder pick the answer.
 */
public class OciStandIn {

    private static Path data;
    private static PublicKey publicKey;

    /** Arguments: the server's PKCS12 key store (password changeit), the public key PEM, the data folder. */
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        String pem = Files.readString(Path.of(args[1])).replaceAll("-----[^-]*-----", "");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        data = Path.of(args[2]).toAbsolutePath();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", OciStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if (!verified(exchange)) {
                send(exchange, 401, "{\"code\":\"NotAuthenticated\",\"message\":\"The signature does not verify\"}");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            Path file = data.resolve(host + target(exchange)).normalize();
            if (!file.startsWith(data)) {
                send(exchange, 404, "{\"code\":\"NotFound\"}");
            } else if (method.equals("POST") && Files.isDirectory(file)) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.list(file)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        out.putNextEntry(new ZipEntry(f.getFileName().toString()));
                        out.write(Files.readAllBytes(f));
                    }
                }
                send(exchange, 200, zip.toByteArray());
            } else {
                if (Files.isDirectory(file))
                    file = file.resolve("index.json");
                if (method.equals("PUT")) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    send(exchange, 200, new byte[0]);
                } else if (!Files.isRegularFile(file)) {
                    send(exchange, 404, "{\"code\":\"NotAuthorizedOrNotFound\",\"message\":\"" + host + target(exchange) + " not found\"}");
                } else if (method.equals("DELETE")) {
                    Files.delete(file);
                    send(exchange, 204, (byte[]) null);
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String target(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
    }

    /** The signing string rebuilt from the headers that the Authorization names, checked with the public key. */
    private static boolean verified(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null)
            return false;
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find())
            fields.put(m.group(1), m.group(2));
        // Only the headers and signature fields are used, so keyId is ignored and one key checks
        // every request, and the date is never compared with the clock. OCI, by contrast, picks
        // the key by keyId and rejects a request whose date is too far off.
        if (!fields.containsKey("headers") || !fields.containsKey("signature"))
            return false;
        StringBuilder signing = new StringBuilder();
        for (String header : fields.get("headers").split(" ")) {
            String value = header.equals("(request-target)") ? exchange.getRequestMethod().toLowerCase() + " " + target(exchange)
                    : exchange.getRequestHeaders().getFirst(header);
            signing.append(signing.length() == 0 ? "" : "\n").append(header).append(": ").append(value);
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(signing.toString().getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(fields.get("signature")));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            exchange.getResponseHeaders().set("Content-Type",
                    text.startsWith("{") || text.startsWith("[") ? "application/json" : "application/octet-stream");
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
    }
}
