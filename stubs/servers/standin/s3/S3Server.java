/*
 * Stand-in for the S3 bucket and the Cognito identity pool the app's uploads go through: a small
 * working replacement on 127.0.0.1, written from the app's callers (utils/AwsClients,
 * domain/transfer/EventTransferManager, utils/logging/FileLogger) and what the AWS SDK's
 * TransferUtility and CognitoCachingCredentialsProvider send. It keeps the objects PUT to it
 * (single PUT, aws-chunked or plain, and multipart uploads) and answers GET/HEAD (with Range) and
 * DELETE from them; the Cognito calls (GetId, GetCredentialsForIdentity) get generated ids and keys
 * so the SDK can sign. Signatures are not checked. Path-style addressing: /bucket/key.
 */
package standin.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers S3 and Cognito calls from in-memory maps that all request threads share. start() binds a
 * free local port, url() gives the endpoint, and get/put let callers read or seed objects
 * directly. Unlike S3, no bucket has to exist: any first path segment is accepted as a bucket.
 */
public final class S3Server {

    private final HttpServer server;
    /** "bucket/key" to the bytes stored. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id to its parts by number. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** identity id to the access key last issued for it. */
    private final Map<String, String> identities = new ConcurrentHashMap<>();

    private S3Server(HttpServer server) {
        this.server = server;
    }

    public static S3Server start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            S3Server s3 = new S3Server(http);
            http.createContext("/", s3::handle);
            http.start();
            return s3;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Stores an object as another client's PUT would. */
    public void put(String bucket, String key, byte[] data) {
        objects.put(bucket + "/" + key, data);
    }

    public Map<String, String> identities() {
        return identities;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
                cognito(exchange, target.substring(target.indexOf('.') + 1), body(exchange));
            } else {
                s3(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "application/xml", error("InternalError", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- Cognito identity (JSON 1.1) ----

    private void cognito(HttpExchange exchange, String action, byte[] request) throws IOException {
        String json = new String(request, StandardCharsets.UTF_8);
        String out;
        if (action.equals("GetId")) {
            String pool = field(json, "IdentityPoolId");
            // Unlike Cognito, any pool id is accepted here, and a request with no pool id still
            // gets an identity, in region us-west-2.
            String region = pool == null ? "us-west-2" : pool.substring(0, pool.indexOf(':'));
            String id = region + ":" + UUID.randomUUID();
            identities.put(id, "");
            out = "{\"IdentityId\":\"" + id + "\"}";
        } else if (action.equals("GetCredentialsForIdentity")) {
            String id = field(json, "IdentityId");
            if (id == null || !identities.containsKey(id)) {
                sendJson(exchange, 400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity '" + id + "' not found.\"}");
                return;
            }
            String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
            identities.put(id, accessKey);
            long expires = System.currentTimeMillis() / 1000 + 3600;
            out = "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"" + accessKey
                    + "\",\"SecretKey\":\"" + UUID.randomUUID() + "\",\"SessionToken\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":" + expires + "}}";
        } else {
            sendJson(exchange, 400, "{\"__type\":\"UnknownOperationException\",\"message\":\"" + action + "\"}");
            return;
        }
        sendJson(exchange, 200, out);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // ---- S3 (path style) ----

    private void s3(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // A path without a key, such as GET /bucket, gets 400 here, where S3 would list the bucket
        // or act on the bucket itself.
        if (!path.contains("/")) {
            send(exchange, 400, "application/xml", error("InvalidRequest", "no key in " + path));
            return;
        }
        String uploadId = query.get("uploadId");
        switch (method) {
            case "PUT":
                byte[] data = payload(exchange);
                if (uploadId != null) {
                    TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
                    if (parts == null) {
                        send(exchange, 404, "application/xml", error("NoSuchUpload", uploadId));
                        return;
                    }
                    parts.put(Integer.parseInt(query.get("partNumber")), data);
                } else {
                    objects.put(path, data);
                }
                exchange.getResponseHeaders().set("ETag", etag(data));
                send(exchange, 200, null, new byte[0]);
                return;
            case "POST":
                // The CompleteMultipartUpload part list is read and ignored, and every uploaded
                // part is joined in part-number order. S3 uses only the listed parts and rejects
                // unknown parts or mismatched ETags.
                body(exchange);
                if (query.containsKey("uploads")) {
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, new TreeMap<>());
                    send(exchange, 200, "application/xml", xml("InitiateMultipartUploadResult",
                            tag("Bucket", bucket(path)) + tag("Key", key(path)) + tag("UploadId", id)));
                } else if (uploadId != null && uploads.containsKey(uploadId)) {
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    for (byte[] part : uploads.remove(uploadId).values()) {
                        whole.write(part);
                    }
                    byte[] all = whole.toByteArray();
                    objects.put(path, all);
                    // The ETag is the MD5 of the whole object, while S3 gives a multipart object
                    // an ETag with a part-count suffix such as -3.
                    send(exchange, 200, "application/xml", xml("CompleteMultipartUploadResult",
                            tag("Location", url() + "/" + path) + tag("Bucket", bucket(path))
                                    + tag("Key", key(path)) + tag("ETag", etag(all))));
                } else {
                    send(exchange, 404, "application/xml", error("NoSuchUpload", String.valueOf(uploadId)));
                }
                return;
            case "DELETE":
                // Aborting an unknown upload id still answers 204, where S3 answers 404
                // NoSuchUpload.
                if (uploadId != null) {
                    uploads.remove(uploadId);
                } else {
                    objects.remove(path);
                }
                send(exchange, 204, null, null);
                return;
            case "GET":
            case "HEAD":
                byte[] stored = objects.get(path);
                if (stored == null) {
                    send(exchange, 404, "application/xml", method.equals("HEAD") ? null : error("NoSuchKey", key(path)));
                    return;
                }
                int from = 0;
                int to = stored.length - 1;
                int status = 200;
                String range = exchange.getRequestHeaders().getFirst("Range");
                Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                if (m != null && m.matches()) {
                    from = m.group(1).isEmpty() ? Math.max(0, stored.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
                    if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) {
                        to = Math.min(to, Integer.parseInt(m.group(2)));
                    }
                    status = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + stored.length);
                }
                // A range start past the object's end makes copyOfRange throw, which gives 500
                // InternalError rather than S3's 416 InvalidRange.
                byte[] slice = java.util.Arrays.copyOfRange(stored, from, Math.max(from, to + 1));
                exchange.getResponseHeaders().set("ETag", etag(stored));
                // Last-Modified is the time of this request, not the time of the upload as in S3.
                exchange.getResponseHeaders().set("Last-Modified", httpDate(new Date()));
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Type", "binary/octet-stream");
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(stored.length));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                send(exchange, status, "binary/octet-stream", slice);
                return;
            default:
                send(exchange, 405, "application/xml", error("MethodNotAllowed", method));
        }
    }

    /** The object's bytes: a body sent as aws-chunked (streaming V4 signing) is decoded. */
    private static byte[] payload(HttpExchange exchange) throws IOException {
        byte[] raw = body(exchange);
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha == null || !sha.startsWith("STREAMING")) && (encoding == null || !encoding.contains("aws-chunked"))) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = indexOf(raw, pos);
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(raw, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return data.length;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String bucket(String path) {
        return path.substring(0, path.indexOf('/'));
    }

    private static String key(String path) {
        return path.substring(path.indexOf('/') + 1);
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static byte[] xml(String root, String inner) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root
                + " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + inner + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error>" + tag("Code", code)
                + tag("Message", message) + "</Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/x-amz-json-1.1", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
