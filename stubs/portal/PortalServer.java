/*
 * Stand-in for the school portal (the server the app talks to), JDK only.
 * Answers the portal contract (see README): config, auth, contacts, groups, missed messages, push
 * uids and items, uploads and the album, on 127.0.0.1. Users, contacts, groups and queued messages
 * come from a JSON data file; POST <root>send/ queues a message for a user, as the portal's
 * senders do. A small HTTP/1.1 server on a ServerSocket (one thread per connection, Connection: close,
 * bodies by Content-Length) so that header names go out as written (Set-Cookie), as a real portal sends them.
 *   java stubs/portal/PortalServer.java [port] [data file] [upload folder]
 */
package portal;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class PortalServer {
    static final String ISO = "ISO-8859-1", UTF8 = "UTF-8";

    final ServerSocket server;
    final Path uploads;
    public final Map<String, Object> config;
    public long clockSkew;                                       // ms added to the config's time
    public String cookiesBefore = "";                            // sent before connect.sid in the auth reply's Set-Cookie
    final int albumSize;
    final Map<String, Map<String, Object>> users = new HashMap<>();
    final Map<String, Object> contacts = new HashMap<>();
    final List<Object> groups;
    final Map<String, List<Map<String, Object>>> queues = new HashMap<>();
    final Map<String, Map<String, Object>> items = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();          // token -> NAME
    final Map<String, String> devices = new HashMap<>();         // push uid -> NAME
    final Map<String, Set<String>> albums = new HashMap<>();     // NAME -> image srcs
    public final Set<String> albumOpen = new HashSet<>();        // NAMEs whose album is open
    int counter;

    public static void main(String[] args) throws Exception {
        PortalServer p = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/portal/portal-data.json"),
                Paths.get(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir"), "portal-uploads"));
        System.out.println("portal at " + p.root());
    }

    @SuppressWarnings("unchecked")
    public PortalServer(int port, Path data, Path uploads) throws IOException {
        Map<String, Object> d = (Map<String, Object>) parse(new String(Files.readAllBytes(data), UTF8));
        config = (Map<String, Object>) d.get("config");
        albumSize = ((Number) d.get("albumSize")).intValue();
        for (Object u : (List<Object>) d.get("albumOpen")) albumOpen.add(up(u));
        for (Object u : (List<Object>) d.get("users"))
            users.put(up(((Map<String, Object>) u).get("name")), (Map<String, Object>) u);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) d.get("contacts")).entrySet())
            contacts.put(up(e.getKey()), e.getValue());
        groups = (List<Object>) d.get("groups");
        for (Object m : (List<Object>) d.get("messages")) queue((Map<String, Object>) m);
        this.uploads = Files.createDirectories(uploads);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // stop() closed the socket
            }
        }).start();
    }

    /** One request and its response on a connection; request header names match case-insensitively. */
    static class Exchange {
        final Map<String, String> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), out = new LinkedHashMap<>();
        URI uri;
        byte[] body;
        OutputStream o;
    }

    void serve(Socket s) {
        try (Socket c = s; InputStream in = new BufferedInputStream(c.getInputStream())) {
            Exchange ex = new Exchange();
            String[] req = line(in).split(" ");
            if (req.length < 3) return;
            ex.uri = URI.create(req[1]);
            for (String h; !(h = line(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) ex.in.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
            }
            ex.body = new byte[Integer.parseInt(ex.in.getOrDefault("Content-Length", "0"))];
            new DataInputStream(in).readFully(ex.body);
            ex.o = c.getOutputStream();
            synchronized (this) {
                handle(ex);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A line of the request head, without its CR LF; "" at the end of the stream. */
    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static String up(Object s) {
        return s == null ? "" : s.toString().toUpperCase();
    }

    /** Queues an item for its usr; mid, target, title and launcher get defaults when missing. */
    void queue(Map<String, Object> item) {
        item.putIfAbsent("mid", "P" + System.currentTimeMillis() + "x" + (++counter));
        item.putIfAbsent("target", "*");
        item.putIfAbsent("title", "");
        item.putIfAbsent("launcher", "*:*");
        item.putIfAbsent("ctd", System.currentTimeMillis());
        if (!(item.get("body") instanceof String)) item.put("body", json(item.get("body") == null ? "" : item.get("body")));
        items.put(item.get("mid").toString(), item);
        queues.computeIfAbsent(up(item.get("usr")), k -> new ArrayList<>()).add(item);
    }

    /** The upper-cased name when the form's name and token belong together, else null. */
    String who(Map<String, String> f) {
        String name = up(f.get("name"));
        return !name.isEmpty() && name.equals(tokens.get(f.get("token"))) ? name : null;
    }

    void handle(Exchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String path = ex.uri.getPath().replaceAll("^/+|/+$", "");
        String[] seg = path.split("/");
        String me = who(f);
        Object reply;
        if (path.equals("rpc/system/config")) {
            Map<String, Object> c = new LinkedHashMap<>(config);
            c.put("time", System.currentTimeMillis() + clockSkew);
            reply = ok(c);
        } else if (path.equals("rpc/system/auth")) {
            Map<String, Object> u = users.get(up(f.get("name")));
            String pwd = f.getOrDefault("pwd", "");
            String token = pwd.isEmpty() ? (me == null ? null : f.get("token"))
                    : u != null && pwd.equals(u.get("pwd")) ? UUID.randomUUID().toString() : null;
            if (token == null) {
                reply = err(pwd.isEmpty() ? 401 : 1, pwd.isEmpty() ? "unauthed" : "wrong name or password");
            } else {
                tokens.put(token, up(u.get("name")));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("token", token);
                for (String k : new String[] {"nickname", "permission", "role"}) data.put(k, u.get(k));
                reply = ok(data);
                ex.out.put("Set-Cookie", cookiesBefore + "connect.sid=" + UUID.randomUUID() + "; Path=/");
            }
        } else if (path.equals("rpc/data/address/all")) {
            Map<String, Object> data = new LinkedHashMap<>();
            Object list = contacts.getOrDefault(up(f.get("id")), new ArrayList<>());
            data.put("ver", Integer.toHexString(json(list).hashCode()));
            data.put("contacts", list);
            reply = me == null ? err(401, "unauthed") : ok(data);
        } else if (path.equals("rpc/data/group/all")) {
            List<Object> mine = new ArrayList<>();
            for (Object g : groups) {
                Map<?, ?> m = (Map<?, ?>) g;
                if (me != null && (me.equals(up(m.get("creator"))) || up(json(m.get("members"))).contains("\"" + me + "\"")))
                    mine.add(g);
            }
            reply = me == null ? err(401, "unauthed") : ok(mine);
        } else if (path.equals("rpc/system/message/missed")) {
            reply = me == null ? err(401, "unauthed") : ok(queues.containsKey(me) ? queues.remove(me) : new ArrayList<>());
        } else if (path.startsWith("rpc/push/user/UID")) {
            devices.put(path.substring("rpc/push/user/UID".length()), up(f.get("usr")));
            reply = ok(null);
        } else if (seg.length == 5 && path.startsWith("rpc/push/message/")) {
            Map<String, Object> item = items.get(seg[3]);
            // a device registered to another user gets nothing
            if (item != null && devices.containsKey(seg[4]) && !devices.get(seg[4]).equals(up(item.get("usr")))) item = null;
            send(ex, item == null ? 404 : 200, item == null ? "" : json(item), "application/json");
            return;
        } else if (path.equals("rpc/data/upload")) {
            String ext = f.getOrDefault("ext", "").replaceAll("[^A-Za-z0-9]", "");
            String name = UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
            if (me != null && f.containsKey("Filedata"))
                Files.write(uploads.resolve(name), f.get("Filedata").getBytes(ISO));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", root() + "files/" + name);
            reply = me == null ? err(401, "unauthed") : f.containsKey("Filedata") ? ok(data) : err(1, "no Filedata");
        } else if (seg.length == 3 && path.startsWith("rpc/album/")) {
            Set<String> album = albums.computeIfAbsent(me == null ? "" : me, k -> new LinkedHashSet<>());
            String src = f.getOrDefault("src", "");
            if (me == null) reply = err(401, "unauthed");
            else if (seg[2].equals("save") && !album.contains(src) && album.size() >= albumSize) reply = err(1, "album full");
            else {
                if (seg[2].equals("save")) album.add(src);
                if (seg[2].equals("remove")) album.remove(src);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("exist", album.contains(src));
                data.put("isInAlbum", albumOpen.contains(me));
                data.put("space", albumSize - album.size());
                reply = ok(data);
            }
        } else if (path.equals("send")) {
            Map<String, Object> item = new LinkedHashMap<>(f);
            if (up(item.get("usr")).isEmpty()) reply = err(1, "usr missing");
            else {
                queue(item);
                reply = ok(item.get("mid"));
            }
        } else if (seg.length == 2 && seg[0].equals("files") && Files.isRegularFile(uploads.resolve(seg[1]))) {
            String type = URLConnection.guessContentTypeFromName(seg[1]);
            send(ex, 200, new String(Files.readAllBytes(uploads.resolve(seg[1])), ISO),
                    type == null ? "application/octet-stream" : type);
            return;
        } else {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        send(ex, 200, new String(json(reply).getBytes(UTF8), ISO), "application/json; charset=utf-8");
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> r = err(0, "");
        r.put("data", data);
        return r;
    }

    static Map<String, Object> err(int code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errcode", code);
        r.put("errmsg", msg);
        return r;
    }

    /** body holds one byte per char (ISO-8859-1). */
    static void send(Exchange ex, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(ISO);
        ex.out.put("Content-Type", type);
        ex.out.put("Access-Control-Allow-Origin", "*"); // the app's pages are file:// pages
        ex.out.put("Content-Length", String.valueOf(b.length));
        ex.out.put("Connection", "close");
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n");
        for (Map.Entry<String, String> e : ex.out.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        ex.o.write(head.append("\r\n").toString().getBytes(ISO));
        ex.o.write(b);
        ex.o.flush();
    }

    /** Query string, url-encoded and multipart bodies in one map; a file part's bytes as ISO-8859-1 chars. */
    static Map<String, String> form(Exchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(ex.body, ISO), type = String.valueOf(ex.in.get("Content-Type"));
        String query = ex.uri.getRawQuery();
        for (String s : ((query == null ? "" : query) + (type.startsWith("multipart/") ? "" : "&" + body)).split("&")) {
            int i = s.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(s.substring(0, i), UTF8), URLDecoder.decode(s.substring(i + 1), UTF8));
        }
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                String name = part.replaceAll("(?s)^.*?name=\"([^\"]*)\".*$", "$1");
                if (h < 0 || name.equals(part)) continue;
                String value = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                boolean file = part.substring(0, h).contains("filename=");
                f.put(name, file ? value : new String(value.getBytes(ISO), UTF8));
            }
        }
        return f;
    }

    // A small JSON writer and reader: objects, arrays, strings, numbers, true/false/null.

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(v));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        b.append('"');
        for (char c : ((String) o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static Object parse(String s) {
        return value(s, new int[] {0});
    }

    static Object value(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        char c = s.charAt(p[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
                char n = s.charAt(p[0]);
                if (n == '}' || n == ']') { p[0]++; break; }
                if (n == ',') { p[0]++; continue; }
                if (c == '[') { l.add(value(s, p)); continue; }
                String k = (String) value(s, p);
                while (s.charAt(p[0]) != ':') p[0]++;
                p[0]++;
                m.put(k, value(s, p));
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char d; (d = s.charAt(p[0]++)) != '"'; ) {
                if (d == '\\') {
                    d = s.charAt(p[0]++);
                    if (d == 'u') { d = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16); p[0] += 4; }
                    else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                }
                b.append(d);
            }
            return b.toString();
        }
        int start = p[0] - 1;
        while (p[0] < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String t = s.substring(start, p[0]);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }
}
