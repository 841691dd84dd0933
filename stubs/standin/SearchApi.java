/*
 * Stand-in service: search.twitter.com. search.json (q, geocode, rpp, page) and
 * trends/current.json are computed from the stored tweets, in the JSON TweetResultsParser and
 * SavedSearchParser read.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store.Tweet;
import standin.Store.User;

final class SearchApi {
    private static final String[] COMMON = { "about", "after", "again", "their", "there", "these", "thing",
            "think", "which", "would", "could", "should", "where", "while" };
    private final Store store;

    SearchApi(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        synchronized (store) {
            if (r.path.equals("/search.json")) {
                return search(r);
            }
            return r.path.startsWith("/trends") ? trends() : Xml.error(404, r.path, "Not found");
        }
    }

    private Reply search(Request r) {
        // Only q, geocode, rpp and page are read. The real search also narrowed its results by
        // since_id, max_id and lang, but here they have no effect, so a refresh_url or next_page
        // link never filters by id.
        String q = r.param("q") == null ? "" : r.param("q").trim();
        String geocode = r.param("geocode");
        if (q.length() == 0 && geocode == null) {
            return Reply.text(403, "application/json; charset=utf-8", "{\"error\":\"You must enter a query.\"}");
        }
        double[] area = null;
        if (geocode != null) {
            String[] g = geocode.split(",");
            try {
                double radius = Double.parseDouble(g[2].substring(0, g[2].length() - 2));
                area = new double[] { Double.parseDouble(g[0]), Double.parseDouble(g[1]),
                        g[2].endsWith("mi") ? radius * 1.609344 : radius };
            } catch (RuntimeException e) {
                return Reply.text(403, "application/json; charset=utf-8", "{\"error\":\"Invalid geocode.\"}");
            }
        }
        List<Tweet> hits = new ArrayList<Tweet>();
        for (Tweet t : store.tweets) {
            if (!store.user(t.author).isProtected && matches(t, q)
                    && (area == null || (!Double.isNaN(t.lat) && km(area[0], area[1], t.lat, t.lon) <= area[2]))) {
                hits.add(t);
            }
        }
        int rpp = clamp(r.intParam("rpp", 15), 1, 100);
        int page = clamp(r.intParam("page", 1), 1, 10000);
        long maxId = store.tweets.isEmpty() ? 0 : store.tweets.get(0).id;
        SimpleDateFormat date = Xml.format("EEE, dd MMM yyyy HH:mm:ss Z");
        StringBuilder b = new StringBuilder("{\"results\":[");
        for (int i = (page - 1) * rpp, n = 0; i < hits.size() && n < rpp; i++, n++) {
            Tweet t = hits.get(i);
            User u = store.user(t.author);
            // to_user_id is always null, the language always en, the source always web and
            // completed_in always 0.01. The real service gave each tweet's own reply target,
            // detected language and client, and the time the search took.
            b.append(n == 0 ? "{" : ",{").append("\"profile_image_url\":\"").append(json(Xml.avatarUrl(u)))
                    .append("\",\"created_at\":\"").append(date.format(new Date(t.createdAt)))
                    .append("\",\"from_user\":\"").append(json(u.screenName)).append("\",\"to_user_id\":null")
                    .append(",\"text\":\"").append(json(t.text)).append("\",\"id\":").append(t.id)
                    .append(",\"from_user_id\":").append(u.id).append(",\"geo\":")
                    .append(Double.isNaN(t.lat) ? "null" : "{\"type\":\"Point\",\"coordinates\":[" + t.lat + "," + t.lon + "]}")
                    .append(",\"iso_language_code\":\"en\",\"source\":\"web\"}");
        }
        String query = json(urlEncode(q));
        b.append("],\"max_id\":").append(maxId).append(",\"since_id\":0,\"refresh_url\":\"?since_id=").append(maxId)
                .append("&q=").append(query).append('"');
        if (page * rpp < hits.size()) {
            b.append(",\"next_page\":\"?page=").append(page + 1).append("&max_id=").append(maxId).append("&q=")
                    .append(query).append('"');
        }
        b.append(",\"results_per_page\":").append(rpp).append(",\"page\":").append(page)
                .append(",\"completed_in\":0.01,\"query\":\"").append(query).append("\"}");
        return Reply.json(b.toString());
    }

    /** Terms are ANDed: from:name, to:name, or text the tweet contains (case ignored). */
    private static boolean matches(Tweet t, String q) {
        String text = t.text.toLowerCase();
        // Unlike the real search, OR, quoted phrases, a leading minus, since: and until: get no
        // special meaning here; each such term is matched as plain text.
        for (String term : q.toLowerCase().split("\\s+")) {
            if (term.length() == 0) {
                continue;
            }
            if (term.startsWith("from:") ? !t.author.equalsIgnoreCase(term.substring(5))
                    : term.startsWith("to:") ? !text.startsWith("@" + term.substring(3)) : !text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /** The hashtags and the words most used in the public tweets, most used first. */
    private Reply trends() {
        Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
        for (Tweet t : store.tweets) {
            if (store.user(t.author).isProtected) {
                continue;
            }
            List<String> seen = new ArrayList<String>();
            for (String word : t.text.split("\\s+")) {
                String w = word.replaceAll("[^#\\p{L}\\p{N}_]", "");
                boolean tag = w.startsWith("#") && w.length() > 1;
                if (!tag && (word.startsWith("@") || word.contains("://") || w.length() < 5 || w.contains("#")
                        || Arrays.asList(COMMON).contains(w.toLowerCase()))) {
                    continue;
                }
                String key = w.toLowerCase();
                if (!seen.contains(key)) {
                    seen.add(key);
                    int[] c = counts.get(key);
                    if (c == null) {
                        counts.put(key, c = new int[] { 0, tag ? 1 : 0 });
                    }
                    c[0]++;
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            if (e.getValue()[1] == 1 || e.getValue()[0] > 1) {
                names.add(e.getKey());
            }
        }
        names.sort((a, b) -> counts.get(b)[0] != counts.get(a)[0] ? counts.get(b)[0] - counts.get(a)[0]
                : counts.get(b)[1] - counts.get(a)[1]);
        StringBuilder b = new StringBuilder("{\"trends\":{\"");
        b.append(Xml.format("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\":[");
        for (int i = 0; i < names.size() && i < 10; i++) {
            b.append(i == 0 ? "{" : ",{").append("\"name\":\"").append(json(names.get(i))).append("\",\"query\":\"")
                    .append(json(names.get(i))).append("\"}");
        }
        return Reply.json(b.append("]},\"as_of\":").append(System.currentTimeMillis() / 1000).append('}').toString());
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** JSON string text; quotes, brackets, '&' and non-ASCII as \\u escapes, which the reader's
     * fixed patterns ("name":", "}, "},{") never mistake for structure. */
    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/') {
                b.append("\\/");
            } else if (c < 32 || c > 126 || "\"\\{}[]&".indexOf(c) >= 0) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
