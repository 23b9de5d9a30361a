// Stand-in for a Wi-Fi dashcam (a plain stand-in device on loopback); see the class comment.
package standin.dashcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a Wi-Fi dashcam: a plain stand-in device on 127.0.0.1 (free port), written from the
 * app's callers (the camera types under camera/dashcam and CameraWifiUtils). It answers the
 * Novatek-style commands ({@code GET /?custom=1&cmd=N[&par=P|&str=S]}) of its model with a
 * {@code <Function>} reply, lists the clips it holds per folder as an HTML table, and serves each
 * clip as video/mp4 with Range (206). Its SD-card state, clock and clip set are set by whoever
 * starts it; the commands change them as a camera would (clock set, format, recording).
 */
public final class DashcamServer {

    /** A camera model: its folders (normal, event), file-name stamp, event-file suffix, extension. */
    public enum Model {
        YI("/YICARCAM/MOVIE", "/YICARCAM/EMR", "yyyy_MMdd_HHmmss", "", ".MP4", true),
        VIOFO_WR1("/DCIM/MOVIE", "/DCIM/MOVIE/RO", "yyyy_MMdd_HHmmss", "", ".MOV", false),
        VIOFO_A129("/DCIM/MOVIE", "/DCIM/MOVIE/RO", "yyyy_MMdd_HHmmss", "F", ".MP4", false),
        INNOVV("/INNOVV_K2/VIDEO", "/INNOVV_K2/VIDEO", "yyyy_MMdd_HHmmss", "F", ".MP4", false),
        NIPPON_SL18("/CARDV/MOVIE/FRONT", "/CARDV/LOCK", "yyyyMMdd_HHmmss", "A", ".MP4", false),
        NIPPON_DL18("/CARDV/MOVIE", "/CARDV/MOVIE/RO", "yyyy_MMdd_HHmmss", "A", ".MP4", false);

        final String movieDir;
        final String eventDir;
        final String stamp;
        final String eventSuffix;
        final String ext;
        final boolean yi;

        Model(String movieDir, String eventDir, String stamp, String eventSuffix, String ext, boolean yi) {
            this.movieDir = movieDir;
            this.eventDir = eventDir;
            this.stamp = stamp;
            this.eventSuffix = eventSuffix;
            this.ext = ext;
            this.yi = yi;
        }
    }

    /** One clip on the card: its folder, name, the camera time its writing ended, its bytes. */
    public static final class Clip {
        public final String dir;
        public final String name;
        public final Date end;
        public final byte[] data;

        Clip(String dir, String name, Date end, byte[] data) {
            this.dir = dir;
            this.name = name;
            this.end = end;
            this.data = data;
        }

        public String path() {
            return dir + "/" + name;
        }
    }

    private final HttpServer server;
    private final Model model;
    private final List<Clip> clips = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<String> commands = new ArrayList<>();
    private int sdCard = 1;            // 0 removed, 1 inserted, 2 locked (cmd 3024 value)
    private long clockOffset;          // camera clock minus the host clock, ms
    private boolean recording = true;
    private int clipCounter;

    public DashcamServer(Model model) throws IOException {
        this.model = model;
        settings.put("2003", "1");     // segment length setting index, listed by cmd 3014
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's camera-address setting must point at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setSdCard(int state) {
        sdCard = state;
    }

    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** Camera clock minus host clock, in ms (changes when the app sets the clock). */
    public synchronized long clockOffset() {
        return clockOffset;
    }

    public synchronized void setSetting(String cmd, String value) {
        settings.put(cmd, value);
    }

    public synchronized void removeSetting(String cmd) {
        settings.remove(cmd);
    }

    /** The commands received, e.g. "3005&str=2026-12-16", in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized List<Clip> clips() {
        return new ArrayList<>(clips);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** Records a clip that started at {@code start} (camera clock) and ran {@code seconds}. */
    public synchronized Clip record(Date start, int seconds, boolean event, byte[] data) {
        clipCounter++;
        String stamp = new SimpleDateFormat(model.stamp, Locale.US).format(start);
        String name = stamp + "_" + String.format(Locale.US, "%06d", clipCounter) + (event ? model.eventSuffix : "") + model.ext;
        Clip clip = new Clip(event ? model.eventDir : model.movieDir, name, new Date(start.getTime() + seconds * 1000L), data);
        clips.add(clip);
        return clip;
    }

    /** Deletes a clip from the card (the camera's loop recording writes over its oldest clips). */
    public synchronized void delete(Clip clip) {
        clips.remove(clip);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && query.contains("custom=1")) {
                send(exchange, 200, "text/html", command(query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Clip clip = find(path);
            if (clip != null) {
                serveClip(exchange, clip);
            } else if (path.equals(model.movieDir) || path.equals(model.eventDir)) {
                send(exchange, 200, "text/html", listing(path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String command(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String cmd = params.get("cmd");
        String par = params.get("par");
        String str = params.get("str");
        commands.add(cmd + (par != null ? "&par=" + par : "") + (str != null ? "&str=" + str : ""));
        boolean yiCmd = "8001".equals(cmd) || "8002".equals(cmd) || "3001".equals(cmd) || "3034".equals(cmd);
        boolean otherCmd = "3005".equals(cmd) || "3006".equals(cmd) || "2001".equals(cmd) || "3014".equals(cmd);
        if (cmd == null || (model.yi ? otherCmd : yiCmd) || !(yiCmd || otherCmd || "3010".equals(cmd) || "3024".equals(cmd))) {
            return function(cmd, "-256", null);
        }
        switch (cmd) {
            case "3024":
                return function(cmd, "0", String.valueOf(sdCard));
            case "3014": {
                StringBuilder all = new StringBuilder("<Function>");
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    all.append("<Cmd>").append(e.getKey()).append("</Cmd><Status>").append(e.getValue()).append("</Status>");
                }
                return all.append("</Function>").toString();
            }
            case "3005":
                return function(cmd, setClock(str, "yyyy-MM-dd", "HH:mm:ss", true) ? "0" : "-1", null);
            case "3006":
                return function(cmd, setClock(str, "HH:mm:ss", "yyyy-MM-dd", false) ? "0" : "-1", null);
            case "3034":
                return function(cmd, setClock(str, "yyyy-MM-dd_HH:mm:ss", null, true) ? "0" : "-1", null);
            case "3010":
                if (sdCard != 1) {
                    return function(cmd, "-1", null);
                }
                clips.clear();
                recording = false;
                return function(cmd, "0", null);
            case "2001":
                recording = "1".equals(par);
                return function(cmd, "0", null);
            default: // 8001 session start, 8002 session end, 3001 mode switch
                return function(cmd, "0", null);
        }
    }

    /** Sets the camera's date or time from a set command, keeping the other part of its clock. */
    private boolean setClock(String text, String pattern, String keepPattern, boolean datePart) {
        try {
            Date cameraNow = new Date(System.currentTimeMillis() + clockOffset);
            String full = text;
            String fullPattern = pattern;
            if (keepPattern != null) {
                String kept = new SimpleDateFormat(keepPattern, Locale.US).format(cameraNow);
                full = datePart ? text + " " + kept : kept + " " + text;
                fullPattern = datePart ? pattern + " " + keepPattern : keepPattern + " " + pattern;
            }
            Date set = new SimpleDateFormat(fullPattern, Locale.US).parse(full);
            clockOffset = set.getTime() - System.currentTimeMillis();
            return true;
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    private static String function(String cmd, String status, String value) {
        return "<Function><Cmd>" + cmd + "</Cmd><Status>" + status + "</Status>"
                + (value != null ? "<Value>" + value + "</Value>" : "") + "</Function>";
    }

    private synchronized Clip find(String path) {
        for (Clip clip : clips) {
            if (clip.path().equals(path)) {
                return clip;
            }
        }
        return null;
    }

    /** The folder page: a row per subfolder (name, time) and per clip (name, end time, size). */
    private synchronized String listing(String dir) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        StringBuilder html = new StringBuilder("<html><body><table>");
        html.append("<tr><th>Name</th><th>Date</th><th>Size</th></tr>");
        html.append("<tr><td colspan=\"3\"><a href=\"..\">Parent directory</a></td></tr>");
        if (model.eventDir.startsWith(dir + "/")) {
            String folder = model.eventDir.substring(dir.length() + 1);
            html.append("<tr><td><a href=\"").append(model.eventDir).append("\">").append(folder).append("</a></td>")
                    .append("<td>").append(time.format(new Date(System.currentTimeMillis() + clockOffset))).append("</td><td></td></tr>");
        }
        for (Clip clip : clips) {
            if (clip.dir.equals(dir)) {
                html.append("<tr><td><a href=\"").append(clip.path()).append("\">").append(clip.name).append("</a></td>")
                        .append("<td>").append(time.format(clip.end)).append("</td>")
                        .append("<td>").append(String.format(Locale.US, "%.3f KB", clip.data.length / 1000.0)).append("</td></tr>");
            }
        }
        return html.append("</table></body></html>").toString();
    }

    private static void serveClip(HttpExchange exchange, Clip clip) throws IOException {
        byte[] data = clip.data;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int from = bounds[0].isEmpty() ? data.length - Integer.parseInt(bounds[1]) : Integer.parseInt(bounds[0]);
            int to = bounds[0].isEmpty() || bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            if (from < 0 || from >= data.length || to < from) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            send(exchange, 206, "video/mp4", part);
        } else {
            send(exchange, 200, "video/mp4", data);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
