package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

/**
 * Settings and state shared by the application
 */
public final class StaticData {

    /** No stored settings were found at startup (first run): the legal disclaimer is shown */
    public boolean defaultsLoaded = false;
    
    public boolean debug = false;
    
    /** time of the current frame, for the "time ago" labels; -1 if none */
    public long currentTime = -1L;

    /** URL to link for help */
    public String helpUrl = "http://help.twitter.com/forums";

    /** radius of the nearby timeline */
    public int searchRadius = 2;

    public boolean soundEnabled = true;

    public boolean notifyEnabled = true;

    /** if true, offer an available update */
    public boolean updateCheckEnabled = true;

    public boolean demoMode = false;

    /** true while the standby widget, not the full-screen canvas, is shown */
    public boolean idleMode = false;

    /**
     * Text of the trend or search timeline. This is the four-letter string "null", not a null
     * reference, so a null check does not catch it.
     */
    public String searchText = "null";

    public boolean avatarsEnabled = true;

    /** User interface */
    public Image[] loadingFrames = null;
    public Image logo = null;
    public Image smallAvatarFrame;
    public Image avatarFrame;
    public Image background;
    public Image tweetSuccessImage;
    public Image tweetFailImage;
    public Image softKeyBar;
    /** marks where a long text is cut off */
    public Image clipEdgeImage;
    /** home timeline source: 0 friends, 1 nearby, 2 trend, 3 search text, 4 public */
    public int timelineType = 0;
    /** state of the standby widget, Twitter2.IDLE_* */
    public int screenMode = 0;

  

    /** refresh interval in minutes, 100 = off */
    public int refreshMinutes = 5;

    public boolean useKilometers = true;

    /** location may be used and sent */
    public boolean useLocation = true;

    public boolean twitvidEnabled = false;

    /** the "remember" choice of the sign-in screen */
    public boolean savedChoice;

    public boolean quietErrors = false;

    public boolean advancedMode = false;

 
    /**
     * Package-private, so only classes in this package can create it.
     */
    StaticData() {
    }
}
