/*
 * Stand-in service: the XML the twitter.com endpoints answer in, computed from the Store: statuses
 * (StatusListParser), users (UserParser, ChunkedResponseHandler), direct messages (Timeline),
 * relationships and saved searches (read raw by their screens) and errors (<error>).
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.Store.Message;
import standin.Store.SavedSearch;
import standin.Store.Tweet;
import standin.Store.User;

final class Xml {
    private final Store store;

    Xml(Store store) {
        this.store = store;
    }

    String status(Tweet t, User viewer, boolean withUser) {
        Tweet to = store.tweet(t.inReplyTo);
        User toUser = to == null ? null : store.user(to.author);
        StringBuilder b = new StringBuilder("<status>\n");
        b.append("<created_at>").append(date(t.createdAt)).append("</created_at>\n");
        b.append("<id>").append(t.id).append("</id>\n");
        b.append("<text>").append(text(t.text)).append("</text>\n");
        // Every status here has source web and truncated false, whereas the Twitter API reports
        // the client a tweet was posted from.
        b.append("<source>web</source>\n<truncated>false</truncated>\n");
        b.append("<in_reply_to_status_id>").append(to == null ? "" : Long.toString(to.id)).append("</in_reply_to_status_id>\n");
        b.append("<in_reply_to_user_id>").append(toUser == null ? "" : Long.toString(toUser.id)).append("</in_reply_to_user_id>\n");
        b.append("<favorited>").append(viewer != null && viewer.favourites.contains(Long.valueOf(t.id)))
                .append("</favorited>\n");
        b.append("<in_reply_to_screen_name>").append(toUser == null ? "" : toUser.screenName)
                .append("</in_reply_to_screen_name>\n");
        if (withUser) {
            b.append(user(store.user(t.author), viewer, false));
        }
        if (!Double.isNaN(t.lat)) {
            b.append("<geo xmlns:georss=\"http://www.georss.org/georss\"><georss:point>").append(t.lat).append(' ')
                    .append(t.lon).append("</georss:point></geo>\n");
        }
        return b.append("</status>\n").toString();
    }

    String statuses(List<Tweet> list, User viewer) {
        StringBuilder b = new StringBuilder("<statuses type=\"array\">\n");
        for (Tweet t : list) {
            b.append(status(t, viewer, true));
        }
        return b.append("</statuses>\n").toString();
    }

    /** A user; with withStatus, the newest tweet the viewer may read (none if the user has none). */
    String user(User u, User viewer, boolean withStatus) {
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
                latest = latest == null ? t : latest;
                count++;
            }
        }
        StringBuilder b = new StringBuilder("<user>\n");
        b.append("<id>").append(u.id).append("</id>\n");
        b.append("<name>").append(text(u.name)).append("</name>\n");
        b.append("<screen_name>").append(u.screenName).append("</screen_name>\n");
        b.append("<location>").append(text(u.location)).append("</location>\n");
        // The description is always empty in this stub, unlike the Twitter API, which returns the
        // profile text the user set.
        b.append("<description></description>\n");
        b.append("<profile_image_url>").append(text(avatarUrl(u))).append("</profile_image_url>\n");
        b.append("<url>").append(text(u.url)).append("</url>\n");
        b.append("<protected>").append(u.isProtected).append("</protected>\n");
        b.append("<followers_count>").append(followers).append("</followers_count>\n");
        b.append("<friends_count>").append(u.following.size()).append("</friends_count>\n");
        b.append("<favourites_count>").append(u.favourites.size()).append("</favourites_count>\n");
        b.append("<statuses_count>").append(count).append("</statuses_count>\n");
        b.append("<following>").append(viewer != null && viewer.following.contains(u.key())).append("</following>\n");
        if (withStatus && latest != null && Store.mayRead(viewer, u)) {
            b.append(status(latest, viewer, false));
        }
        return b.append("</user>\n").toString();
    }

    String message(Message m) {
        User from = store.user(m.sender);
        User to = store.user(m.recipient);
        return "<direct_message>\n<id>" + m.id + "</id>\n<sender_id>" + from.id + "</sender_id>\n<text>" + text(m.text)
                + "</text>\n<recipient_id>" + to.id + "</recipient_id>\n<created_at>" + date(m.createdAt)
                + "</created_at>\n<sender_screen_name>" + from.screenName + "</sender_screen_name>\n"
                + "<recipient_screen_name>" + to.screenName + "</recipient_screen_name>\n"
                + "<sender>\n" + inner(user(from, null, false)) + "</sender>\n"
                + "<recipient>\n" + inner(user(to, null, false)) + "</recipient>\n</direct_message>\n";
    }

    private static String inner(String userXml) {
        return userXml.substring("<user>\n".length(), userXml.length() - "</user>\n".length());
    }

    String side(User u, User other, boolean source) {
        // In this stub notifications_enabled is always false for the source side, whereas the
        // Twitter API reports the user's actual notification setting.
        return "<id>" + u.id + "</id>\n<screen_name>" + u.screenName + "</screen_name>\n<following>"
                + u.following.contains(other.key()) + "</following>\n<followed_by>" + other.following.contains(u.key())
                + "</followed_by>\n" + (source ? "<notifications_enabled>false</notifications_enabled>\n<blocking>"
                + u.blocking.contains(other.key()) + "</blocking>\n" : "");
    }

    static String savedSearch(SavedSearch s) {
        return "<saved_search>\n<id>" + s.id + "</id>\n<name>" + text(s.query) + "</name>\n<query>" + text(s.query)
                + "</query>\n<position></position>\n<created_at>" + date(s.createdAt) + "</created_at>\n</saved_search>\n";
    }

    static Reply error(int status, String path, String message) {
        return Reply.xml(status, "<hash>\n<request>" + text(path) + "</request>\n<error>" + text(message)
                + "</error>\n</hash>\n");
    }

    static Reply unauthorized(String path) {
        Reply r = error(401, path, "Could not authenticate you.");
        r.authenticate = "Basic realm=\"Twitter API\"";
        return r;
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
    static String text(String s) {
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

    static String avatarUrl(User u) {
        return "http://twitter.com/profile_images/" + u.screenName + ".png";
    }
}
