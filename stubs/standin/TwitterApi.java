/*
 * Stand-in service: twitter.com, api.twitter.com and search.twitter.com. Each endpoint the
 * program calls answers from the Store in the XML or JSON its parsers read (StatusListParser,
 * Timeline, ChunkedResponseHandler, UserParser, TweetResultsParser, SavedSearchParser, and the
 * screens that read raw replies). Basic auth; a wrong password gets 401 with an <error>.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import standin.Store.Message;
import standin.Store.SavedSearch;
import standin.Store.Tweet;
import standin.Store.User;

final class TwitterApi {
    private static final int HOURLY_LIMIT = 150;
    private static final String[] COMMON = { "about", "after", "again", "their", "there", "these", "thing",
            "think", "which", "would", "could", "should", "where", "while" };
    private final Store store;

    TwitterApi(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        synchronized (store) {
            String p = r.path;
            if (r.host.equals("api.twitter.com") && p.startsWith("/1/")) {
                p = p.substring(2);
            }
            if (r.host.equals("search.twitter.com")) {
                if (p.equals("/search.json")) {
                    return search(r);
                }
                return p.startsWith("/trends") ? trends() : error(404, p, "Not found");
            }
            if (p.startsWith("/profile_images/")) {
                return avatar(p.substring(16, p.lastIndexOf('.') < 16 ? p.length() : p.lastIndexOf('.')));
            }
            User me = store.authenticate(r.headers.get("authorization"));
            if (me == null && r.headers.containsKey("authorization")) {
                return unauthorized(p);
            }
            if (me != null && r.method.equals("GET") && !p.equals("/account/rate_limit_status.xml")
                    && remainingHits(me, true) < 0) {
                return error(400, p, "Rate limit exceeded. Clients may not make more than " + HOURLY_LIMIT
                        + " requests per hour.");
            }
            // open to everyone
            if (p.equals("/statuses/public_timeline.xml")) {
                List<Tweet> list = new ArrayList<Tweet>();
                for (Tweet t : store.tweets) {
                    if (!store.user(t.author).isProtected && list.size() < 20) {
                        list.add(t);
                    }
                }
                return Reply.xml(200, statuses(list, me));
            }
            if (p.equals("/users/show.xml")) {
                User u = named(r);
                return u == null ? error(404, p, "Not found") : Reply.xml(200, userXml(u, me, true));
            }
            if (p.equals("/statuses/user_timeline.xml")) {
                User u = r.param("screen_name") == null && r.param("id") == null ? me : named(r);
                if (u == null) {
                    return me == null && r.param("screen_name") == null ? unauthorized(p) : error(404, p, "Not found");
                }
                if (!mayRead(me, u)) {
                    return error(401, p, "Not authorized");
                }
                List<Tweet> list = new ArrayList<Tweet>();
                for (Tweet t : store.tweets) {
                    if (t.author.equals(u.screenName)) {
                        list.add(t);
                    }
                }
                return Reply.xml(200, statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
            }
            if (p.equals("/statuses/friends.xml") || p.equals("/statuses/followers.xml")) {
                User u = r.param("screen_name") == null && r.param("id") == null ? me : named(r);
                if (u == null) {
                    return me == null ? unauthorized(p) : error(404, p, "Not found");
                }
                if (!mayRead(me, u)) {
                    return error(401, p, "Not authorized");
                }
                List<User> list = new ArrayList<User>();
                for (User o : store.users.values()) {
                    if (p.equals("/statuses/friends.xml") ? u.following.contains(o.key()) : o.following.contains(u.key())) {
                        list.add(o);
                    }
                }
                return userPage(list, r.param("cursor"), me);
            }
            if (me == null) {
                return unauthorized(p);
            }
            return withAccount(r, p, me);
        }
    }

    private Reply withAccount(Request r, String p, User me) {
        if (p.equals("/account/verify_credentials.xml")) {
            return Reply.xml(200, userXml(me, me, true));
        }
        if (p.equals("/account/rate_limit_status.xml")) {
            int left = Math.max(0, remainingHits(me, false));
            long reset = (me.hourStart + 3600000L) / 1000;
            SimpleDateFormat iso = format("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
            return Reply.xml(200, "<hash>\n<remaining-hits type=\"integer\">" + left
                    + "</remaining-hits>\n<hourly-limit type=\"integer\">" + HOURLY_LIMIT + "</hourly-limit>\n"
                    + "<reset-time-in-seconds type=\"integer\">" + reset + "</reset-time-in-seconds>\n"
                    + "<reset-time type=\"datetime\">" + iso.format(new Date(reset * 1000)) + "</reset-time>\n</hash>\n");
        }
        if (p.equals("/account/update_profile.xml")) {
            String location = r.param("location");
            if (location != null) {
                me.location = location.length() > 30 ? location.substring(0, 30) : location;
            }
            return Reply.xml(200, userXml(me, me, true));
        }
        if (p.equals("/statuses/update.xml")) {
            String text = r.param("status") == null ? "" : r.param("status").trim();
            if (text.length() == 0 || text.length() > 140) {
                return error(403, p, "Status must be between 1 and 140 characters.");
            }
            for (Tweet t : store.tweets) {
                if (t.author.equals(me.screenName)) {
                    if (t.text.equals(text)) {
                        return error(403, p, "Status is a duplicate.");
                    }
                    break;
                }
            }
            long reply = 0;
            try {
                reply = Long.parseLong(r.param("in_reply_to_status_id"));
            } catch (NumberFormatException e) {
                reply = 0;
            }
            return Reply.xml(200, statusXml(store.post(me, text, store.tweet(reply) == null ? 0 : reply), me, true));
        }
        if (p.equals("/statuses/friends_timeline.xml") || p.equals("/statuses/home_timeline.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet t : store.tweets) {
                if (t.author.equals(me.screenName) || me.following.contains(t.author.toLowerCase())) {
                    list.add(t);
                }
            }
            return Reply.xml(200, statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
        }
        if (p.equals("/statuses/mentions.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet t : store.tweets) {
                if (mentions(t.text, me.screenName) && !me.blocking.contains(t.author.toLowerCase())
                        && mayRead(me, store.user(t.author))) {
                    list.add(t);
                }
            }
            return Reply.xml(200, statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
        }
        if (p.equals("/favorites.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Long id : me.favourites) {
                Tweet t = store.tweet(id.longValue());
                if (t != null) {
                    list.add(0, t);
                }
            }
            return Reply.xml(200, statuses(page(list, 20, r.intParam("page", 1)), me));
        }
        if (p.startsWith("/favorites/create/") || p.startsWith("/favorites/destroy/")) {
            Tweet t = store.tweet(number(idIn(p)));
            if (t == null || !mayRead(me, store.user(t.author))) {
                return error(404, p, "Not found");
            }
            if (p.startsWith("/favorites/create/")) {
                me.favourites.add(Long.valueOf(t.id));
            } else {
                me.favourites.remove(Long.valueOf(t.id));
            }
            return Reply.xml(200, statusXml(t, me, true));
        }
        if (p.equals("/direct_messages.xml") || p.equals("/direct_messages/sent.xml")) {
            boolean sent = p.endsWith("sent.xml");
            StringBuilder b = new StringBuilder("<direct-messages type=\"array\">\n");
            List<Message> list = new ArrayList<Message>();
            for (Message m : store.messages) {
                if ((sent ? m.sender : m.recipient).equals(me.screenName)) {
                    list.add(0, m);
                }
            }
            int count = clamp(r.intParam("count", 20), 1, 200);
            int from = (clamp(r.intParam("page", 1), 1, 10000) - 1) * count;
            for (int i = from; i < list.size() && i < from + count; i++) {
                b.append(messageXml(list.get(i)));
            }
            return Reply.xml(200, b.append("</direct-messages>\n").toString());
        }
        if (p.equals("/direct_messages/new.xml")) {
            String text = r.param("text") == null ? "" : r.param("text").trim();
            User to = store.user(r.param("user"));
            if (to == null) {
                try {
                    to = store.userById(Long.parseLong(r.param("user")));
                } catch (NumberFormatException e) {
                    to = null;
                }
            }
            if (to == null) {
                return error(404, p, "Not found");
            }
            if (!to.following.contains(me.key()) || to.blocking.contains(me.key())) {
                return error(403, p, "You cannot send messages to users who are not following you.");
            }
            if (text.length() == 0 || text.length() > 140) {
                return error(403, p, "Message must be between 1 and 140 characters.");
            }
            Message m = new Message(store.newId(), me.screenName, to.screenName, text, System.currentTimeMillis());
            store.messages.add(m);
            return Reply.xml(200, messageXml(m));
        }
        if (p.startsWith("/direct_messages/destroy/")) {
            long id = number(idIn(p));
            for (Message m : store.messages) {
                if (m.id == id && (m.sender.equals(me.screenName) || m.recipient.equals(me.screenName))) {
                    store.messages.remove(m);
                    return Reply.xml(200, messageXml(m));
                }
            }
            return error(404, p, "No direct message with that ID found.");
        }
        if (p.equals("/friendships/create.xml") || p.equals("/friendships/destroy.xml")) {
            User u = named(r);
            if (u == null) {
                return error(404, p, "Not found");
            }
            if (p.equals("/friendships/create.xml")) {
                if (u == me || me.following.contains(u.key()) || u.blocking.contains(me.key())) {
                    return error(403, p, "Could not follow user: " + u.screenName + " is already on your list.");
                }
                me.following.add(u.key());
            } else if (!me.following.remove(u.key())) {
                return error(403, p, "You are not friends with the specified user.");
            }
            return Reply.xml(200, userXml(u, me, true));
        }
        if (p.equals("/friendships/show.xml")) {
            User source = r.param("source_screen_name") == null ? me : store.user(r.param("source_screen_name"));
            User target = store.user(r.param("target_screen_name"));
            if (source == null || target == null) {
                return error(404, p, "Could not find target user.");
            }
            return Reply.xml(200, "<relationship>\n<source>\n" + side(source, target, true) + "</source>\n<target>\n"
                    + side(target, source, false) + "</target>\n</relationship>\n");
        }
        if (p.startsWith("/blocks/create/") || p.startsWith("/blocks/destroy/")) {
            User u = store.user(idIn(p));
            if (u == null) {
                return error(404, p, "Not found");
            }
            if (p.startsWith("/blocks/create/")) {
                me.blocking.add(u.key());
                me.following.remove(u.key());
                u.following.remove(me.key());
            } else {
                me.blocking.remove(u.key());
            }
            return Reply.xml(200, userXml(u, me, true));
        }
        if (p.equals("/users/search.xml")) {
            String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase();
            List<User> list = new ArrayList<User>();
            for (User u : store.users.values()) {
                if (q.length() > 0 && (u.screenName.toLowerCase().contains(q) || u.name.toLowerCase().contains(q))) {
                    list.add(u);
                }
            }
            int per = clamp(r.intParam("per_page", 20), 1, 20);
            int from = (clamp(r.intParam("page", 1), 1, 10000) - 1) * per;
            StringBuilder b = new StringBuilder("<users type=\"array\">\n");
            for (int i = from; i < list.size() && i < from + per; i++) {
                b.append(userXml(list.get(i), me, true));
            }
            return Reply.xml(200, b.append("</users>\n").toString());
        }
        if (p.equals("/saved_searches.xml")) {
            StringBuilder b = new StringBuilder("<saved_searches type=\"array\">\n");
            for (SavedSearch s : store.searches) {
                if (s.owner.equals(me.key())) {
                    b.append(searchXml(s));
                }
            }
            return Reply.xml(200, b.append("</saved_searches>\n").toString());
        }
        if (p.equals("/saved_searches/create.xml")) {
            String q = r.param("query") == null ? "" : r.param("query").trim();
            if (q.length() == 0) {
                return error(403, p, "Query is required.");
            }
            for (SavedSearch s : store.searches) {
                if (s.owner.equals(me.key()) && s.query.equals(q)) {
                    return Reply.xml(200, searchXml(s));
                }
            }
            SavedSearch s = new SavedSearch(store.newId(), me.key(), q, System.currentTimeMillis());
            store.searches.add(s);
            return Reply.xml(200, searchXml(s));
        }
        if (p.startsWith("/saved_searches/destroy/")) {
            long id = number(idIn(p));
            for (SavedSearch s : store.searches) {
                if (s.id == id && s.owner.equals(me.key())) {
                    store.searches.remove(s);
                    return Reply.xml(200, searchXml(s));
                }
            }
            return error(404, p, "Not found");
        }
        return error(404, p, "Not found");
    }

    // search.twitter.com

    private Reply search(Request r) {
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
        SimpleDateFormat date = format("EEE, dd MMM yyyy HH:mm:ss Z");
        StringBuilder b = new StringBuilder("{\"results\":[");
        for (int i = (page - 1) * rpp, n = 0; i < hits.size() && n < rpp; i++, n++) {
            Tweet t = hits.get(i);
            User u = store.user(t.author);
            b.append(n == 0 ? "{" : ",{").append("\"profile_image_url\":\"").append(json(avatarUrl(u)))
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
                        || java.util.Arrays.asList(COMMON).contains(w.toLowerCase()))) {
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
        final Map<String, int[]> c = counts;
        names.sort((a, b) -> c.get(b)[0] != c.get(a)[0] ? c.get(b)[0] - c.get(a)[0] : c.get(b)[1] - c.get(a)[1]);
        StringBuilder b = new StringBuilder("{\"trends\":{\"");
        b.append(format("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\":[");
        for (int i = 0; i < names.size() && i < 10; i++) {
            b.append(i == 0 ? "{" : ",{").append("\"name\":\"").append(json(names.get(i))).append("\",\"query\":\"")
                    .append(json(names.get(i))).append("\"}");
        }
        return Reply.json(b.append("]},\"as_of\":").append(System.currentTimeMillis() / 1000).append('}').toString());
    }

    // XML

    String statusXml(Tweet t, User viewer, boolean withUser) {
        Tweet to = store.tweet(t.inReplyTo);
        User toUser = to == null ? null : store.user(to.author);
        StringBuilder b = new StringBuilder("<status>\n");
        b.append("<created_at>").append(date(t.createdAt)).append("</created_at>\n");
        b.append("<id>").append(t.id).append("</id>\n");
        b.append("<text>").append(xml(t.text)).append("</text>\n");
        b.append("<source>web</source>\n<truncated>false</truncated>\n");
        b.append("<in_reply_to_status_id>").append(to == null ? "" : Long.toString(to.id)).append("</in_reply_to_status_id>\n");
        b.append("<in_reply_to_user_id>").append(toUser == null ? "" : Long.toString(toUser.id)).append("</in_reply_to_user_id>\n");
        b.append("<favorited>").append(viewer != null && viewer.favourites.contains(Long.valueOf(t.id)))
                .append("</favorited>\n");
        b.append("<in_reply_to_screen_name>").append(toUser == null ? "" : toUser.screenName)
                .append("</in_reply_to_screen_name>\n");
        if (withUser) {
            b.append(userXml(store.user(t.author), viewer, false));
        }
        if (!Double.isNaN(t.lat)) {
            b.append("<geo xmlns:georss=\"http://www.georss.org/georss\"><georss:point>").append(t.lat).append(' ')
                    .append(t.lon).append("</georss:point></geo>\n");
        }
        return b.append("</status>\n").toString();
    }

    private String statuses(List<Tweet> list, User viewer) {
        StringBuilder b = new StringBuilder("<statuses type=\"array\">\n");
        for (Tweet t : list) {
            b.append(statusXml(t, viewer, true));
        }
        return b.append("</statuses>\n").toString();
    }

    /** A user; with withStatus, the newest tweet the viewer may read (none if the user has none). */
    String userXml(User u, User viewer, boolean withStatus) {
        int followers = 0;
        for (User o : store.users.values()) {
            if (o.following.contains(u.key())) {
                followers++;
            }
        }
        int count = 0;
        Tweet latest = null;
        for (Tweet t : store.tweets) {
            if (t.author.equals(u.screenName)) {
                latest = count++ == 0 ? t : latest;
            }
        }
        StringBuilder b = new StringBuilder("<user>\n");
        b.append("<id>").append(u.id).append("</id>\n");
        b.append("<name>").append(xml(u.name)).append("</name>\n");
        b.append("<screen_name>").append(u.screenName).append("</screen_name>\n");
        b.append("<location>").append(xml(u.location)).append("</location>\n");
        b.append("<description></description>\n");
        b.append("<profile_image_url>").append(xml(avatarUrl(u))).append("</profile_image_url>\n");
        b.append("<url>").append(xml(u.url)).append("</url>\n");
        b.append("<protected>").append(u.isProtected).append("</protected>\n");
        b.append("<followers_count>").append(followers).append("</followers_count>\n");
        b.append("<friends_count>").append(u.following.size()).append("</friends_count>\n");
        b.append("<favourites_count>").append(u.favourites.size()).append("</favourites_count>\n");
        b.append("<statuses_count>").append(count).append("</statuses_count>\n");
        b.append("<following>").append(viewer != null && viewer.following.contains(u.key())).append("</following>\n");
        if (withStatus && latest != null && mayRead(viewer, u)) {
            b.append(statusXml(latest, viewer, false));
        }
        return b.append("</user>\n").toString();
    }

    /** friends/followers: 100 a page; cursor -1 is the first page, 0 ends the list. */
    private Reply userPage(List<User> list, String cursor, User viewer) {
        int from = 0;
        try {
            from = cursor == null ? 0 : Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            from = 0;
        }
        StringBuilder b = new StringBuilder(cursor == null ? "" : "<users_list>\n");
        b.append("<users type=\"array\">\n");
        for (int i = from; i < list.size() && i < from + 100; i++) {
            b.append(userXml(list.get(i), viewer, true));
        }
        b.append("</users>\n");
        if (cursor != null) {
            b.append("<next_cursor>").append(from + 100 < list.size() ? from + 100 : 0).append("</next_cursor>\n");
            b.append("<previous_cursor>").append(from == 0 ? 0 : from - 100 <= 0 ? -1 : from - 100)
                    .append("</previous_cursor>\n</users_list>\n");
        }
        return Reply.xml(200, b.toString());
    }

    private String messageXml(Message m) {
        User from = store.user(m.sender);
        User to = store.user(m.recipient);
        return "<direct_message>\n<id>" + m.id + "</id>\n<sender_id>" + from.id + "</sender_id>\n<text>" + xml(m.text)
                + "</text>\n<recipient_id>" + to.id + "</recipient_id>\n<created_at>" + date(m.createdAt)
                + "</created_at>\n<sender_screen_name>" + from.screenName + "</sender_screen_name>\n"
                + "<recipient_screen_name>" + to.screenName + "</recipient_screen_name>\n"
                + "<sender>\n" + inner(userXml(from, null, false)) + "</sender>\n"
                + "<recipient>\n" + inner(userXml(to, null, false)) + "</recipient>\n</direct_message>\n";
    }

    private static String inner(String userXml) {
        return userXml.substring("<user>\n".length(), userXml.length() - "</user>\n".length());
    }

    private String side(User u, User other, boolean source) {
        return "<id>" + u.id + "</id>\n<screen_name>" + u.screenName + "</screen_name>\n<following>"
                + u.following.contains(other.key()) + "</following>\n<followed_by>" + other.following.contains(u.key())
                + "</followed_by>\n" + (source ? "<notifications_enabled>false</notifications_enabled>\n<blocking>"
                + u.blocking.contains(other.key()) + "</blocking>\n" : "");
    }

    private static String searchXml(SavedSearch s) {
        return "<saved_search>\n<id>" + s.id + "</id>\n<name>" + xml(s.query) + "</name>\n<query>" + xml(s.query)
                + "</query>\n<position></position>\n<created_at>" + date(s.createdAt) + "</created_at>\n</saved_search>\n";
    }

    private static Reply error(int status, String path, String message) {
        return Reply.xml(status, "<hash>\n<request>" + xml(path) + "</request>\n<error>" + xml(message)
                + "</error>\n</hash>\n");
    }

    private static Reply unauthorized(String path) {
        Reply r = error(401, path, "Could not authenticate you.");
        r.authenticate = "Basic realm=\"Twitter API\"";
        return r;
    }

    // helpers

    private User named(Request r) {
        User u = store.user(r.param("screen_name"));
        if (u == null && r.param("id") != null) {
            u = store.user(r.param("id"));
            if (u == null) {
                try {
                    u = store.userById(Long.parseLong(r.param("id")));
                } catch (NumberFormatException e) {
                    u = null;
                }
            }
        }
        return u;
    }

    private static boolean mayRead(User viewer, User author) {
        return !author.isProtected || (viewer != null && (viewer == author || viewer.following.contains(author.key())));
    }

    private static boolean mentions(String text, String name) {
        String t = text.toLowerCase();
        String m = "@" + name.toLowerCase();
        for (int i = t.indexOf(m); i >= 0; i = t.indexOf(m, i + 1)) {
            int end = i + m.length();
            if (end == t.length() || !Character.isLetterOrDigit(t.charAt(end)) && t.charAt(end) != '_') {
                return true;
            }
        }
        return false;
    }

    /** Hits left this hour; count adds one for the request being answered. */
    private static int remainingHits(User u, boolean count) {
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        if (u.hourStart != hour) {
            u.hourStart = hour;
            u.hits = 0;
        }
        if (count) {
            u.hits++;
        }
        return HOURLY_LIMIT - u.hits;
    }

    private static List<Tweet> page(List<Tweet> list, int count, int page) {
        count = clamp(count, 1, 200);
        int from = (clamp(page, 1, 10000) - 1) * count;
        return from >= list.size() ? new ArrayList<Tweet>() : list.subList(from, Math.min(list.size(), from + count));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static String idIn(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.endsWith(".xml") ? last.substring(0, last.length() - 4) : last;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String date(long millis) {
        return format("EEE MMM dd HH:mm:ss Z yyyy").format(new Date(millis));
    }

    /** XML text; characters past ASCII as &#n; so a reader may split the bytes anywhere. */
    static String xml(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '"') {
                b.append("&quot;");
            } else if (c > 126) {
                b.append("&#").append((int) c).append(';');
            } else {
                b.append(c);
            }
        }
        return b.toString();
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
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    static String avatarUrl(User u) {
        return "http://twitter.com/profile_images/" + u.screenName + ".png";
    }

    /** A 48x48 PNG in a colour of the user's own. */
    private Reply avatar(String name) {
        User u = store.user(name);
        if (u == null) {
            return error(404, "/profile_images/" + name, "Not found");
        }
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((u.screenName.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(14, 8, 20, 20);
        g.fillOval(6, 30, 36, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return error(404, "/profile_images/" + name, "Not found");
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
