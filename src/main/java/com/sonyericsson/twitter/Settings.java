/*
 * Mutable holder for app-wide options and shared images, with every field public for direct reads
 * and writes. The package constructor delegates to a private one that sets defaults: no images,
 * page size 2, five items, sound, notifications, auto refresh and images on, debug and offline
 * off, and a fixed help address.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

public final class Settings
{
    public Image[] animationFrames;
    public Image icon;
    public boolean updating;
    public boolean connected;
    public long lastUpdate;
    public String helpUrl;
    public Image homeIcon;
    public Image replyIcon;
    public Image retweetIcon;
    public Image favoriteIcon;
    public Image searchIcon;
    public Image messageIcon;
    public Image profileIcon;
    public int pageSize;
    public boolean soundEnabled;
    public boolean notifyEnabled;
    public int maxItems;
    public boolean autoRefresh;
    public boolean debugMode;
    public boolean offline;
    public String defaultUser;
    public boolean showImages;
    public int selectedIndex;
    public int scrollOffset;
    
    private Settings(final byte b) {
        this.animationFrames = null;
        this.icon = null;
        this.updating = false;
        this.connected = false;
        this.lastUpdate = -1L;
        this.helpUrl = "http://help.twitter.com/forums";
        this.pageSize = 2;
        this.soundEnabled = true;
        this.notifyEnabled = true;
        this.maxItems = 5;
        this.autoRefresh = true;
        this.debugMode = false;
        this.offline = false;
        // The default user is the four-letter text "null", not a null reference.
        this.defaultUser = "null";
        this.showImages = true;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }
    
    Settings() {
        this((byte) 0);
    }
}
