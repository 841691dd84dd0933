/*
 * Pulls values out of a JSON text by plain substring searches, without building a tree. setJson
 * must be called first and stores the text that every other method searches. The two find methods
 * locate object and array boundaries. getString and getRaw take a start offset and a key, cut out
 * the value that follows, and decode it through unescape.
 */
package com.sonyericsson.twitter;

public final class JsonScanner {
    /**
     * Text being scanned. It is null after setJson receives an error object or an empty results
     * array, and any lookup then throws NullPointerException.
     */
    private String json;
    /**
     * Cursor used only by unescape, which overwrites it on each call; the public methods take
     * their own pos parameter, which hides this field.
     */
    private int pos;

    public void setJson(String _json) {
        // For example, text beginning {"results":[] leaves json null, while any other text,
        // including null itself, is stored unchanged.
        if (_json != null && (_json.startsWith("{\"error\":\"")
                              || _json.startsWith("{\"results\":[]"))) {
            json = null;
        } else {
            json = _json;
        }
    }

    /**
     * Returns the index just after the '}' of "},{", which is the comma. For example, "{a},{b}"
     * searched from 0 gives 4, and -1 means no later sibling object.
     */
    public int findObjectEnd(int pos) {
        String s1 = "},{";
        int end = json.indexOf(s1, pos);
        if (end < 0) {
            return end;
        } else {
            return end + 1;
        }
    }

    /**
     * Same scheme for "}]": returns the index of the ']' that follows the last object of an array,
     * or -1.
     */
    public int findArrayEnd(int pos) {
        String s1 = "}]";
        int end = json.indexOf(s1, pos);
        if (end < 0) {
            return end;
        } else {
            return end + 1;
        }
    }

    /**
     * Decodes in two passes: HTML entities first, copying the text between them into ret, then
     * backslash escapes in that result. For example, a&amp;b\n becomes a&b followed by a newline.
     */
    private String unescape(String json) {
        String ret = "";

        pos = 0;
        int d = 0;
        pos = json.indexOf("&");
        if (pos > 0) {
            ret = json.substring(0, pos);
        }
        while (pos >= 0) {
            boolean entity = true;
            if (json.charAt(pos + 1) != '#') {
                String key = json.substring(pos);
                // Double-escaped forms advance six characters, so the ';' search below skips the
                // whole sequence; for example, &amp;gt; yields >.
                if (key.startsWith("&amp;amp;")) {
                    // double-escaped entity: skip the inner "&amp;"
                    pos += 6;
                    ret += "&";
                } else if (key.startsWith("&amp;gt;")) {
                    pos += 6;
                    ret += ">";
                } else if (key.startsWith("&amp;lt;")) {
                    pos += 6;
                    ret += "<";
                } else {
                    // A '&' that starts no known entity is copied literally, and scanning resumes
                    // at the next character rather than after the next ';'.
                    entity = key.startsWith("&amp;") || key.startsWith("&gt;")
                        || key.startsWith("&lt;") || key.startsWith("&quot;");
                    ret += key.startsWith("&amp;") ? "&"
                        : key.startsWith("&gt;") ? ">"
                        : key.startsWith("&lt;") ? "<"
                        : key.startsWith("&quot;") ? "\""
                        : "&";
                }
            } else {
                try {
                    // Decimal numeric entity, so &#65; gives 'A'. A malformed number is printed
                    // and dropped, appending nothing.
                    int i = Integer.parseInt(json.substring(pos + 2, json.indexOf(";", pos + 2)), 10);
                    ret = ret + String.valueOf((char) i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (entity && json.indexOf(";", pos) >= 0) {
                d = json.indexOf(";", pos) + 1;
            } else {
                d = pos + 1;
            }
            pos = json.indexOf("&", d);
            if (pos > 0) {
                ret += json.substring(d, pos);
            }
        }
        // Appends the tail after the last entity. When no '&' was found, d is still 0, so the
        // whole input is copied.
        ret += json.substring(d);
        pos = ret.indexOf("\\");
        while (pos >= 0) {
            if (ret.charAt(pos + 1) == 'u') {
                int i;
                i = Integer.parseInt(ret.substring(pos + 2, pos + 6), 16);
                if (pos == 0) {
                    ret = (String.valueOf((char) i)) + ret.substring(pos + 6);
                } else {
                    ret = ret.substring(0, pos) + (String.valueOf((char) i)) +
                        ret.substring(pos + 6);
                }
            } else {
                char c = ret.charAt(pos + 1);
                String r = c == 'n' ? "\n" : c == 't' ? "\t" : c == 'r' ? "\r" : String.valueOf(c);
                if (pos == 0) {
                    ret = r + ret.substring(pos + 2);
                } else {
                    ret = ret.substring(0, pos) + r + ret.substring(pos + 2);
                }
            }
            // Resumes after the replaced character, so a backslash produced from a doubled
            // backslash is not decoded again.
            pos = ret.indexOf("\\", pos + 1);
        }
        return ret;
    }

    /*
      Fetch the quoted string value for the given key, searching from pos.
    */
    public String getString(final int pos, final String key) {

        String tmp = "\"" + key + "\":\"";
        int p;
        int p2;

        if ((p = json.indexOf(tmp, pos)) == -1) {
            return null;
        } else {
            // Moves p to the first character of the value, just past the opening quote.
            p = json.indexOf("\":\"", p) + 3;

            int p1 = json.indexOf("\",\"", p);

            // The value ends at whichever comes first, "," or "}. For example, {"a":"x","b":1}
            // with key a yields x.
            if (((p2 = json.indexOf("\"}", p)) > -1) &&
                ((p2 < p1) ||
                 (p1 == -1))) {
                p1 = p2;
            }

            return unescape(json.substring(p, p1));
        }

    }

    /*
      Fetch the unquoted value for the given key, searching from pos.
    */
    public String getRaw(final int pos, final String key) {

        String tmp = "\"" + key + "\":";
        int p;
        int p2;

        if ((p = json.indexOf(tmp, pos)) == -1) {
            return null;
        } else {
            p = json.indexOf("\":", p) + 2;

            // The value ends at the first ',' or '}', whichever is earlier, so {"n":12} gives 12
            // and a value holding a comma is cut there.
            int p1 = json.indexOf(",", p);

            if (((p2 = json.indexOf("}", p)) > -1) &&
                ((p2 < p1) ||
                 (p1 == -1))) {
                p1 = p2;
            }

            return unescape(json.substring(p, p1));
        }
    }
}
