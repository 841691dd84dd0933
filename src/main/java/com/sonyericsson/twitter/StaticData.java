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

  

    /** refresh interval in minutes */
    public int refreshMinutes = 5;

 
    /**
     * Package-private, so only classes in this package can create it.
     */
    StaticData() {
    }
}
