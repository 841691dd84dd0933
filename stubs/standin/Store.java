/*
 * Stand-in service: the data behind the web API the program calls, held in memory and seeded
 * from a small data file (stubs/standin/data.txt). Every handler works on it under its lock;
 * the public getters give tests a read-only view (copies of the lists).
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    public static final class User {
        public final long id;
        public final String screenName;
        public final String password;
        public final String email;
        public String name;
        public String location;
        public String url;
        public final boolean isProtected;
        /** screen names (lower case) this user follows and blocks */
        public final Set<String> following = new LinkedHashSet<String>();
        public final Set<String> blocking = new LinkedHashSet<String>();
        /** ids of favourite tweets, in the order they were marked */
        public final Set<Long> favourites = new LinkedHashSet<Long>();
        long hourStart;
        int hits;

        User(long id, String screenName, String password, String name, String email, String location,
                String url, boolean isProtected) {
            this.id = id;
            this.screenName = screenName;
            this.password = password;
            this.name = name;
            this.email = email;
            this.location = location;
            this.url = url;
            this.isProtected = isProtected;
        }

        public String key() {
            return screenName.toLowerCase();
        }
    }

    public static final class Tweet {
        public final long id;
        public final String author;
        public final String text;
        public final long createdAt;
        public final long inReplyTo;
        public final double lat;
        public final double lon;

        Tweet(long id, String author, String text, long createdAt, long inReplyTo, double lat, double lon) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.createdAt = createdAt;
            this.inReplyTo = inReplyTo;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static final class Message {
        public final long id;
        public final String sender;
        public final String recipient;
        public final String text;
        public final long createdAt;

        Message(long id, String sender, String recipient, String text, long createdAt) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    public static final class SavedSearch {
        public final long id;
        public final String owner;
        public final String query;
        public final long createdAt;

        SavedSearch(long id, String owner, String query, long createdAt) {
            this.id = id;
            this.owner = owner;
            this.query = query;
            this.createdAt = createdAt;
        }
    }

    /** A photo (twitpic) or video (twitvid) upload; data grows as a video upload is resumed. */
    public static final class Media {
        public final String id;
        public final String service;
        public final String owner;
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public String message;
        public long tweetId;

        Media(String id, String service, String owner) {
            this.id = id;
            this.service = service;
            this.owner = owner;
        }
    }

    public static final class Cell {
        public final String mcc, mnc, lac, cellId, city, country;
        public final double lat, lon;

        Cell(String[] f) {
            mcc = f[1];
            mnc = f[2];
            lac = f[3];
            cellId = f[4];
            lat = Double.parseDouble(f[5]);
            lon = Double.parseDouble(f[6]);
            city = f[7];
            country = f[8];
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<Tweet> tweets = new ArrayList<Tweet>();
    final List<Message> messages = new ArrayList<Message>();
    final List<SavedSearch> searches = new ArrayList<SavedSearch>();
    final Map<String, Media> media = new LinkedHashMap<String, Media>();
    final Map<String, String> videoTokens = new LinkedHashMap<String, String>();
    final List<Cell> cells = new ArrayList<Cell>();
    final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    String newestVersion;
    String updateUrl;
    private long nextId = 1000;
    /** Fields of each record kind with more than three; the last one takes the rest of the line. */
    private static final Map<String, Integer> FIELDS = new LinkedHashMap<String, Integer>();

    static {
        FIELDS.put("user", 8);
        FIELDS.put("tweet", 8);
        FIELDS.put("dm", 6);
        FIELDS.put("search", 4);
        FIELDS.put("crowd", 4);
        FIELDS.put("cell", 9);
    }

    /** Reads the data file: one record a line, fields split at '|'; the last field takes the rest. */
    static Store load(File file) throws IOException {
        Store s = new Store();
        long now = System.currentTimeMillis();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String kind = line.substring(0, line.indexOf('|')).trim();
                String[] f = line.split("\\|", FIELDS.containsKey(kind) ? FIELDS.get(kind).intValue() : 3);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                if (kind.equals("version")) {
                    s.newestVersion = f[1];
                    s.updateUrl = f[2];
                } else if (kind.equals("user")) {
                    User u = new User(s.newId(), f[1], f[2], f[3], f[4], f[5], f[6], f[7].equals("true"));
                    s.users.put(u.key(), u);
                } else if (kind.equals("crowd")) {
                    for (int i = 1; i <= Integer.parseInt(f[2]); i++) {
                        String name = f[1] + i;
                        User u = new User(s.newId(), name, name, name, name + "@example.com", "", "", false);
                        u.following.add(f[3].toLowerCase());
                        s.users.put(u.key(), u);
                    }
                } else if (kind.equals("follow")) {
                    s.users.get(f[1].toLowerCase()).following.add(f[2].toLowerCase());
                } else if (kind.equals("block")) {
                    s.users.get(f[1].toLowerCase()).blocking.add(f[2].toLowerCase());
                } else if (kind.equals("fav")) {
                    s.users.get(f[1].toLowerCase()).favourites.add(Long.valueOf(f[2]));
                } else if (kind.equals("tweet")) {
                    s.tweets.add(new Tweet(Long.parseLong(f[1]), s.users.get(f[2].toLowerCase()).screenName,
                            f[7], now - Long.parseLong(f[3]) * 60000L, Long.parseLong(f[4]),
                            f[5].length() == 0 ? Double.NaN : Double.parseDouble(f[5]),
                            f[6].length() == 0 ? Double.NaN : Double.parseDouble(f[6])));
                } else if (kind.equals("dm")) {
                    s.messages.add(new Message(Long.parseLong(f[1]), s.users.get(f[2].toLowerCase()).screenName,
                            s.users.get(f[3].toLowerCase()).screenName, f[5], now - Long.parseLong(f[4]) * 60000L));
                } else if (kind.equals("search")) {
                    s.searches.add(new SavedSearch(Long.parseLong(f[1]), f[2].toLowerCase(), f[3], now));
                } else if (kind.equals("cell")) {
                    s.cells.add(new Cell(f));
                } else {
                    throw new IOException("unknown record: " + line);
                }
            }
        } finally {
            in.close();
        }
        Collections.sort(s.tweets, (a, b) -> Long.compare(b.id, a.id));
        for (Tweet t : s.tweets) {
            s.nextId = Math.max(s.nextId, t.id + 1);
        }
        for (Message m : s.messages) {
            s.nextId = Math.max(s.nextId, m.id + 1);
        }
        for (SavedSearch q : s.searches) {
            s.nextId = Math.max(s.nextId, q.id + 1);
        }
        return s;
    }

    long newId() {
        return nextId++;
    }

    User user(String screenName) {
        return screenName == null ? null : users.get(screenName.toLowerCase());
    }

    User userById(long id) {
        for (User u : users.values()) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    Tweet tweet(long id) {
        for (Tweet t : tweets) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** The account of an HTTP Basic header; the login may be the screen name or the e-mail address. */
    User authenticate(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : login(pair.substring(0, colon), pair.substring(colon + 1));
    }

    User login(String login, String password) {
        for (User u : users.values()) {
            if ((u.screenName.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login))
                    && u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    /** A protected account's tweets are for itself and its followers. */
    static boolean mayRead(User viewer, User author) {
        return !author.isProtected || (viewer != null && (viewer == author || viewer.following.contains(author.key())));
    }

    Tweet post(User author, String text, long inReplyTo) {
        // A posted tweet never gets coordinates here, although the real statuses/update took lat
        // and long parameters for a geotagged tweet.
        Tweet t = new Tweet(newId(), author.screenName, text, System.currentTimeMillis(), inReplyTo,
                Double.NaN, Double.NaN);
        tweets.add(0, t);
        return t;
    }

    // Read access for tests.

    public synchronized User getUser(String screenName) {
        return user(screenName);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }

    /** Newest first. */
    public synchronized List<Tweet> getTweets() {
        return new ArrayList<Tweet>(tweets);
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<Message>(messages);
    }

    public synchronized List<SavedSearch> getSavedSearches() {
        return new ArrayList<SavedSearch>(searches);
    }

    public synchronized List<Media> getMedia() {
        return new ArrayList<Media>(media.values());
    }

    /** The data reports received, each as its query parameters. */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }
}
