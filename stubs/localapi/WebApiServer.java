// Replacement for the app's own web API hosts: a small HTTP/1.1 server on 127.0.0.1 (a thread per connection,
// JSON, form and query parameters) whose endpoints live in WebApi. rewrite() maps the code's hosts onto it while
// the system property "webapi.local" is true (the default).
package localapi;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Runs a loopback HTTP/1.1 server on a free port, started lazily by rewrite() the first time a URL
 * begins with one of HOSTS followed by a slash, and serves each connection on its own daemon
 * thread. serve() reads the request line and headers, merges query, form or JSON body fields into
 * one JSONObject, and passes the path and these params to WebApi.handle. It writes a single JSON
 * reply and closes the socket; a null answer becomes 404 and an exception 500.
 */
public final class WebApiServer {
    private static final String[] HOSTS = {"https://www.service.example", "http://www.app.example",
            "http://www.exam-service.example", "https://api.weixin.qq.com", "http://api.letvcloud.com"};
    private static ServerSocket server;

    private WebApiServer() {
    }

    public static synchronized void start() {
        if (server != null && !server.isClosed()) return;
        try {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ServerSocket s = server;
        Thread t = new Thread("webapi") {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        final Socket c = s.accept();
                        Thread w = new Thread("webapi-conn") {
                            @Override
                            public void run() {
                                serve(c);
                            }
                        };
                        w.setDaemon(true);
                        w.start();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static String rewrite(String url) {
        if (!Boolean.parseBoolean(System.getProperty("webapi.local", "true"))) return url;
        for (String h : HOSTS) {
            if (url.startsWith(h + "/")) {
                start();
                return "http://127.0.0.1:" + server.getLocalPort() + url.substring(h.length());
            }
        }
        return url;
    }

    private static void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] request = line(in).split(" ");
            int length = 0;
            String type = "";
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int i = h.indexOf(':');
                String k = h.substring(0, i).trim().toLowerCase(), v = h.substring(i + 1).trim();
                if (k.equals("content-length")) length = Integer.parseInt(v);
                else if (k.equals("content-type")) type = v;
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) throw new IOException("short body");
                n += r;
            }
            String target = request[1], text = new String(body, StandardCharsets.UTF_8);
            int q = target.indexOf('?');
            JSONObject params = new JSONObject();
            if (q >= 0) form(target.substring(q + 1), params);
            if (type.startsWith("application/x-www-form-urlencoded")) form(text, params);
            else if (type.startsWith("multipart/")) params.put("body", body);
            else if (!text.trim().isEmpty()) {
                JSONObject j = new JSONObject(text);
                for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, j.get(k));
                }
            }
            int status = 200;
            JSONObject answer;
            try {
                answer = WebApi.handle(q < 0 ? target : target.substring(0, q), params);
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject().put("code", 404).put("message", "no such endpoint");
                }
            } catch (Exception e) {
                status = 500;
                answer = new JSONObject().put("code", 500).put("message", String.valueOf(e));
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream o = sock.getOutputStream();
            o.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.write(out);
            o.flush();
        } catch (Exception ignored) {
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) throw new IOException("closed");
            if (ch != '\r') b.write(ch);
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void form(String s, JSONObject into) throws Exception {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }
}
