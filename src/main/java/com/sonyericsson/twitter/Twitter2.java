/*
 * Runs a Twitter client as a MIDlet and holds the state its screens share through static fields:
 * the canvas, the session, the single instance, the settings object and the avatar caches.
 * startApp sets up the settings object and instance, loads images, merges saved and current
 * application properties, installs a widget on the idle screen, then hands the rest of startup to
 * a low-priority thread. Timeline refreshes send requests through the session with a JSON or XML
 * parser. twitterEvent matches each reply's request id to decide what to do with it. Avatar
 * requests go into a queue that doubles as a wait/notify monitor, and loaded images are looked up
 * through two hashtables. User settings are saved as one fixed-layout record, so saveSettings and
 * loadSettings must agree byte for byte.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.lcdui.IdleItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ActionListener;
import unnamed.GameLoopCanvas;
import unnamed.LanguageManager;
import unnamed.Logger;
import unnamed.TextImages;

public class Twitter2
  extends MIDlet
  implements TwitterListener, RequestListener
{
  public static final String SIGN_IN_LINK = "https://twitter.com/signup";
  public static final int IDLE_INIT = 0;
  public static final int IDLE_SIGNIN = 1;
  public static final int IDLE_RUNNING = 2;
  public static final int IDLE_FLIGHTMODE = 3;
  public static final int IDLE_ROAMING = 4;
  public static final int IDLE_LEGAL = 5;
  private Display              display = null;
  private static TwitterCanvas canvas;
  private static TwitterSession api;
  public static final int    SCREEN_TOP = 65;
  public static final int    TITEL_Y = 40;
  
  /**
   * Set when a home-timeline fetch starts in refreshTweets; cleared by cancel, or by twitterEvent
   * on an error or on the timeline reply.
   */
  public boolean               updating = false;
  public TweetResultsParser    jsonParser = null;
  /**
   * Maps a target to a key in avatarImages. The plain screen name is used for the large avatar and
   * "@" plus the name for the small one; loadImage also looks avatarImages up directly by URL.
   */
  private static Hashtable     avatarKeys = new Hashtable();
  private static Hashtable            avatarImages = new Hashtable();
  private static Twitter2      instance = null;
  /**
   * A reply with this id is handled first in twitterEvent: errors go to the settings panel, and
   * success triggers a home refresh.
   */
  private int                          pendingRequestId = -1;
  /**
   * Id returned by the last home fetchTimeline. Only a reply carrying this id replaces the tweets,
   * so replies to earlier fetches fall through.
   */
  private static int                   tweetsRequestId = -1;
  /**
   * One alpha value from 0 to 255 per pixel of roundcorner.png, in row-major order. While it is
   * null, loadResources treats the shared images as not loaded yet.
   */
  private static int[]                 cornerAlphaMask = null;
  private static int[]                 smallCornerAlphaMask = null;
  static int             cornerWidth;
  static int             cornerHeight;
  static int                     smallCornerWidth;
  static int                     smallCornerHeight;
  protected UpdateChecker              statusBar;
  /**
   * One of the four conditions updateCheck needs before it prompts.
   */
  protected boolean                    canCheckUpdate = false;
  private StatusListParser     xmlParser = null;
  private static boolean               startupDone = false;
  /**
   * updateCheck prompts only when updateChecked is set and updateRequested is not, and it sets
   * updateRequested, so the prompt appears at most once.
   */
  private boolean                      updateChecked = false;
  private boolean                      updateRequested = false;
  /**
   * Targets whose avatars sit in the caches; clearAvatars prunes the ones no longer shown.
   */
  protected Vector                     avatarsInUse = new Vector();
  protected ContentHandlerServer       contentHandler = null;
  /**
   * Cleared the first time checkRoaming reports roaming, so the report is made once.
   */
  private boolean                      roamingCheckEnabled = true;
  private int                          roamingMode = -1;
  /**
   * A URL handed in by a content-handler invocation while not logged in, kept for use after login.
   */
  public String                        contentUrl = null;
  private Hashtable                    storedProperties = null;
  /**
   * Application properties copied into storedProperties at each start, so their last non-empty
   * values survive in the record store.
   */
  private String[] propertyNames = { "dataURL", "UpdatePath", "NationalRoaming", "RoamingWarnings", "useKilometers", "UseLocation", "carrierProxy", "legalDisclaimer", "DefaultRefreshInterval", "DefaultTimelineGlobal", "HelpURL", "enableAvatars", "enableTwitvid", "Operator-Proxy-Address", "Operator-Proxy-Port" };
  public TweetWidget                       idleitem;
  private static StaticData staticData = null;
  /**
   * Flags set by wakeWidget and wakeMain, each of which also notifies threads waiting on
   * avatarQueue.
   */
  protected boolean                    widgetAwake = false;
  protected boolean                    mainAwake = false;
  private PeriodicRefresher    refreshScheduler;
  /**
   * Queue of AvatarRequest objects; its monitor is also used for wait/notifyAll.
   */
  protected Vector                     avatarQueue = new Vector();
  private Runnable             startRunnable = new StartupTask(this);
  private Runnable             searchRunnable = new UpdateCheckTask(this);
  protected ActionListener             updateListener = new UpdateListener(this);
  protected Runnable                   backgroundTask = new MainUpdater(this);
  protected Runnable                   imageLoadTask = new AvatarLoader(this);
  private static Class twitterClass;
  /**
   * The class literal is resolved once through classForName and cached in twitterClass.
   */
  private static final Logger log = Logger.getLogger(twitterClass == null ? (twitterClass = classForName("com.sonyericsson.twitter.Twitter2")) : twitterClass);
  
  /**
   * Teardown order: stop pending requests, end a running update checker through onTimeout, release
   * the session, then clear the display and shut down and detach the idle widget.
   */
  protected void destroyApp(boolean arg0)
  {
    api.stopRequests();
    if ((statusBar != null) && (statusBar.isRunning())) {
      statusBar.onTimeout();
    }
    api.release();
    
    display.setCurrent(null);
    idleitem.hide();
    idleitem.shutdown();
    IdleItem.setOnDisplay(display, null);
  }
  
  public static void changeStandbySetting() {}
  
  protected void pauseApp() {}
  
  /**
   * Stops both parsers and clears updating, so a new refresh can start.
   */
  public void cancel()
  {
    xmlParser.cancel();
    jsonParser.cancel();
    updating = false;
  }
  
  public void addTweet(Tweet t)
  {
    tweets.addElement(t);
  }
  
  public void parseDone()
  {
    canvas.refreshHomePanel();
  }
  
  public void createAccount()
  {
    try
    {
      platformRequest("https://twitter.com/signup");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * In MIDP a null displayable asks for the MIDlet to be moved to the background; the MIDlet is
   * not destroyed, unlike in kill.
   */
  public void exit()
  {
    display.setCurrent(null);
  }
  
  /**
   * Draws a border from eight tiles. From where each is drawn: 0 is the bottom edge, 1
   * bottom-left, 2 left edge, 3 top-left, 4 top edge, 5 top-right, 6 right edge and 7
   * bottom-right. Horizontal edges repeat in 50-pixel pieces and vertical ones in 10-pixel pieces,
   * and the last partial piece is clipped with drawRegion. Anchor 0 means top-left in MIDP.
   */
  public static void drawRoundBorder(Graphics g, int x, int y, int width, int height, boolean active)
  {
    int borderRight = x + width + 1;
    int borderBottom = y + height;
    
    // Width 200 gives barLeft x+11 and barRight x+190, so fillWidth 179: three 50-pixel pieces
    // plus a 29-pixel remainder.
    int barLeft = x + 11;
    int barRight = x + width - 13 + 3;
    
    int fillWidth = barRight - barLeft;
    int numBars = fillWidth / 50;
    
    if (active)
    {
      int remainder = fillWidth % 50;
      for (int i = 0; i < numBars; i++)
      {
        g.drawImage(activeBorderImages[4], barLeft, y, 0);
        // The active bottom edge sits 3 pixels above borderBottom; the inactive one sits 1 pixel
        // above.
        g.drawImage(activeBorderImages[0], barLeft, borderBottom - 3, 0);
        barLeft += 50;
      }
      if (remainder != 0)
      {
        g.drawRegion(activeBorderImages[4], 0, 0, remainder, activeBorderImages[4].getHeight(), 0, barLeft, y, 0);
        g.drawRegion(activeBorderImages[0], 0, 0, remainder, activeBorderImages[0].getHeight(), 0, barLeft, borderBottom - 3, 0);
      }
      g.drawImage(activeBorderImages[1], x, borderBottom - 10, 0);
      g.drawImage(activeBorderImages[7], x + width - 11, borderBottom - 10, 0);
      g.drawImage(activeBorderImages[3], x, y, 0);
      g.drawImage(activeBorderImages[5], x + width - 11, y, 0);
      
      // The top and bottom corners take 10 pixels each. Height 55 gives fillHeight 35: three
      // 10-pixel pieces from y+10, then a 5-pixel remainder.
      int fillHeight = height - 20;
      int numRepetitions = fillHeight / 10;
      int top = y + 10;
      remainder = fillHeight % 10;
      for (int i = 0; i < numRepetitions; i++)
      {
        g.drawImage(activeBorderImages[6], borderRight - 6, top, 0);
        g.drawImage(activeBorderImages[2], x, top, 0);
        top += 10;
      }
      if (remainder != 0)
      {
        g.drawRegion(activeBorderImages[6], 0, 0, activeBorderImages[6].getWidth(), remainder, 0, borderRight - 6, top, 0);
        g.drawRegion(activeBorderImages[2], 0, 0, activeBorderImages[2].getWidth(), remainder, 0, x, top, 0);
      }
    }
    else
    {
      int remainder = fillWidth % 50;
      for (int i = 0; i < numBars; i++)
      {
        g.drawImage(inactiveBorderImages[4], barLeft, y, 0);
        g.drawImage(inactiveBorderImages[0], barLeft, borderBottom - 1, 0);
        
        barLeft += 50;
      }
      if (remainder != 0)
      {
        g.drawRegion(inactiveBorderImages[4], 0, 0, remainder, inactiveBorderImages[4].getHeight(), 0, barLeft, y, 0);
        g.drawRegion(inactiveBorderImages[0], 0, 0, remainder, inactiveBorderImages[0].getHeight(), 0, barLeft, borderBottom - 1, 0);
      }
      g.drawImage(inactiveBorderImages[1], x, borderBottom - 10, 0);
      // In the inactive branch the right-hand corners are placed where the top edge ended, at
      // barLeft + remainder.
      g.drawImage(inactiveBorderImages[7], barLeft + remainder, borderBottom - 10, 0);
      g.drawImage(inactiveBorderImages[3], x, y, 0);
      g.drawImage(inactiveBorderImages[5], barLeft + remainder, y, 0);
      
      int fillHeight = height - 20;
      int numRepetitions = fillHeight / 10;
      int top = y + 10;
      remainder = fillHeight % 10;
      for (int i = 0; i < numRepetitions; i++)
      {
        g.drawImage(inactiveBorderImages[6], borderRight - 2, top, 0);
        g.drawImage(inactiveBorderImages[2], x, top, 0);
        top += 10;
      }
      if (remainder != 0)
      {
        g.drawRegion(inactiveBorderImages[6], 0, 0, inactiveBorderImages[6].getWidth(), remainder, 0, borderRight - 2, top, 0);
        g.drawRegion(inactiveBorderImages[2], 0, 0, inactiveBorderImages[2].getWidth(), remainder, 0, x, top, 0);
      }
    }
  }
  
  private static Image[] activeBorderImages = null;
  private static Image[] inactiveBorderImages = null;
  public Vector tweets = new Vector();
  private static Image defaultAvatarImage;
  private static Image defaultSmallAvatarImage;
  
  /**
   * Synchronized so concurrent callers do not load the shared images twice. Everything under the
   * cornerAlphaMask guard is loaded once per class lifetime. Background, frames and logo are
   * loaded on every call, and the spinner and result images whenever the current StaticData has no
   * loading frames.
   */
  private static synchronized boolean loadResources()
  {
    LanguageManager.init();
    CounterPainter.reset();
    if (cornerAlphaMask == null) {
      try
      {
        defaultSmallAvatarImage = Image.createImage("/default_profile_normal_s.png");
        
        defaultAvatarImage = Image.createImage("/default_profile_normal.png");
        
        Image cornerImage = Image.createImage("/roundcorner.png");
        
        cornerWidth = cornerImage.getWidth();
        cornerHeight = cornerImage.getHeight();
        cornerAlphaMask = new int[cornerWidth * cornerHeight];
        int[] rgb = new int[cornerWidth * cornerHeight];
        cornerImage.getRGB(rgb, 0, cornerWidth, 0, 0, cornerWidth, cornerHeight);
        for (int i = 0; i < cornerWidth * cornerHeight; i++) {
          // The unsigned shift keeps only the top alpha byte, so ARGB 0x80FFFFFF gives 128 rather
          // than a negative value.
          cornerAlphaMask[i] = (rgb[i] >>> 24);
        }
        Image smallCornerImage = Image.createImage("/roundcorner_s.png");
        
        smallCornerWidth = smallCornerImage.getWidth();
        smallCornerHeight = smallCornerImage.getHeight();
        smallCornerAlphaMask = new int[smallCornerWidth * smallCornerHeight];
        int[] rgb2 = new int[smallCornerWidth * smallCornerHeight];
        smallCornerImage.getRGB(rgb2, 0, smallCornerWidth, 0, 0, smallCornerWidth, smallCornerHeight);
        for (int i = 0; i < smallCornerWidth * smallCornerHeight; i++) {
          smallCornerAlphaMask[i] = (rgb2[i] >>> 24);
        }
        // SkinPainter needs the finished mask, so this must follow the alpha loop.
        SkinPainter.buildImages(cornerAlphaMask);
        
        activeBorderImages = new Image[8];
        inactiveBorderImages = new Image[8];
        for (int i = 0; i < 8; i++)
        {
          activeBorderImages[i] = Image.createImage(
            "/border/active/" + i + ".png");
          inactiveBorderImages[i] = Image.createImage(
            "/border/inactive/" + i + ".png");
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      getStaticData().background = Image.createImage("/bg.png");
      // Each start makes a fresh StaticData, so its frames and logo are loaded on every call too.
      getStaticData().smallAvatarFrame = Image.createImage("/avatarframe_s.png");
      getStaticData().avatarFrame = Image.createImage("/avatarframe.png");
      getStaticData().logo = Image.createImage("/logo.png");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (getStaticData().loadingFrames == null)
    {
      getStaticData().loadingFrames = new Image[10];
      int i = 0;
      try
      {
        // Ten spinner frames, /spinner/spinner0.png through spinner9.png. A failure stops the loop
        // and leaves the later slots null.
        for (; i < 10; i++) {
          getStaticData().loadingFrames[i] = Image.createImage("/spinner/spinner" + i + ".png");
        }
        getStaticData().tweetSuccessImage = Image.createImage("/tweet_success.png");
        getStaticData().tweetFailImage = Image.createImage("/tweet_fail.png");
        getStaticData().softKeyBar = Image.createImage("/skbar.png");
        
        // Rendered from language string 86; languageUpdate renders it again when the language
        // changes.
        getStaticData().clipEdgeImage = TextImages.renderText(LanguageManager.getString(86), 0, 16, 255, -1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // The result is true even when loading failed, since failures are only printed.
    return true;
  }
  
  /**
   * Order matters here. staticData and instance must exist before loadResources, which reads
   * getStaticData. Saved properties are read first, then current application properties override
   * them, then the merged map is written back.
   */
  protected void startApp()
  {
    Logger.setGlobalLevelOverride(5);
      
    log.logDebug("initStaticData();");
      
    staticData = new StaticData();
    log.logDebug("setInstance(this);");
    instance = this;
    log.logDebug("init();");
    
    loadResources();
    log.logDebug("initStoredProperties();");
    storedProperties = new Hashtable();
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("TwitterAppProperties", false);
      for (int i = 1; i <= rs.getNumRecords(); i++)
      {
        // Records hold "name:value" split at the first colon. "carrierProxy:host:8080" gives the
        // key carrierProxy and the value "host:8080".
        String propString = new String(rs.getRecord(i), "UTF8");
        int index = propString.indexOf(":");
        storedProperties.put(propString.substring(0, index), propString.substring(index + 1));
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {}catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (RuntimeException localRuntimeException1) {}catch (Exception localException2) {}
    }
    loadAppProperties();
    
    saveAppProperties();
    
    log.logDebug("loadProperties();");
    
    // Only an explicit "N" turns kilometres or location off; any other value keeps the StaticData
    // default.
    String temp = getStoredAppProperty("useKilometers");
    if ((temp != null) && (temp.equalsIgnoreCase("N"))) {
      getStaticData().useKilometers = false;
    }
    temp = getStoredAppProperty("UseLocation");
    if ((temp != null) && (temp.equalsIgnoreCase("N"))) {
      getStaticData().useLocation = false;
    }
    temp = getStoredAppProperty("HelpURL");
    if (temp != null) {
      getStaticData().helpUrl = temp;
    }
    // For twitvid, any present value sets the flag, true only for "Y".
    temp = getStoredAppProperty("enableTwitvid");
    if (temp != null) {
      getStaticData().twitvidEnabled = temp.equalsIgnoreCase("Y");
    }
    log.logDebug("display = Display.getDisplay(this);");
    
    display = Display.getDisplay(this);
    log.logDebug("idleitem=new TwitterIdleItem();");
    
    // A start after an earlier one ends that start's widget before making the new one.
    if (idleitem != null) {
      idleitem.shutdown();
    }
    idleitem = new TweetWidget();
    log.logDebug("IdleItem.setOnDisplay(display, idleitem);");
    
    IdleItem.setOnDisplay(display, idleitem);
    log.logDebug("Thread t=new Thread(startAppRunnable);");
    
    // Startup work continues on a background thread at the lowest priority, so startApp returns
    // quickly.
    Thread t = new Thread(startRunnable);
    log.logDebug("t.setPriority(Thread.MIN_PRIORITY);");
    
    t.setPriority(Thread.MIN_PRIORITY);
    log.logDebug("t.start();");
    
    t.start();
  }
  
  /**
   * Starts a new thread on each call, but only while update checks are enabled.
   */
  public void startUpdateSearch()
  {
    if (getStaticData().updateCheckEnabled)
    {
      Thread t = new Thread(searchRunnable);
      t.start();
    }
  }
  
  /**
   * Handles a content-handler invocation. getRequest(false) does not block and returns null when
   * nothing is pending. When logged in, the URL is attached as a photo if the composer is active,
   * otherwise sent as text. When not logged in, it is parked in contentUrl.
   */
  public void invocationRequestNotify(ContentHandlerServer hnd)
  {
    Invocation inv = this.contentHandler.getRequest(false);
    if (inv != null)
    {
      String url = inv.getURL();
      System.out.println("invocation: " + url);
      if (url != null)
      {
        if (api.isLoggedIn())
        {
          System.out.println("logged in");
          
          this.contentUrl = null;
          // Clearing the back stack makes the canvas start fresh from the invoked action.
          TwitterCanvas.backStack.removeAllElements();
          if (canvas.composer.active)
          {
            // The camera is stopped before the photo is attached.
            if (canvas.cameraActive) {
              canvas.stopCamera();
            }
            canvas.composer.attachPhoto(url, false);
          }
          else
          {
            canvas.sendText(url, false);
          }
        }
        else
        {
          System.out.println("not logged in");
          
          this.contentUrl = url;
        }
        System.out.println("setting display");
        
        // Setting null first and then the canvas brings the MIDlet to the foreground even if the
        // canvas was already current.
        display.setCurrent(null);
        display.setCurrent(canvas);
      }
    }
  }
  
  /**
   * Drops requests still queued; images already cached stay.
   */
  public void disableAvatars()
  {
    avatarQueue.removeAllElements();
  }
  
  public void enableAvatars()
  {
    canvas.refreshPanels();
  }
  
  public void wakeWidget()
  {
    widgetAwake = true;
    // notifyAll needs the monitor, hence the synchronized block; it wakes any thread waiting on
    // avatarQueue.
    synchronized (avatarQueue)
    {
      avatarQueue.notifyAll();
    }
  }
  
  public void sleepWidget()
  {
    widgetAwake = false;
  }
  
  public void wakeMain()
  {
    mainAwake = true;
    synchronized (avatarQueue)
    {
      avatarQueue.notifyAll();
    }
  }
  
  public void sleepMain()
  {
    mainAwake = false;
  }
  
  /**
   * Builds the set of names still in use: the logged-in user, each home tweet name in plain and
   * "@" form, and the names from the mentions, direct-message and profile panels in plain form.
   * Entries of avatarsInUse outside that set are removed from both caches.
   */
  public void clearAvatars()
  {
    // Collect the user names whose avatars are still shown somewhere
    Vector temp = new Vector();
    temp.addElement(api.getUsername());
    if (tweets != null) {
      for (int i = 0; i < tweets.size(); i++)
      {
        Tweet t = (Tweet)tweets.elementAt(i);
        temp.addElement(t.screenName);
        temp.addElement("@" + t.screenName);
      }
    }
    Vector temp2;
    if ((temp2 = canvas.messagesPanel.getTweets()) != null)
    {
      for (int i = 0; i < temp2.size(); i++) {
        temp.addElement(((Tweet)temp2.elementAt(i)).screenName);
      }
    }
    if ((temp2 = canvas.directMessagesPanel.getTweets()) != null)
    {
      for (int i = 0; i < temp2.size(); i++) {
        temp.addElement(((Tweet)temp2.elementAt(i)).screenName);
      }
    }
    if ((temp2 = canvas.profilePanel.getTweets()) != null)
    {
      for (int i = 0; i < temp2.size(); i++) {
        temp.addElement(((Tweet)temp2.elementAt(i)).screenName);
      }
    }
    for (int i = 0; i < avatarsInUse.size(); i++)
    {
      Object s = avatarsInUse.elementAt(i);
      if (!temp.contains(s))
      {
        Object t;
        if ((t = avatarKeys.get(s)) != null)
        {
          avatarImages.remove(t);
          avatarKeys.remove(s);
        }
        avatarsInUse.removeElementAt(i);
        // Stepping back after removeElementAt keeps the next entry from being skipped. With [a, b,
        // c] and b unused, c moves to index 1 and is checked next.
        i--;
      }
    }
  }
  
  public void updateCheck()
  {
    if ((!updateRequested) && (updateChecked) && (canCheckUpdate) && 
      (getStaticData().updateCheckEnabled))
    {
      updateRequested = true;
      // Shows choice 95 and passes updateListener to handle the answer.
      canvas.showChoice(95, updateListener);
    }
  }
  
  /**
   * Always returns a request object, but queues it only while avatars are enabled.
   */
  public AvatarRequest addAvatar(String target, String URL, boolean tweepImage, boolean forced)
  {
    AvatarRequest ar = new AvatarRequest(target, URL, tweepImage, forced);
    if (!getStaticData().avatarsEnabled) {
      return ar;
    }
    avatarQueue.addElement(ar);
    synchronized (avatarQueue)
    {
      avatarQueue.notifyAll();
    }
    return ar;
  }
  
  /**
   * Has no effect if the request has already been taken from the queue.
   */
  public static void declineAvatar(AvatarRequest req)
  {
    instance.avatarQueue.removeElement(req);
  }
  
  /**
   * Returns null, queuing nothing, when the target already has a cache key.
   */
  public static AvatarRequest loadAvatarImage(String target, String URL, boolean forced)
  {
    if (avatarKeys.containsKey(target)) {
      return null;
    }
    return instance.addAvatar(target, URL, forced, false);
  }
  
  public static AvatarRequest loadAvatarImage(String target, String URL, boolean forced, boolean small)
  {
    // Returns null only when both the plain key and the "@" key exist.
    if ((avatarKeys.containsKey(target)) && (avatarKeys.containsKey("@" + target))) {
      return null;
    }
    return instance.addAvatar(target, URL, forced, small);
  }
  
  /**
   * Falls back to the default avatar when the target is null or unknown, when avatars are
   * disabled, or when the image is not in the cache.
   */
  public static Image getAvatarImage(String target)
  {
    Image result = null;
    if (target != null) {
      if (avatarKeys.containsKey(target)) {
        if (getStaticData().avatarsEnabled)
        {
          String key;
          if ((key = (String)avatarKeys.get(target)) != null) {
            if (avatarImages.containsKey(key)) {
              result = (Image)avatarImages.get(key);
            }
          }
        }
      }
    }
    if (result == null) {
      result = defaultAvatarImage;
    }
    return result;
  }
  
  /**
   * Looks up the "@" key. Unlike getAvatarImage, it does not consult avatarsEnabled.
   */
  public static Image getSmallAvatarImage(String target)
  {
    Image result = null;
    if (target != null)
    {
      String toGet;
      if (avatarKeys.containsKey(toGet = "@" + target))
      {
        String key;
        if ((key = (String)avatarKeys.get(toGet)) != null) {
          if (avatarImages.containsKey(key)) {
            result = (Image)avatarImages.get(key);
          }
        }
      }
    }
    if (result == null) {
      result = defaultSmallAvatarImage;
    }
    return result;
  }
  
  public static void setRange() {}
  
  public static void refresh()
  {
    canvas.refreshCurrentTab();
  }
  
  public static void refreshTweets(int currentTab)
  {
    // The home tab goes back to its first page before reloading, with label 1.
    if (currentTab == 0) {
        canvas.homePanel.pageIndex = 0;
    }
    refreshTweets(currentTab, 1);
  }
  
  /**
   * Tab 0 reloads the home timeline directly; tabs 3, 4 and 5 delegate to their panels, and any
   * other tab does nothing. The timeline type picks the request: 0 fetches with the XML parser; 1
   * fetches by search radius and units with the JSON parser; 2 and 3 search for searchText with
   * JSON; 4 uses the XML parser. Each asks for 20 items.
   */
  public static void refreshTweets(int currentTab, int labelID)
  {
    if (currentTab == 0)
    {
      instance.updating = true;
      canvas.homePanel.setLoading(true);
      // Emptied before the request so the home panel shows no stale items while loading.
      instance.tweets.removeAllElements();
      switch (getStaticData().timelineType)
      {
      case 0: 
        tweetsRequestId = api
          .fetchTimeline(null, null, 20, labelID, null, instance.xmlParser);
        break;
      case 1: 
        tweetsRequestId = api
          .fetchTimeline(getStaticData().searchRadius, getStaticData().useKilometers, true, 20, labelID, null, instance.jsonParser);
        break;
      case 2: 
      case 3: 
        tweetsRequestId = api.fetchTimeline(getStaticData().searchText, 20, labelID, null, instance.jsonParser);
        break;
      case 4: 
        tweetsRequestId = api.fetchTimeline(null, instance.xmlParser);
        break;
      // An unknown type is reset to 0 in memory and fetched as type 0.
      default: 
        getStaticData().timelineType = 0;
        tweetsRequestId = api
          .fetchTimeline(null, null, 20, labelID, null, instance.xmlParser);
      }
    }
    else if (currentTab == 3)
    {
      canvas.profilePanel.reload(true);
    }
    else if (currentTab == 4)
    {
      canvas.messagesPanel.refreshUpdates();
    }
    else if (currentTab == 5)
    {
      canvas.directMessagesPanel.loadMore();
    }
  }
  
  /**
   * Synchronized so replies are handled one at a time. Data starting with "90" is treated as an
   * error before any id is checked. Otherwise the pending id wins over the timeline id, and
   * replies matching neither are ignored.
   */
  public synchronized void twitterEvent(int responseCode, String data)
  {
    if (data.startsWith("90"))
    {
      if (responseCode == pendingRequestId)
      {
        canvas.showError(canvas.settingsPanel, data);
      }
      else
      {
        System.out.println("error " + responseCode);
        canvas.homePanel.setLoading(false);
        if (!getStaticData().quietErrors) {
          canvas.showError(GameLoopCanvas.getCurrentScreen(), data);
        }
      }
      updating = false;
    }
    else if (responseCode == pendingRequestId)
    {
      refreshTweets(0);
      TwitterCanvas.setConnectionId();
    }
    else if (tweetsRequestId == responseCode)
    {
      // Runs before tweets is replaced, so names in the list held now still count as in use.
      clearAvatars();
      // The parser is chosen by the reply body: "<?xml" means the XML parser, "{" means JSON,
      // anything else shows message 147.
      if (data.startsWith("<?xml"))
      {
        tweets = xmlParser.takeStatuses();
        parseDone();
      }
      else if (data.startsWith("{"))
      {
        tweets = jsonParser.takeResults();
        parseDone();
      }
      else
      {
        canvas.showMessageBox(null, 147);
      }
      updating = false;
    }
  }
  
  /**
   * Returns an image already cached under this URL. Otherwise it downloads and decodes one,
   * without adding it to the cache, and returns null on any failure.
   */
  private static Image loadImage(String URL)
  {
    try
    {
      if ((URL != null) && (avatarImages.containsKey(URL))) {
        return (Image)avatarImages.get(URL);
      }
      StreamConnection conn = (StreamConnection)Connector.open(URL);
      InputStream stream = null;
      try
      {
        stream = conn.openInputStream();
        // Counts the bytes that available() reports at open time as data usage.
        api.recordBytes((long)stream.available());
        
        return Image.createImage(stream);
      }
      finally
      {
        // The nested finally closes the connection even if closing the stream throws.
        try
        {
          if (stream != null) {
            stream.close();
          }
        }
        finally
        {
          conn.close();
        }
      }
    }
    catch (RuntimeException localRuntimeException) {}catch (Exception localException1) {}
    return null;
  }
  
  /**
   * A missing settings store is ignored.
   */
  public static void deleteSettings()
  {
    String RS_NAME = "TwitterSettings";
    try
    {
      RecordStore.deleteRecordStore(RS_NAME);
    }
    catch (RecordStoreException e) {}
  }
  
  /**
   * Deletes and recreates the store so it holds exactly the current map, one "name:value" record
   * per entry, in Hashtable enumeration order.
   */
  private void saveAppProperties()
  {
    RecordStore rs = null;
    try
    {
      RecordStore.deleteRecordStore("TwitterAppProperties");
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {}catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      rs = RecordStore.openRecordStore("TwitterAppProperties", true);
      Enumeration keys = storedProperties.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        byte[] data = (key + ":" + storedProperties.get(key)).getBytes("UTF8");
        rs.addRecord(data, 0, data.length);
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException1) {}catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (RuntimeException localRuntimeException) {}catch (Exception localException1) {}
    }
  }
  
  /**
   * Empty or absent values are skipped, so they never overwrite a value saved earlier.
   */
  private void loadAppProperties()
  {
    String tempStr;
    for (int i = 0; i < propertyNames.length; i++) {
      if (((tempStr = getAppProperty(propertyNames[i])) != null) && (tempStr
        .length() > 0)) {
        storedProperties.put(propertyNames[i], tempStr);
      }
    }
  }
  
  /**
   * A current application property always wins, even an empty one; the saved value is used only
   * when it is null.
   */
  public String getStoredAppProperty(String prop)
  {
    String result = getAppProperty(prop);
    if ((result == null) && (this.storedProperties.containsKey(prop))) {
      result = (String)this.storedProperties.get(prop);
    }
    return result;
  }
  
  /**
   * Reads record 1: byte 0 radius, 2 savedChoice, 3 avatars, 4 update checks, 5 timeline type, 6
   * and 7 the refresh interval, and 9 onward the search text. An empty or missing store loads the
   * defaults; a short record throws and is only printed.
   */
  public static void loadSettings()
  {
    RecordStore rs = null;
    try
    {
      String RS_NAME = "TwitterSettings";
      rs = RecordStore.openRecordStore(RS_NAME, false);
      if (rs.getNumRecords() == 0)
      {
        loadDefaultSettings();
      }
      else
      {
        // Bytes 1 and 8 are written by saveSettings but not read back here
        byte[] data = rs.getRecord(1);
        getStaticData().searchRadius = data[0];
        getStaticData().savedChoice = data[2] == 1;
        getStaticData().avatarsEnabled = (data[3] == 1);
        getStaticData().updateCheckEnabled = (data[4] == 1);
        getStaticData().timelineType = data[5];
        // Big-endian with each byte masked to unsigned: 0x05 and 0xA0 give 1440.
        getStaticData().refreshMinutes = (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
        getStaticData().searchText = new String(data, 9, data.length - 9, "UTF8");
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      loadDefaultSettings();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (RuntimeException localRuntimeException) {}catch (Exception localException1) {}
    }
  }
  
  /**
   * A "-1" interval becomes 100, which means automatic refresh is off. An unparseable number
   * leaves the current value. "Y" for a global timeline selects type 4; any other value selects 0.
   */
  private static void loadDefaultSettings()
  {
    getStaticData().defaultsLoaded = true;
    String temp = instance.getStoredAppProperty("DefaultRefreshInterval");
    try
    {
      if (temp != null) {
        if (temp.equalsIgnoreCase("-1")) {
          getStaticData().refreshMinutes = 100;
        } else {
          getStaticData().refreshMinutes = Integer.parseInt(temp);
        }
      }
    }
    catch (RuntimeException localRuntimeException) {}catch (Exception localException) {}
    temp = instance.getStoredAppProperty("DefaultTimelineGlobal");
    if (temp != null) {
      if (temp.equalsIgnoreCase("Y")) {
        getStaticData().timelineType = 4;
      } else {
        getStaticData().timelineType = 0;
      }
    }
    temp = instance.getStoredAppProperty("enableAvatars");
    if (temp != null) {
      getStaticData().avatarsEnabled = temp.equalsIgnoreCase("Y");
    }
  }
  
  public static void saveSettings()
  {
    System.out.println("saving settings");
    RecordStore rs = null;
    try
    {
      String RS_NAME = "TwitterSettings";
      rs = RecordStore.openRecordStore(RS_NAME, true);
      byte[] extra = getStaticData().searchText.getBytes("UTF8");
      // Nine fixed bytes plus the text, so a searchText of "abc" gives a 12-byte record. The
      // byte layout must stay in step with loadSettings.
      byte[] data = new byte[9 + extra.length];
      int position = 0;
      // Only the low 8 bits of the radius are kept.
      data[(position++)] = ((byte)getStaticData().searchRadius);
      data[(position++)] = ((byte)(getStaticData().useLocation ? 1 : 0));
      data[(position++)] = ((byte)(getStaticData().savedChoice ? 1 : 0));
      data[(position++)] = ((byte)(getStaticData().avatarsEnabled ? 1 : 0));
      data[(position++)] = ((byte)(getStaticData().updateCheckEnabled ? 1 : 0));
      data[(position++)] = ((byte)getStaticData().timelineType);
      // The interval takes two bytes, as 1440 (24 hours) does not fit in one.
      data[(position++)] = ((byte)(getStaticData().refreshMinutes >> 8));
      data[(position++)] = ((byte)getStaticData().refreshMinutes);
      data[(position++)] = ((byte)(getStaticData().useKilometers ? 1 : 0));
      for (int i = 0; i < extra.length; i++) {
        data[(i + position)] = extra[i];
      }
      // The settings always live in record 1: it is added on the first save and overwritten
      // afterwards.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (RuntimeException localRuntimeException) {}catch (Exception localException1) {}
    }
  }
  
  public static void setStandbyID(int id)
  {
    getStaticData().timelineType = id;
    saveSettings();
  }
  
  /**
   * Keeps the idle widget's next refresh time in step with the new interval. Going from 30 to 60
   * minutes moves a scheduled time T to T + 1,800,000 ms. Leaving "off" schedules rate minutes
   * from now, and moving to 100 sets -1. A -1 time is otherwise left alone.
   */
  public static void setUpdateRate(int rate)
  {
    if (rate == getStaticData().refreshMinutes) {
      return;
    }
    // An interval of 100 means automatic refresh is off
    if (getStaticData().refreshMinutes == 100) {
      instance.idleitem.nextRefreshTime = (System.currentTimeMillis() + rate * 60000L);
    } else if (instance.idleitem.nextRefreshTime != -1L) {
      if (rate == 100) {
        instance.idleitem.nextRefreshTime = -1L;
      } else {
        instance.idleitem.nextRefreshTime += (rate - getStaticData().refreshMinutes) * 60000L;
      }
    }
    getStaticData().refreshMinutes = rate;
    saveSettings();
    
    // The scheduler period is in milliseconds: minutes times 60000.
    instance.refreshScheduler.setPeriod(getStaticData().refreshMinutes * 60000L);
  }
  
  /**
   * Rebuilds text that depends on the language: the counter painter, the clip-edge image, the
   * canvas panels and the widget texts.
   */
  public static void languageUpdate()
  {
    CounterPainter.reset();
    getStaticData().clipEdgeImage = TextImages.renderText(LanguageManager.getString(86), 0, 16, 255, -1);
    canvas.releasePanels();
    instance.idleitem.reloadTexts();
  }
  
  /**
   * Compares two system-property country codes, with a missing one counting as "0". When
   * roamingMode is 1, it also compares two network codes. A mismatch returns true and clears
   * roamingCheckEnabled, so later calls on this instance return false.
   */
  public boolean checkRoaming()
  {
    if (!roamingCheckEnabled) {
      return false;
    }
    String MCC = System
      .getProperty("com.sonyericsson.net.cmcc");
    String MCC_SIM = System
      .getProperty("com.sonyericsson.net.mcc");
    if (MCC == null) {
      MCC = "0";
    }
    if (MCC_SIM == null) {
      MCC_SIM = "0";
    }
    System.out.println(MCC_SIM + " " + MCC);
    if (!MCC_SIM.equalsIgnoreCase(MCC))
    {
      roamingCheckEnabled = false;
      return true;
    }
    if (roamingMode != 1) {
      return false;
    }
    String MNC = System
      .getProperty("com.sonyericsson.net.cmnc");
    String MNC_SIM = System
      .getProperty("com.sonyericsson.net.mnc");
    if (MNC == null) {
      MNC = "0";
    }
    if (MNC_SIM == null) {
      MNC_SIM = "0";
    }
    if (!MNC_SIM.equalsIgnoreCase(MNC))
    {
      roamingCheckEnabled = false;
      return true;
    }
    return false;
  }
  
  public static void showCanvas() {
      instance.display.setCurrent(null);
      instance.display.setCurrent(canvas);
  }
  
  public static void setDisplayable(Displayable d)
  {
    instance.display.setCurrent(d);
  }
  
  /**
   * notifyDestroyed is reached even when destroyApp throws, since that failure is only printed.
   */
  public void kill()
  {
    try
    {
      destroyApp(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    notifyDestroyed();
  }
  
  public static StaticData getStaticData() {
      return staticData;
  }
  
  public static TwitterCanvas getCanvas()
  {
    return canvas;
  }
  
  public static Twitter2 getInstance()
  {
    return instance;
  }
  
  public static TwitterSession getAPI()
  {
    return api;
  }
  
  /**
   * Turns the checked ClassNotFoundException into an error, so the static logger setup can use it.
   */
  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static int setRoamingMode(Twitter2 twitter, int mode)
  {
    twitter.roamingMode = mode;
    return mode;
  }
  
  static boolean disableRoamingCheck(Twitter2 twitter, boolean enabled)
  {
    twitter.roamingCheckEnabled = false;
    return false;
  }
  
  static PeriodicRefresher setRefreshScheduler(Twitter2 twitter, PeriodicRefresher scheduler)
  {
    twitter.refreshScheduler = scheduler;
    return scheduler;
  }
  
  static StatusListParser setXmlParser(Twitter2 twitter, StatusListParser parser)
  {
    twitter.xmlParser = parser;
    return parser;
  }
  
  /**
   * Creates the canvas, then picks a proxy for the session. Operator-Proxy-Address and
   * Operator-Proxy-Port are used when set; a value that is empty or contains "$" counts as unset.
   * Only when both are unset is carrierProxy parsed.
   */
  static void initCanvasAndApi()
  {
    canvas = new TwitterCanvas(instance);
      
    String proxyHost = getInstance().getStoredAppProperty("Operator-Proxy-Address");
    if ((proxyHost != null) && (
      (proxyHost.length() == 0) || (proxyHost.indexOf("$") != -1))) {
      proxyHost = null;
    }
    String proxyPort = getInstance().getStoredAppProperty("Operator-Proxy-Port");
    if ((proxyPort != null) && (
      (proxyPort.length() == 0) || (proxyPort.indexOf("$") != -1))) {
      proxyPort = null;
    }
    if ((proxyHost == null) && (proxyPort == null))
    {
      // Fall back to a "host:port" carrier proxy setting
      proxyHost = getInstance().getStoredAppProperty("carrierProxy");
      try
      {
        if (proxyHost != null)
        {
          if ((proxyHost.length() != 0) && (proxyHost.trim().length() != 0))
          {
            int portindex;
            // Splits at the last colon, so "proxy.host:3128" gives host "proxy.host" and port
            // "3128". If a '/' follows that colon, the whole string stays the host with port 8080,
            // as it does when there is no colon.
            if ((portindex = proxyHost.lastIndexOf(':')) >= 0)
            {
              if (proxyHost.charAt(portindex + 1) != '/')
              {
                proxyPort = proxyHost.substring(portindex + 1);
                proxyHost = proxyHost.substring(0, portindex);
              }
              else
              {
                proxyPort = "8080";
              }
            }
            else {
              proxyPort = "8080";
            }
          }
          else
          {
            proxyHost = null;
            proxyPort = null;
          }
        }
        else {
          proxyPort = null;
        }
      }
      catch (RuntimeException localRuntimeException)
      {
        // A trailing colon, as in "host:", makes charAt throw, which clears both host and port.
        proxyHost = null;
        proxyPort = null;
      }
      catch (Exception localException)
      {
        proxyHost = null;
        proxyPort = null;
      }
    }
    api = new TwitterSession(getInstance(), proxyHost, proxyPort);
  }
  
  static TwitterCanvas peekCanvas()
  {
    return canvas;
  }
  
  static Twitter2 peekInstance()
  {
    return instance;
  }
  
  static TwitterSession peekApi()
  {
    return api;
  }
  
  static boolean markUpdateRequested(Twitter2 twitter, boolean requested)
  {
    twitter.updateRequested = true;
    return true;
  }
  
  static boolean markUpdateChecked(Twitter2 twitter, boolean checked)
  {
    twitter.updateChecked = true;
    return true;
  }
  
  static boolean isUnsupported()
  {
    return false;
  }
  
  /**
   * These package accessors return the shared caches and masks themselves, not copies.
   */
  static Hashtable getAvatarKeys()
  {
    return avatarKeys;
  }
  
  static Image loadCachedImage(String URL)
  {
    return loadImage(URL);
  }
  
  static int[] getCornerAlphaMask()
  {
    return cornerAlphaMask;
  }
  
  static Hashtable getAvatarImages()
  {
    return avatarImages;
  }
  
  static int[] getSmallCornerAlphaMask()
  {
    return smallCornerAlphaMask;
  }

}
