/*
 * Stand-in for the app's servers (all host names are placeholders): one HTTPS server that the
 * app reaches through its own URLs via a hosts file and a trust store (see start.sh).
 *
 * Run (Java 17 single-file launch, org.json from the android-all jar):
 *   java -cp <android-all.jar> SimServer.java <server.p12> <storepass> <router_private.der>
 *        <sources.json> <uploadDir> [port]
 *
 * Every request is a POST with the form fields of Utilities.packagePayload: payload (Base64 of
 * AES-256/CBC/PKCS7 over gzip(UTF-8 json)), version (1), key and iv (Base64 of RSA/ECB/PKCS1 with
 * the public half of router_private.der, which is res/raw/pub_prod_router), check (hex MD5 of the
 * json). An envelope that does not decrypt or whose MD5 differs gets 400. Only a 200 body is read
 * by the app.
 *
 *   router.example/activate,
 *   router.vendor.example/validate  Licence and registration: always refused, a
 *                                   RegistrationResponse with status_code 16 (key invalid).
 *   router.vendor.example/source    The sim measurement: {"units":"mSv/hr","doseRate":n} at the
 *                                   posted location, from the sources file (see sources.json):
 *                                   background + sum of strength / max(d, minDistanceMeters)^2.
 *   upload.example/sim              Uploads: each decrypted document is stored as one file in
 *                                   uploadDir; answers {"success":true}.
 *
 * Anything else gets 404. Listens on 127.0.0.1 (port 443 unless given).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SimServer {

    private static final double EARTH_RADIUS_METERS = 6371000.0;
    // RegistrationResponse.REGISTRATION_KEY_INVALID; not 32 (not activated), which deactivates.
    private static final int STATUS_KEY_INVALID = 16;

    private final PrivateKey mRouterKey;
    private final JSONObject mSources;
    private final Path mUploadDir;
    private final AtomicLong mUploadCount = new AtomicLong();

    /** Thrown for a request the server rejects with 400. */
    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private SimServer(PrivateKey routerKey, JSONObject sources, Path uploadDir) {
        mRouterKey = routerKey;
        mSources = sources;
        mUploadDir = uploadDir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5 || args.length > 6) {
            System.err.println("usage: SimServer <server.p12> <storepass> <router_private.der>"
                    + " <sources.json> <uploadDir> [port]");
            System.exit(2);
        }
        char[] storePass = args[1].toCharArray();
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 443;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        PrivateKey routerKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[2]))));
        JSONObject sources = new JSONObject(
                new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        Path uploadDir = Paths.get(args[4]);
        Files.createDirectories(uploadDir);

        SimServer sim = new SimServer(routerKey, sources, uploadDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", sim::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("SimServer listening on 127.0.0.1:" + port);
    }

    private static void log(String line) {
        System.out.println(Instant.now() + " " + line);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String target = host + exchange.getRequestURI().getPath();
        int code;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = "POST only";
            } else {
                code = 200;
                switch (target) {
                    case "router.example/activate":
                    case "router.vendor.example/validate":
                        reply = refuse(target, openEnvelope(exchange));
                        break;
                    case "router.vendor.example/source":
                        reply = source(openEnvelope(exchange));
                        break;
                    case "upload.example/sim":
                        reply = upload(openEnvelope(exchange));
                        break;
                    default:
                        code = 404;
                        reply = "no such endpoint: " + target;
                        break;
                }
            }
        } catch (BadRequest e) {
            code = 400;
            reply = e.getMessage();
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        log(target + " -> " + code + " " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the form, decrypts the payload and checks its MD5; returns the json text. */
    private String openEnvelope(HttpExchange exchange) throws Exception {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        for (String field : new String[] {"payload", "version", "key", "iv", "check"}) {
            if (!form.containsKey(field)) {
                throw new BadRequest("missing form field " + field);
            }
        }
        if (!"1".equals(form.get("version"))) {
            throw new BadRequest("unknown envelope version " + form.get("version"));
        }
        String json;
        try {
            // Android's Base64.DEFAULT breaks lines, which the MIME decoder skips.
            Base64.Decoder b64 = Base64.getMimeDecoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mRouterKey);
            byte[] key = rsa.doFinal(b64.decode(form.get("key")));
            byte[] iv = rsa.doFinal(b64.decode(form.get("iv")));
            // PKCS5Padding is the JDK's name for the PKCS7 padding of a 16-byte block cipher.
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] gzipped = aes.doFinal(b64.decode(form.get("payload")));
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
                json = new String(gz.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new BadRequest("envelope does not open: " + e);
        }
        if (!md5Hex(json).equals(form.get("check"))) {
            throw new BadRequest("check does not match the payload's MD5");
        }
        return json;
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** No licence is ever issued: a RegistrationResponse with "key invalid". */
    private String refuse(String target, String json) throws Exception {
        log(target + " request " + json);
        JSONObject reply = new JSONObject();
        reply.put("version", 1);
        reply.put("success", false);
        reply.put("status_code", STATUS_KEY_INVALID);
        reply.put("expires", JSONObject.NULL);
        reply.put("group_id", JSONObject.NULL);
        reply.put("error", "Key invalid: this simulation server issues no licences.");
        reply.put("license", JSONObject.NULL);
        return reply.toString();
    }

    /** The dose rate at the posted location. */
    private String source(String json) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (Exception e) {
            throw new BadRequest("payload is not a JSON object");
        }
        Object location = request.opt("location");
        if (!(location instanceof JSONObject)) {
            throw new BadRequest("no location object");
        }
        Double lat = findCoordinate((JSONObject) location, "latitude", "lat");
        Double lon = findCoordinate((JSONObject) location, "longitude", "lon", "lng", "long");
        if (lat == null || lon == null) {
            throw new BadRequest("no latitude/longitude in location " + location);
        }
        double rate = doseRate(lat, lon);
        log("source at " + lat + "," + lon + " groupId " + request.opt("groupId") + ": " + rate);
        JSONObject reply = new JSONObject();
        reply.put("units", mSources.optString("units", "mSv/hr"));
        reply.put("doseRate", rate);
        return reply.toString();
    }

    /**
     * The first of the keys found as a number or numeric string, in this object or else in the
     * objects nested in it.
     */
    private static Double findCoordinate(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    return Double.parseDouble(((String) value).trim());
                } catch (NumberFormatException ignored) {
                    // not a coordinate
                }
            }
        }
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            Object value = object.opt(it.next());
            if (value instanceof JSONObject) {
                Double found = findCoordinate((JSONObject) value, keys);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** background + sum of strength / max(distance, minDistance)^2. */
    private double doseRate(double lat, double lon) throws Exception {
        double rate = mSources.getDouble("background");
        double minDistance = mSources.getDouble("minDistanceMeters");
        JSONArray sources = mSources.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            double d = Math.max(distanceMeters(lat, lon,
                    source.getDouble("latitude"), source.getDouble("longitude")), minDistance);
            rate += source.getDouble("strength") / (d * d);
        }
        return rate;
    }

    /** Great-circle (haversine) distance. */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Stores the document as one file in the upload folder. */
    private String upload(String json) throws Exception {
        String name = String.format("%d-%04d.json", System.currentTimeMillis(),
                mUploadCount.incrementAndGet());
        Files.write(mUploadDir.resolve(name), json.getBytes(StandardCharsets.UTF_8));
        log("stored upload " + name + " (" + json.length() + " chars)");
        JSONObject reply = new JSONObject();
        reply.put("success", true);
        return reply.toString();
    }
}
