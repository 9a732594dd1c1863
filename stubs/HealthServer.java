/*
 * A stand-in for the vendor's health server, which can't be had: a small JDK-only HTTP server on
 * 127.0.0.1 that answers the SDK's requests under /glass-v2/pillowSdk/ from what it was sent. It is
 * not the vendor's server and computes no real sleep analysis.
 *
 * Start it from code (HealthServer.start(port), 0 for a free port) or alone:
 *     java stubs/HealthServer.java PORT
 * and point the SDK at baseUrl() with the system property pillowsdk.server.url.
 *
 * The pillow's data (data.txt in the uploaded zip, hex) is read as: 4 bytes, the night's start in
 * seconds (UTC, low byte first), then one byte a minute, the heart rate (0: off the bed).
 * Timestamps in the replies are milliseconds, as AppUtils.getDateTimestampLong gives them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HealthServer {
    private static final String BASE = "/glass-v2/";
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The nights uploaded, by period id. */
    private final Map<String, Night> nights = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HealthServer server = start(Integer.parseInt(args[0]));
        System.out.println("health server stand-in at " + server.baseUrl());
    }

    public static HealthServer start(int port) throws IOException {
        return new HealthServer(port);
    }

    private HealthServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE + "pillowSdk/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String text = new String(body, StandardCharsets.UTF_8);
        String reply;
        switch (endpoint) {
            case "authorize":
                reply = authorize(field(text, "appId"), field(text, "appSecret"));
                break;
            case "uploadPillowData":
                reply = upload(exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
                break;
            case "getHearRate":
                reply = heartRate(field(text, "token"), field(text, "periodId"));
                break;
            case "getPillowDataList":
                reply = list(field(text, "auth"), strings(text, "periodIds"));
                break;
            case "getSleepDetail":
                String periodId = field(text, "periodId");
                reply = periodId != null && nights.containsKey(periodId) ? list(field(text, "token"), List.of(periodId)) : "{\"code\":0}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String authorize(String appId, String appSecret) {
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            return "{\"code\":0}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return "{\"code\":1,\"data\":" + quote(token) + "}";
    }

    private String upload(String query, String contentType, byte[] body) {
        String user = query != null && query.startsWith("userid=") ? query.substring(7) : "";
        byte[] samples = readData(contentType, body);
        if (samples == null || samples.length <= 4) {
            return "{\"code\":0}";
        }
        Night night = new Night(user, samples);
        nights.put(night.periodId, night);
        return "{\"code\":1,\"data\":[{\"periodId\":" + quote(night.periodId) + "}]}";
    }

    private String heartRate(String token, String periodId) {
        Night night = periodId == null ? null : nights.get(periodId);
        if (!tokens.contains(token) || night == null) {
            return "{\"code\":0}";
        }
        List<String> rr = new ArrayList<>();
        for (int rate : night.rates) {
            if (rate > 0) {
                rr.add(quote(String.valueOf(60000 / rate)));
            }
        }
        return "{\"code\":1,\"data\":{\"periodId\":" + quote(periodId) + ",\"start\":" + quote(String.valueOf(night.start))
                + ",\"end\":" + quote(String.valueOf(night.end)) + ",\"rr\":" + rr + "}}";
    }

    private String list(String token, List<String> periodIds) {
        if (!tokens.contains(token)) {
            return "{\"code\":0}";
        }
        List<String> records = new ArrayList<>();
        for (String periodId : periodIds) {
            Night night = nights.get(periodId);
            if (night != null) {
                records.add(night.toJson());
            }
        }
        return "{\"code\":1,\"data\":" + records + "}";
    }

    /** The bytes that data.txt in the multipart body's zip holds in hex, or null. */
    private static byte[] readData(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        if (start < 4 || end < 0) {
            return null;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, end - start))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("data.txt")) {
                    String hex = new String(zip.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("\\s", "");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int i = 0; i + 1 < hex.length(); i += 2) {
                        bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
                    }
                    return bytes.toByteArray();
                }
            }
        } catch (NumberFormatException | IOException e) {
            return null;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A string member of a flat JSON object, \\u escapes read; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unescape(m.group(1)) : null;
    }

    /** The strings of an array member of a JSON object. */
    private static List<String> strings(String json, String name) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (m.find()) {
            Matcher item = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
            while (item.find()) {
                values.add(unescape(item.group(1)));
            }
        }
        return values;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'u') {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One uploaded night and the record derived from its samples. */
    private static class Night {
        final String user;
        final String periodId;
        final long start;
        final long end;
        final int[] rates;

        Night(String user, byte[] data) {
            this.user = user;
            long seconds = (data[0] & 0xffL) | (data[1] & 0xffL) << 8 | (data[2] & 0xffL) << 16 | (data[3] & 0xffL) << 24;
            start = seconds * 1000;
            rates = new int[data.length - 4];
            for (int i = 0; i < rates.length; i++) {
                rates[i] = data[i + 4] & 0xff;
            }
            end = start + rates.length * 60000L;
            periodId = user + "_" + seconds;
        }

        /** Stage of a minute by its rate: 0 off the bed, 1 deep, 2 light, 3 REM, 4 awake. */
        private static int stage(int rate) {
            return rate == 0 ? 0 : rate < 55 ? 1 : rate < 65 ? 2 : rate < 75 ? 3 : 4;
        }

        String toJson() {
            int[] minutes = new int[5];
            int enterSleep = -1;
            int awakeCount = 0;
            int tossCount = 0;
            int max = 0;
            int min = 255;
            int sum = 0;
            StringBuilder graph = new StringBuilder();
            for (int i = 0; i < rates.length; i++) {
                int stage = stage(rates[i]);
                minutes[stage]++;
                graph.append(stage);
                if (stage == 1 || stage == 2 || stage == 3) {
                    enterSleep = enterSleep < 0 ? i : enterSleep;
                } else if (stage == 4 && enterSleep >= 0 && stage(rates[i - 1]) != 4) {
                    awakeCount++;
                }
                if (i > 0 && Math.abs(rates[i] - rates[i - 1]) > 10) {
                    tossCount++;
                }
                if (rates[i] > 0) {
                    max = Math.max(max, rates[i]);
                    min = Math.min(min, rates[i]);
                    sum += rates[i];
                }
            }
            int bed = rates.length - minutes[0];
            int sleep = minutes[1] + minutes[2] + minutes[3];
            String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String[][] fields = {
                    {"userId", user}, {"periodId", periodId}, {"date", String.valueOf(start)}, {"utc", "0"},
                    {"deepTime", String.valueOf(minutes[1])}, {"lightTime", String.valueOf(minutes[2])},
                    {"remTime", String.valueOf(minutes[3])}, {"wakeTime", String.valueOf(minutes[4])},
                    {"sleepTime", String.valueOf(sleep)}, {"bedTime", String.valueOf(bed)},
                    {"start", String.valueOf(start)}, {"end", String.valueOf(end)},
                    {"enterSleep", String.valueOf(enterSleep < 0 ? end : start + enterSleep * 60000L)},
                    {"sleepEfficiency", String.valueOf(bed == 0 ? 0 : sleep * 100 / bed)},
                    {"score", String.valueOf(Math.min(100, sleep * 100 / 480))},
                    {"restHr", String.valueOf(bed == 0 ? 0 : min)}, {"maxHr", String.valueOf(max)},
                    {"avgHr", String.valueOf(bed == 0 ? 0 : sum / bed)},
                    {"awakeCount", String.valueOf(awakeCount)}, {"tossCount", String.valueOf(tossCount)},
                    {"isGoalReaching", sleep >= 420 ? "1" : "0"}, {"generate", "1"},
                    {"createTime", now}, {"modifyTime", now}, {"sleepGraph", graph.toString()}};
            StringBuilder json = new StringBuilder("{");
            for (String[] field : fields) {
                json.append(json.length() > 1 ? "," : "").append(quote(field[0])).append(':').append(quote(field[1]));
            }
            return json.append('}').toString();
        }
    }
}
