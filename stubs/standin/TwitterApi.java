/*
 * Stand-in service: twitter.com and api.twitter.com. Each endpoint the program calls works on the
 * Store and answers in the XML its parsers and screens read (Xml); the profile image URLs give a
 * small PNG. HTTP Basic auth with the screen name or e-mail address; a wrong password gets 401
 * with an <error>, as does a call that needs an account and has none.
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
import java.util.List;

import javax.imageio.ImageIO;

import standin.Store.Message;
import standin.Store.SavedSearch;
import standin.Store.Tweet;
import standin.Store.User;

final class TwitterApi {
    private static final int HOURLY_LIMIT = 150;
    private final Store store;
    private final Xml xml;

    TwitterApi(Store store) {
        this.store = store;
        this.xml = new Xml(store);
    }

    Reply handle(Request r) {
        synchronized (store) {
            String p = r.path;
            if (r.host.equals("api.twitter.com") && p.startsWith("/1/")) {
                p = p.substring(2);
            }
            if (p.startsWith("/profile_images/") && p.endsWith(".png")) {
                return avatar(p.substring(16, p.length() - 4));
            }
            User me = store.authenticate(r.headers.get("authorization"));
            if (me == null && r.headers.containsKey("authorization")) {
                return Xml.unauthorized(p);
            }
            if (me != null && r.method.equals("GET") && !p.equals("/account/rate_limit_status.xml")
                    && remainingHits(me, true) < 0) {
                return Xml.error(400, p, "Rate limit exceeded. Clients may not make more than " + HOURLY_LIMIT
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
                return Reply.xml(200, xml.statuses(list, me));
            }
            if (p.equals("/users/show.xml")) {
                // Only screen_name is read. The real users/show also took user_id or id, which
                // here find no user and give 404.
                User u = store.user(r.param("screen_name"));
                return u == null ? Xml.error(404, p, "Not found") : Reply.xml(200, xml.user(u, me, true));
            }
            if (p.equals("/statuses/user_timeline.xml")) {
                User u = r.param("screen_name") == null ? me : store.user(r.param("screen_name"));
                if (u == null) {
                    return me == null ? Xml.unauthorized(p) : Xml.error(404, p, "Not found");
                }
                if (!Store.mayRead(me, u)) {
                    return Xml.error(401, p, "Not authorized");
                }
                List<Tweet> list = new ArrayList<Tweet>();
                for (Tweet t : store.tweets) {
                    if (t.author.equals(u.screenName)) {
                        list.add(t);
                    }
                }
                return Reply.xml(200, xml.statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
            }
            if (p.equals("/statuses/friends.xml") || p.equals("/statuses/followers.xml")) {
                User u = r.param("screen_name") == null ? me : store.user(r.param("screen_name"));
                if (u == null) {
                    return me == null ? Xml.unauthorized(p) : Xml.error(404, p, "Not found");
                }
                if (!Store.mayRead(me, u)) {
                    return Xml.error(401, p, "Not authorized");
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
                return Xml.unauthorized(p);
            }
            return withAccount(r, p, me);
        }
    }

    private Reply withAccount(Request r, String p, User me) {
        if (p.equals("/account/verify_credentials.xml")) {
            return Reply.xml(200, xml.user(me, me, true));
        }
        if (p.equals("/account/rate_limit_status.xml")) {
            int left = Math.max(0, remainingHits(me, false));
            long reset = (me.hourStart + 3600000L) / 1000;
            SimpleDateFormat iso = Xml.format("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
            return Reply.xml(200, "<hash>\n<remaining-hits type=\"integer\">" + left
                    + "</remaining-hits>\n<hourly-limit type=\"integer\">" + HOURLY_LIMIT + "</hourly-limit>\n"
                    + "<reset-time-in-seconds type=\"integer\">" + reset + "</reset-time-in-seconds>\n"
                    + "<reset-time type=\"datetime\">" + iso.format(new Date(reset * 1000)) + "</reset-time>\n</hash>\n");
        }
        if (p.equals("/account/update_profile.xml")) {
            // Only the location is changed. The real update_profile also took name, url and
            // description, which are ignored here.
            String location = r.param("location");
            if (location != null) {
                me.location = location.length() > 30 ? location.substring(0, 30) : location;
            }
            return Reply.xml(200, xml.user(me, me, true));
        }
        if (p.equals("/statuses/update.xml")) {
            String text = r.param("status") == null ? "" : r.param("status").trim();
            if (text.length() == 0 || text.length() > 140) {
                return Xml.error(403, p, "Status must be between 1 and 140 characters.");
            }
            for (Tweet t : store.tweets) {
                if (t.author.equals(me.screenName)) {
                    if (t.text.equals(text)) {
                        return Xml.error(403, p, "Status is a duplicate.");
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
            return Reply.xml(200, xml.status(store.post(me, text, store.tweet(reply) == null ? 0 : reply), me, true));
        }
        if (p.equals("/statuses/friends_timeline.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet t : store.tweets) {
                if (t.author.equals(me.screenName) || me.following.contains(t.author.toLowerCase())) {
                    list.add(t);
                }
            }
            return Reply.xml(200, xml.statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
        }
        if (p.equals("/statuses/mentions.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet t : store.tweets) {
                if (mentions(t.text, me.screenName) && !me.blocking.contains(t.author.toLowerCase())
                        && Store.mayRead(me, store.user(t.author))) {
                    list.add(t);
                }
            }
            return Reply.xml(200, xml.statuses(page(list, r.intParam("count", 20), r.intParam("page", 1)), me));
        }
        if (p.equals("/favorites.xml")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Long id : me.favourites) {
                Tweet t = store.tweet(id.longValue());
                if (t != null) {
                    list.add(0, t);
                }
            }
            return Reply.xml(200, xml.statuses(page(list, 20, r.intParam("page", 1)), me));
        }
        if (p.startsWith("/favorites/create/") || p.startsWith("/favorites/destroy/")) {
            Tweet t = store.tweet(number(idIn(p)));
            if (t == null || !Store.mayRead(me, store.user(t.author))) {
                return Xml.error(404, p, "Not found");
            }
            if (p.startsWith("/favorites/create/")) {
                me.favourites.add(Long.valueOf(t.id));
            } else {
                me.favourites.remove(Long.valueOf(t.id));
            }
            return Reply.xml(200, xml.status(t, me, true));
        }
        if (p.equals("/direct_messages.xml")) {
            // Every message to the account is listed at once, newest first, with count, page and
            // since_id ignored. The real endpoint gave 20 a page by default.
            StringBuilder b = new StringBuilder("<direct-messages type=\"array\">\n");
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                if (store.messages.get(i).recipient.equals(me.screenName)) {
                    b.append(xml.message(store.messages.get(i)));
                }
            }
            return Reply.xml(200, b.append("</direct-messages>\n").toString());
        }
        if (p.equals("/direct_messages/new.xml")) {
            String text = r.param("text") == null ? "" : r.param("text").trim();
            // The recipient is found by screen name only. The real endpoint also took a numeric
            // user id, which here gives 404.
            User to = store.user(r.param("user"));
            if (to == null) {
                return Xml.error(404, p, "Not found");
            }
            if (!to.following.contains(me.key()) || to.blocking.contains(me.key())) {
                return Xml.error(403, p, "You cannot send messages to users who are not following you.");
            }
            if (text.length() == 0 || text.length() > 140) {
                return Xml.error(403, p, "Message must be between 1 and 140 characters.");
            }
            Message m = new Message(store.newId(), me.screenName, to.screenName, text, System.currentTimeMillis());
            store.messages.add(m);
            return Reply.xml(200, xml.message(m));
        }
        if (p.startsWith("/direct_messages/destroy/")) {
            long id = number(idIn(p));
            for (Message m : store.messages) {
                if (m.id == id && (m.sender.equals(me.screenName) || m.recipient.equals(me.screenName))) {
                    store.messages.remove(m);
                    return Reply.xml(200, xml.message(m));
                }
            }
            return Xml.error(404, p, "No direct message with that ID found.");
        }
        // Only the .xml path with a screen_name parameter is handled. The real service also took
        // the id in the path or a user_id parameter; here those fall through to 404.
        if (p.equals("/friendships/create.xml") || p.equals("/friendships/destroy.xml")) {
            User u = store.user(r.param("screen_name"));
            if (u == null) {
                return Xml.error(404, p, "Not found");
            }
            if (p.equals("/friendships/create.xml")) {
                if (u == me || me.following.contains(u.key()) || u.blocking.contains(me.key())) {
                    return Xml.error(403, p, "Could not follow user: " + u.screenName + " is already on your list.");
                }
                me.following.add(u.key());
            } else if (!me.following.remove(u.key())) {
                return Xml.error(403, p, "You are not friends with the specified user.");
            }
            return Reply.xml(200, xml.user(u, me, true));
        }
        if (p.equals("/friendships/show.xml")) {
            User target = store.user(r.param("target_screen_name"));
            if (target == null) {
                return Xml.error(404, p, "Could not find target user.");
            }
            return Reply.xml(200, "<relationship>\n<source>\n" + xml.side(me, target, true) + "</source>\n<target>\n"
                    + xml.side(target, me, false) + "</target>\n</relationship>\n");
        }
        if (p.startsWith("/blocks/create/") || p.startsWith("/blocks/destroy/")) {
            // The last path segment is looked up as a screen name only. The real endpoint also
            // took a numeric user id there.
            User u = store.user(idIn(p));
            if (u == null) {
                return Xml.error(404, p, "Not found");
            }
            if (p.startsWith("/blocks/create/")) {
                me.blocking.add(u.key());
                me.following.remove(u.key());
                u.following.remove(me.key());
            } else {
                me.blocking.remove(u.key());
            }
            return Reply.xml(200, xml.user(u, me, true));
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
                b.append(xml.user(list.get(i), me, true));
            }
            return Reply.xml(200, b.append("</users>\n").toString());
        }
        if (p.equals("/saved_searches.xml")) {
            StringBuilder b = new StringBuilder("<saved_searches type=\"array\">\n");
            for (SavedSearch s : store.searches) {
                if (s.owner.equals(me.key())) {
                    b.append(Xml.savedSearch(s));
                }
            }
            return Reply.xml(200, b.append("</saved_searches>\n").toString());
        }
        if (p.equals("/saved_searches/create.xml")) {
            String q = r.param("query") == null ? "" : r.param("query").trim();
            if (q.length() == 0) {
                return Xml.error(403, p, "Query is required.");
            }
            for (SavedSearch s : store.searches) {
                if (s.owner.equals(me.key()) && s.query.equals(q)) {
                    return Reply.xml(200, Xml.savedSearch(s));
                }
            }
            SavedSearch s = new SavedSearch(store.newId(), me.key(), q, System.currentTimeMillis());
            store.searches.add(s);
            return Reply.xml(200, Xml.savedSearch(s));
        }
        if (p.startsWith("/saved_searches/destroy/")) {
            long id = number(idIn(p));
            for (SavedSearch s : store.searches) {
                if (s.id == id && s.owner.equals(me.key())) {
                    store.searches.remove(s);
                    return Reply.xml(200, Xml.savedSearch(s));
                }
            }
            return Xml.error(404, p, "Not found");
        }
        return Xml.error(404, p, "Not found");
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
            b.append(xml.user(list.get(i), viewer, true));
        }
        b.append("</users>\n");
        if (cursor != null) {
            b.append("<next_cursor>").append(from + 100 < list.size() ? from + 100 : 0).append("</next_cursor>\n");
            b.append("<previous_cursor>").append(from == 0 ? 0 : from - 100 <= 0 ? -1 : from - 100)
                    .append("</previous_cursor>\n</users_list>\n");
        }
        return Reply.xml(200, b.toString());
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

    /** A 48x48 PNG in a colour of the user's own. */
    private Reply avatar(String name) {
        User u = store.user(name);
        if (u == null) {
            return Xml.error(404, "/profile_images/" + name, "Not found");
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
            return Xml.error(404, "/profile_images/" + name, "Not found");
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
