/*
 * Stand-in cloud: a small replacement for the device cloud that the SDK talks to, which can't be
 * had here. It is not the real service. It serves the HTTP API (bind config and protocol, signed
 * with the app's key), the auth server, the business server and UDP discovery, all on this
 * machine, and answers each frame from what it received. It prints a line for each frame, and
 * takes lines on standard input: "control <json>", "discover" and "drop".
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInCloud {
    static final int TIMESTAMP_ERROR = 100010104;
    static final int SIGN_ERROR = 100010101;
    static final long TIMESTAMP_WINDOW = 5 * 60 * 1000L;

    private final Map<String, String> options = new HashMap<String, String>();
    private final JsonArray protocols;
    private final String host;
    private final List<String> lines = new ArrayList<String>();
    private HttpServer http;
    private ServerSocket auth;
    private ServerSocket biz;
    private DatagramSocket udp;
    /**
     * The link the device opened last on the business server.
     */
    private volatile Link device;
    private short frameSN = 0;

    /**
     * Options as "--name value" pairs; see main for the names and defaults.
     */
    public StandInCloud(String... args) throws IOException {
        options.put("host", "127.0.0.1");
        options.put("http", "18080");
        options.put("auth", "18081");
        options.put("biz", "18082");
        options.put("udp", "18083");
        options.put("device-udp", "18899");
        options.put("device-udp-host", "127.0.0.1");
        options.put("appid", "demo-app");
        options.put("secret", "demo-secret");
        options.put("cycles", "25,25,0");
        options.put("clock-offset", "0");
        options.put("protocol", "stubs/protocol.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        host = options.get("host");
        protocols = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(options.get("protocol"))),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    public static void main(String[] args) throws IOException {
        StandInCloud cloud = new StandInCloud(args);
        cloud.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            cloud.command(line.trim());
        }
    }

    public void start() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(options.get("http"))), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        auth = new ServerSocket(Integer.parseInt(options.get("auth")), 50, address);
        biz = new ServerSocket(Integer.parseInt(options.get("biz")), 50, address);
        udp = new DatagramSocket(new InetSocketAddress(address, Integer.parseInt(options.get("udp"))));
        accept(auth, "auth");
        accept(biz, "biz");
        thread("udp", this::receiveUdp);
        log("listening: http://" + host + ":" + getHttpPort() + " auth " + auth.getLocalPort() + " biz "
                + biz.getLocalPort() + " udp " + udp.getLocalPort());
    }

    public void stop() throws IOException {
        http.stop(0);
        auth.close();
        biz.close();
        udp.close();
        Link link = device;
        if (link != null) link.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    /**
     * One line of the console: "control <json>", "discover" or "drop".
     */
    public void command(String line) throws IOException {
        Link link = device;
        if (line.startsWith("control ")) {
            String json = line.substring("control ".length());
            if (link == null) {
                log("control: no device on the business server");
                return;
            }
            byte[] body = encode(260, JsonParser.parseString(json).getAsJsonObject());
            int sn = nextFrameSN();
            link.send(frame(link.head, 0x0104, sn, body));
            log("sent 0x0104 sn=" + sn + " " + json);
        } else if (line.equals("discover")) {
            byte[] head = new byte[33];
            byte[] data = frame(head, 0x0405, nextFrameSN(), new byte[0]);
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(options.get("device-udp-host")), Integer.parseInt(options.get("device-udp"))));
            log("sent 0x0405 to udp " + options.get("device-udp"));
        } else if (line.equals("drop")) {
            if (link != null) {
                link.close();
                log("dropped " + link.name);
            }
        } else if (!line.isEmpty()) {
            log("commands: control <json> | discover | drop");
        }
    }

    /**
     * The index of the next line to be printed, for await.
     */
    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /**
     * The first line from index from on that contains text, waiting up to millis for it; null if
     * none comes.
     */
    public String await(int from, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            for (int i = from; ; ) {
                for (; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) return lines.get(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    private void log(String line) {
        System.out.println("cloud: " + line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    private synchronized int nextFrameSN() {
        return ++frameSN;
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, "cloud-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---- HTTP API ----

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new TreeMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String sign = form.remove("sign");
        StringBuilder signed = new StringBuilder("POST").append("http://")
                .append(exchange.getRequestHeaders().getFirst("Host")).append(path);
        for (Map.Entry<String, String> e : form.entrySet()) {
            signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        signed.append(options.get("secret"));
        long now = System.currentTimeMillis() + Long.parseLong(options.get("clock-offset"));
        JsonObject reply = new JsonObject();
        long timestamp;
        try {
            timestamp = Long.parseLong(form.get("timestamp"));
        } catch (NumberFormatException e) {
            timestamp = 0;
        }
        if (!options.get("appid").equals(form.get("appId")) || !md5(signed.toString()).equals(sign)) {
            reply.addProperty("code", SIGN_ERROR);
            reply.addProperty("msg", "bad appId or sign");
        } else if (Math.abs(timestamp - now) > TIMESTAMP_WINDOW) {
            reply.addProperty("code", TIMESTAMP_ERROR);
            reply.addProperty("data", now);
        } else if (path.endsWith("/getSDKBindConfig") && form.get("mac") != null) {
            JsonObject data = new JsonObject();
            data.addProperty("ip", host);
            data.addProperty("port", auth.getLocalPort());
            data.addProperty("userKey", md5(form.get("mac") + options.get("secret")).substring(0, 16));
            reply.addProperty("code", 0);
            reply.add("data", data);
        } else if (path.endsWith("/getProtocol")) {
            JsonObject data = new JsonObject();
            data.addProperty("deviceCode", form.get("deviceCode"));
            data.add("protocols", protocols);
            reply.addProperty("code", 0);
            reply.add("data", data);
        } else {
            reply.addProperty("code", 404);
        }
        log("http " + path + " " + form + " -> code " + reply.get("code"));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- auth and business servers ----

    private void accept(final ServerSocket server, final String name) {
        thread(name, () -> {
            while (!server.isClosed()) {
                try {
                    Link link = new Link(server.accept(), name);
                    if (server == biz) device = link;
                    thread(name + "-link", link::read);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * One device connection: it reads whole frames and answers them.
     */
    private class Link {
        final Socket socket;
        final String name;
        final OutputStream out;
        byte[] head = new byte[33];

        Link(Socket socket, String name) throws IOException {
            this.socket = socket;
            this.name = name;
            this.out = socket.getOutputStream();
        }

        void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int start = in.read();
                    if (start < 0) break;
                    if (start != 0x5A) continue;
                    int len = in.readUnsignedShort();
                    byte[] data = new byte[len + 1];
                    data[0] = 0x5A;
                    data[1] = (byte) (len >> 8);
                    data[2] = (byte) len;
                    in.readFully(data, 3, len - 2);
                    handle(data);
                }
            } catch (IOException e) {
                // the link is gone
            }
            close();
            log(name + " link closed");
        }

        void handle(byte[] data) throws IOException {
            int len = data.length;
            if (len < 35 || crc16(data, len - 2) != (((data[len - 2] & 0xff) << 8) | (data[len - 1] & 0xff))) {
                log(name + " bad frame " + hex(data, 0, len));
                return;
            }
            int cmd = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
            int sn = (short) (((data[7] & 0xff) << 8) | (data[8] & 0xff));
            String mac = hex(data, 13, 6);
            byte[] body = Arrays.copyOfRange(data, 33, len - 2);
            head = Arrays.copyOf(data, 33);
            String line = String.format("%s 0x%04x sn=%d mac=%s", name, cmd, sn, mac);
            switch (cmd) {
                case 0x0402:
                    log(line + " login");
                    send(frame(head, 0x0202, sn, cycles()));
                    break;
                case 0x0401:
                    log(line + " config " + hex(body, 0, body.length));
                    byte[] server = new byte[6];
                    System.arraycopy(InetAddress.getByName(host).getAddress(), 0, server, 0, 4);
                    server[4] = (byte) (biz.getLocalPort() >> 8);
                    server[5] = (byte) biz.getLocalPort();
                    send(frame(head, 0x0201, sn, server));
                    break;
                case 0x0408:
                    log(line + " heartbeat");
                    break;
                case 0x0105:
                    log(line + " run " + decode(261, body, 0) + " body " + hex(body, 0, body.length));
                    send(frame(head, 0x0205, sn, new byte[0]));
                    break;
                case 0x0104:
                    log(line + " config " + decode(260, body, 0));
                    send(frame(head, 0x0204, sn, new byte[0]));
                    break;
                case 0x0204:
                    log(line + " control answered " + decode(260, body, 0));
                    break;
                case 0x1104:
                    history(line, body);
                    send(frame(head, 0x1204, sn, new byte[0]));
                    break;
                default:
                    log(line + " unknown " + hex(body, 0, body.length));
            }
        }

        /**
         * A count byte, then per record 6 time bytes and a run body; the rest is padding.
         */
        void history(String line, byte[] body) {
            int count = body.length > 0 ? body[0] & 0xff : 0;
            int size = 6 + fieldsLength(261);
            log(line + " history of " + count);
            for (int i = 0, pos = 1; i < count && pos + size <= body.length; i++, pos += size) {
                String time = String.format("20%02d-%02d-%02d %02d:%02d:%02d", body[pos], body[pos + 1],
                        body[pos + 2], body[pos + 3], body[pos + 4], body[pos + 5]);
                log("history record " + time + " " + decode(261, body, pos + 6));
            }
        }

        void send(byte[] data) throws IOException {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            if (device == this) device = null;
        }
    }

    /**
     * Upload, collect and heartbeat cycles, each in seconds less 5, two bytes each.
     */
    private byte[] cycles() {
        String[] c = options.get("cycles").split(",");
        ByteBuffer buf = ByteBuffer.allocate(6);
        for (String s : c) {
            buf.putShort(Short.parseShort(s.trim()));
        }
        return buf.array();
    }

    // ---- UDP discovery ----

    private void receiveUdp() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(buf, packet.getLength());
            if (data.length >= 35 && data[0] == 0x5A) {
                int cmd = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
                log(String.format("udp 0x%04x mac=%s from %s", cmd, hex(data, 13, 6), packet.getSocketAddress()));
            } else {
                log("udp bad frame " + hex(data, 0, data.length));
            }
        }
    }

    // ---- frames and the data protocol ----

    /**
     * A frame with the device fields of head (bytes 9 to 32 of a frame the device sent).
     */
    static byte[] frame(byte[] head, int cmd, int sn, byte[] body) {
        int len = 33 + body.length + 2;
        byte[] data = Arrays.copyOf(head, len);
        data[0] = 0x5A;
        data[1] = (byte) ((len - 1) >> 8);
        data[2] = (byte) (len - 1);
        data[3] = 0;
        data[4] = 1;
        data[5] = (byte) (cmd >> 8);
        data[6] = (byte) cmd;
        data[7] = (byte) (sn >> 8);
        data[8] = (byte) sn;
        System.arraycopy(body, 0, data, 33, body.length);
        int crc = crc16(data, len - 2);
        data[len - 2] = (byte) (crc >> 8);
        data[len - 1] = (byte) crc;
        return data;
    }

    /**
     * CRC-16/MODBUS.
     */
    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    static String hex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    private JsonArray fields(int command) {
        for (JsonElement p : protocols) {
            if (p.getAsJsonObject().get("command").getAsInt() == command) {
                return p.getAsJsonObject().getAsJsonArray("fields");
            }
        }
        return new JsonArray();
    }

    private int fieldsLength(int command) {
        int size = 0;
        for (JsonElement f : fields(command)) {
            size += f.getAsJsonObject().get("length").getAsInt();
        }
        return size;
    }

    private static boolean isString(JsonObject field) {
        return field.has("type") && field.get("type").getAsString().equals("string");
    }

    /**
     * The JSON of body from off, field by field: unsigned big-endian numbers, zero-ended UTF-8
     * text. Null when the body is shorter than the fields.
     */
    String decode(int command, byte[] body, int off) {
        JsonObject json = new JsonObject();
        int pos = off;
        for (JsonElement e : fields(command)) {
            JsonObject field = e.getAsJsonObject();
            int len = field.get("length").getAsInt();
            if (pos + len > body.length) return null;
            String property = field.get("property").getAsString();
            if (isString(field)) {
                int end = pos;
                while (end < pos + len && body[end] != 0) end++;
                json.addProperty(property, new String(body, pos, end - pos, StandardCharsets.UTF_8));
            } else {
                long value = 0;
                for (int i = pos; i < pos + len; i++) value = (value << 8) | (body[i] & 0xff);
                json.addProperty(property, value);
            }
            pos += len;
        }
        return json.toString();
    }

    byte[] encode(int command, JsonObject json) {
        byte[] body = new byte[fieldsLength(command)];
        int pos = 0;
        for (JsonElement e : fields(command)) {
            JsonObject field = e.getAsJsonObject();
            int len = field.get("length").getAsInt();
            JsonElement value = json.get(field.get("property").getAsString());
            if (value != null && !value.isJsonNull()) {
                if (isString(field)) {
                    byte[] text = value.getAsString().getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(text, 0, body, pos, Math.min(len, text.length));
                } else {
                    long v = value.getAsLong();
                    for (int i = pos + len - 1; i >= pos; i--, v >>= 8) body[i] = (byte) v;
                }
            }
            pos += len;
        }
        return body;
    }
}
