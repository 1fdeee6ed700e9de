/*
 * Stand-in for the card manager that the off-card installer talks to: an HTTP server on
 * 127.0.0.1 that answers POST <base>/load, create, delete, unload and list, keeps the loaded
 * bundles and created instances in memory and replies with a JC-Status header. Values come from
 * multipart/form-data fields, or from request headers (with the raw bundle as body for load).
 * Started with a user and password, it asks for HTTP Basic authentication.
 *
 * Usage: java stubs/CardManager.java <port> [user password]   (port 0 picks a free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class CardManager {

    static final String ISO = "ISO-8859-1";

    // bundleID -> {type, size}; instanceID -> {bundleID, appletID}
    static TreeMap<String, String[]> bundles = new TreeMap<String, String[]>();
    static TreeMap<String, String[]> instances = new TreeMap<String, String[]>();
    static int created = 0;
    static String auth = null;

    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            auth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(ISO));
        } else if (args.length != 1) {
            System.err.println("Usage: java stubs/CardManager.java <port> [user password]");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CardManager::handle);
        // one thread per connection: the installer keeps its connections open
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Card manager stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/cardmanager");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"card manager\"");
                reply(ex, 401, 4010, "");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String command = path.substring(path.lastIndexOf('/') + 1);
            Hashtable<String, String> fields = new Hashtable<String, String>();
            byte[] bundle = body;
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                bundle = parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9), fields);
            } else {
                String[] names = {"bundleID", "type", "appletID", "instanceID", "force", "detailed"};
                for (String n : names) {
                    String v = ex.getRequestHeaders().getFirst(n);
                    if (v != null) {
                        fields.put(n, v);
                    }
                }
            }
            synchronized (CardManager.class) {
                answer(ex, command, fields, bundle);
            }
        } finally {
            ex.close();
        }
    }

    static void answer(HttpExchange ex, String command, Hashtable<String, String> f, byte[] bundle)
            throws java.io.IOException {
        String bundleID = f.get("bundleID");
        String instanceID = f.get("instanceID");
        if (command.equals("list")) {
            boolean detailed = "1".equals(f.get("detailed"));
            StringBuilder sb = new StringBuilder();
            for (String id : bundles.keySet()) {
                String[] b = bundles.get(id);
                sb.append("bundle " + id + (detailed ? " type " + b[0] + ", " + b[1] + " bytes" : "") + "\r\n");
            }
            for (String id : instances.keySet()) {
                String[] i = instances.get(id);
                sb.append("instance " + id + " of " + i[0] + (detailed && i[1] != null ? " applet " + i[1] : "") + "\r\n");
            }
            reply(ex, 200, 2000, "list\r\n" + bundles.size() + " bundle(s), " + instances.size() + " instance(s)\r\n" + sb);
        } else if (command.equals("load")) {
            String type = f.get("type");
            if (bundleID == null || bundle == null || bundle.length == 0) {
                reply(ex, 400, 4006, "load\r\n" + (bundleID == null ? "bundleID" : "bundleFile"));
            } else if (type == null || !type.matches("0|1|10|11|12")) {
                reply(ex, 400, 4006, "load\r\ntype");
            } else if (bundles.containsKey(bundleID)) {
                reply(ex, 400, 4003, "load\r\n" + bundleID);
            } else {
                bundles.put(bundleID, new String[] {type, Integer.toString(bundle.length)});
                reply(ex, 200, 2000, "load\r\n" + bundleID);
            }
        } else if (command.equals("create")) {
            if (bundleID == null) {
                reply(ex, 400, 4006, "create\r\nbundleID");
            } else if (!bundles.containsKey(bundleID)) {
                reply(ex, 400, 4001, "create\r\n" + bundleID);
            } else {
                if (instanceID == null) {
                    instanceID = bundleID + "." + (++created);
                }
                if (instances.containsKey(instanceID)) {
                    reply(ex, 400, 4004, "create\r\n" + instanceID);
                } else {
                    instances.put(instanceID, new String[] {bundleID, f.get("appletID")});
                    reply(ex, 200, 2000, "create\r\n" + instanceID);
                }
            }
        } else if (command.equals("delete")) {
            if (instanceID == null) {
                reply(ex, 400, 4006, "delete\r\ninstanceID");
            } else if (instances.remove(instanceID) == null) {
                reply(ex, 400, 4002, "delete\r\n" + instanceID);
            } else {
                reply(ex, 200, 2000, "delete\r\n" + instanceID);
            }
        } else if (command.equals("unload")) {
            int count = 0;
            for (String[] i : instances.values()) {
                if (i[0].equals(bundleID)) {
                    count++;
                }
            }
            if (bundleID == null) {
                reply(ex, 400, 4006, "unload\r\nbundleID");
            } else if (!bundles.containsKey(bundleID)) {
                reply(ex, 400, 4001, "unload\r\n" + bundleID);
            } else if (count > 0 && !"1".equals(f.get("force"))) {
                reply(ex, 400, 4005, "unload\r\n" + bundleID + "\r\n" + count);
            } else {
                for (Iterator<String[]> it = instances.values().iterator(); it.hasNext();) {
                    if (it.next()[0].equals(bundleID)) {
                        it.remove();
                    }
                }
                bundles.remove(bundleID);
                reply(ex, 200, count > 0 ? 2010 : 2000, "unload\r\n" + bundleID + "\r\n" + count);
            }
        } else {
            reply(ex, 404, 4006, command + "\r\ncommand");
        }
    }

    /** Puts the text fields into f and returns the bytes of the file part, if any. */
    static byte[] parseMultipart(byte[] body, String boundary, Hashtable<String, String> f) throws java.io.IOException {
        byte[] file = null;
        String all = new String(body, ISO);
        String[] parts = all.split("--" + java.util.regex.Pattern.quote(boundary));
        for (String p : parts) {
            int end = p.indexOf("\r\n\r\n");
            int name = p.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) {
                continue;
            }
            String n = p.substring(name + 6, p.indexOf('"', name + 6));
            String v = p.substring(end + 4, p.endsWith("\r\n") ? p.length() - 2 : p.length());
            if (p.substring(0, end).contains("filename=")) {
                file = v.getBytes(ISO);
            } else {
                f.put(n, v);
            }
        }
        return file;
    }

    static void reply(HttpExchange ex, int http, int status, String text) throws java.io.IOException {
        byte[] b = text.getBytes(ISO);
        ex.getResponseHeaders().add("JC-Status", Integer.toString(status));
        ex.getResponseHeaders().add("Content-Type", "text/plain");
        ex.sendResponseHeaders(http, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
