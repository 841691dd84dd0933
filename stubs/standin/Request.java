/*
 * Stand-in service: one HTTP request as the proxy read it. The target may be absolute
 * ("GET http://host/path?q", as proxies get it) or a path with a Host header (inside a CONNECT
 * tunnel). Query parameters and a form body are decoded into params.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {
    String method;
    String host;
    String path;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] body = new byte[0];
    /** false when the client closed the connection before the whole body arrived */
    boolean complete = true;

    /** Reads one request; null at end of stream. tunnelHost is the CONNECT target, if any. */
    static Request read(InputStream in, OutputStream out, String tunnelHost) throws IOException {
        String line = readLine(in);
        if (line == null || line.length() == 0) {
            return null;
        }
        Request r = new Request();
        String[] parts = line.split(" ");
        r.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        for (String h; (h = readLine(in)) != null && h.length() > 0;) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                r.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
        }
        if (r.method.equals("CONNECT")) {
            r.host = target.substring(0, target.lastIndexOf(':') < 0 ? target.length() : target.lastIndexOf(':'));
            return r;
        }
        int scheme = target.indexOf("://");
        if (scheme > 0) {
            int slash = target.indexOf('/', scheme + 3);
            r.host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            r.host = tunnelHost != null ? tunnelHost : r.headers.get("host");
        }
        if (r.host != null && r.host.indexOf(':') >= 0) {
            r.host = r.host.substring(0, r.host.indexOf(':'));
        }
        r.host = r.host == null ? "" : r.host.toLowerCase();
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            r.parseParams(target.substring(q + 1));
        }
        // Only a body sized by Content-Length is read in this stub; a chunked request body, which
        // HTTP/1.1 allows, is not read, so body stays empty and complete stays true.
        String length = r.headers.get("content-length");
        if (length != null) {
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            int n = Integer.parseInt(length);
            ByteArrayOutputStream b = new ByteArrayOutputStream(Math.min(n, 1 << 20));
            byte[] chunk = new byte[8192];
            int got = 0;
            for (int k; got < n && (k = in.read(chunk, 0, Math.min(chunk.length, n - got))) > 0; got += k) {
                b.write(chunk, 0, k);
            }
            r.body = b.toByteArray();
            r.complete = got == n;
        }
        String type = r.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            r.parseParams(new String(r.body, StandardCharsets.ISO_8859_1));
        }
        return r;
    }

    private void parseParams(String query) {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c == -1) {
                return b.length() == 0 ? null : b.toString();
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    String param(String name) {
        return params.get(name);
    }

    int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Body as text, for the cell-location service's "key=value;..." posts. */
    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
