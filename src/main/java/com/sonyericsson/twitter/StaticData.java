package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

/**
 * Settings and state shared by the application
 */
public final class StaticData {

    /** Set to true to show the legal disclaimer at startup */
    public boolean requireConsent = false;
    
    public boolean debug = false;
    
    /** time of the last update, -1 if none */
    public long lastUpdateTime = -1L;

    /** URL to link for help */
    public String helpUrl = "http://help.twitter.com/forums";

    public int retryCount = 2;

    public boolean soundEnabled = true;

    public boolean vibrateEnabled = true;

    /** if true, offer an available update */
    public boolean updateCheckEnabled = true;

    public boolean demoMode = false;

    public boolean sendLocation = false;

    /**
     * This is the four-letter string "null", not a null reference, so a null check does not catch
     * it.
     */
    public String defaultUser = "null";

    public boolean showTimestamps = true;

    /** User interface */
    public Image[] icons = null;
    public Image logo = null;
    public Image homeIcon;
    public Image replyIcon;
    public Image favoriteIcon;
    public Image profileIcon;
    public Image searchIcon;
    public Image refreshIcon;
    public Image menuIcon;
    public int selectedTab = 0;
    public int scrollPosition = 0;

  

    /** refresh interval in minutes, 100 = off */
    public int refreshMinutes = 5;

    /** state of the standby widget, Twitter2.IDLE_* */
    public int screenMode = 0;

    /** time of the current frame, for the "time ago" labels */
    public long currentTime;

    /** true while the standby widget, not the full-screen canvas, is shown */
    public boolean idleMode = false;

    /** home timeline source: 0 friends, 1 nearby, 2 trend, 3 search text, 4 public */
    public int timelineType = 0;

    /** radius of the nearby timeline */
    public int searchRadius;

    /** text of the trend or search timeline */
    public String searchText = "";

    public boolean useKilometers = true;

    /** location may be used and sent */
    public boolean useLocation = true;

    public boolean twitvidEnabled = false;

    public boolean avatarsEnabled = true;

    /** the "remember" choice of the sign-in screen */
    public boolean savedChoice;

    /** no stored settings were found at startup */
    public boolean defaultsLoaded = false;

    public boolean quietErrors = false;

    public boolean advancedMode = false;

    public Image background;
    public Image softKeyBar;
    public Image avatarFrame;
    public Image smallAvatarFrame;
    public Image tweetSuccessImage;
    public Image tweetFailImage;
    public Image[] loadingFrames = null;

 
    /**
     * Package-private, so only classes in this package can create it.
     */
    StaticData() {
    }
}
