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

public final class TwitterClient implements ResultListener {
    protected byte[] boundaryPrefix = { '-', '-' };

    protected byte[] crlf = { 13, 10 };

    protected boolean closed = false;

    protected ResultListener listener;

    protected Vector pendingResponses = new Vector(10, 10);

    protected int maxUploadSize = 80000;

    protected String secret = null;

    protected String token = null;

    protected String screenName = null;

    private int requestCounter = 0;

    protected int lastRequestId = -1;

    protected String username = null;

    protected String basicAuth = null;

    protected String password = null;

    protected boolean rememberLogin = false;

    private Vector pendingGeoSearches;

    private Vector pendingUploads;

    private int rateLimitMax = -1;

    private int remainingCalls = -1;

    private int callsInWindow = 0;

    private long rateLimitResetTime = -1;

    protected int rateLimitRequestId = -1;

    protected String boundary;

    private float longitude = Float.NaN;

    private float latitude = Float.NaN;

    protected long bytesSent = 0;

    protected long bytesReceived = 0;

    private Timer refreshTimer;

    private long lastLocationTime = -1;

    private long locationMaxAge = 240000;

    private String platformName;

    private String locationText = null;

    private TimerTask refreshTask = new RefreshTask(this);

    private boolean saving = false;

    private Runnable sendTask = new DataReporter(this);

    public final String getToken() {
        return token;
    }

    public final void addDataSent(long number) {
        bytesSent += number;
        saveDataAmounts();
    }

    public TwitterClient(ResultListener listener, String proxy, String port) {
        this.listener = listener;
        pendingGeoSearches = new Vector(1, 1);
        pendingUploads = new Vector(1, 1);
        SocketHttpConnection.setProxy(proxy, port);
        Random r = new Random(System.currentTimeMillis());
        boundary = "";
        for (int i = 0; i < 16; i++) {
            boundary += Integer.toHexString(r.nextInt(16));
        }
        boundary += "----------------";
        try {
            RecordStore rs = RecordStore.openRecordStore("TwitterDataAmount", false);
            bytesSent = Long.parseLong(new String(rs.getRecord(1)));
            bytesReceived = Long.parseLong(new String(rs.getRecord(2)));
        } catch (RecordStoreNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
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
        refreshTimer.schedule(refreshTask, 1, 24 * 60 * 60 * 1000);
    }

    public final int login(String user, String pwd, boolean remember, ResultListener listener) {
        username = user;
        basicAuth = user + ":" + pwd;
        rememberLogin = remember;
        password = pwd;
        try {
            basicAuth = encodeBase64(basicAuth.getBytes("UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int id = requestCounter++;
        lastRequestId = id;
        TwitVidUploader uploader = new TwitVidUploader(this, "https://twitter.com/account/verify_credentials.xml",
                id, false, true, listener);
        return id;
    }

    public final boolean isLoggedIn() {
        if (token != null) {
            return true;
        }
        return false;
    }

    public final int updateStatus(String status, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        if (status.length() > 140) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/update.xml?status=";
        url += urlEncode(status);
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int replyToStatus(String status, String replyTo, String screenName, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        if (status.length() > 140) {
            return -1;
        }
        if (replyTo == null || screenName == null || !status.startsWith("@" + screenName)) {
            return updateStatus(status, listener);
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/update.xml?status=";
        url += urlEncode(status);
        url += "&in_reply_to_status_id=" + replyTo;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int showUser(String screenName, ResultListener listener) {
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "http://twitter.com/users/show.xml?";
        url += "screen_name=" + screenName;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, false, listener);
        return id;
    }

    public final int showFriendship(String screenName, ResultListener listener) {
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/show.xml?target_screen_name=" + screenName;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener);
        return id;
    }

    public final int getPublicTimeline(ResultListener listener, Request owner) {
        int id = requestCounter++;
        String url = "http://twitter.com/statuses/public_timeline.xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, false, null, owner);
        return id;
    }

    public final int getFriendsTimeline(String max, String since, int number, int page, ResultListener listener,
            Request owner) {
        if (token == null) {
            return -1;
        }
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
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, null, owner);
        return id;
    }

    public final int getMentions(String max, String since, int number, int page, ResultListener listener, Request owner) {
        if (token == null) {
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
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int getUserTimeline(String screenName, String max, String since, int number, int page,
            ResultListener listener, Request owner, boolean ssl) {
        screenName = urlEncode(screenName);
        if (screenName == null) {
            return -1;
        }
        String params = "";
        params += "&count=" + 20;
        if (page != -1) {
            params += "&page=" + page;
        }
        int id = requestCounter++;
        if (ssl) {
            String url = "https://twitter.com/statuses/user_timeline.xml?";
            url += "screen_name=" + screenName;
            url += params;
            TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, token != null, listener, owner);
        } else {
            String url = "http://twitter.com/statuses/user_timeline.xml?";
            url += "screen_name=" + screenName;
            url += params;
            TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, false, listener, owner);
        }
        return id;
    }

    public final int follow(String screenName, ResultListener listener) {
        screenName = urlEncode(screenName);
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/create.xml?";
        url += "screen_name=" + screenName;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int unfollow(String screenName, ResultListener listener) {
        screenName = urlEncode(screenName);
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/friendships/destroy.xml?";
        url += "screen_name=" + screenName;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int blockUser(String screenName, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/blocks/create/";
        url += urlEncode(screenName) + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int unblockUser(String screenName, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/blocks/destroy/";
        url += urlEncode(screenName) + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int getFriends(String screenName, String page, ResultListener listener, Request owner) {
        screenName = urlEncode(screenName);
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/friends.xml?";
        url += "screen_name=" + screenName;
        if (page != null) {
            url += "&cursor=" + page;
        }
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, token != null, listener, owner);
        return id;
    }

    public final int getFollowers(String screenName, String last, ResultListener listener, Request owner) {
        screenName = urlEncode(screenName);
        if (screenName == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/statuses/followers.xml?";
        url += "screen_name=" + screenName;
        if (last != null) {
            url += "&cursor=" + last;
        }
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, token != null, listener, owner);
        return id;
    }

    public final int addFavorite(String id, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/favorites/create/";
        url += id + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, rid, true, true, listener);
        return rid;
    }

    public final int getFavorites(int page, ResultListener listener, Request owner) {
        if (token == null) {
            return -1;
        }
        if (!checkRateLimit()) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/favorites.xml";
        url += "?page=" + 1;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int removeFavorite(String id, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/favorites/destroy/";
        url += id + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, rid, true, true, listener);
        return rid;
    }

    public final int getDirectMessages(String since, String max, int perPage, int page, ResultListener listener,
            Request owner) {
        if (token == null) {
            return -1;
        }
        if (!checkRateLimit()) {
            return -1;
        }
        String params = "";
        int id = requestCounter++;
        String url = "https://twitter.com/direct_messages.xml";
        url += params;
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener, owner);
        return id;
    }

    public final int deleteDirectMessage(String id, ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int rid = requestCounter++;
        String url = "https://twitter.com/direct_messages/destroy/";
        url += id + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, rid, true, true, listener);
        return rid;
    }

    public final int sendDirectMessage(String screenName, String message, ResultListener listener) {
        if (token == null || screenName == null || message == null) {
            return -1;
        }
        if (message.length() > 140) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/direct_messages/new.xml?user=";
        url += urlEncode(screenName) + "&text=" + urlEncode(message);
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int getTrends(boolean current, ResultListener listener) {
        int id = requestCounter++;
        String url = "http://search.twitter.com/trends/current.json";
        url += "";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, false, listener);
        return id;
    }

    public final int searchTweets(String text, int perPage, int page, ResultListener listener, Request owner) {
        int id = requestCounter++;
        String url = "http://search.twitter.com/search.json?";
        url += "q=" + urlEncode(text);
        url += "&rpp=" + 20;
        if (page != -1) {
            url += "&page=" + page;
        }
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, false, listener, owner);
        return id;
    }

    public final int searchUsers(String text, int perPage, int page, ResultListener listener, Request owner) {
        int id = requestCounter++;
        String url = "https://api.twitter.com/1/users/search.xml?";
        url += "q=" + urlEncode(text);
        url += "&per_page=" + 20;
        if (page != -1) {
            url += "&page=" + page;
        }
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener, owner);
        return id;
    }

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

    public final int createSavedSearch(String text, ResultListener listener) {
        int id = requestCounter++;
        String url = "https://twitter.com/saved_searches/create.xml?query=";
        url += urlEncode(text);
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int deleteSavedSearch(String id, ResultListener listener) {
        int rid = requestCounter++;
        String url = "https://twitter.com/saved_searches/destroy/";
        url += id + ".xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, rid, true, true, listener);
        return rid;
    }

    public final int getSavedSearches(ResultListener listener) {
        int rid = requestCounter++;
        String url = "https://twitter.com/saved_searches.xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, rid, false, true, listener);
        return rid;
    }

    public final int searchNearby(int range, boolean kms, boolean requestNewLocation, int perPage, int pageNumber,
            ResultListener listener, Request owner) {
        if (!requestNewLocation || !isLocationStale()) {
            if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                int rid = requestCounter++;
                String url = "http://search.twitter.com/search.json?";
                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + range;
                url += kms ? "km" : "mi";
                if (perPage != -1) {
                    url += "&rpp=" + perPage;
                }
                if (pageNumber != -1) {
                    url += "&page=" + pageNumber;
                }
                TwitVidUploader uploader = new TwitVidUploader(this, url, rid, false, false, listener, owner);
                return rid;
            }
        }
        // No usable position yet: look up the cell first, the search runs in onResult.
        int cellId = requestCellLocation();
        if (cellId == -1) {
            return -1;
        }
        int id = requestCounter++;
        pendingGeoSearches.addElement(new ListEntry(cellId, id, new ListItem(null, range, kms, perPage, pageNumber),
                false, listener, owner));
        return id;
    }

    public final int searchNearbyText(String text, int range, boolean kms, boolean requestNewLocation, int perPage,
            int pageNumber, ResultListener listener, Request owner) {
        if (text == null || text.equalsIgnoreCase("")) {
            return searchNearby(range, kms, requestNewLocation, 20, pageNumber, listener, owner);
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
                TwitVidUploader uploader = new TwitVidUploader(this, url, rid, false, false, listener, owner);
                return rid;
            }
        }
        int cellId = requestCellLocation();
        if (cellId == -1) {
            return -1;
        }
        int id = requestCounter++;
        pendingGeoSearches.addElement(new ListEntry(cellId, id, new ListItem(text, range, kms, 20, pageNumber), false,
                listener, owner));
        return id;
    }

    public final int postWithMedia(String status, String replyTo, String screenName, String filePath, byte[] photoData,
            boolean video, boolean twitvid, ResultListener owner) {
        if (token == null || status == null) {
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
            // The profile location is updated first; the post itself is sent from onResult
            // when that request reports back.
            int id1 = -1;
            int id2 = requestCounter++;
            if (token == null) {
                id1 = -1;
            } else {
                int rid = -1;
                if (isLocationStale() || Float.isNaN(latitude) || Float.isNaN(longitude)) {
                    int cellId = requestCellLocation();
                    if (cellId == -1) {
                        rid = -1;
                    } else {
                        rid = requestCounter++;
                        pendingGeoSearches.addElement(new ListEntry(cellId, rid, null, false, this, null));
                    }
                } else {
                    if (locationText == null) {
                        int cellId = requestCoordLocation();
                        if (cellId == -1) {
                            rid = -1;
                        } else {
                            rid = requestCounter++;
                            pendingGeoSearches.addElement(new ListEntry(cellId, rid, null, true, this, null));
                        }
                    } else if (locationText.equals(">>fail")) {
                        rid = requestCounter++;
                        String lsmall = Float.toString(latitude);
                        if (lsmall.length() > 13) {
                            lsmall = lsmall.substring(0, 10);
                        }
                        String msmall = Float.toString(longitude);
                        if (msmall.length() > 13) {
                            msmall = msmall.substring(0, 10);
                        }
                        TwitVidUploader uploader = new TwitVidUploader(this,
                                "https://twitter.com/account/update_profile.xml?location=" + platformName + "%20"
                                        + lsmall + "%2C" + msmall, rid, true, true, this);
                    } else {
                        rid = requestCounter++;
                        int freespace = 29 - platformName.length();
                        String newLoc = "";
                        if (locationText.length() > freespace) {
                            newLoc = urlEncode(platformName + " " + locationText.substring(0, freespace));
                        } else {
                            newLoc = urlEncode(platformName + " " + locationText);
                        }
                        TwitVidUploader uploader = new TwitVidUploader(this,
                                "https://twitter.com/account/update_profile.xml?location=" + newLoc, rid, true, true,
                                this);
                    }
                }
                id1 = rid;
            }
            int geoId = id1;
            pendingUploads.addElement(new TweetItem(geoId, id2, status, replyTo, screenName, filePath, photoData,
                    twitvid, owner));
            return id2;
        }
        if (filePath != null) {
            if (twitvid) {
                return uploadVideoFile(filePath, status, owner);
            } else {
                return uploadPhotoFile(filePath, status, owner);
            }
        } else if (photoData != null) {
            if (twitvid) {
                if (token == null) {
                    return -1;
                }
                if (photoData == null) {
                    return -1;
                }
                if (status == null || status.length() == 0) {
                    status = " ";
                } else {
                    if (status.length() > 110) {
                        return -1;
                    }
                }
                int id = requestCounter++;
                TwitVidUploader upload = new TwitVidUploader(this, "http://im.twitvid.com/api/uploadAndPost", id,
                        photoData, status, true, owner);
                return id;
            } else {
                if (token == null) {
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
                TwitVidUploader upload = new TwitVidUploader(this, "http://twitpic.com/api/uploadAndPost", id,
                        photoData, status, false, owner);
                return id;
            }
        } else {
            return replyToStatus(status, replyTo, screenName, owner);
        }
    }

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
        TwitVidUploader uploader = new TwitVidUploader(this, "https://cell.vendor.example", postBody, id, this);
        return id;
    }

    private int requestCoordLocation() {
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            return -1;
        }
        int id = requestCounter++;
        String postBody = "phonenumber=twitter;password=CELL_SERVICE_PASSWORD;";
        postBody += "lat=" + Float.toString(latitude);
        postBody += ";lon=" + Float.toString(longitude);
        TwitVidUploader uploader = new TwitVidUploader(this, "https://cell.vendor.example", postBody, id, this);
        return id;
    }

    private int uploadPhotoFile(String path, String status, ResultListener listener) {
        if (token == null) {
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
        TwitVidUploader upload = new TwitVidUploader(this, "http://twitpic.com/api/uploadAndPost", id, conn, status,
                false, listener);
        return id;
    }

    private int uploadVideoFile(String path, String status, ResultListener listener) {
        if (token == null) {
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
        TwitVidUploader upload = new TwitVidUploader(this, "http://im.twitvid.com/api/uploadAndPost", id, conn, status,
                true, listener);
        return id;
    }

    public final void onResult(int id, String data) {
        ListEntry item = null;
        synchronized (pendingGeoSearches) {
            for (int i = 0; i < pendingGeoSearches.size(); i++) {
                item = (ListEntry) pendingGeoSearches.elementAt(i);
                if (item.index == id) {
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
                    if (start == -1) {
                        locationText = ">>fail";
                    } else {
                        int end = data.indexOf(";", start);
                        if (end == -1) {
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
                    if (locationText.equals(">>fail")) {
                        String lsmall = Float.toString(latitude);
                        if (lsmall.length() > 13) {
                            lsmall = lsmall.substring(0, 10);
                        }
                        String msmall = Float.toString(longitude);
                        if (msmall.length() > 13) {
                            msmall = msmall.substring(0, 10);
                        }
                        TwitVidUploader uploader = new TwitVidUploader(this,
                                "https://twitter.com/account/update_profile.xml?location=" + platformName + "%20"
                                        + lsmall + "%2C" + msmall, item.count, true, true, item.owner);
                    } else {
                        int freespace = 29 - platformName.length();
                        String newLoc = "";
                        if (locationText.length() > freespace) {
                            newLoc = urlEncode(platformName + " " + locationText.substring(0, freespace));
                        } else {
                            newLoc = urlEncode(platformName + " " + locationText);
                        }
                        TwitVidUploader uploader = new TwitVidUploader(this,
                                "https://twitter.com/account/update_profile.xml?location=" + newLoc, item.count, true,
                                true, item.owner);
                    }
                } else {
                    // Reply to a cell lookup: "cell=<x>,<lat>,<lon>,..."
                    if ((!data.startsWith("cell=")) || (data.indexOf(",") + 1 == 0) || (data.indexOf(",,") != -1)) {

                    } else {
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
                    if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
                        System.out.println("Didnt get valid position");
                        if (item.extra == null) {
                            item.owner.onResult(item.count, "901");
                        } else {
                            if (item.tweet != null) {
                                if (item.extra.label == null) {
                                    item.owner.onResult(item.count, "901");
                                } else {
                                    String url = "http://search.twitter.com/search.json?";
                                    url += "q=" + urlEncode(item.extra.label);
                                    url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                    url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                    TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                            item.owner, item.tweet);
                                }
                            } else {
                                if (item.extra.label == null) {
                                    item.owner.onResult(item.count, "901");
                                } else {
                                    String url = "http://search.twitter.com/search.json?";
                                    url += "q=" + urlEncode(item.extra.label);
                                    url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                    url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                    TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                            item.owner);
                                }
                            }
                        }
                        return;
                    }
                    if (item.extra != null) {
                        if (item.tweet == null) {
                            if (item.extra.label == null) {
                                String url = "http://search.twitter.com/search.json?";
                                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + item.extra.id;
                                url += item.extra.selected ? "km" : "mi";
                                url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                        item.owner);
                            } else {
                                String url = "http://search.twitter.com/search.json?";
                                url += "q=" + urlEncode(item.extra.label);
                                url += "&geocode=" + latitude + "%2C" + longitude + "%2C" + item.extra.id;
                                url += item.extra.selected ? "km" : "mi";
                                url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                        item.owner);
                            }
                        } else {
                            if (item.extra.label == null) {
                                String url = "http://search.twitter.com/search.json?";
                                url += "geocode=" + latitude + "%2C" + longitude + "%2C" + item.extra.id;
                                url += item.extra.selected ? "km" : "mi";
                                url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                        item.owner, item.tweet);
                            } else {
                                String url = "http://search.twitter.com/search.json?";
                                url += "q=" + urlEncode(item.extra.label);
                                url += "&geocode=" + latitude + "%2C" + longitude + "%2C" + item.extra.id;
                                url += item.extra.selected ? "km" : "mi";
                                url += item.extra.width != -1 ? "&rpp=" + item.extra.width : "";
                                url += item.extra.height != -1 ? "&page=" + item.extra.height : "";
                                TwitVidUploader uploader = new TwitVidUploader(this, url, item.count, false, false,
                                        item.owner, item.tweet);
                            }
                        }
                    } else {
                        int rid = requestCoordLocation();
                        pendingGeoSearches.addElement(new ListEntry(rid, item.count, null, true, item.owner, null));
                    }
                }
            } catch (java.lang.RuntimeException e) {
                if (item.owner == null) {
                    listener.onResult(item.count, "901");
                } else {
                    item.owner.onResult(item.count, "901");
                }
            } catch (Exception e) {
                if (item.owner == null) {
                    listener.onResult(item.count, "901");
                } else {
                    item.owner.onResult(item.count, "901");
                }
            }
        } else {
            TweetItem file = null;
            synchronized (pendingUploads) {
                for (int i = 0; i < pendingUploads.size(); i++) {
                    file = (TweetItem) pendingUploads.elementAt(i);
                    if (file.id == id) {
                        pendingUploads.removeElement(file);
                        break;
                    } else {
                        file = null;
                    }
                }
            }
            if (file != null) {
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
                        file.owner.onResult(file.kind, "901");
                        return;
                    }
                    TwitVidUploader upload = new TwitVidUploader(this, file.media ? "http://im.twitvid.com/api/uploadAndPost"
                            : "http://twitpic.com/api/uploadAndPost", file.kind, conn, file.text, file.media,
                            file.owner);
                } else if (file.avatarData != null) {
                    TwitVidUploader upload = new TwitVidUploader(this, file.media ? "http://im.twitvid.com/api/uploadAndPost"
                            : "http://twitpic.com/api/uploadAndPost", file.kind, file.avatarData, file.text, file.media,
                            file.owner);

                } else {
                    if (file.screenName == null || file.avatarUrl == null
                            || !file.text.startsWith("@" + file.avatarUrl)) {
                        String url = "https://twitter.com/statuses/update.xml?status=";
                        url += urlEncode(file.text);
                        TwitVidUploader uploader = new TwitVidUploader(this, url, file.kind, true, true, file.owner);
                    } else {
                        String url = "https://twitter.com/statuses/update.xml?status=";
                        url += urlEncode(file.text);
                        url += "&in_reply_to_status_id=" + file.screenName;
                        TwitVidUploader uploader = new TwitVidUploader(this, url, file.kind, true, true, file.owner);
                    }
                }
            }
        }
    }

    public final int updateLocation(ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        String url = "https://twitter.com/account/update_profile.xml?";
        url += "location=";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, true, true, listener);
        return id;
    }

    public final int getRateLimitStatus(ResultListener listener) {
        if (token == null) {
            return -1;
        }
        int id = requestCounter++;
        rateLimitRequestId = id;
        String url = "https://twitter.com/account/rate_limit_status.xml";
        TwitVidUploader uploader = new TwitVidUploader(this, url, id, false, true, listener);
        return id;
    }

    public final boolean loadAccount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TwitterAccount", false);
            if (store.getNumRecords() >= 4) {
                if (store.getRecord(3)[0] != 0) {
                    token = new String(store.getRecord(1), "UTF8");
                    secret = new String(store.getRecord(2), "UTF8");
                    screenName = new String(store.getRecord(4), "UTF8");
                    if (secret.equals(" ") || screenName.equals(" ")) {
                        token = null;
                        secret = null;
                        screenName = null;
                        return false;
                    }
                    return true;
                }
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
        return false;
    }

    protected final void startSending() {
        System.out.println("Sending data");
        Thread sendingThread = new Thread(sendTask);
        sendingThread.start();
    }

    public final void stopTimers() {
        refreshTask.cancel();
        refreshTimer.cancel();
    }

    protected final void saveDataAmounts() {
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
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        saving = false;
    }

    protected final void saveAccount(boolean retainLogin) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TwitterAccount", true);
            if (store.getNumRecords() == 0) {
                byte[] data = token.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
                data = secret.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.addRecord(data, 0, data.length);
                data = screenName.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
            } else if (store.getNumRecords() == 2) {
                byte[] data = token.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = secret.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.addRecord(data, 0, data.length);
                data = screenName.getBytes("UTF8");
                store.addRecord(data, 0, data.length);

            } else if (store.getNumRecords() == 3) {
                byte[] data = token.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = secret.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.setRecord(3, data, 0, data.length);
                data = screenName.getBytes("UTF8");
                store.addRecord(data, 0, data.length);
            } else {
                byte[] data = token.getBytes("UTF8");
                store.setRecord(1, data, 0, data.length);
                data = secret.getBytes("UTF8");
                store.setRecord(2, data, 0, data.length);
                data = new byte[1];
                data[0] = (byte) (retainLogin ? 1 : 0);
                store.setRecord(3, data, 0, data.length);
                data = screenName.getBytes("UTF8");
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

    public final void clearAccount(boolean close) {
        secret = null;
        token = null;
        // The stored account is always blanked, never deleted.
        boolean keepRecords = true;
        if (keepRecords) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("TwitterAccount", false);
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

    public final void clearPending() {
        closed = true;
        while (!pendingResponses.isEmpty()) {
            HttpRequest req = (HttpRequest) pendingResponses.firstElement();
            req.cancel();
            pendingResponses.removeElement(req);
        }
    }

    public final boolean cancelPending(int id) {
        for (int i = 0; i < pendingResponses.size(); i++) {
            HttpRequest req = (HttpRequest) pendingResponses.elementAt(i);
            if (req.getId() == id) {
                req.cancel();
                return true;
            }
        }
        return false;
    }

    protected static String encodeBase64(byte[] a) {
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
        String newString = new String(out);
        return newString;
    }

    private String urlEncode(String s) {
        StringBuffer result = new StringBuffer(100);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c <= 127) && (!unsafeUrlChars[c])) {
                result.append(c);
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

    static void setCallCountReset(TwitterClient client, int resetValue) {
        client.callsInWindow = 1;
    }

    static void setRateLimitReset(TwitterClient client, long time) {
        client.rateLimitResetTime = time;
    }

    static void setRemainingCalls(TwitterClient client, int calls) {
        client.remainingCalls = calls;
    }

    static void setRateLimitMax(TwitterClient client, int max) {
        client.rateLimitMax = max;
    }

    static void copyFileToStream(TwitterClient client, OutputStream output, FileConnection file, int offset) {
        try {
            InputStream input = file.openInputStream();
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
            input.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Passes a checked exception on to the caller without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
