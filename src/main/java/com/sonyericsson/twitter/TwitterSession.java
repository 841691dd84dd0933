/*
 * Builds and sends the requests of a Twitter API client on a Java ME device. A request method
 * checks its preconditions, takes the next id from requestCounter, builds a URL and hands it to a
 * MonitorThread, then returns that id, or -1 when it refuses. Work that needs a position is done
 * in steps. The first step is a cell or coordinate lookup, queued in pendingGeoSearches, or a
 * profile-location update, whose post waits in pendingUploads. Both are passed this session as
 * listener, and twitterEvent matches each reply by id and starts the next request. Login and
 * byte-count data are kept in two RMS record stores across runs. The position, place text and
 * rate-limit counters are shared fields that request methods read and that twitterEvent and the
 * static setters change.
 */
package com.sonyericsson.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TwitterSession implements TwitterListener {
    protected byte[] dashes = { '-', '-' };

    protected byte[] crlf = { 13, 10 };

    /**
     * Set to true by stopRequests. Nothing in this class sets it back to false.
     */
    protected boolean shutdown = false;

    protected TwitterListener defaultListener;

    /**
     * Holds RequestTask objects, which stopRequests and cancelRequest walk by index. It starts
     * with room for 10 and grows by 10 at a time.
     */
    protected Vector requests = new Vector(10, 10);

    protected int timeoutMillis = 80000;

    /**
     * authHeader, username and password are loaded by hasCredentials from records 2, 1 and 4 of
     * the account store. username being non-null is the logged-in test used by isLoggedIn and by
     * the request methods that need an account.
     */
    protected String authHeader = null;

    protected String username = null;

    protected String password = null;

    /**
     * Every request id comes from here, counting up from 0. Lookups take ids too, so the ids a
     * caller sees can skip numbers. For example, a geo search that first needs a cell lookup uses
     * n for the lookup and returns n + 1.
     */
    private int requestCounter = 0;

    /**
     * Holds the id of the last login request, and -1 before any login.
     */
    protected int loginRequestId = -1;

    protected String loginName = null;

    /**
     * Set by login to the Base64 form of "user:password", or left as the plain text if encoding
     * fails.
     */
    protected String authToken = null;

    protected String enteredPassword = null;

    protected boolean rememberMe = false;

    /**
     * ListEntry objects waiting for a cell or coordinate lookup reply. twitterEvent removes the
     * entry whose priority equals the id of the reply that arrived.
     */
    private Vector pendingGeoSearches;

    /**
     * Status objects waiting for a profile-location update to report back. twitterEvent matches
     * each one by statusId and then sends the post.
     */
    private Vector pendingUploads;

    /**
     * The limit last set through setHourlyLimit. At the start of each new window checkRateLimit
     * copies it into remainingCalls, so -1 there means no count-down.
     */
    private int rateLimitMax = -1;

    /**
     * Calls left in the current window. 0 makes checkRateLimit refuse, a positive value is
     * decremented on each allowed call, and -1 allows calls without counting.
     */
    private int remainingCalls = -1;

    private int callsInWindow = 0;

    /**
     * End of the current rate-limit window in milliseconds since the epoch, compared with
     * System.currentTimeMillis. -1 means no window has been set yet.
     */
    private long rateLimitResetTime = -1;

    protected int rateLimitRequestId = -1;

    /**
     * Filled in the constructor with 16 random hex digits followed by 16 hyphens, so it is always
     * 32 characters long.
     */
    protected String boundary;

    /**
     * Longitude and latitude stay NaN until a cell-lookup reply is parsed in twitterEvent. Every
     * geo path tests them with Float.isNaN before building a geocode.
     */
    private float longitude = Float.NaN;

    private float latitude = Float.NaN;

    /**
     * The byte counters are read from records 1 and 2 of the data-amount store in the constructor
     * and written back by saveState.
     */
    protected long bytesSent = 0;

    protected long bytesReceived = 0;

    private Timer refreshTimer;

    /**
     * Time of the last parsed position fix, or -1 before any fix. isLocationStale compares it with
     * locationMaxAge.
     */
    private long lastLocationTime = -1;

    /**
     * Age limit for a position fix: 240000 ms, which is 4 minutes.
     */
    private long locationMaxAge = 240000;

    /**
     * A short device label cut from the platform property in the constructor, or "Emu". It is put
     * in front of the text sent as the profile location.
     */
    private String platformName;

    /**
     * Place text for the profile location. It is null before any coordinate lookup, holds "city,
     * country" after a good reply, and holds the marker ">>fail" after a reply that could not be
     * read, which selects the coordinate form.
     */
    private String locationText = null;

    /**
     * Scheduled by the constructor on refreshTimer and cancelled by release.
     */
    private TimerTask refreshTask = new PeriodicTask(this);

    /**
     * Guards saveState against running again while a save is in progress. The flag is set before
     * the store is opened and cleared after it.
     */
    private boolean saving = false;

    /**
     * Run on a new Thread each time poll is called.
     */
    private Runnable sendTask = new DataReporter(this);

    public final String getUsername() {
        return username;
    }

    /**
     * Adds only to bytesSent, then writes both counters to the record store on each call, so every
     * call costs one store write.
     */
    public final void recordBytes(long number) {
        bytesSent += number;
        saveState();
    }

    /**
     * Order matters here. The proxy is set before any request can be made, the saved counters are
     * loaded before the timer's first run, and the timer starts last, once platformName and the
     * other fields are ready.
     */
    public TwitterSession(TwitterListener listener, String proxy, String port) {
        this.defaultListener = listener;
        pendingGeoSearches = new Vector(1, 1);
        pendingUploads = new Vector(1, 1);
        HttpConnection2.setProxy(proxy, port);
        // The generator is seeded with the current time. Each of the 16 draws gives one hex digit
        // from 0 to f, and the 16 hyphens then bring the boundary to 32 characters.
        Random r = new Random(System.currentTimeMillis());
        boundary = "";
        for (int i = 0; i < 16; i++) {
            boundary += Integer.toHexString(r.nextInt(16));
        }
        boundary += "----------------";
        try {
            // Records 1 and 2 hold bytesSent and bytesReceived as decimal text. A missing store is
            // ignored and both stay 0. Any other failure is printed, and any counter already
            // parsed keeps its value.
            RecordStore rs = RecordStore.openRecordStore("TwitterDataAmount", false);
            bytesSent = Long.parseLong(new String(rs.getRecord(1)));
            bytesReceived = Long.parseLong(new String(rs.getRecord(2)));
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            // The label is cut from the property by length. With 17 or more characters it is
            // characters 12 to 16, cut to 4 when the fifth is "/" or "_". With exactly 16 it is
            // characters 12 to 15, and shorter values are kept whole. For example, a 20-character
            // value whose characters 12 to 16 are "ABCD_" gives "ABCD".
            platformName = System.getProperty("microedition.platform");
            if (platformName.length() >= 17) {
                platformName = platformName.substring(12, 17);
                if (platformName.endsWith("/") || platformName.endsWith("_")) {
                    platformName = platformName.substring(0, 4);
                }
            } else if (platformName.length() == 16) {
                platformName = platformName.substring(12, 16);
            }
            if (platformName.startsWith("_")) {
                platformName = "Emu";
            }
        } catch (java.lang.RuntimeException e) {
            platformName = "Emu";
        } catch (Exception e) {
            platformName = "Emu";
        }
        refreshTimer = new Timer();
        // The first run comes 1 ms after scheduling, and it then repeats every 24 × 60 × 60 × 1000
        // = 86,400,000 ms, which is once a day.
        refreshTimer.schedule(refreshTask, 1, 24 * 60 * 60 * 1000);
    }

    /**
     * Saves the entered name, password and remember choice, then sends a credentials check over
     * https. It does not set username, so isLoggedIn and the account-only methods still see no
     * login when it returns.
     */
    public final int login(String user, String pwd, boolean remember, TwitterListener listener) {
        loginName = user;
        authToken = user + ":" + pwd;
        rememberMe = remember;
        enteredPassword = pwd;
        try {
            // The token is the Base64 of the UTF-8 bytes of "user:pwd". For example, "Ma" encodes
            // to "TWE=". If getBytes or encode throws, the exception is printed and authToken
            // stays the plain "user:pwd" text.
            authToken = encode(authToken.getBytes("UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The id is saved in loginRequestId before the request starts, so the reply can be matched
        // to this login.
        int id = requestCounter++;
        loginRequestId = id;
        MonitorThread uploader = new MonitorThread(this, "https://twitter.com/account/verify_credentials.xml",
                id, false, true, listener);
        return id;
    }

    public final boolean isLoggedIn() {
        if (username != null) {
            return true;
        }
        return false;
    }

    /**
     * The 140 limit counts UTF-16 chars of the raw text, before urlEncode makes it longer. It
     * returns -1 without taking an id when no one is logged in or the text is too long.
     */
    public final int sendTweet(String status, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        if (status.length() > 140) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/update.xml?status=";
        url += urlEncode(status);
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int sendTweet(String status, String replyTo, String screenName, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        if (status.length() > 140) {
            return -1;
        }
        if (replyTo == null || screenName == null || !status.startsWith("@" + screenName)) {
            return sendTweet(status, listener);
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/update.xml?status=";
        url += urlEncode(status);
        url += "&in_reply_to_status_id=" + replyTo;
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    /**
     * Both flags are false here, as for every plain http URL in this class. The https calls pass
     * true as the second flag, except where it depends on username being set.
     */
    public final int requestUser(String screenName, TwitterListener listener) {
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "http://twitter.com/users/show.xml?";
        url += "screen_name=" + screenName;
        // screenName goes into the query as given, without urlEncode, unlike the follow and block
        // methods.
        MonitorThread uploader = new MonitorThread(this, url, id, false, false, listener);
        return id;
    }

    public final int checkFriendship(String screenName, TwitterListener listener) {
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/show.xml?target_screen_name=" + screenName;
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener);
        return id;
    }

    public final int requestRelationship(String screenName, TwitterListener listener) {
        return checkFriendship(screenName, listener);
    }

    public final int fetchTimeline(TwitterListener listener, TweetSource owner) {
        int id = requestCounter++;
        String url = "http://twitter.com/statuses/public_timeline.xml";
        MonitorThread uploader = new MonitorThread(this, url, id, false, false, null, owner);
        return id;
    }

    /**
     * max, since and number are not read. The query always starts with count=20, and page is added
     * unless it is -1. For example, page 3 gives "?count=20&page=3" and page -1 gives "?count=20".
     */
    public final int fetchTimeline(String max, String since, int number, int page, TwitterListener listener,
            TweetSource owner) {
        if (username == null) {
            return -1;
        }
        // checkRateLimit is asked after the login check, so a refused call does not use up the
        // rate-limit budget.
        if (!checkRateLimit()) {
            return -1;
        }
        String params = "";
        String glue = "?";
        params += glue + "count=" + 20;
        glue = "&";
        if (page != -1) {
            params += glue + "page=" + page;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/friends_timeline.xml";
        url += params;
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, null, owner);
        return id;
    }

    /**
     * glue switches from "?" to "&" once the first parameter is added, so the query stays well
     * formed in all four cases. Number 10 with page 2 gives "?count=10&page=2", number -1 with
     * page 2 gives "?page=2", and both -1 give no query.
     */
    public final int getMentions(String max, String since, int number, int page, TwitterListener listener, TweetSource owner) {
        if (username == null) {
            return -1;
        }
        if (!checkRateLimit()) {
            return -1;
        }
        String params = "";
        String glue = "?";
        if (number != -1) {
            params += glue + "count=" + number;
            glue = "&";
        }
        if (page != -1) {
            params += glue + "page=" + page;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/mentions.xml";
        url += params;
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener, owner);
        return id;
    }

    /**
     * The query already starts with "?screen_name=", so the extra parameters begin with "&". With
     * ssl the https URL is used, and credentials are passed only when someone is logged in.
     * Without ssl the request is a plain http read.
     */
    public final int searchTweets(String screenName, String max, String since, int number, int page,
            TwitterListener listener, TweetSource owner, boolean ssl) {
        if (screenName == null) {
            return -1;
        }
        screenName = urlEncode(screenName);
        String params = "";
        // count is always 20, whatever number is passed in.
        params += "&count=" + 20;
        if (page != -1) {
            params += "&page=" + page;
        }
        int id = requestCounter++;
        if (ssl) {
            String url = "https://twitter.com/statuses/user_timeline.xml?";
            url += "screen_name=" + screenName;
            url += params;
            MonitorThread uploader = new MonitorThread(this, url, id, false, username != null, listener, owner);
        } else {
            String url = "http://twitter.com/statuses/user_timeline.xml?";
            url += "screen_name=" + screenName;
            url += params;
            MonitorThread uploader = new MonitorThread(this, url, id, false, false, listener, owner);
        }
        return id;
    }

    public final int follow(String screenName, TwitterListener listener) {
        screenName = urlEncode(screenName);
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/create.xml?";
        url += "screen_name=" + screenName;
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int unfollow(String screenName, TwitterListener listener) {
        screenName = urlEncode(screenName);
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/destroy.xml?";
        url += "screen_name=" + screenName;
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int block(String screenName, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/blocks/create/";
        url += urlEncode(screenName) + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int unblock(String screenName, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/blocks/destroy/";
        url += urlEncode(screenName) + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    /**
     * page goes into the URL as a cursor value as given. null leaves out the cursor parameter. The
     * second flag depends on login, so a public list can be read without an account.
     */
    public final int requestPage(String screenName, String page, TwitterListener listener, TweetSource owner) {
        if (screenName == null) {
            return -1;
        }
        screenName = urlEncode(screenName);
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/friends.xml?";
        url += "screen_name=" + screenName;
        if (page != null) {
            url += "&cursor=" + page;
        }
        MonitorThread uploader = new MonitorThread(this, url, id, false, username != null, listener, owner);
        return id;
    }

    /**
     * Same as requestPage but for the followers list, with last as the cursor.
     */
    public final int requestUserPage(String screenName, String last, TwitterListener listener, TweetSource owner) {
        if (screenName == null) {
            return -1;
        }
        screenName = urlEncode(screenName);
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/followers.xml?";
        url += "screen_name=" + screenName;
        if (last != null) {
            url += "&cursor=" + last;
        }
        MonitorThread uploader = new MonitorThread(this, url, id, false, username != null, listener, owner);
        return id;
    }

    public final int favorite(String id, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/favorites/create/";
        url += id + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, rid, true, true, listener);
        return rid;
    }

    /**
     * page is always put in the query, including -1.
     */
    public final int request(int page, TwitterListener listener, TweetSource owner) {
        if (username == null) {
            return -1;
        }
        if (!checkRateLimit()) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/favorites.xml";
        url += "?page=" + page;
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int unfavorite(String id, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/favorites/destroy/";
        url += id + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, rid, true, true, listener);
        return rid;
    }

    /**
     * since, max, perPage and page are not read, so params stays empty and the URL is always the
     * plain direct-message list.
     */
    public final int requestTimeline(String since, String max, int perPage, int page, TwitterListener listener,
            TweetSource owner) {
        if (username == null) {
            return -1;
        }
        if (!checkRateLimit()) {
            return -1;
        }
        String params = "";
        int id = requestCounter++;
        String url = "https://twitter.com/direct_messages.xml";
        url += params;
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int deleteMessage(String id, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/direct_messages/destroy/";
        url += id + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, rid, true, true, listener);
        return rid;
    }

    public final int deleteStatus(String id, TwitterListener listener) {
        return deleteMessage(id, listener);
    }

    public final int sendDirectMessage(String screenName, String message, TwitterListener listener) {
        if (username == null || screenName == null || message == null) {
            return -1;
        }
        if (message.length() > 140) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/direct_messages/new.xml?user=";
        url += urlEncode(screenName) + "&text=" + urlEncode(message);
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    /**
     * current is not read. The trends URL is the same on every call.
     */
    public final int requestTrends(boolean current, TwitterListener listener) {
        int id = requestCounter++;
        String url = "http://search.twitter.com/trends/current.json";
        url += "";
        MonitorThread uploader = new MonitorThread(this, url, id, false, false, listener);
        return id;
    }

    /**
     * rpp is always 20, whatever perPage is. page is added unless it is -1, and the request needs
     * no login.
     */
    public final int searchStatuses(String text, int perPage, int page, TwitterListener listener, TweetSource owner) {
        int id = requestCounter++;
        String url = "http://search.twitter.com/search.json?";
        url += "q=" + urlEncode(text);
        url += "&rpp=" + 20;
        if (page != -1) {
            url += "&page=" + page;
        }
        MonitorThread uploader = new MonitorThread(this, url, id, false, false, listener, owner);
        return id;
    }

    public final int searchTweets(String text, int perPage, int page, TwitterListener listener, TweetResultsParser owner) {
        return searchStatuses(text, perPage, page, listener, owner);
    }

    public final int fetchTimeline(String text, int perPage, int page, TwitterListener listener, TweetSource owner) {
        return searchStatuses(text, perPage, page, listener, owner);
    }

    /**
     * per_page is always 20. Unlike searchStatuses this uses https with the second flag set.
     */
    public final int searchTweetsXml(String text, int perPage, int page, TwitterListener listener, TweetSource owner) {
        int id = requestCounter++;
        String url = "https://api.twitter.com/1/users/search.xml?";
        url += "q=" + urlEncode(text);
        url += "&per_page=" + 20;
        if (page != -1) {
            url += "&page=" + page;
        }
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int searchTweets(String text, int perPage, int page, TwitterListener listener,
            ChunkedResponseHandler owner) {
        return searchTweetsXml(text, perPage, page, listener, owner);
    }

    /**
     * True when no fix has been parsed yet, or the last one is older than locationMaxAge. For
     * example, a fix taken 250,000 ms ago is stale against the 240,000 ms limit.
     */
    private boolean isLocationStale() {
        if (lastLocationTime == -1) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastLocationTime > locationMaxAge) {
            return true;
        }
        return false;
    }

    public final int createSavedSearch(String text, TwitterListener listener) {
        int id = requestCounter++;
        String url = "https://twitter.com/saved_searches/create.xml?query=";
        url += urlEncode(text);
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int deleteSavedSearch(String id, TwitterListener listener) {
        int rid = requestCounter++;
        String url = "https://twitter.com/saved_searches/destroy/";
        url += id + ".xml";
        MonitorThread uploader = new MonitorThread(this, url, rid, true, true, listener);
        return rid;
    }

    public final int requestSavedSearches(TwitterListener listener) {
        int rid = requestCounter++;
        String url = "https://twitter.com/saved_searches.xml";
        MonitorThread uploader = new MonitorThread(this, url, rid, false, true, listener);
        return rid;
    }

    /**
     * A stored position is used at once when the caller does not ask for a new one or the fix is
     * still fresh. Otherwise a cell lookup is started, and the search is queued to run in
     * twitterEvent once the reply gives a position.
     */
    public final int fetchTimeline(int range, boolean kms, boolean requestNewLocation, int perPage, int pageNumber,
            TwitterListener listener, TweetSource owner) {
        if (!requestNewLocation || !isLocationStale()) {
            if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                int rid = requestCounter++;
                String url = "http://search.twitter.com/search.json?";
                // %2C is a URL-encoded comma. Latitude 55.5, longitude 13.0, range 10 and kms give
                // "geocode=55.5%2C13.0%2C10km".
                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + range;
                url += kms ? "km" : "mi";
                if (perPage != -1) {
                    url += "&rpp=" + perPage;
                }
                if (pageNumber != -1) {
                    url += "&page=" + pageNumber;
                }
                MonitorThread uploader = new MonitorThread(this, url, rid, false, false, listener, owner);
                return rid;
            }
        }
        // No usable position yet: look up the cell first, the search runs in twitterEvent.
        int cellId = requestCellLocation();
        // With no cell data available no id is used for the search, and the caller gets -1.
        if (cellId == -1) {
            return -1;
        }
        int id = requestCounter++;
        // The entry is keyed by the lookup id cellId, and twitterEvent reads the search settings
        // back from the Option fields. The returned id is the one the later search will report
        // under.
        pendingGeoSearches.addElement(new ListEntry(cellId, id, new Option(null, range, kms, perPage, pageNumber),
                false, listener, owner));
        return id;
    }

    public final int fetchUserStatuses(int range, boolean kms, boolean requestNewLocation, int perPage, int pageNumber,
            TwitterListener listener, TweetSource owner) {
        return fetchTimeline(range, kms, requestNewLocation, perPage, pageNumber, listener, owner);
    }

    public final int getUserTimeline(int range, boolean kms, boolean requestNewLocation, int perPage, int pageNumber,
            TwitterListener listener, TweetSource owner) {
        return fetchTimeline(range, kms, requestNewLocation, perPage, pageNumber, listener, owner);
    }

    /**
     * Empty or null text falls back to the plain geo search with 20 per page. Otherwise it works
     * like the geo fetchTimeline, with the query added before the geocode and rpp fixed at 20.
     */
    public final int searchUserStatuses(String text, int range, boolean kms, boolean requestNewLocation, int perPage,
            int pageNumber, TwitterListener listener, TweetSource owner) {
        if (text == null || text.equalsIgnoreCase("")) {
            return fetchTimeline(range, kms, requestNewLocation, 20, pageNumber, listener, owner);
        }
        if (!requestNewLocation || !isLocationStale()) {
            if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                int rid = requestCounter++;
                String url = "http://search.twitter.com/search.json?";
                url += "q=" + urlEncode(text);
                url += "&geocode=" + latitude + "%2C" + longitude + "%2C" + range;
                url += kms ? "km" : "mi";
                url += "&rpp=" + 20;
                if (pageNumber != -1) {
                    url += "&page=" + pageNumber;
                }
                MonitorThread uploader = new MonitorThread(this, url, rid, false, false, listener, owner);
                return rid;
            }
        }
        int cellId = requestCellLocation();
        if (cellId == -1) {
            return -1;
        }
        int id = requestCounter++;
        // The Option carries the text, so twitterEvent can still run a text-only search if the
        // cell reply gives no usable position.
        pendingGeoSearches.addElement(new ListEntry(cellId, id, new Option(text, range, kms, 20, pageNumber), false,
                listener, owner));
        return id;
    }

    public final int searchUserTweets(String text, int range, boolean kms, boolean requestNewLocation, int perPage,
            int pageNumber, TwitterListener listener, TweetSource owner) {
        return searchUserStatuses(text, range, kms, requestNewLocation, perPage, pageNumber, listener, owner);
    }

    /**
     * Length rules come first. Every status is limited to 140 chars and one with media to 110. A
     * status without media must not be empty, and twitvid is cleared when there is no media. When
     * video is true, the profile location is updated before the post, as the existing comment
     * below says. Otherwise the post is sent now, as a file upload, a byte upload or a plain
     * update.
     */
    public final int send(String status, String replyTo, String screenName, String filePath, byte[] photoData,
            boolean video, boolean twitvid, TwitterListener owner) {
        if (username == null || status == null) {
            return -1;
        }
        if (status.length() > 140) {
            return -1;
        }
        if (photoData != null || filePath != null) {
            if (status.length() > 110) {
                return -1;
            }
        } else {
            twitvid = false;
            if (status.length() == 0) {
                return -1;
            }
        }
        if (video) {
            // The profile location is updated first; the post itself is sent from twitterEvent
            // when that request reports back.
            int id1 = -1;
            // id2 is what the caller gets back when the post waits. It is taken before any lookup
            // id, so it is lower than the ids used by the location steps.
            int id2 = requestCounter++;
            if (username == null) {
                id1 = -1;
            } else {
                int rid = -1;
                // When the position is unknown or stale, a cell lookup starts a chain.
                // twitterEvent then asks for a coordinate lookup, and its reply sets the profile
                // location. The entry's listener is this session, so each step comes back here.
                if (isLocationStale() || Float.isNaN(latitude) || Float.isNaN(longitude)) {
                    int cellId = requestCellLocation();
                    if (cellId == -1) {
                        rid = -1;
                    } else {
                        rid = requestCounter++;
                        pendingGeoSearches.addElement(new ListEntry(cellId, rid, null, false, this, null));
                    }
                } else {
                    // With a fresh position but no place text yet, only the coordinate lookup is
                    // needed. The flag true marks the entry as a coordinate reply for
                    // twitterEvent.
                    if (locationText == null) {
                        int cellId = requestCoordLocation();
                        if (cellId == -1) {
                            rid = -1;
                        } else {
                            rid = requestCounter++;
                            pendingGeoSearches.addElement(new ListEntry(cellId, rid, null, true, this, null));
                        }
                    } else if (locationText.equals(">>fail")) {
                        // After a failed place lookup the profile location becomes the label, a
                        // space (%20) and the two coordinates. Float strings longer than 13 chars
                        // are cut to their first 10.
                        rid = requestCounter++;
                        String lsmall = Float.toString(latitude);
                        if (lsmall.length() > 13) {
                            lsmall = lsmall.substring(0, 10);
                        }
                        String msmall = Float.toString(longitude);
                        if (msmall.length() > 13) {
                            msmall = msmall.substring(0, 10);
                        }
                        MonitorThread uploader = new MonitorThread(this,
                                "https://twitter.com/account/update_profile.xml?location=" + platformName + "%20"
                                        + lsmall + "%2C" + msmall, rid, true, true, this);
                    } else {
                        rid = requestCounter++;
                        // The label, a space and the place text must fit 30 chars before encoding.
                        // With a 5-char label, freespace is 24, so "Springfield, Countryland and
                        // more" is cut to its first 24 chars.
                        int freespace = 29 - platformName.length();
                        String newLoc = "";
                        if (locationText.length() > freespace) {
                            newLoc = urlEncode(platformName + " " + locationText.substring(0, freespace));
                        } else {
                            newLoc = urlEncode(platformName + " " + locationText);
                        }
                        MonitorThread uploader = new MonitorThread(this,
                                "https://twitter.com/account/update_profile.xml?location=" + newLoc, rid, true, true,
                                this);
                    }
                }
                id1 = rid;
            }
            int geoId = id1;
            // Without a location request the post goes out below, as one without location.
            if (geoId != -1) {
                // The post waits under geoId, the id of the first request in the location chain.
                // twitterEvent looks it up when a reply with an id equal to its statusId arrives.
                // The media flags and data travel with it.
                pendingUploads.addElement(new Status(geoId, id2, status, replyTo, screenName, filePath, photoData,
                        twitvid, owner));
                return id2;
            }
        }
        // A file path takes precedence over photoData. Both upload helpers check the login and the
        // text again.
        if (filePath != null) {
            if (twitvid) {
                return uploadVideoFile(filePath, status, owner);
            } else {
                return uploadPhotoFile(filePath, status, owner);
            }
        } else if (photoData != null) {
            if (twitvid) {
                if (username == null) {
                    return -1;
                }
                if (photoData == null) {
                    return -1;
                }
                // The video service gets a single space instead of empty text, while the photo
                // branch below turns empty text into null.
                if (status == null || status.length() == 0) {
                    status = " ";
                } else {
                    if (status.length() > 110) {
                        return -1;
                    }
                }
                int id = requestCounter++;
                MonitorThread upload = new MonitorThread(this, "http://im.twitvid.com/api/uploadAndPost", id,
                        photoData, status, true, owner);
                return id;
            } else {
                if (username == null) {
                    return -1;
                }
                if (photoData == null) {
                    return -1;
                }
                if (status != null) {
                    if (status.length() == 0) {
                        status = null;
                    } else if (status.length() > 110) {
                        return -1;
                    }
                }
                int id = requestCounter++;
                MonitorThread upload = new MonitorThread(this, "http://twitpic.com/api/uploadAndPost", id,
                        photoData, status, false, owner);
                return id;
            }
        } else {
            return sendTweet(status, replyTo, screenName, owner);
        }
    }

    public final int sendTweetWithPhoto(String status, String replyTo, String screenName, String filePath,
            byte[] photoData, boolean video, boolean twitvid, TwitterListener owner) {
        return send(status, replyTo, screenName, filePath, photoData, video, twitvid, owner);
    }

    /**
     * Starts a position lookup from the phone's cell data, read from platform system properties.
     * It returns -1 without using an id when the radio property is missing. The body holds the
     * first char of that property, then the network codes, the area code and the cell id in
     * braces.
     */
    private int requestCellLocation() {
        String cellid = System.getProperty("com.sonyericsson.net.rat");
        if (cellid == null) {
            return -1;
        }
        int id = requestCounter++;
        String postBody = "phonenumber=twitter;password=CELL_SERVICE_PASSWORD;cell=";
        postBody += cellid.substring(0, 1) + ",";
        postBody += System.getProperty("com.sonyericsson.net.cmcc") + ",";
        postBody += System.getProperty("com.sonyericsson.net.cmnc") + ",";
        postBody += System.getProperty("com.sonyericsson.net.lac") + ",";
        postBody += "{" + System.getProperty("com.sonyericsson.net.cellid") + "};lacfallback=true";
        // The session is the listener, so the reply comes back through twitterEvent under this id.
        MonitorThread uploader = new MonitorThread(this, "https://cell.vendor.example", postBody, id, this);
        return id;
    }

    /**
     * Turns the stored position into place text through the same lookup service. It returns -1
     * while either coordinate is still NaN.
     */
    private int requestCoordLocation() {
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            return -1;
        }
        int id = requestCounter++;
        String postBody = "phonenumber=twitter;password=CELL_SERVICE_PASSWORD;";
        postBody += "lat=" + Float.toString(latitude);
        postBody += ";lon=" + Float.toString(longitude);
        MonitorThread uploader = new MonitorThread(this, "https://cell.vendor.example", postBody, id, this);
        return id;
    }

    /**
     * Empty text becomes null and text over 110 chars is refused. The file must exist and be at
     * most 4,000,000 bytes, which is a little under 4 MiB.
     */
    private int uploadPhotoFile(String path, String status, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        if (status != null) {
            if (status.length() == 0) {
                status = null;
            } else if (status.length() > 110) {
                return -1;
            }
        }
        FileConnection conn = null;
        System.out.println("getting file");
        try {
            // Connector.open may throw or give back a connection that is not a FileConnection.
            // Both end in the catch, which closes any connection it opened and returns -1 without
            // using an id.
            conn = (FileConnection) Connector.open(path);
            if (!conn.exists()) {
                throw new Exception("File not found");
            }
            if (conn.fileSize() > 4000000) {
                throw new Exception("File too large");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e2) {

                }
            }
            return -1;
        }
        int id = requestCounter++;
        // On success the open connection is handed to the MonitorThread, and this method does not
        // close it.
        MonitorThread upload = new MonitorThread(this, "http://twitpic.com/api/uploadAndPost", id, conn, status,
                false, listener);
        return id;
    }

    /**
     * Like uploadPhotoFile, but empty or null text becomes a single space and there is no size
     * check before the upload.
     */
    private int uploadVideoFile(String path, String status, TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        if (status == null || status.length() == 0) {
            status = " ";
        } else {
            if (status.length() > 110) {
                return -1;
            }
        }
        FileConnection conn = null;
        System.out.println("getting file");
        try {
            conn = (FileConnection) Connector.open(path);
            if (!conn.exists()) {
                throw new Exception("File not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e2) {

                }
            }
            return -1;
        }
        int id = requestCounter++;
        MonitorThread upload = new MonitorThread(this, "http://im.twitvid.com/api/uploadAndPost", id, conn, status,
                true, listener);
        return id;
    }

    /**
     * Handles replies to requests that were given this session as listener. It first looks for a
     * waiting geo entry with that id, and if none is found, for a waiting post. A matched entry is
     * taken off its queue before any work is done, so a repeated reply with the same id finds
     * nothing and is ignored.
     */
    public final void twitterEvent(int id, String data) {
        ListEntry item = null;
        // The search and removal run under the Vector's lock, so no other code locking it can
        // change it while an entry is found and removed. The loop breaks right after
        // removeElement, so shifted indexes are never read.
        synchronized (pendingGeoSearches) {
            for (int i = 0; i < pendingGeoSearches.size(); i++) {
                item = (ListEntry) pendingGeoSearches.elementAt(i);
                if (item.priority == id) {
                    pendingGeoSearches.removeElement(item);
                    break;
                } else {
                    item = null;
                }
            }
        }
        if (item != null) {
            try {
                if (item.selected) {
                    // Reply to a coordinate lookup: build "city, country" for the profile location.
                    int start = data.indexOf("city=");
                    // The reply is read as semicolon-separated key=value text. For example,
                    // "city=Oslo;countryname=Norway" gives "Oslo, Norway". A missing key or an
                    // empty value sets the ">>fail" marker.
                    if (start == -1) {
                        locationText = ">>fail";
                    } else {
                        int end = data.indexOf(";", start);
                        if (end == -1) {
                            // Without a closing ";" the value runs to the end of the text, but
                            // only if at least one char follows "city=". Otherwise end stays -1
                            // and the lookup fails.
                            if (data.length() > start + 5) {
                                end = data.length();
                            }
                        }
                        if (end == -1 || end == start + 5) {
                            locationText = ">>fail";
                        } else {
                            locationText = data.substring(start + 5, end) + ", ";
                            start = data.indexOf("countryname=");
                            if (start == -1) {
                                locationText = ">>fail";
                            } else {
                                end = data.indexOf(";", start);
                                if (end == -1) {
                                    if (data.length() > start + 12) {
                                        end = data.length();
                                    }
                                }
                                if (end == -1 || end == start + 12) {
                                    locationText = ">>fail";
                                } else {
                                    locationText += data.substring(start + 12, end);
                                }
                            }
                        }
                    }
                    // Both profile forms go out under item.sortKey to item.user. In the send chain
                    // that listener is this session, so the same id then reaches the
                    // pendingUploads branch below.
                    if (locationText.equals(">>fail")) {
                        String lsmall = Float.toString(latitude);
                        if (lsmall.length() > 13) {
                            lsmall = lsmall.substring(0, 10);
                        }
                        String msmall = Float.toString(longitude);
                        if (msmall.length() > 13) {
                            msmall = msmall.substring(0, 10);
                        }
                        MonitorThread uploader = new MonitorThread(this,
                                "https://twitter.com/account/update_profile.xml?location=" + platformName + "%20"
                                        + lsmall + "%2C" + msmall, item.sortKey, true, true, item.user);
                    } else {
                        int freespace = 29 - platformName.length();
                        String newLoc = "";
                        if (locationText.length() > freespace) {
                            newLoc = urlEncode(platformName + " " + locationText.substring(0, freespace));
                        } else {
                            newLoc = urlEncode(platformName + " " + locationText);
                        }
                        MonitorThread uploader = new MonitorThread(this,
                                "https://twitter.com/account/update_profile.xml?location=" + newLoc, item.sortKey, true,
                                true, item.user);
                    }
                } else {
                    // Reply to a cell lookup: "cell=<x>,<lat>,<lon>,..."
                    if ((!data.startsWith("cell=")) || (data.indexOf(",") + 1 == 0) || (data.indexOf(",,") != -1)) {

                    } else {
                        // For example, with "cell=7,55.7,13.2,x", lat is 7 and the first comma
                        // after it is at 11, so la = 55.7. lon then moves to 12, the next comma
                        // after 13 is at 16, and the longitude is "13.2". A reply with fewer than
                        // three commas makes substring throw, and the catch reports "901".
                        int lat = data.indexOf(",") + 1;
                        int lon = data.indexOf(",", lat);
                        float la = Float.parseFloat(data.substring(lat, lon));
                        lon++;
                        lat = data.indexOf(",", lon + 1);
                        float long_moe = Float.parseFloat(data.substring(lon, lat));
                        latitude = la;
                        longitude = long_moe;
                        lastLocationTime = System.currentTimeMillis();
                    }
                    // A rejected reply does not change the fields, so a position parsed earlier is
                    // still used. Only a session with no fix at all takes this branch.
                    if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
                        System.out.println("Didnt get valid position");
                        // With no Option there is nothing to fall back to, so item.user gets "901"
                        // under the caller's id.
                        if (item.source == null) {
                            item.user.twitterEvent(item.sortKey, "901");
                        } else {
                            if (item.parent != null) {
                                if (item.source.label == null) {
                                    item.user.twitterEvent(item.sortKey, "901");
                                } else {
                                    // Without a position, a text search is still run without the
                                    // geocode. minValue gives rpp and maxValue gives page, each
                                    // left out when it is -1. With no text, "901" is reported
                                    // instead.
                                    String url = "http://search.twitter.com/search.json?";
                                    url += "q=" + urlEncode(item.source.label);
                                    url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                    url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                    MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                            item.user, item.parent);
                                }
                            } else {
                                if (item.source.label == null) {
                                    item.user.twitterEvent(item.sortKey, "901");
                                } else {
                                    String url = "http://search.twitter.com/search.json?";
                                    url += "q=" + urlEncode(item.source.label);
                                    url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                    url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                    MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                            item.user);
                                }
                            }
                        }
                        return;
                    }
                    // kind is the radius and selectable chooses km or mi. The four branches differ
                    // only in whether text is added and whether item.parent is passed on to the
                    // MonitorThread.
                    if (item.source != null) {
                        if (item.parent == null) {
                            if (item.source.label == null) {
                                String url = "http://search.twitter.com/search.json?";
                                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + item.source.kind;
                                url += item.source.selectable ? "km" : "mi";
                                url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                        item.user);
                            } else {
                                String url = "http://search.twitter.com/search.json?";
                                url += "q=" + urlEncode(item.source.label);
                                url += "&geocode=" + latitude + "%2C" + longitude + "%2C" + item.source.kind;
                                url += item.source.selectable ? "km" : "mi";
                                url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                        item.user);
                            }
                        } else {
                            if (item.source.label == null) {
                                String url = "http://search.twitter.com/search.json?";
                                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + item.source.kind;
                                url += item.source.selectable ? "km" : "mi";
                                url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                        item.user, item.parent);
                            } else {
                                String url = "http://search.twitter.com/search.json?";
                                url += "q=" + urlEncode(item.source.label);
                                url += "&geocode=" + latitude + "%2C" + longitude + "%2C" + item.source.kind;
                                url += item.source.selectable ? "km" : "mi";
                                url += item.source.minValue != -1 ? "&rpp=" + item.source.minValue : "";
                                url += item.source.maxValue != -1 ? "&page=" + item.source.maxValue : "";
                                MonitorThread uploader = new MonitorThread(this, url, item.sortKey, false, false,
                                        item.user, item.parent);
                            }
                        }
                    } else {
                        // A null Option marks the send chain. A position has just been confirmed,
                        // so requestCoordLocation returns a real id. The new entry keeps
                        // item.sortKey, so the later profile update, and the post queued under
                        // that id, stay linked.
                        int rid = requestCoordLocation();
                        pendingGeoSearches.addElement(new ListEntry(rid, item.sortKey, null, true, item.user, null));
                    }
                }
            } catch (java.lang.RuntimeException e) {
                // Any failure while handling a geo reply, such as a parse error or a null reply,
                // is reported as "901" to the entry's listener, or to defaultListener when it has
                // none.
                if (item.user == null) {
                    defaultListener.twitterEvent(item.sortKey, "901");
                } else {
                    item.user.twitterEvent(item.sortKey, "901");
                }
            } catch (Exception e) {
                if (item.user == null) {
                    defaultListener.twitterEvent(item.sortKey, "901");
                } else {
                    item.user.twitterEvent(item.sortKey, "901");
                }
            }
        } else {
            Status file = null;
            synchronized (pendingUploads) {
                for (int i = 0; i < pendingUploads.size(); i++) {
                    file = (Status) pendingUploads.elementAt(i);
                    if (file.statusId == id) {
                        pendingUploads.removeElement(file);
                        break;
                    } else {
                        file = null;
                    }
                }
            }
            if (file != null) {
                // A file path is opened and checked again as in uploadPhotoFile, and the
                // 4,000,000-byte limit applies to both upload services here. keepEmptyText chooses
                // the video or photo service URL, and it is also passed to the MonitorThread.
                if (file.source != null) {
                    FileConnection conn = null;
                    try {
                        conn = (FileConnection) Connector.open(file.source);
                        if (!conn.exists()) {
                            throw new Exception("File not found");
                        }
                        if (conn.fileSize() > 4000000) {
                            throw new Exception("File too large");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception e2) {

                            }
                        }
                        // The failure is reported under userId, the id the caller was given by
                        // send.
                        file.author.twitterEvent(file.userId, "901");
                        return;
                    }
                    MonitorThread upload = new MonitorThread(this, file.keepEmptyText ? "http://im.twitvid.com/api/uploadAndPost"
                            : "http://twitpic.com/api/uploadAndPost", file.userId, conn, file.text, file.keepEmptyText,
                            file.author);
                } else if (file.imageData != null) {
                    MonitorThread upload = new MonitorThread(this, file.keepEmptyText ? "http://im.twitvid.com/api/uploadAndPost"
                            : "http://twitpic.com/api/uploadAndPost", file.userId, file.imageData, file.text, file.keepEmptyText,
                            file.author);

                } else {
                    // With no media this is a plain update. It is sent as a reply only when
                    // screenName and createdAt are set and the text starts with "@" plus
                    // createdAt. screenName is then appended as the in_reply_to_status_id value.
                    if (file.screenName == null || file.createdAt == null
                            || !file.text.startsWith("@" + file.createdAt)) {
                        String url = "https://twitter.com/statuses/update.xml?status=";
                        url += urlEncode(file.text);
                        MonitorThread uploader = new MonitorThread(this, url, file.userId, true, true, file.author);
                    } else {
                        String url = "https://twitter.com/statuses/update.xml?status=";
                        url += urlEncode(file.text);
                        url += "&in_reply_to_status_id=" + file.screenName;
                        MonitorThread uploader = new MonitorThread(this, url, file.userId, true, true, file.author);
                    }
                }
            }
        }
    }

    /**
     * The location parameter is sent empty.
     */
    public final int updateLocation(TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/account/update_profile.xml?";
        url += "location=";
        MonitorThread uploader = new MonitorThread(this, url, id, true, true, listener);
        return id;
    }

    public final int getRateLimitStatus(TwitterListener listener) {
        if (username == null) {
            return -1;
        }
        int id = requestCounter++;
        // The id is saved so the reply can be told apart from other requests.
        rateLimitRequestId = id;
        String url = "https://twitter.com/account/rate_limit_status.xml";
        MonitorThread uploader = new MonitorThread(this, url, id, false, true, listener);
        return id;
    }

    /**
     * The account store must have at least four records and a non-zero remember byte in record 3.
     * Record 1 holds the name, 2 the auth header and 4 the password, all UTF-8. A single space in
     * record 2 or 4, as logout writes, is treated as logged out and clears the loaded fields.
     */
    public final boolean hasCredentials() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TwitterAccount", false);
            if (store.getNumRecords() >= 4) {
                if (store.getRecord(3)[0] != 0) {
                    username = new String(store.getRecord(1), "UTF8");
                    authHeader = new String(store.getRecord(2), "UTF8");
                    password = new String(store.getRecord(4), "UTF8");
                    if (authHeader.equals(" ") || password.equals(" ")) {
                        username = null;
                        authHeader = null;
                        password = null;
                        return false;
                    }
                    return true;
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The store is closed on every path, including the early returns, and errors while
            // closing are ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (java.lang.RuntimeException e2) {

                } catch (Exception e) {

                }
            }
        }
        return false;
    }

    protected final void poll() {
        System.out.println("Sending data");
        Thread sendingThread = new Thread(sendTask);
        sendingThread.start();
    }

    public final void release() {
        refreshTask.cancel();
        refreshTimer.cancel();
    }

    /**
     * Writes the counters as decimal text to records 1 and 2, adding them in order when the store
     * is new. RMS numbers a new store's records from 1, so the first addRecord creates record 1
     * and the second creates record 2.
     */
    protected final void saveState() {
        if (saving) {
            return;
        }
        saving = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("TwitterDataAmount", true);
            byte[] dataToSave = Long.toString(bytesSent).getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataToSave, 0, dataToSave.length);
            } else {
                rs.setRecord(1, dataToSave, 0, dataToSave.length);
            }
            dataToSave = Long.toString(bytesReceived).getBytes();
            if (rs.getNumRecords() < 2) {
                rs.addRecord(dataToSave, 0, dataToSave.length);
            } else {
                rs.setRecord(2, dataToSave, 0, dataToSave.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        saving = false;
    }

    /**
     * Makes the account store hold records 1 to 4 in this order: name, auth header, remember byte
     * (1 or 0) and password. Records the store lacks are added, and the ones it has are
     * overwritten in place. A fresh store gets all four added, and one with two records has 1 and
     * 2 overwritten and 3 and 4 added.
     */
    protected final void setRememberMe(boolean retainLogin) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TwitterAccount", true);
            if (store.getNumRecords() == 0) {
                byte[] data = username.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
                data = authHeader.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.addRecord(data, 0, data.length);
                data = password.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
            } else if (store.getNumRecords() == 2) {
                byte[] data = username.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = authHeader.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.addRecord(data, 0, data.length);
                data = password.getBytes("UTF8");
                store.addRecord(data, 0, data.length);

            } else if (store.getNumRecords() == 3) {
                byte[] data = username.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = authHeader.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.setRecord(3, data, 0, data.length);
                data = password.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
            } else {
                byte[] data = username.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = authHeader.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.setRecord(3, data, 0, data.length);
                data = password.getBytes("UTF8");
                store.setRecord(4, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (java.lang.RuntimeException e) {

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Clears the in-memory login. close is not read.
     */
    public final void logout(boolean close) {
        authHeader = null;
        username = null;
        // The stored account is always blanked, never deleted.
        boolean keepRecords = true;
        if (keepRecords) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("TwitterAccount", false);
                // Records 2 and 4 are overwritten with a single space, the value hasCredentials
                // treats as logged out. Record 1 and the remember byte are kept.
                if (store.getNumRecords() >= 3) {
                    byte[] data = new byte[1];
                    data[0] = (byte) ' ';
                    store.setRecord(2, data, 0, data.length);
                    store.setRecord(4, data, 0, data.length);
                }
            } catch (RecordStoreNotFoundException e) {

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (java.lang.RuntimeException e2) {

                    } catch (Exception e) {

                    }
                }
            }
        } else {
            try {
                RecordStore.deleteRecordStore("TwitterAccount");
            } catch (RecordStoreNotFoundException e) {
                System.out.println("No login");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inside the current window a call is refused only when remainingCalls is 0. A positive count
     * is decremented, and -1 lets the call through uncounted. When the window has passed, a new
     * one is opened and a status request is sent through getRateLimitStatus, which does not call
     * this method, so there is no recursion.
     */
    private boolean checkRateLimit() {
        if (rateLimitResetTime > System.currentTimeMillis()) {
            if (remainingCalls == 0) {
                return false;
            } else if (remainingCalls > 0) {
                remainingCalls--;
            }
            callsInWindow++;
            return true;
        }
        // A new hourly window starts: reset the counters and ask the server for the current limit.
        while (rateLimitResetTime <= System.currentTimeMillis()) {
            rateLimitResetTime += 60 * 60 * 1000;
        }
        callsInWindow = 1;
        remainingCalls = rateLimitMax;
        getRateLimitStatus(this);
        return true;
    }

    /**
     * Cancels and removes every queued RequestTask, taking the first one each time until the
     * Vector is empty.
     */
    public final void stopRequests() {
        shutdown = true;
        while (!requests.isEmpty()) {
            RequestTask req = (RequestTask) requests.firstElement();
            req.cancel();
            requests.removeElement(req);
        }
    }

    /**
     * Cancels only the first task whose getState() equals id and leaves it in the Vector. It
     * returns false if no task matches.
     */
    public final boolean cancelRequest(int id) {
        for (int i = 0; i < requests.size(); i++) {
            RequestTask req = (RequestTask) requests.elementAt(i);
            if (req.getState() == id) {
                req.cancel();
                return true;
            }
        }
        return false;
    }

    /**
     * Standard Base64 with "=" padding. Each 3 bytes become 4 chars, and the output length is 4 ×
     * ((n + 2) / 3). For example, "Ma" is bytes 77 and 97. 77 >>> 2 = 19 gives 'T', then (1 << 4)
     * | 6 = 22 gives 'W', then 1 << 2 = 4 gives 'E', and one '=' completes "TWE=".
     */
    protected static String encode(byte[] a) {
        int aLen = a.length;
        int numFullGroups = aLen / 3;
        int numBytesInPartialGroup = aLen - 3 * numFullGroups;
        int resultLen = 4 * ((aLen + 2) / 3);
        char[] out = new char[resultLen];
        int x = 0;
        for (int i = 0; i < numFullGroups; i++) {
            int ig = i * 3;
            int byte0 = a[ig++] & 0xff;
            int byte1 = a[ig++] & 0xff;
            int byte2 = a[ig++] & 0xff;
            out[x++] = base64Chars[byte0 >>> 2];
            out[x++] = base64Chars[(byte0 & 0x3) << 4 | byte1 >>> 4];
            out[x++] = base64Chars[(byte1 & 0xf) << 2 | byte2 >>> 6];
            out[x++] = base64Chars[byte2 & 0x3f];
        }
        // One leftover byte gives two chars and "==", and two leftover bytes give three chars and
        // "=".
        if (numBytesInPartialGroup != 0) {
            int byte0 = a[aLen - numBytesInPartialGroup] & 0xff;
            out[x++] = base64Chars[byte0 >>> 2];
            if (numBytesInPartialGroup == 1) {
                out[x++] = base64Chars[(byte0 & 0x3) << 4];
                out[x++] = '=';
                out[x++] = '=';
            } else {
                int byte1 = a[aLen - numBytesInPartialGroup + 1] & 0xff;
                out[x++] = base64Chars[(byte0 & 0x3) << 4 | byte1 >>> 4];
                out[x++] = base64Chars[(byte1 & 0xf) << 2];
                out[x++] = '=';
            }
        }
        return new String(out);
    }

    /**
     * Letters, digits and "-", ".", "_" and "~" are copied as they are. A space becomes "+", since
     * 32 is marked unsafe and is caught by the second test. Anything else becomes percent-encoded
     * UTF-8 in lowercase hex, so "é" (233) gives "%c3%a9".
     */
    private String urlEncode(String s) {
        StringBuffer result = new StringBuffer(100);
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // A valid surrogate pair is joined into one code point and its low half is skipped.
            // For example, D83D with DE00 gives 0x1F600, which is sent as "%f0%9f%98%80". A high
            // surrogate with no matching low half is encoded as a 3-byte char.
            if (c >= 0xd800 && c <= 0xdbff && i + 1 < s.length()) {
                char low = s.charAt(i + 1);
                if (low >= 0xdc00 && low <= 0xdfff) {
                    c = 0x10000 + ((c - 0xd800) << 10) + (low - 0xdc00);
                    i++;
                }
            }
            if ((c <= 127) && (!unsafeUrlChars[c])) {
                result.append((char) c);
            } else if (c == ' ') {
                result.append('+');
            } else {
                // Percent-encode the UTF-8 bytes of the character.
                StringBuffer buffer = new StringBuffer(12);
                String newString = null;
                if (c > 0x10ffff) {
                    newString = "?";
                } else {
                    if (c > 0xffff) {
                        int iAux = c >>> 18;
                        buffer.append("%");
                        buffer.append(Integer.toHexString(0xf0 | iAux));
                        iAux = (c & 0x3f000) >>> 12;
                        buffer.append("%");
                        buffer.append(Integer.toHexString(0x80 | iAux));
                        iAux = (c & 0xfc0) >>> 6;
                        buffer.append("%");
                        buffer.append(Integer.toHexString(0x80 | iAux));
                        iAux = c & 0x3f;
                        buffer.append("%");
                        buffer.append(Integer.toHexString(0x80 | iAux));

                    } else {
                        if (c > 2047) {
                            int iAux = c >>> 12;
                            buffer.append("%");
                            buffer.append(Integer.toHexString(0xe0 | iAux));
                            iAux = (c & 0xfc0) >>> 6;
                            buffer.append("%");
                            buffer.append(Integer.toHexString(0x80 | iAux));
                            iAux = c & 0x3f;
                            buffer.append("%");
                            buffer.append(Integer.toHexString(0x80 | iAux));

                        } else {
                            if (c > 127) {
                                int iAux = c >>> 6;
                                buffer.append("%");
                                buffer.append(Integer.toHexString(0xc0 | iAux));
                                iAux = c & 0x3f;
                                buffer.append("%");
                                buffer.append(Integer.toHexString(0x80 | iAux));
                            } else {
                                // Control chars below 16 get a leading zero, so a tab (9) becomes
                                // "%09" and not "%9".
                                if (c > 15) {
                                    buffer.append("%");
                                    buffer.append(Integer.toHexString(c));
                                } else {
                                    buffer.append("%");
                                    buffer.append("0");
                                    buffer.append(Integer.toHexString(c));
                                }
                            }
                        }
                    }
                    newString = buffer.toString();
                }
                result.append(newString);
            }
        }
        return result.toString();
    }

    /**
     * The table is filled in the static block below, in the order A–Z (0–25), a–z (26–51), 0–9
     * (52–61), then "+" (62) and "/" (63).
     */
    private static char[] base64Chars = new char[64];

    static {

        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            base64Chars[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            base64Chars[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            base64Chars[i++] = c;
        }
        base64Chars[i++] = '+';
        base64Chars[i] = '/';
    }

    /**
     * Marks the ASCII codes urlEncode must escape. The codes left false are the letters, the
     * digits and 45 "-", 46 ".", 95 "_" and 126 "~". The array holds 128 entries, so urlEncode
     * tests c <= 127 before it indexes the array.
     */
    private boolean[] unsafeUrlChars = new boolean[128];
    {

        unsafeUrlChars[(char) 0] = true;
        unsafeUrlChars[(char) 1] = true;
        unsafeUrlChars[(char) 2] = true;
        unsafeUrlChars[(char) 3] = true;
        unsafeUrlChars[(char) 4] = true;
        unsafeUrlChars[(char) 5] = true;
        unsafeUrlChars[(char) 6] = true;
        unsafeUrlChars[(char) 7] = true;
        unsafeUrlChars[(char) 8] = true;
        unsafeUrlChars[(char) 9] = true;
        unsafeUrlChars[(char) 10] = true;
        unsafeUrlChars[(char) 11] = true;
        unsafeUrlChars[(char) 12] = true;
        unsafeUrlChars[(char) 13] = true;
        unsafeUrlChars[(char) 14] = true;
        unsafeUrlChars[(char) 15] = true;
        unsafeUrlChars[(char) 16] = true;
        unsafeUrlChars[(char) 17] = true;
        unsafeUrlChars[(char) 18] = true;
        unsafeUrlChars[(char) 19] = true;
        unsafeUrlChars[(char) 20] = true;
        unsafeUrlChars[(char) 21] = true;
        unsafeUrlChars[(char) 22] = true;
        unsafeUrlChars[(char) 23] = true;
        unsafeUrlChars[(char) 24] = true;
        unsafeUrlChars[(char) 25] = true;
        unsafeUrlChars[(char) 26] = true;
        unsafeUrlChars[(char) 27] = true;
        unsafeUrlChars[(char) 28] = true;
        unsafeUrlChars[(char) 29] = true;
        unsafeUrlChars[(char) 30] = true;
        unsafeUrlChars[(char) 31] = true;
        unsafeUrlChars[(char) 32] = true;

        unsafeUrlChars[(char) 33] = true;

        unsafeUrlChars[(char) 34] = true;

        unsafeUrlChars[(char) 35] = true;

        unsafeUrlChars[(char) 36] = true;

        unsafeUrlChars[(char) 37] = true;

        unsafeUrlChars[(char) 38] = true;

        unsafeUrlChars[(char) 39] = true;

        unsafeUrlChars[(char) 40] = true;

        unsafeUrlChars[(char) 41] = true;

        unsafeUrlChars[(char) 42] = true;

        unsafeUrlChars[(char) 43] = true;

        unsafeUrlChars[(char) 44] = true;
        unsafeUrlChars[(char) 47] = true;
        unsafeUrlChars[(char) 58] = true;
        unsafeUrlChars[(char) 59] = true;

        unsafeUrlChars[(char) 60] = true;

        unsafeUrlChars[(char) 61] = true;

        unsafeUrlChars[(char) 62] = true;

        unsafeUrlChars[(char) 63] = true;

        unsafeUrlChars[(char) 64] = true;
        unsafeUrlChars[(char) 91] = true;
        unsafeUrlChars[(char) 92] = true;
        unsafeUrlChars[(char) 93] = true;
        unsafeUrlChars[(char) 94] = true;

        unsafeUrlChars[(char) 96] = true;
        unsafeUrlChars[(char) 123] = true;
        unsafeUrlChars[(char) 124] = true;
        unsafeUrlChars[(char) 125] = true;

        unsafeUrlChars[(char) 127] = true;
    }

    /**
     * Sets callsInWindow to 1. resetValue is not read.
     */
    static void setLoginState(TwitterSession client, int resetValue) {
        client.callsInWindow = 1;
    }

    /**
     * These static setters change the rate-limit fields of a given session from other classes in
     * the package. The reset time is in epoch milliseconds, in the same units that checkRateLimit
     * compares with the clock.
     */
    static void setExpiry(TwitterSession client, long time) {
        client.rateLimitResetTime = time;
    }

    static void setRemainingHits(TwitterSession client, int calls) {
        client.remainingCalls = calls;
    }

    static void setHourlyLimit(TwitterSession client, int max) {
        client.rateLimitMax = max;
    }

    /**
     * Copies the file into output in 8 KB reads, starting at offset. The skip loop repeats because
     * InputStream.skip may skip fewer bytes than asked. The input is closed in finally, and any
     * Throwable, checked or not, is rethrown to the caller unchanged. The bytes written are not
     * added to bytesSent here.
     */
    static void writeMediaFile(TwitterSession client, OutputStream output, FileConnection file, int offset) {
        try {
            InputStream input = file.openInputStream();
            try {
                byte[] data = new byte[8192];
                int bytesRead = 0;
                if (offset > 0) {
                    long skipped = offset;
                    while (skipped > 0) {
                        skipped -= input.skip(skipped);
                    }
                }
                while ((bytesRead = input.read(data)) != -1) {
                    output.write(data, 0, bytesRead);
                }
            } finally {
                input.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Passes a checked exception on to the caller without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so a checked exception is thrown
        // without being declared. The RuntimeException return type lets callers write "throw
        // rethrow(t)" so the compiler sees that the path ends.
        throw (T) thrown;
    }

}
