/*
 * Stand-in service: one HTTP reply, always with Content-Length (the program's readers count on
 * it) and "Connection: close".
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Reply {
    final int status;
    final String type;
    final byte[] body;
    String location;
    String authenticate;

    Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static Reply xml(int status, String body) {
        return text(status, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    static Reply json(String body) {
        return text(200, "application/json; charset=utf-8", body);
    }

    static Reply redirect(String url) {
        Reply r = new Reply(302, "text/plain", new byte[0]);
        r.location = url;
        return r;
    }

    void write(OutputStream out) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        if (location != null) {
            h.append("Location: ").append(location).append("\r\n");
        }
        if (authenticate != null) {
            h.append("WWW-Authenticate: ").append(authenticate).append("\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private String reason() {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            // Any status not listed above gets the reason phrase "Error" in this stub, where HTTP
            // gives each status its own standard phrase (500, for example, is "Internal Server
            // Error").
            default: return "Error";
        }
    }
}
