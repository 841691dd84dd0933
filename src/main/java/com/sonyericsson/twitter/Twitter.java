/*
 * Runs a MIDlet client for the Twitter service. startApp restores stored properties and settings,
 * parses the carrier proxy, builds AppState and the HomeScreen, and picks the first screen from
 * the network, legal, roaming and login state. handleAction starts timeline requests, and their
 * bodies come back through onItem and handleResponse, which hand them to StatusParser or
 * TweetParser, replace the static tweets vector and save it to a record store. Most state is
 * static and reached by other classes through the instance field and the accessors at the end, so
 * startApp must run before they are used. Separate record stores hold app properties, user
 * settings, saved tweets and a roaming flag, and saveTweets and loadTweets share one byte layout.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import unnamed.ErrorView;
import unnamed.EventListener;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as the MIDlet, as the ItemCallback that receives response bodies in onItem, and as the
 * RequestListener notified of content handler invocations.
 */
public class Twitter extends MIDlet implements ItemCallback, RequestListener
{

    static final String SEMC_CONENT_HANDLER_ID_PROPERTY_NAME = "SEMC-ContentHandlerServerID";
    static final String SEMC_HS_APP_NAME = "Twitter Homescreen";
    static final String SEMC_HS_START_CH = "open";
    static final String SEMC_APP_VENDOR_NAME = "Sony Ericsson Mobile Communications AB";
    /**
     * Eight border pieces each for the focused and unfocused frame, loaded by loadImages from
     * /border/active and /border/inactive. drawFrame indexes them 0 to 7 as edges, corners and
     * sides.
     */
    private static Image[] activeBorder = null;
    private static Image[] inactiveBorder = null;
    public static Image[] spinnerFrames = null;
    public static Image logo = null;
    /**
     * Set only by applyDefaults, which runs when no stored settings exist. startApp then shows the
     * roaming prompt first if the legal check is on.
     */
    private static boolean defaultsLoaded = false;
    /**
     * Last-modified time of the settings store, taken in loadSettings and reset in saveSettings.
     * loadTweets drops saved tweets older than this.
     */
    private static long settingsTimestamp;
    public static boolean compactLayout = false;
    private Registry registry;
    public static int viewMode = 2;
    public static boolean showInStandby = true;
    public static boolean useKilometers = true;
    public static boolean useLocation = true;
    /**
     * Kept as one signed byte by saveSettings, so values above 127 come back negative from
     * loadSettings. For example, 200 is stored as -56.
     */
    public static int refreshInterval = 1;
    public static boolean autoRefresh = true;
    public static Image avatarFrame = null;
    public static Vector tweets = new Vector(); //internally cached tweets
    private Display display;
    private static HomeScreen homeScreen;
    public static AppState appState;
    private static Image defaultProfileImage;
    private TweetParser tweetParser = null;
    /**
     * urlToKey and keyToImage form a two-step image cache: getImage maps a URL to a key and the
     * key to an Image. pruneImages removes both entries together.
     */
    private static Hashtable urlToKey = new Hashtable();
    private static Hashtable keyToImage = new Hashtable();
    public static Twitter instance = null;
    /**
     * requestId holds the id whose response handleResponse accepts. localRequestId counts down
     * from -1, so each saved-tweet load gets its own negative id, the first being -2. A response
     * whose id equals retryRequestId takes the retry path.
     */
    private int retryRequestId = -1;
    private static int requestId = -1;
    private static int localRequestId = -1;
    /**
     * Starts as the four-character text "null", not a null reference. Timeline type 2 uses it, and
     * saveSettings stores it from byte 8 on.
     */
    public static String userName = "null";
    /**
     * One alpha byte per pixel of roundcorner.png, row after row, width times height bytes.
     * loadImages also uses a null value here as its "not loaded yet" test.
     */
    protected static byte[] roundCornerAlpha = null;
    static int roundCornerWidth, roundCornerHeight;
    public static int timelineType = 0;
    public static boolean busy = false;
    /**
     * -1 until resetDataStore or saveTweets stamps it. loadTweets treats -1 as "no fresh data".
     */
    private static long lastFetchTime = -1;
    private UpdateChecker updateChecker;
    private boolean updateChecked = false;
    private StatusParser statusParser;
    private static boolean started = false;
    private UpdateChecker pendingUpdateChecker;
    private boolean updateSkipped = false;
    /**
     * homeReady, profileReady and homeEventSent gate notifyHomeReady so the update prompt listener
     * is registered at most once.
     */
    private boolean homeReady = false;
    private boolean profileReady = false;
    private boolean homeEventSent = false;
    /**
     * URLs tracked for image pruning. pruneImages drops any of them not found among the visible
     * names.
     */
    private Vector pendingUrls = new Vector();
    private ContentHandlerServer handlerServer;
    private boolean showRoamingWarning = true;
    /**
     * -1 until startApp sets 1, which blocks on a different network in the home country, or 0,
     * which blocks only on a foreign country code.
     */
    private int roamingState = -1;
    /**
     * Holds a URL from a content handler invocation until the user is logged in.
     */
    public String pendingUrl = null;
    /**
     * Built in startApp from the TwitterAppProperties store, then overwritten by any matching
     * application properties and written back.
     */
    private Hashtable settings;
    /**
     * Keys that readAppProperties copies from application properties into settings, so their last
     * known values survive in the record store.
     */
    private String[] propertyNames =
    {
        "dataURL", "UpdatePath", "NationalRoaming",
        "RoamingWarnings", "useKilometers", "UseLocation",
        "carrierProxy", "legalDisclaimer",
        "DefaultRefreshInterval", "DefaultShowInStandby",
        "DefaultTimelineGlobal"
    };
    /**
     * Also serves as a monitor: createText calls notifyAll on it after each addition so threads
     * waiting on it wake.
     */
    private Vector textValues = new Vector();
    /**
     * Each task is created once per instance. startRefreshing and startApp start new threads on
     * these same Runnable objects.
     */
    private Runnable refreshTask = new TimelineRefresher(this);
    private Runnable loaderTask = new TimelineLoader(this);
    private EventListener homeListener = new UpdateConfirmListener(this);
    private Runnable installTask = new UpdateInstaller(this);
    private Runnable avatarTask = new AvatarLoader(this);

    /**
     * Stops the Homescreen Application
     *
     */
    public static void stopHomescreen()
    {
        // Looks up the homescreen application by its name and vendor constants and stops it if
        // found. Any exception, including a missing application manager, only prints a message.
        Application toStop = null;
        try
        {
            ApplicationManager mgr = ApplicationManager.getApplicationManager();
            if ((toStop = mgr.getApplication(SEMC_HS_APP_NAME, SEMC_APP_VENDOR_NAME)) != null)
            {
                toStop.stop();
            }
        }
        catch (Exception e)
        {
            System.out.println("Application not found");
        }
    }

    /*
     *  MIDLET-LIFECYCLE
     */
    protected void destroyApp(boolean unconditional)
    {
        // AppState is shut down before the homescreen is stopped and any unfinished update check
        // is aborted. Its state is saved last, after the other shutdown steps.
        appState.shutdown();
        stopHomescreen();
        // abort is called only while the checker is still running.
        if (updateChecker != null)
        {
            if (!updateChecker.isDone())
            {
                updateChecker.abort();
            }
        }
        appState.saveState();
    }

    protected void pauseApp()
    {
    }

    /**
     * Cancels both parsers and clears busy so a new handleAction can start. Both parsers are
     * created in startApp, so this must not run before it.
     */
    public final void cancelRequests()
    {
        statusParser.cancel();
        tweetParser.finish();
        busy = false;
    }

    /**
     * Needs homeScreen, which startApp creates.
     */
    public static void refreshHome()
    {
        homeScreen.refreshList();
    }

    public final void openSignup()
    {
        try
        {
            // Opens the signup page through the platform. A refused request is only printed.
            this.platformRequest("https://twitter.com/signup");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public final void exit()
    {
        try
        {
            // Runs destroyApp itself, since notifyDestroyed does not call it. Any exception from
            // it is printed and notifyDestroyed still runs.
            destroyApp(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Draws a bordered frame by tiling images. The top and bottom edges repeat 50-pixel pieces
     * starting 11 pixels in, the corners sit at fixed offsets, and the sides repeat 10-pixel
     * pieces between the corners. The last partial piece on each run is clipped with drawRegion.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean active)
    {
        // xx is the frame's bottom y, and p is one pixel past its right edge. The bottom edge and
        // right side are drawn relative to these.
        int xx = y + height, c, i;
        int p = x + width + 1;
        int pos = x + 11;
        int py;
        // Counts whole 50-pixel edge tiles. For width 100, (100 - 11 - 13 + 3) is 79, so one full
        // tile is drawn at x+11 and a 29-pixel clipped piece at x+61.
        c = (width - 11 - 13 + 3) / 50;
        if (active)
        {
            //HORIZONTAL
            i = (width - 11 - 13 + 3) % 50;
            for (int k = 0; k < c; ++k)
            {
                g.drawImage(activeBorder[4], pos, y, 0);
                g.drawImage(activeBorder[0], pos, xx - 3, 0);
                pos += 50;
            }
            if (i != 0)
            {
                g.drawRegion(activeBorder[4], 0, 0, i, activeBorder[4].getHeight(), 0, pos, y, 0);
                g.drawRegion(activeBorder[0], 0, 0, i, activeBorder[0].getHeight(), 0, pos, xx - 3, 0);
            }
            //BOTTOM CORNERS
            g.drawImage(activeBorder[1], x, y + height - 10, 0);
            g.drawImage(activeBorder[7], x + width - 11, y + height - 10, 0);
            //TOP CORNERS
            g.drawImage(activeBorder[3], x, y, 0);
            g.drawImage(activeBorder[5], x + width - 11, y, 0);
            //VERTICAL SIDES
            c = (height - 20) / 10;
            // Side tiles start below the 10-pixel top corner. For height 45, (45 - 20) is 25,
            // which gives two full 10-pixel tiles and a 5-pixel clipped piece.
            py = y + 10;
            i = (height - 20) % 10;
            for (int k = 0; k < c; ++k)
            {
                // The focused right side is drawn 6 pixels left of p, and the unfocused one 2
                // pixels left of p.
                g.drawImage(activeBorder[6], p - 6, py, 0);
                g.drawImage(activeBorder[2], x, py, 0);
                py += 10;
            }

            if (i != 0)
            {
                g.drawRegion(activeBorder[6], 0, 0, activeBorder[6].getWidth(), i, 0, p - 6, py, 0);
                g.drawRegion(activeBorder[2], 0, 0, activeBorder[2].getWidth(), i, 0, x, py, 0);
            }
        }
        else
        {
            // The unfocused frame uses the same tile count and remainder as the focused one, but
            // draws its bottom edge at xx - 1 instead of xx - 3.
            i = (width - 11 - 13 + 3) % 50;
            for (int k = 0; k < c; ++k)
            {
                g.drawImage(inactiveBorder[4], pos, y, 0);
                g.drawImage(inactiveBorder[0], pos, xx - 1, 0);
                pos += 50;
            }

            if (i != 0)
            {
                g.drawRegion(inactiveBorder[4], 0, 0, i, inactiveBorder[4].getHeight(), 0, pos, y, 0);
                g.drawRegion(inactiveBorder[0], 0, 0, i, inactiveBorder[0].getHeight(), 0, pos, xx - 1, 0);
            }
            //BOTTOM CORNERS
            g.drawImage(inactiveBorder[1], x, y + height - 10, 0);
            // The unfocused right corners are placed where the tiled edge run ends, pos + i,
            // rather than at x + width - 11.
            g.drawImage(inactiveBorder[7], pos + i, y + height - 10, 0);
            //TOP CORNERS
            g.drawImage(inactiveBorder[3], x, y, 0);
            g.drawImage(inactiveBorder[5], pos + i, y, 0);
            //VERTICAL SIDES
            c = (height - 20) / 10;
            py = y + 10;
            i = (height - 20) % 10;
            for (int k = 0; k < c; ++k)
            {
                g.drawImage(inactiveBorder[6], p - 2, py, 0);
                g.drawImage(inactiveBorder[2], x, py, 0);
                py += 10;
            }

            if (i != 0)
            {
                g.drawRegion(inactiveBorder[6], 0, 0, inactiveBorder[6].getWidth(), i, 0, p - 2, py, 0);
                g.drawRegion(inactiveBorder[2], 0, 0, inactiveBorder[2].getWidth(), i, 0, x, py, 0);
            }
        }
    }

    /**
     * Loads shared images once. The round-corner group is guarded by roundCornerAlpha and the
     * spinner by spinnerFrames. If an exception occurs after roundCornerAlpha is assigned, later
     * calls do not retry that group. Always returns true.
     */
    private synchronized boolean loadImages()
    {
        if (roundCornerAlpha == null)
        {
            try
            {
                avatarFrame = Image.createImage("/avatarframe.png");
                Image temp = Image.createImage("/roundcorner.png");
                roundCornerWidth = temp.getWidth();
                roundCornerHeight = temp.getHeight();
                roundCornerAlpha = new byte[roundCornerWidth * roundCornerHeight];
                int[] buffer = new int[roundCornerWidth * roundCornerHeight];
                // Reads the ARGB pixels of the corner image so only their alpha channel can be
                // kept.
                temp.getRGB(buffer, 0, roundCornerWidth, 0, 0, roundCornerWidth, roundCornerHeight);
                for (int i = 0; i < roundCornerWidth * roundCornerHeight; i++)
                {
                    // Keeps the top byte of each ARGB pixel. For 0x80FFFFFF the shift gives
                    // 0xFFFFFF80, and the cast keeps 0x80, which reads as -128 as a signed byte.
                    roundCornerAlpha[i] = (byte) (buffer[i] >> 24);
                }
                // Runs inside the same guard, so skin images are built only on the first
                // successful pass.
                SkinRenderer.buildImages();
                activeBorder = new Image[8];
                inactiveBorder = new Image[8];
                for (int i = 0; i < 8; ++i)
                {
                    activeBorder[i] = Image.createImage(new StringBuffer().append(
                            "/border/active/").append(i).append(".png").toString());
                    inactiveBorder[i] = Image.createImage(new StringBuffer().append(
                            "/border/inactive/").append(i).append(".png").toString());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (spinnerFrames == null)
        {
            // The array is created before loading, so a failed frame leaves it and every later
            // frame null, and the guard keeps them null.
            spinnerFrames = new Image[10];
            try
            {
                for (int i = 0; i < 10; ++i)
                {
                    spinnerFrames[i] = Image.createImage(new StringBuffer().append(
                            "/spinner/spinner").append(i).append(".png").toString());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }

    protected void startApp()
    {
        // Must be set first, because loadSettings and applyDefaults below reach
        // instance.getSetting through this field.
        instance = this;
        settings = new Hashtable();
        RecordStore rs = null;
        try
        {
            // The store is opened without creating it, so on first run the not-found case leaves
            // settings empty.
            rs = RecordStore.openRecordStore("TwitterAppProperties", false);
            // Read the values from recordstore
            for (int i = 1; i <= rs.getNumRecords(); ++i)
            {
                // Each record is "key:value" in UTF-8 and is split at the first colon, so values
                // may contain colons but keys may not. A record without a colon throws and stops
                // reading the remaining records.
                String str = new String(rs.getRecord(i), "UTF8");
                int loc = str.indexOf(":");
                settings.put(str.substring(0, loc), str.substring(loc + 1));
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            //Application properties were not stored yet
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // If opening failed, rs is null, and the exception from this call is swallowed.
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        // Application properties override stored values, and then the store is rewritten. A
        // property dropped from the application still keeps its last stored value through
        // getSetting.
        readAppProperties();
        storeAppProperties();

        // Replaces saved tweet data with the "none" placeholder and stamps lastFetchTime at the
        // start of each run.
        resetDataStore();

        // Only "Y", in any case, enables blocking on a different network in the home country;
        // anything else, including a missing setting, gives 0.
        String band = getSetting("NationalRoaming");
        if (band != null && band.equalsIgnoreCase("Y"))
        {
            roamingState = 1;
        } else {
            roamingState = 0;
        }

        band = getSetting("RoamingWarnings");
        if (band != null && band.equalsIgnoreCase("N"))
        {
            showRoamingWarning = false;
        }
        // Writes 1 or 2 when warnings are on and 0 when they are off. readRoamingFlag treats any
        // positive value as "check roaming".
        if (showRoamingWarning)
        {
            writeRoamingFlag((byte) (1 + roamingState));
        }
        else
        {
            writeRoamingFlag((byte) 0);
        }

        band = getSetting("useKilometers");
        if (band != null && band.equalsIgnoreCase("N"))
        {
            useKilometers = false;
        }
        band = getSetting("UseLocation");
        if (band != null && band.equalsIgnoreCase("N"))
        {
            useLocation = false;
        }

        // On a first start appState is still null here, so loadSettings only restores values and
        // skips loading saved tweets.
        loadSettings();

        this.statusParser = new StatusParser();
        tweetParser = new TweetParser();

        display = Display.getDisplay(this);
        homeScreen = new HomeScreen(this);

        // The registry must exist before loadImages, the screens and invokeHomescreen need it.
        registry = Registry.getRegistry(this.getClass().getName());

        loadImages();

        String proxyString = null;
        String carrierProxy = this.getSetting("carrierProxy");
        try
        {
            // An empty or all-blank proxy setting means no carrier proxy, so both host and port
            // are passed to AppState as null.
            if (carrierProxy == null || carrierProxy.length() == 0 || carrierProxy.trim().length() == 0)
            {
                carrierProxy = null;
                proxyString = null;                //null for no carrier proxy
            }
            else
            {
                int temp = carrierProxy.lastIndexOf(':');
                if (temp > -1 && carrierProxy.charAt(temp + 1) != '/')
                {
                    proxyString = carrierProxy.substring(temp + 1);
                    carrierProxy = carrierProxy.substring(0, temp);
                }
                else
                {
                    proxyString = "8080";
                }
            }
        }
        catch (Exception e)
        {
            carrierProxy = null;
            proxyString = null;                //null for no carrier proxy
        }

        // AppState is created only after the proxy is known, and before the screen choice below,
        // which queries it.
        appState = new AppState(this, carrierProxy, proxyString);

        boolean checkLegal = true;

        String flag = getSetting("legalDisclaimer");
        if (flag != null && flag.equalsIgnoreCase("N"))
        {
            checkLegal = false;
        }
        try
        {
            // getImage falls back to defaultProfileImage, so a failed load leaves that fallback
            // null.
            defaultProfileImage = Image.createImage("/default_profile_normal.png");
            logo = Image.createImage("/logo.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Registers this MIDlet for later invocations and takes any invocation that launched
            // it without blocking. Its URL waits in pendingUrl.
            handlerServer = Registry.getServer(this.getClass().getName());
            handlerServer.setListener(this);
            Invocation inv = handlerServer.getRequest(false);
            if (inv != null)
            {
                this.pendingUrl = inv.getURL();
            }
        }
        catch (ContentHandlerException che)
        {
            System.out.println("Error: content handler server");
        }

        // The first matching case picks the screen. The order is: no network, first-run legal
        // prompt, roaming block, no account, then the home timeline. On the legal prompt path
        // AppState state is cleared first.
        String networkType = System.getProperty("com.sonyericsson.net.rat");
        if (networkType == null) //no radio access technology reported
        {
            homeScreen.showNoNetwork();
        }
        else if (defaultsLoaded == true && checkLegal)
        {
            AppState.clearState();
            homeScreen.showRoamingPrompt();
        }
        else if (isRoamingBlocked())
        {
            homeScreen.showRoamingBlocked();
        }
        else if (!appState.isReady()) //user and password not available, show login
        {
            homeScreen.showNoAccount();
        }
        else
        { //user logged in, show tweets
            homeScreen.showHome();
        }
        // The avatar loader thread starts whichever screen was chosen, before the home screen is
        // made current.
        Thread t = new Thread(avatarTask);
        t.start();
        display.setCurrent(homeScreen);
        homeScreen.show();
    }

    /**
     * Starts one refresher thread and one loader thread per call when autoRefresh is on. Calling
     * it again starts more threads on the same tasks.
     */
    public final void startRefreshing()
    {
        if (autoRefresh)
        {
            Thread t = new Thread(refreshTask);
            t.start();
            Thread q = new Thread(loaderTask);
            q.start();
        }
    }

    /**
     * Called by the content handler server when a new invocation arrives. It reads from
     * handlerServer, not the server argument.
     */
    public void invocationRequestNotify(ContentHandlerServer server)
    {
        Invocation inv = handlerServer.getRequest(false);
        if (inv != null)
        {
            String url = inv.getURL();
            if (url != null)
            {

                // Before login the URL is only remembered. After login, pending list items are
                // dropped and the URL is opened at once.
                if (!appState.isLoggedIn())
                {
                    pendingUrl = url;
                }
                else
                {
                    pendingUrl = null;
                    HomeScreen.pendingItems.removeAllElements();
                    // While the timeline loader is busy, the URL goes to the loader itself. A
                    // pending refresh first resets the timeline so the loaded URL is not mixed
                    // with stale items.
                    if (homeScreen.timelineLoader.loading)
                    {
                        if (homeScreen.pendingRefresh)
                        {
                            homeScreen.resetTimeline();
                        }
                        homeScreen.timelineLoader.load(url, false);
                    }
                    else
                    {
                        homeScreen.openUrl(url, false);
                    }
                }
                // Setting null and then the home screen asks the display to show the home screen
                // again after the invocation.
                display.setCurrent(null);
                display.setCurrent(homeScreen);
            }
        }
    }

    /**
     * Collects the current account and the authors of the cached tweets, the timeline and the list
     * screen. Then it drops every pendingUrls entry not in that collection, with its cache
     * entries. Its bookkeeping runs on the calling thread, and it asks for garbage collection at
     * the end.
     */
    public final void pruneImages()
    {
        Vector visible = new Vector();
        // Needs appState and homeScreen, so it can only run after startApp.
        visible.addElement(appState.getCurrentAccount());
        if (tweets != null)
        {
            for (int i = 0; i < tweets.size(); ++i)
            {
                visible.addElement(((Tweet) tweets.elementAt(i)).author);
            }
        }
        Vector timelineTweets = homeScreen.timeline.getTweets();
        if (timelineTweets != null)
        {
            for (int i = 0; i < timelineTweets.size(); ++i)
            {
                visible.addElement(((Tweet) timelineTweets.elementAt(i)).author);
            }
        }
        Vector listItems = HomeScreen.listScreen.getItems();
        if (listItems != null)
        {
            for (int i = 0; i < listItems.size(); ++i)
            {
                visible.addElement(((Tweet) listItems.elementAt(i)).author);
            }
        }
        // Entries are compared with equals against author names and the account value, so only
        // entries matching one of those strings are kept.
        for (int i = 0; i < pendingUrls.size(); ++i)
        {
            Object url = pendingUrls.elementAt(i);
            if (!visible.contains(url))
            {
                Object obj = Twitter.urlToKey.get(url);
                if (obj != null)
                {
                    Twitter.keyToImage.remove(obj);
                    Twitter.urlToKey.remove(url);
                }
                // The index is stepped back after removal because the next element shifts into
                // slot i. Without this, the entry that followed each removed one would be skipped.
                pendingUrls.removeElementAt(i);
                --i;
            }
        }
        System.gc();
    }

    /**
     * Registers the update prompt listener only once home and profile are both ready, the update
     * check has finished or been skipped, and autoRefresh is on. homeEventSent then blocks any
     * repeat.
     */
    public final void notifyHomeReady()
    {
        if (!homeEventSent && homeReady && profileReady)
        {
            if (updateChecked || updateSkipped)
            {
                if (autoRefresh)
                {
                    homeEventSent = true;
                    homeScreen.listen(ResourceKeys.UPDATE_PROMPT, homeListener);
                }
            }
        }
    }

    /**
     * The value is added before the notify, so a woken waiter already sees it in textValues.
     */
    private TextValue createText(String type, String content, boolean switchable)
    {
        TextValue newText = new TextValue(type, content, switchable);
        textValues.addElement(newText);
        synchronized (textValues)
        {
            textValues.notifyAll();
        }
        return newText;
    }

    public static void removeText(TextValue textValue)
    {
        instance.textValues.removeElement(textValue);
    }

    /**
     * Returns null without adding anything when the type string is already a key in urlToKey.
     */
    public static TextValue addText(String type, String content, boolean switchable)
    {
        if (Twitter.urlToKey.containsKey(type))
        {
            return null;
        }
        else
        {
            return instance.createText(type, content, switchable);
        }
    }

    /**
     * Resolves a URL through urlToKey, then keyToImage. A null URL, a missing step or an unloaded
     * image returns defaultProfileImage instead, which may itself be null if it failed to load.
     */
    public static Image getImage(String urlStr)
    {
        Image tmp = null;
        String key;
        if (urlStr != null && urlToKey.containsKey(urlStr))
        {
            key = (String) Twitter.urlToKey.get(urlStr);
            if (key != null && Twitter.keyToImage.containsKey(key))
            {
                tmp = (Image) Twitter.keyToImage.get(key);
            }
        }
        if (tmp == null)
        {
            tmp = Twitter.defaultProfileImage;
        }
        return tmp;
    }

    /**
     * Command 0 clears the cached tweets and starts a fetch for the current timeline type. Command
     * 3 reloads the timeline and command 4 refreshes the list screen. Other values do nothing.
     */
    public static void handleAction(int cmd)
    {
        if (cmd == 0)
        {
            busy = true;
            tweets.removeAllElements();
            // Types 0 and 4 use statusParser and get XML-style bodies. Types 1 and 2 use
            // tweetParser. Type 1 passes view mode and distance unit, and type 2 passes userName.
            switch (timelineType)
            {
                case 0:
                    requestId = appState.startRequest(null, null, -1, -1, null, instance.statusParser);
                    break;
                case 1:
                    requestId = appState.startRequest(viewMode, useKilometers, true, -1, -1, null, instance.tweetParser);
                    break;
                case 2:
                    requestId = appState.startRequest(userName, -1, -1, null, instance.tweetParser);
                    break;
                case 4:
                    requestId = appState.startRequest(null, instance.statusParser);
                    break;
                // An unknown type is reset to 0, but not saved, so the stored setting keeps the
                // unknown value until saveSettings runs.
                default: //go back to defaults
                    timelineType = 0;
                    requestId = appState.startRequest(null, null, -1, -1, null, instance.statusParser);
                    break;
            }
            // Shows request progress for the new requestId while no tweets are cached.
            if (tweets.size() == 0)
            {
                homeScreen.showRequest(homeScreen.pendingRequest, requestId);
            }
        }
        else if (cmd == 3)
        {
            homeScreen.timeline.reload();

        }
        else if (cmd == 4)
        {
            HomeScreen.listScreen.refresh();
        }
    }

    /*
     *   EVENT-HANDLER
     */
    public final synchronized void onItem(int responseId, String body)
    {
        handleResponse(responseId, body, true);
    }

    /**
     * Error bodies start with "90". A response matching retryRequestId starts a fresh fetch. Any
     * id other than the current requestId is dropped. Otherwise, the body's first characters
     * choose the parser whose result replaces tweets. busy is cleared on every path except the
     * retry and dropped-id returns.
     */
    private synchronized void handleResponse(int responseId, String body, boolean draw)
    {
        // Error handling runs before the id check, so an error from any request cancels the
        // pending request and is shown.
        if (body.startsWith("90"))
        { //error
            homeScreen.pendingRequest.cancel();
            if (responseId != retryRequestId)
            {
                System.out.println(new StringBuffer().append("error ").append(responseId).toString());
                ErrorView.setCurrent(null);
                homeScreen.showError(ErrorView.getScreen(), body);
            }
            else
            {
                homeScreen.showError(homeScreen.errorItem, body);
            }
            busy = false;
            return;
        }
        // The retry path is checked before the requestId match, and it calls handleAction(0),
        // which gives requestId a new value.
        if (responseId == retryRequestId)
        {
            handleAction(0);
            HomeScreen.resetView();
            return;
        }
        if (requestId != responseId)
        {
            return; //ignore out of order request
        }

        // Image pruning happens before tweets is replaced, so it still sees the previous cached
        // authors.
        pruneImages();
        if (body.startsWith("<?xml"))
        {
            // The body only selects the parser: "<?xml" takes from statusParser, "{" from
            // tweetParser. The parsed results are taken from the parsers, not from the body.
            tweets = statusParser.takeStatuses();
            System.gc();
            if (tweets.size() > 0)
            {
                saveTweets(tweets);
            }
            homeScreen.refreshList();
            System.gc();
        }
        else if (body.startsWith("{"))
        {
            tweets = tweetParser.takeTweets();
            System.gc();
            if (tweets.size() > 0)
            {
                saveTweets(tweets);
            }
            homeScreen.refreshList();
            System.gc();
        }
        else
        {
            // Any other body shows the invalid-response message, and tweets keeps its previous
            // content.
            homeScreen.showMessage(null, ResourceKeys.INVALID_RESPONSE);
        }
        busy = false;
    }

    /**
     * Fetches an image over a Connector stream. If keyToImage already has an entry under the same
     * string, that entry is returned without a request. Any failure returns null.
     */
    private static Image loadImage(String urlStr)
    {
        Image img = null;
        StreamConnection conn = null;
        InputStream is = null;
        try
        {
            if (urlStr == null)
            {
                return null;
            }
            if (Twitter.keyToImage.containsKey(urlStr))
            {
                return (Image) Twitter.keyToImage.get(urlStr);
            }
            conn = (StreamConnection) Connector.open(urlStr);
            is = conn.openInputStream();
            // Reports the stream's available byte count to AppState before decoding.
            Twitter.appState.noteBytesAvailable(is.available());
            img = Image.createImage(is);
            is.close();
            is = null;
            conn.close();
            // Each stream is nulled right after closing so the finally block closes only what an
            // exception left open.
            conn = null;
        }
        catch (Exception e)
        {
            img = null;
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return img;
    }

    /**
     * When the homescreen manager application is found, this invokes the homescreen with the
     * SEMC-ToggleInput property, or with null data when forced. If it is not found or the lookup
     * throws, finally starts the homescreen application directly if it is not already running.
     */
    public final void toggleHomescreen(boolean force)
    {
        Application hsManager = null;
        try
        {
            ApplicationManager mgr = ApplicationManager.getApplicationManager();
            hsManager = mgr.getApplication("HSManager", "Sony Ericsson Mobile Communications AB");
            if (hsManager != null)
            {
                try
                {
                    if (!force)
                    {
                        // A missing property returns null and the length call throws, which the
                        // inner catch prints. An empty property invokes nothing.
                        String name = getAppProperty("SEMC-ToggleInput");
                        if (name.length() > 0)
                        {
                            invokeHomescreen(name);
                        }
                    }
                    else
                    {
                        invokeHomescreen((String) null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            // hsManager stays null after both a failed lookup and an exception, so both cases
            // reach the direct start.
            if (hsManager == null)
            {
                try
                {
                    ApplicationManager mgr = ApplicationManager.getApplicationManager();
                    Application tmp;
                    if ((tmp = mgr.getApplication(SEMC_HS_APP_NAME, SEMC_APP_VENDOR_NAME)) != null)
                    {
                        if (!tmp.isStarted())
                        {
                            tmp.start();
                        }
                    }
                }
                catch (Exception ooops)
                {
                }
            }
        }
    }

    /**
     * Utility method to invoke homescreen with a specified content handler.
     *
     * @param contentHandler
     *            content handler to invoke
     */
    private void invokeHomescreen(String contentHandler)
    {
        // Sends an "open" invocation to the content handler whose id comes from the
        // SEMC-ContentHandlerServerID property. Without that property nothing is sent. Data is the
        // handler name in the platform's default encoding, or null.
        Invocation handlerInvocation = new Invocation();
        String contentHandlerServerID = getAppProperty(SEMC_CONENT_HANDLER_ID_PROPERTY_NAME);
        if (contentHandlerServerID != null)
        {
            handlerInvocation.setID(contentHandlerServerID);
            handlerInvocation.setAction(SEMC_HS_START_CH);
            if (contentHandler != null)
            {
                handlerInvocation.setData(contentHandler.getBytes());
            }
            else
            {
                handlerInvocation.setData(null);
            }
            // A response is required from the invoked handler, and invoke failures are only
            // printed.
            handlerInvocation.setResponseRequired(true);
            try
            {
                registry.invoke(handlerInvocation);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes all stored user settings, so the next loadSettings falls back to applyDefaults.
     * Failures, including a missing store, are ignored.
     */
    public static void deleteSettings()
    {
        String settingsStoreName = "TwitterSettings";
        try
        {
            RecordStore.deleteRecordStore(settingsStoreName);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes and recreates the properties store, so record ids run from 1 without gaps, which the
     * reading loop in startApp relies on. Each key of settings becomes one "key:value" UTF-8
     * record, in Hashtable enumeration order.
     */
    private void storeAppProperties()
    {
        RecordStore rs = null;
        try
        {
            RecordStore.deleteRecordStore("TwitterAppProperties");
        }
        catch (RecordStoreNotFoundException e)
        {
            //Do nothing
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            rs = RecordStore.openRecordStore("TwitterAppProperties", true);
            byte[] buffer;
            Enumeration e = settings.keys();
            String key;
            Object val;
            //inserting values into recordstore
            while (e.hasMoreElements())
            {
                key = (String) e.nextElement();
                val = settings.get(key);
                buffer = (new StringBuffer().append(key).append(":").append(val).toString()).getBytes("UTF8");
                rs.addRecord(buffer, 0, buffer.length);
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            //Do nothing
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Copies only the listed properties that exist. Absent ones leave any value already read from
     * the record store.
     */
    private void readAppProperties()
    {
        String value;
        for (int i = 0; i < propertyNames.length; i++)
        {
            value = getAppProperty(propertyNames[i]);
            if (value != null)
            {
                settings.put(propertyNames[i], value);
            }
        }
    }

    /**
     * Application properties win over stored settings. A key found in neither returns null.
     */
    public final String getSetting(String key)
    {
        String value = null;
        value = getAppProperty(key);
        if (value == null)
        {
            if (settings.containsKey(key))
            {
                value = (String) settings.get(key);
            }
        }
        return value;
    }

    /**
     * Opens the shared settings store by vendor and suite names, or by name alone on the
     * simulator, and restores the fields from record 1. A missing or empty store applies defaults.
     * When a logged-in session exists, it also reloads saved tweets, or fetches fresh ones if the
     * timeline selection changed and nothing is saved.
     */
    public static void loadSettings()
    {
        String settingsStoreName = "TwitterSettings";
        RecordStore rs = null;
        String vendorID = "Sony Ericsson Mobile Communications AB";
        String appSuite = "Twitter";
        try
        {
            // A missing platform property makes equalsIgnoreCase throw, which the general catch
            // prints, and no settings are loaded.
            boolean simulator = (System.getProperty("microedition.platform").equalsIgnoreCase("SonyEricsson_JP8_240x320/JAVASDK"));
            if (simulator)
            {
                rs = RecordStore.openRecordStore(settingsStoreName, false);
            }
            else
            {
                rs = RecordStore.openRecordStore(settingsStoreName, vendorID, appSuite);
            }
            if (rs.getNumRecords() == 0)
            {
                applyDefaults();
                return;
            }
            // Taken before any tweets are loaded, so loadTweets compares the tweet store against
            // this settings time.
            settingsTimestamp = rs.getLastModified();
            byte[] record = rs.getRecord(1);
            int oldViewMode = Twitter.viewMode;
            int oldTimelineType = Twitter.timelineType;
            String oldUserName = Twitter.userName;

            // Bytes 0 and 2 to 6 and the name from byte 8 are read. The location and kilometer
            // flags in bytes 1 and 7 are not restored here.
            Twitter.viewMode = record[0];
            Twitter.compactLayout = (record[2] == 1);
            Twitter.showInStandby = (record[3] == 1);
            Twitter.autoRefresh = (record[4] == 1);
            Twitter.timelineType = record[5];
            Twitter.refreshInterval = record[6];
            Twitter.userName = new String(record, 8, record.length - 8, "UTF8");
            // The selection counts as changed when the type differs, the view mode differs for
            // type 1, or the user name differs for type 2. Then saved tweets are loaded without
            // the freshness test.
            if (oldTimelineType != Twitter.timelineType || (Twitter.timelineType == 1 && oldViewMode != Twitter.viewMode) ||
                    (Twitter.timelineType == 2 && !oldUserName.equals(Twitter.userName)))
            {
                if (appState != null && Twitter.appState.isLoggedIn())
                {
                    Vector persistent = loadTweets(false);
                    if (persistent != null && !persistent.isEmpty())
                    {
                        // requestId moves to a new negative id before the loader is made, so
                        // handleResponse drops responses from any earlier request id.
                        requestId = --localRequestId;
                        new RmsLoader(instance, requestId, persistent);
                    }
                    else
                    {
                        handleAction(0);
                    }
                }
            }
            else
            {
                // With the same selection, saved tweets are taken only if another writer updated
                // the store since this instance last read or wrote it.
                if (appState != null && Twitter.appState.isLoggedIn())
                {
                    Vector persistent = loadTweets(true);
                    if (persistent != null && !persistent.isEmpty())
                    {
                        requestId = --localRequestId;
                        new RmsLoader(instance, requestId, persistent);
                    }
                }
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            applyDefaults();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Applies first-run defaults from settings and marks defaultsLoaded. It runs through instance,
     * so instance must already be set.
     */
    private static void applyDefaults()
    {
        defaultsLoaded = true;
        String tmp;
        //Check for default settings in the application properties
        tmp = instance.getSetting("DefaultRefreshInterval");
        try
        {
            if (tmp != null)
            {
                // "-1" maps to 60. Other text is parsed as a number, and text that does not parse
                // leaves the current interval.
                if (tmp.equalsIgnoreCase("-1"))
                {
                    Twitter.refreshInterval = 60;
                }
                else
                {
                    Twitter.refreshInterval = Integer.parseInt(tmp);
                }
            }
        }
        catch (Exception e)
        {
        }
        tmp = instance.getSetting("DefaultShowInStandby");
        if (tmp != null)
        {
            if (tmp.equalsIgnoreCase("Y"))
            {
                Twitter.showInStandby = true;
            }
            else
            {
                Twitter.showInStandby = false;
            }
        }
        // "Y" selects timeline type 4 and any other value type 0. A missing setting leaves the
        // type unchanged.
        tmp = instance.getSetting("DefaultTimelineGlobal");
        if (tmp != null)
        {
            if (tmp.equalsIgnoreCase("Y"))
            {
                Twitter.timelineType = 4;
            }
            else
            {
                Twitter.timelineType = 0;
            }
        }
    }

    /**
     * Ensures record 1 of the tweet store exists, holding the 4-byte UTF-8 "none". saveTweets
     * needs that record to overwrite, and loadTweets reads a 4-byte record as "nothing saved".
     */
    public static void resetDataStore()
    {
        String dataStoreName = "TwitterData";
        RecordStore tweetStore = null;

        try
        {
            // Created writable by any suite, so the vendor and suite open in saveTweets and
            // loadTweets can reach it.
            tweetStore = RecordStore.openRecordStore(dataStoreName, true, RecordStore.AUTHMODE_ANY, true);
            byte[] stderr = "none".getBytes("UTF8");
            if (tweetStore.getNumRecords() > 0)
            {
                tweetStore.setRecord(1, stderr, 0, stderr.length);
            }
            else
            {
                tweetStore.addRecord(stderr, 0, stderr.length);
            }
        }
        catch (RecordStoreNotFoundException e)
        {
        //do nothing
        }
        catch (Exception e)
        {
            System.out.println("RMS failure");
            e.printStackTrace();
        }
        finally
        {
            if (tweetStore != null)
            {
                try
                {
                    tweetStore.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        // Stamped after the write, so the placeholder's own modification time does not count as
        // fresh data in loadTweets.
        lastFetchTime = System.currentTimeMillis();
    }

    /**
     * Serializes tweets into record 1 of the tweet store, in the layout that loadTweets reads:
     * seven length-prefixed UTF-8 fields per tweet, then an unread byte.
     */
    private static void saveTweets(Vector tweets)
    {
        System.out.println("Saving data");
        //Save the currently displayed tweets
        String dataStoreName = "TwitterData";
        RecordStore tweetStore = null;
        String vendorID = "Sony Ericsson Mobile Communications AB";
        String appSuite = "Twitter";
        try
        {

            tweetStore = RecordStore.openRecordStore(dataStoreName, vendorID, appSuite);
            // Without the placeholder record from resetDataStore, nothing is saved.
            if (tweetStore.getNumRecords() == 0)              //general protection if RMS fails
            {
                return;
            }

            int numTweets = tweets.size();
            Tweet tweet;
            // Encodes every field first so the exact buffer size is known before copying. A null
            // field throws, which the catch prints, and the old record stays.
            byte[][][] bytes = new byte[numTweets][7][];
            byte[] mask = new byte[numTweets];
            int totalLength = 0;
            for (int i = 0; i < numTweets; i++)
            {
                tweet = (Tweet) tweets.elementAt(i);
                bytes[i][0] = tweet.id.getBytes("UTF8");
                bytes[i][1] = tweet.text.getBytes("UTF8");
                bytes[i][2] = tweet.timestamp.getBytes("UTF8");
                bytes[i][3] = tweet.source.getBytes("UTF8");
                bytes[i][4] = tweet.author.getBytes("UTF8");
                bytes[i][5] = tweet.avatarUrl.getBytes("UTF8");
                bytes[i][6] = tweet.imageUrl.getBytes("UTF8");
                totalLength += bytes[i][0].length;
                totalLength += bytes[i][1].length;
                totalLength += bytes[i][2].length;
                totalLength += bytes[i][3].length;
                totalLength += bytes[i][4].length;
                totalLength += bytes[i][5].length;
                totalLength += bytes[i][6].length;
                mask[i] = (byte) (tweet.unread ? 1 : 0);
            }
            // Ten bytes of overhead per tweet: five one-byte length prefixes, two-byte prefixes for
            // the text and the avatar URL, and the unread byte. Two tweets with 300 field bytes in
            // total need 300 + 20 = 320 bytes.
            byte[] buffer = new byte[totalLength + numTweets * 10];

            int j = 0;
            int block;
            for (int c = 0; c < numTweets; c++)
            {
                for (int i = 0; i < 7; i++)
                {
                    block = bytes[c][i].length;
                    // Fields other than the text and the avatar URL keep only the low eight bits of
                    // their length, so such a field longer than 255 bytes writes a wrong prefix and
                    // shifts every later field when read back. This line only logs the condition.
                    if (block > 255)
                    {
                        System.out.println("!!! - Long text detected");
                    }
                    // The text and avatar URL lengths are written high byte first, so they can reach
                    // 65535 bytes (a text of 140 characters takes up to 420). A length of 300 is
                    // stored as 0x01, 0x2C.
                    if (i == 1 || i == 5) //HIGH+LOW non signed byte
                    {
                        buffer[j] = (byte) (block >>> 8);
                        ++j;
                        buffer[j] = (byte) (block);
                        ++j;
                    }
                    else
                    {
                        buffer[j] = (byte) (block);
                        ++j;
                    }

                    for (int l = 0; l < block; l++)
                    {
                        buffer[j] = bytes[c][i][l];
                        ++j;
                    }
                }
                // The unread flag follows the seventh field of each tweet as 1 or 0.
                buffer[j] = mask[c];
                ++j;
            }
            tweetStore.setRecord(1, buffer, 0, buffer.length);
        }
        catch (RecordStoreNotFoundException e)
        {
        //do nothing
        }
        catch (Exception e)
        {
            System.out.println("RMS failure");
            e.printStackTrace();
        }
        finally
        {
            if (tweetStore != null)
            {
                try
                {
                    tweetStore.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        // Stamped after saving, so this instance's own write is not reported as fresh by
        // loadTweets.
        lastFetchTime = System.currentTimeMillis();

    }

    /**
     * Parses record 1 of the tweet store back into Tweet objects. It returns null when the store
     * is empty, holds the "none" placeholder, is older than the settings, or, with multipleTs, was
     * not modified after lastFetchTime. Any parse failure also returns null.
     */
    private static Vector loadTweets(boolean multipleTs)
    {
        //Load the saved tweets
        String dataStoreName = "TwitterData";
        RecordStore tweetStore = null;
        String vendorID = "Sony Ericsson Mobile Communications AB";
        String appSuite = "Twitter";
        Vector tmp = null;
        try
        {
            tweetStore = RecordStore.openRecordStore(dataStoreName, vendorID, appSuite);
            if (tweetStore.getNumRecords() == 0)              //empty if RMS fails
            {
                return null;
            }
            // Tweets saved before the last settings change belong to the old selection and are not
            // used.
            if (tweetStore.getLastModified() < settingsTimestamp)
            {
                return null;
            }
            if (multipleTs)
            {
                // The store counts as fresh only if it was modified after this instance last read
                // or wrote it.
                if (lastFetchTime == -1 || lastFetchTime >= tweetStore.getLastModified())
                {
                    System.out.println("No fresh data");
                    return null;
                }
                System.out.println("Reading fresh data");
            }
            byte[] record = tweetStore.getRecord(1);
            // Four bytes is the "none" placeholder length from resetDataStore.
            if (record.length == 4)
            {
                return null;
            }
            lastFetchTime = tweetStore.getLastModified();

            // Request progress starts only once real data is about to be parsed.
            homeScreen.pendingRequest.begin();
            tmp = new Vector(20);
            // mode counts the field being read, 0 to 6, in saveTweets order: id, text, timestamp,
            // source, author, avatar URL, image URL.
            int mode = 0;
            int size;
            int start = 0, max = record.length;
            Tweet current = new Tweet();
            //a tweet is always read to its end, a truncated record fails
            while (start < max || mode != 0)
            {
                // Modes 1 and 5 read a two-byte big-endian length to match saveTweets. Java bytes
                // are signed, so 256 is added to any negative byte to recover the 0..255 value.
                if (mode == 1 || mode == 5) //HIGH+LOW non signed byte
                {
                    size = record[start];
                    if (size < 0)
                    {
                        size += 256;
                    }
                    size = (size << 8);
                    ++start;
                    if (record[start] < 0)
                    {
                        // A high byte of 0xFF gives 255 << 8, or 65280, and a low byte of 0x10
                        // then adds 16, for 65296.
                        size += record[start] + 256;
                    }
                    else
                    {
                        size += record[start];
                    }
                }
                else
                {
                    // The other fields use one prefix byte. A stored -56 becomes 200.
                    size = record[start];
                    if (size < 0)
                    {
                        size += 256;
                    }
                }
                ++start;
                String content = new String(record, start, size, "UTF8");
                switch (mode)
                {
                    case 0:
                        current.id = content;
                        break;
                    case 1:
                        current.text = content;
                        break;
                    case 2:
                        current.timestamp = content;
                        break;
                    case 3:
                        current.source = content;
                        break;
                    case 4:
                        current.author = content;
                        break;
                    case 5:
                        current.avatarUrl = content;
                        break;
                    case 6:
                        current.imageUrl = content;
                        break;
                }
                // start then points at the next length prefix, or at the unread byte after field
                // 6.
                start += size;
                ++mode;
                // After the seventh field the unread byte is consumed and the tweet is appended. A
                // new Tweet is made only if bytes remain.
                if (mode == 7)
                {
                    current.unread = record[start] == 1;
                    ++start;
                    tmp.addElement(current);
                    current = null;
                    System.gc();
                    mode = 0;
                    if (start < max)
                    {
                        current = new Tweet();
                    }
                }
            }

        }
        catch (RecordStoreNotFoundException e)
        {
        //do nothing
        }
        catch (Exception e)
        {
            System.out.println("RMS failure");
            e.printStackTrace();
            tmp = null;
        }
        finally
        {
            if (tweetStore != null)
            {
                try
                {
                    tweetStore.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        return tmp;
    }

    /**
     * Writes all user settings as one record: eight single-byte fields (view mode, location,
     * compact layout, standby, auto refresh, timeline type, refresh interval, kilometers), then
     * the UTF-8 user name.
     */
    public static void saveSettings()
    {
        System.out.println("saving settings");
        RecordStore rs = null;
        String settingsStoreName = "TwitterSettings";
        try
        {
            // Created writable by any suite, so loadSettings can open it by vendor and suite.
            rs = RecordStore.openRecordStore(settingsStoreName, true, RecordStore.AUTHMODE_ANY, true);
            byte[] bytes = userName.getBytes("UTF8");
            byte[] dataStore = new byte[8 + bytes.length];
            dataStore[0] = (byte) viewMode;
            dataStore[1] = (byte) (useLocation ? 1 : 0);
            dataStore[2] = (byte) (compactLayout ? 1 : 0);
            dataStore[3] = (byte) (showInStandby ? 1 : 0);
            dataStore[4] = (byte) (Twitter.autoRefresh ? 1 : 0);
            dataStore[5] = (byte) timelineType;
            dataStore[6] = (byte) refreshInterval;
            dataStore[7] = (byte) (useKilometers ? 1 : 0);

            for (int i = 0; i < bytes.length; i++)
            {
                dataStore[i + 8] = bytes[i];
            }
            // The first save adds record 1, and later saves overwrite it.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(dataStore, 0, dataStore.length);
            }
            else
            {
                rs.setRecord(1, dataStore, 0, dataStore.length);
            }
            // Uses the clock rather than the store's modified time. loadSettings later replaces it
            // with the store's own timestamp.
            settingsTimestamp = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Persists immediately. loadSettings compares the stored type with the previous one to decide
     * whether to refetch.
     */
    public static void setTimelineType(int timelineType)
    {
        Twitter.timelineType = timelineType;
        saveSettings();
    }

    /**
     * Persists immediately, with the single-byte limit of saveSettings.
     */
    public static void setRefreshInterval(int refreshInterval)
    {
        Twitter.refreshInterval = refreshInterval;
        saveSettings();
    }

    /**
     * Needs homeScreen from startApp.
     */
    public static void refreshHomeScreen()
    {
        homeScreen.reloadLabels();
    }

    /**
     * Compares the current and home country codes, and when national roaming blocking is on, also
     * the network codes. It reports roaming only while warnings are on and the stored flag is
     * positive. Once it returns true it clears showRoamingWarning and writes 0, so later calls in
     * this run return false.
     */
    public final boolean isRoamingBlocked()
    {
        if (showRoamingWarning == false)
        {
            return false;
        }
        else if (!readRoamingFlag())         //only check if the stored flag asks for it
        {
            showRoamingWarning = false;
            return false;
        }
        // Missing properties default to "0", so when both are missing the codes compare equal and
        // nothing blocks.
        String cc = System.getProperty("com.sonyericsson.net.cmcc");
        String mcc = System.getProperty("com.sonyericsson.net.mcc");
        if (cc == null)
        {
            cc = "0";
        }
        if (mcc == null)
        {
            mcc = "0";
        }
        // Codes are compared as text, ignoring case.
        if (!mcc.equalsIgnoreCase(cc))
        { // foreign operator, roaming always
            showRoamingWarning = false;
            writeRoamingFlag((byte) 0);
            return true;
        }
        else if (roamingState == 1)
        { //only block with a different network
            // The cc and mcc variables are reused here to hold the network codes.
            cc = System.getProperty("com.sonyericsson.net.cmnc");
            mcc = System.getProperty("com.sonyericsson.net.mnc");
            if (cc == null)
            {
                cc = "0";
            }
            if (mcc == null)
            {
                mcc = "0";
            }
            if (!mcc.equalsIgnoreCase(cc))
            { // different network, blocked
                showRoamingWarning = false;
                writeRoamingFlag((byte) 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the stored flag byte is positive. A missing or empty store, or a read
     * failure, returns true, so the roaming check still runs.
     */
    private static boolean readRoamingFlag()
    {
        RecordStore roamingStore = null;
        String vendorID = "Sony Ericsson Mobile Communications AB";
        String appSuite = "Twitter";
        boolean tmp = true;
        String dataStoreName = "TwitterRS";
        try
        {
            roamingStore = RecordStore.openRecordStore(dataStoreName, vendorID, appSuite);
            if (roamingStore.getNumRecords() == 0)   // DB damaged - incorrect number of records
            {
                return true;
            }

            byte[] record = roamingStore.getRecord(1);

            // 1 or 2 from startApp means "check", and 0 means "skip".
            tmp = (record[0] > 0);
        }
        catch (RecordStoreNotFoundException ex)
        {
            //this is the first time the app is run, or the data was corrupted
        }
        catch (Exception e)
        {
            System.out.println("RMS failure");
            e.printStackTrace();
        }
        finally
        {
            if (roamingStore != null)
            {
                try
                {
                    roamingStore.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        return tmp;
    }

    /**
     * Keeps a single byte in record 1 of the roaming store, adding the record on first use. The
     * store is created writable by any suite so readRoamingFlag can open it by vendor and suite.
     */
    private static void writeRoamingFlag(byte data)
    {
        RecordStore rs = null;
        String settingsStoreName = "TwitterRS";

        try
        {
            rs = RecordStore.openRecordStore(settingsStoreName, true, RecordStore.AUTHMODE_ANY, true);
            byte[] dataStore = new byte[]
                    {
                        data
                    };

            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(dataStore, 0, 1);
            }
            else
            {
                rs.setRecord(1, dataStore, 0, 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * These static accessors take the instance explicitly and read or write its private update
     * checker, readiness flags and tasks for code outside this class.
     */
    static UpdateChecker setUpdateChecker(Twitter twitter, UpdateChecker checker)
    {
        twitter.updateChecker = checker;
        return checker;
    }

    static boolean setUpdateChecked(Twitter twitter, boolean value)
    {
        twitter.updateChecked = value;
        return value;
    }

    static UpdateChecker getUpdateChecker(Twitter twitter)
    {
        return twitter.updateChecker;
    }

    static boolean isProfileReady(Twitter twitter)
    {
        return twitter.profileReady;
    }

    static boolean isUpdateChecked(Twitter twitter)
    {
        return twitter.updateChecked;
    }

    static HomeScreen getHomeScreen()
    {
        return homeScreen;
    }

    /**
     * The value argument is not used. markHomeEventSent, markHomeReady and markProfileReady always
     * set their flag to true and return true.
     */
    static boolean markHomeEventSent(Twitter twitter, boolean value)
    {
        twitter.homeEventSent = true;
        return true;
    }

    static EventListener getHomeListener(Twitter twitter)
    {
        return twitter.homeListener;
    }

    static boolean markHomeReady(Twitter twitter, boolean value)
    {
        twitter.homeReady = true;
        return true;
    }

    static UpdateChecker setPendingUpdateChecker(Twitter twitter, UpdateChecker checker)
    {
        twitter.pendingUpdateChecker = checker;
        return checker;
    }

    static boolean setUpdateSkipped(Twitter twitter, boolean value)
    {
        twitter.updateSkipped = value;
        return value;
    }

    static UpdateChecker getPendingUpdateChecker(Twitter twitter)
    {
        return twitter.pendingUpdateChecker;
    }

    static boolean isHomeReady(Twitter twitter)
    {
        return twitter.homeReady;
    }

    static boolean isUpdateSkipped(Twitter twitter)
    {
        return twitter.updateSkipped;
    }

    static boolean markProfileReady(Twitter twitter, boolean value)
    {
        twitter.profileReady = true;
        return true;
    }

    static Runnable getInstallTask(Twitter twitter)
    {
        return twitter.installTask;
    }

    /**
     * Always returns false.
     */
    static boolean isDisabled()
    {
        return false;
    }

    static Vector getTextValues(Twitter twitter)
    {
        return twitter.textValues;
    }

    static Hashtable getUrlToKey()
    {
        return urlToKey;
    }

    /**
     * Same as loadImage, including its keyToImage short-circuit and null on failure.
     */
    static Image fetchImage(String urlStr)
    {
        return loadImage(urlStr);
    }

    static Hashtable getKeyToImage()
    {
        return keyToImage;
    }

    static Vector getPendingUrls(Twitter twitter)
    {
        return twitter.pendingUrls;
    }
}
