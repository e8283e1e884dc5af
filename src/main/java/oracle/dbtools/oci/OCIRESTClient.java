/*
 * Builds one signed HTTP request per call from an OCIRequest. It collects the headers to sign in a
 * fixed order, signs their text with the RSA key, sets them and the authorization header on the
 * message, and sends it through the instance's client. getBytes and getString build on
 * getResponse, check the status and read the body; getResponse alone hands back an open response.
 */
package oracle.dbtools.oci;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;

/**
 * Sends requests signed as OCI's API expects: an HTTP Signature (version 1, rsa-sha256) over date,
 * (request-target) and host, and for PUT and POST also content-length, content-type and
 * x-content-sha256. One HTTP client for each instance, left open, so a response can still be read
 * after a later request.
 */
public class OCIRESTClient {

    private final String keyId;
    private final PrivateKey key;
    /**
     * HttpClients.createSystem takes its settings, such as proxies, from system properties.
     */
    private final CloseableHttpClient http = HttpClients.createSystem();

    OCIRESTClient(String keyId, PrivateKey key) {
        this.keyId = keyId;
        this.key = key;
    }

    @SuppressWarnings("deprecation")
    public CloseableHttpResponse getResponse(OCIRequest request) throws IOException, GeneralSecurityException {
        // The method is sent upper case, but signed lower case inside (request-target).
        String method = request.method.toUpperCase(Locale.ROOT);
        BasicClassicHttpRequest message = new BasicClassicHttpRequest(method, URI.create("https://" + request.host + request.target));
        // Insertion order matters, because the signing string and the headers list in
        // authorization both follow it.
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        signed.put("(request-target)", method.toLowerCase(Locale.ROOT) + " " + request.target);
        signed.put("host", request.host);
        if (method.equals("PUT") || method.equals("POST")) {
            // A text body wins over a file; with neither, an empty body is signed and sent.
            byte[] content = request.body != null ? request.body.getBytes(StandardCharsets.UTF_8)
                    : request.bodyFile != null ? Files.readAllBytes(request.bodyFile.toPath()) : new byte[0];
            signed.put("content-length", String.valueOf(content.length));
            signed.put("content-type", request.contentType != null ? request.contentType : "application/octet-stream");
            signed.put("x-content-sha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content)));
            // The entity gets no content type, so the signed content-type header is the one that
            // is sent.
            message.setEntity(new ByteArrayEntity(content, null));
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // Each entry becomes "name: value", and the entries are joined by newlines with none at
        // the end.
        signature.update(String.join("\n", signed.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).toList())
                .getBytes(StandardCharsets.UTF_8));
        signed.forEach((name, value) -> {
            // the client itself sends host and content-length
            if (!name.equals("(request-target)") && !name.equals("host") && !name.equals("content-length"))
                message.setHeader(name, value);
        });
        message.setHeader("authorization", "Signature version=\"1\",keyId=\"" + keyId + "\",algorithm=\"rsa-sha256\",headers=\""
                + String.join(" ", signed.keySet()) + "\",signature=\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"");
        // The response is returned open; callers close it, as getBytes does.
        return http.execute(message);
    }

    /** The body as text; an IOException naming the status for an answer outside 2xx. */
    public String getString(OCIRequest request) throws IOException, GeneralSecurityException, ParseException {
        return new String(getBytes(request), StandardCharsets.UTF_8);
    }

    public byte[] getBytes(OCIRequest request) throws IOException, GeneralSecurityException {
        try (CloseableHttpResponse response = getResponse(request)) {
            // Integer division checks the status class: 204/100 is 2 and passes, while 404 gives 4
            // and throws "404" with the reason phrase.
            if (response.getCode() / 100 != 2)
                throw new IOException(response.getCode() + " " + response.getReasonPhrase());
            // A response without an entity reads as an empty array.
            return response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        }
    }
}
