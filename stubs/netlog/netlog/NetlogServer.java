/*
 * Stand-in for the Netlog web server, which can't be had here: a small working replacement that
 * answers the three POST endpoints NetView calls under /mo/api/Netlog/ on a free loopback port,
 * computed from the users and stations of the data it is given (stubs/netlog/sample.json).
 * It speaks HTTPS with a self-signed key for 127.0.0.1 that it makes with the JDK's keytool, and
 * has this process trust that key, as a device trusts a real server's certificate authority.
 */
package netlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The constructor starts serving at once, and every request runs through handle. handle strips
 * ROOT, and answer then dispatches on the rest of the path. Every endpoint first goes through
 * login, and the station endpoints then use userStation and newestFirst. The JSON passed in is
 * read on each request and never changed.
 */
public class NetlogServer {
    /**
     * handle cuts exactly this many characters off the request path, so the rest of the path is
     * the endpoint name.
     */
    public static final String ROOT = "/mo/api/Netlog/";
    /** How a record's LogDatum is stored and sent. */
    public static final String LOG_DATUM_FORMAT = "dd.MM.yyyy HH:mm:ss";
    /** How From and To arrive in a request. */
    public static final String RANGE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final JSONObject data;
    private final HttpsServer server;
    /**
     * Static, so every server in one run serves the same certificate.
     */
    private static SSLContext tls;

    public NetlogServer(JSONObject data) throws IOException {
        this.data = data;
        // Port 0 lets the system pick a free port, which getAddress reports. Backlog 0 means the
        // system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final SSLContext context = tls();
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // This replaces the default socket factory for every HttpsURLConnection opened later in
        // this JVM, not only for connections to this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public static NetlogServer load(String path) throws IOException, JSONException {
        return new NetlogServer(new JSONObject(
                new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    /** One key pair and certificate for 127.0.0.1 per run, both served and trusted. */
    private static synchronized SSLContext tls() throws IOException {
        // Built lazily, once per run. The method is synchronized, so two servers started together
        // still share one context.
        if (tls == null) {
            // A fresh temporary directory, so keytool never finds an older keystore at this path.
            final Path store = Files.createTempDirectory("netlog").resolve("netlog.p12");
            final String password = "netlog";
            try {
                final Process keytool = new ProcessBuilder(
                        Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "netlog", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", store.toString(),
                        "-storepass", password, "-keypass", password)
                        .redirectErrorStream(true).redirectOutput(store.resolveSibling("keytool.txt").toFile()).start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool could not make the server's key");
                }
                final KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(store)) {
                    keys.load(in, password.toCharArray());
                }
                final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password.toCharArray());
                final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust store is the same key store, so the self-signed certificate is its own
                // trust anchor.
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                // Wrapped so callers only have to deal with IOException.
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** What a user types as the server address: host:port. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            // A method other than POST, or an unknown name, gives null and so a 404. For those
            // requests the body is never read.
            final JSONObject answer = !"POST".equals(exchange.getRequestMethod()) ? null
                    : answer(exchange.getRequestURI().getPath().substring(ROOT.length()),
                            new JSONObject(read(exchange.getRequestBody())));
            if (answer == null) {
                status = 404;
                body = "Not found";
            } else {
                body = answer.toString();
            }
        } catch (JSONException | ParseException e) {
            // Malformed JSON, missing keys and unparseable dates all end here with 400. So does a
            // user whose Stations list names an id missing from the data, because station throws.
            status = 400;
            body = "Bad request: " + e.getMessage();
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Sends the byte length, not the character count, so non-ASCII messages get a correct
        // Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one request, or null for an unknown endpoint. */
    JSONObject answer(String name, JSONObject request) throws JSONException, ParseException {
        // Only these three endpoint names are served.
        if (!name.equals("netlogUserStationRequest") && !name.equals("netlogRequest")
                && !name.equals("netlogProtocolColumnRequest")) {
            return null;
        }
        final JSONObject user = login(request);
        // A failed login still gets HTTP 200, with IsError true and a message in the body.
        if (user == null) {
            return error("Login failed: wrong user name, password or group");
        }
        final JSONObject answer = new JSONObject().put("IsError", false).put("Message", "");
        if (name.equals("netlogUserStationRequest")) {
            final JSONArray stations = new JSONArray();
            final JSONArray ids = user.getJSONArray("Stations");
            for (int i = 0; i < ids.length(); i++) {
                // Each id listed for the user must exist in Stations, or the whole request fails
                // with 400.
                final JSONObject station = station(ids.getString(i));
                stations.put(new JSONObject()
                        .put("StationId", station.getString("StationId"))
                        .put("DeviceId", station.getString("DeviceId"))
                        .put("StationName", station.getString("StationName"))
                        .put("LoggerName", station.getString("LoggerName")));
            }
            return answer.put("Stations", stations);
        }
        // optString gives an empty string when StationId is missing, which matches no listed id.
        final JSONObject station = userStation(user, request.optString("StationId"));
        // The DeviceId must also match, but only for the protocol column request.
        if (station == null || (name.equals("netlogProtocolColumnRequest")
                && !station.getString("DeviceId").equals(request.optString("DeviceId")))) {
            return error("Unknown station " + request.optString("StationId"));
        }
        // Newest first, so index 0 is the latest record for netlogRequest.
        final List<JSONObject> records = newestFirst(station.getJSONArray("Records"));
        final JSONArray answerRecords = new JSONArray();
        if (name.equals("netlogRequest")) {
            if (!records.isEmpty()) {
                // Only the latest record's Columns are sent. The record-level LogDatum is not
                // added to them.
                answerRecords.put(new JSONObject().put("Columns", records.get(0).getJSONArray("Columns")));
            }
        } else {
            // Locale.ROOT, for example "2026-03-12T08:30:00".
            final SimpleDateFormat range = new SimpleDateFormat(RANGE_FORMAT, Locale.ROOT);
            final Date from = range.parse(request.getString("From"));
            final Date to = range.parse(request.getString("To"));
            final String column = request.getString("ColumnName");
            for (JSONObject record : records) {
                final Date time = logDatum(record);
                final JSONObject value = column(record, column);
                // Both bounds are inclusive: From 08:00 and To 08:30 keep a record at exactly
                // 08:30. Records without the requested column are skipped, and matches stay newest
                // first.
                if (value != null && !time.before(from) && !time.after(to)) {
                    // Each answer record has exactly two columns: LogDatum, built from the
                    // record's own LogDatum string, then the stored column object with all its
                    // fields.
                    answerRecords.put(new JSONObject().put("Columns", new JSONArray()
                            .put(new JSONObject().put("Alias", "LogDatum").put("Value", record.getString("LogDatum")))
                            .put(value)));
                }
            }
        }
        return answer.put("Records", answerRecords);
    }

    /**
     * UserName, GroupName and password must all match. The request carries the MD5 hex of the
     * password, and the digest is compared ignoring case, so uppercase hex also passes.
     */
    private JSONObject login(JSONObject request) throws JSONException {
        final JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            final JSONObject user = users.getJSONObject(i);
            if (user.getString("UserName").equals(request.optString("UserName"))
                    && user.getString("GroupName").equals(request.optString("GroupName"))
                    && md5(user.getString("Password")).equalsIgnoreCase(request.optString("Password"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * Only stations listed for the user are found. Any other id gives null, even if the station
     * exists in the data.
     */
    private JSONObject userStation(JSONObject user, String stationId) throws JSONException {
        final JSONArray ids = user.getJSONArray("Stations");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(stationId)) {
                return station(stationId);
            }
        }
        return null;
    }

    /**
     * Throws rather than returning null, so an id missing from the data becomes a 400 in handle.
     */
    private JSONObject station(String stationId) throws JSONException {
        final JSONArray stations = data.getJSONArray("Stations");
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("StationId").equals(stationId)) {
                return stations.getJSONObject(i);
            }
        }
        throw new JSONException("No station " + stationId + " in the data");
    }

    /**
     * Gives the first column with this alias, or null when there is none.
     */
    private static JSONObject column(JSONObject record, String alias) throws JSONException {
        final JSONArray columns = record.getJSONArray("Columns");
        for (int i = 0; i < columns.length(); i++) {
            if (columns.getJSONObject(i).getString("Alias").equals(alias)) {
                return columns.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(JSONArray records) throws JSONException, ParseException {
        final List<JSONObject> list = new ArrayList<>();
        // Each LogDatum is parsed once before sorting rather than on every comparison, keyed by
        // object identity. One unparseable date fails the whole request.
        final Map<JSONObject, Date> times = new IdentityHashMap<>();
        for (int i = 0; i < records.length(); i++) {
            list.add(records.getJSONObject(i));
            times.put(list.get(i), logDatum(list.get(i)));
        }
        // b is compared to a, so the order is descending. The sort is stable, so records with
        // equal times keep the order they have in the data.
        list.sort((a, b) -> times.get(b).compareTo(times.get(a)));
        return list;
    }

    private static Date logDatum(JSONObject record) throws JSONException, ParseException {
        // A fresh SimpleDateFormat on each call, since instances are not thread-safe. It is
        // lenient by default, so an out-of-range day rolls over into the next month instead of
        // failing.
        return new SimpleDateFormat(LOG_DATUM_FORMAT, Locale.ROOT).parse(record.getString("LogDatum"));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("IsError", true).put("Message", message);
    }

    private static String md5(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive. %032x restores leading zeros that BigInteger
            // drops, so the digest always has 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
