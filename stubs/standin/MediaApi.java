/*
 * Stand-in service: the photo and video hosts. twitpic.com/api/uploadAndPost and im.twitvid.com's
 * authenticate, getId, uploadOrResumeAndPost and getLastByte take the program's multipart posts,
 * keep the media in the Store and post the tweet with its link; the links (twitpic.com/ID,
 * twitvid.com/ID) give the media back. A video upload cut short keeps what arrived, and the next
 * uploadOrResumeAndPost appends from there.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store.Media;
import standin.Store.User;

final class MediaApi {
    private final Store store;
    private final SecureRandom random = new SecureRandom();

    MediaApi(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        Map<String, byte[]> form = r.method.equals("POST") ? multipart(r) : new LinkedHashMap<String, byte[]>();
        synchronized (store) {
            String p = r.path;
            if (r.host.equals("twitpic.com") && p.equals("/api/uploadAndPost")) {
                User u = store.login(text(form, "username"), text(form, "password"));
                if (u == null) {
                    return fail(401, 1001, "Invalid twitter username or password");
                }
                if (form.get("media") == null) {
                    return fail(400, 1002, "Image not found");
                }
                Media m = newMedia("twitpic", u);
                m.data.write(form.get("media"), 0, form.get("media").length);
                m.message = text(form, "message");
                String url = "http://twitpic.com/" + m.id;
                m.tweetId = store.post(u, m.message == null ? url : m.message.trim() + " " + url, 0).id;
                return ok("<statusid>" + m.tweetId + "</statusid>\n<userid>" + u.id + "</userid>\n<mediaid>" + m.id
                        + "</mediaid>\n<mediaurl>" + url + "</mediaurl>\n");
            }
            if (r.host.equals("im.twitvid.com") && p.equals("/api/authenticate")) {
                User u = store.login(text(form, "username"), text(form, "password"));
                if (u == null) {
                    return fail(401, 1001, "Invalid username or password");
                }
                String token = String.format("%032x", new java.math.BigInteger(128, random));
                store.videoTokens.put(token, u.key());
                return ok("<token>" + token + "</token>\n");
            }
            if (r.host.equals("im.twitvid.com") && p.startsWith("/api/")) {
                User u = store.user(store.videoTokens.get(text(form, "token")));
                if (u == null) {
                    return fail(401, 1003, "Invalid token");
                }
                if (p.equals("/api/getId")) {
                    return ok("<media_id>" + newMedia("twitvid", u).id + "</media_id>\n");
                }
                Media m = store.media.get(text(form, "media_id"));
                if (m == null || !m.owner.equals(u.key())) {
                    return fail(404, 1004, "Invalid media_id");
                }
                if (p.equals("/api/getLastByte")) {
                    return ok("<last_byte>" + m.data.size() + "</last_byte>\n");
                }
                if (p.equals("/api/uploadOrResumeAndPost")) {
                    byte[] data = form.get("media");
                    if (data != null) {
                        m.data.write(data, 0, data.length);
                    }
                    if (text(form, "message") != null) {
                        m.message = text(form, "message");
                    }
                    if (!r.complete) {
                        return null;
                    }
                    String url = "http://twitvid.com/" + m.id;
                    if (m.tweetId == 0) {
                        String message = m.message == null ? "" : m.message.trim();
                        m.tweetId = store.post(u, message.length() == 0 ? url : message + " " + url, 0).id;
                    }
                    return ok("<status_id>" + m.tweetId + "</status_id>\n<user_id>" + u.id + "</user_id>\n<media_id>"
                            + m.id + "</media_id>\n<media_url>" + url + "</media_url>\n");
                }
            }
            if (r.method.equals("GET") && (r.host.equals("twitpic.com") || r.host.equals("twitvid.com"))) {
                Media m = store.media.get(p.substring(1));
                if (m != null) {
                    return new Reply(200, m.service.equals("twitpic") ? "image/jpeg" : "video/mpeg", m.data.toByteArray());
                }
            }
            return fail(404, 404, "Not found");
        }
    }

    private Media newMedia(String service, User owner) {
        Media m = new Media(Long.toString(store.newId(), 36), service, owner.key());
        store.media.put(m.id, m);
        return m;
    }

    private static Reply ok(String body) {
        return Reply.xml(200, "<rsp status=\"ok\">\n" + body + "</rsp>\n");
    }

    private static Reply fail(int status, int code, String message) {
        return Reply.xml(status, "<rsp status=\"fail\">\n<err code=\"" + code + "\" msg=\"" + Xml.text(message)
                + "\" />\n</rsp>\n");
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] b = form.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The parts of a multipart/form-data body by name. A part with no delimiter after it (the
     * program ends video posts without the closing one, or the body was cut short) runs to the end.
     */
    static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = r.headers.get("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = r.body;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.ISO_8859_1);
            int start = headersEnd + 4;
            int end = indexOf(body, delimiter, start);
            byte[] content = java.util.Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                parts.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), content);
            }
            if (end < 0) {
                break;
            }
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
