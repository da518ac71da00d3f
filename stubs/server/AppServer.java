// Stand-in for the app's server (not had here): a small HTTPS server on this machine answering
// GET /api/v1/mobile/push-events/{eventId} from the events stored in it, only to a registered
// device's bearer credential and device-session header (401 otherwise, 404 for unknown events).
// Its self-signed certificate for localhost is made at start; the host side trusts it by setting
// HttpsURLConnection's default socket factory to trustingSocketFactory().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AppServer {
    private static final String EVENTS = "/api/v1/mobile/push-events/";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpsServer server;
    private final SSLContext clientContext;
    /** Device session ID to the notification credential that device registered. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, Answer> events = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    private static final class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** The port setting: system property ttalk.server.port, 8443 unless set (0 takes a free port). */
    public static int configuredPort() {
        return Integer.getInteger("ttalk.server.port", 8443);
    }

    public static AppServer start(int port) throws Exception {
        return new AppServer(port);
    }

    private AppServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000L),
                        new Date(now + 86_400_000L), name, pair.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(own, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext(EVENTS, this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getRawPath();
        String credential = devices.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-T-Talk-Device-Session-Id")));
        Answer answer = events.get(path.substring(EVENTS.length()));
        if (!"GET".equals(exchange.getRequestMethod())) answer = new Answer(405, "application/json", "{\"error\":\"method\"}");
        else if (credential == null || !("Bearer " + credential).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            answer = new Answer(401, "application/json", "{\"error\":\"unauthorized\"}");
        else if (answer == null) answer = new Answer(404, "application/json", "{\"error\":\"not found\"}");
        // A 3xx answer's body is where it points.
        if (answer.status >= 300 && answer.status < 400) exchange.getResponseHeaders().set("Location", answer.body);
        else exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        byte[] body = answer.status >= 300 && answer.status < 400 ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** https://localhost:PORT, the origin the app registers for this server. */
    public String origin() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** A socket factory that trusts this server's certificate, for the host side to install. */
    public SSLSocketFactory trustingSocketFactory() {
        return clientContext.getSocketFactory();
    }

    /** Registers a device: its session ID and the notification credential it sent. */
    public void addDevice(String deviceSessionId, String credential) {
        devices.put(deviceSessionId, credential);
    }

    /** Stores an event (its JSON) under its ID. */
    public void putEvent(String eventId, String json) {
        putAnswer(eventId, 200, "application/json", json);
    }

    /** Stores what the event's ID answers: a status, a content type and a body (a 3xx: the Location). */
    public void putAnswer(String eventId, int status, String contentType, String body) {
        events.put(eventId, new Answer(status, contentType, body));
    }

    /** How many requests it has had. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
