/*
 * Runs the app's main canvas. It owns seven tab screens, four static detail views, a tweet
 * composer and a login screen, and passes key, pointer, paint and update events to whichever
 * screen is current. Soft-key labels and commands come from softKeyItems, whose slots point at
 * tabEntries pairs (label string id, command id); the left, middle and right keys read them in
 * keyPressed and paint. A tab switch sets previousTab, tabIndex and slideOffset, and update() then
 * moves both screens' originX until the new one lands on a multiple of 240. While active, a popup,
 * the soft-key menu or the camera preview takes over key handling, and the camera also replaces
 * normal painting; text entry leaves for a native TextBox, and commandAction returns from it.
 */
package com.sonyericsson.twitter;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionListener;
import unnamed.FormItem;
import unnamed.GameLoopCanvas;
import unnamed.IconMenu;
import unnamed.ImageDialog;
import unnamed.LanguageManager;
import unnamed.LicenseScreen;
import unnamed.Item2;
import unnamed.LoginScreen;
import unnamed.MainMenuScreen;
import unnamed.MenuScreen;
import unnamed.MessagePopup;
import unnamed.OptionsScreen;
import unnamed.OverlayScreen;
import unnamed.Screen;
import unnamed.SearchScreen;
import unnamed.SettingsScreen;
import unnamed.SpinnerItem;
import unnamed.TimelineScreen;
import unnamed.TimelineScreen2;
import unnamed.TimelineWindow;
import unnamed.TweetComposeScreen;
import unnamed.TweetDetailScreen;
import unnamed.TweetItem2;
import unnamed.TweetListScreen;
import unnamed.TwitterTweetsDialog;
import unnamed.UpdatesScreen;
import unnamed.UserProfileScreen;
import unnamed.Widget;

// main screen class which shows the screen for home, profile, sign in, etc. 
public final class TwitterCanvas extends GameLoopCanvas implements TwitterListener, CommandListener {

    /**
     * Rebuilt by showTextInput for each edit request and shown in place of this canvas.
     */
    private TextBox textBox;

    public UpdatesScreen messagesPanel;
    /**
     * Indexed by tabIndex, 0 to 6; the constructor fills all seven slots, and releasePanels and
     * hideNotify index them without null checks.
     */
    private Screen[] tabs;
    TweetComposeScreen composer;
    public TimelineScreen2 directMessagesPanel;
    public TimelineWindow homePanel;
    public TimelineScreen profilePanel;
    public SearchScreen listsPanel;
    public OptionsScreen messageForm = null;
    private LicenseScreen refresher;
    private MainMenuScreen roamingNotice = null;

    public MenuScreen searchPanel;
    public LoginScreen settingsPanel;
    /**
     * Item whose text the open TextBox edits; commandAction writes the result back on OK and then
     * clears this field.
     */
    private Item2 inputRequest = null;
    private Command okCommand;
    private Command cancelCommand;

    /**
     * While non-null, keyPressed sends keys to this popup, keyRepeated and keyReleased ignore
     * keys, and paint draws the popup last over the screen.
     */
    private MessagePopup popup;
    /**
     * Selected tab, kept in 0..6 by wrap-around in keyPressed and by clamping in pointerPressed.
     */
    private int tabIndex;
    private Image topBarImage;
    private Image activeTabImage; // highlight of the selected tab
    private Image iconsImage;
    private IconMenu softKeys = null;
    /**
     * Pixels per update() tick during a tab slide: -30 moves screens left toward a higher tab, +30
     * right toward a lower one, 0 when no slide runs.
     */
    private int slideOffset;
    /**
     * Tab being slid out; update() moves its screen in step with the screen of tabIndex.
     */
    private int previousTab;
    /**
     * Pairs of (x = label string id, y = command id) that setSoftKeyItem searches by command id.
     */
    private Vector tabEntries;
    /**
     * Tweet whose author gets a direct message once twitterEvent accepts the friendship reply.
     */
    private Tweet pendingMessage;
    /**
     * Left, middle and right soft-key entries at indices 0, 1, 2; a null slot hides that label and
     * gives that key no command.
     */
    private IntPair[] softKeyItems;

    /**
     * While set, keyPressed and paint take their camera branches instead of the normal screen
     * handling.
     */
    public boolean cameraActive = false;
    /**
     * Set only once startCamera has the player running and its controls fetched; until then camera
     * keys are ignored, and stopCamera does nothing while this is false.
     */
    private boolean cameraReady = false;
    private boolean loggedIn = false;
    private Player player;
    private VideoControl videoControl;

    private RecordControl recordControl;
    /**
     * Holds recorded video between startRecord and commit; set back to null after commit, cancel
     * or stopCamera.
     */
    private ByteArrayOutputStream recordBuffer;

    private boolean exitPending = false; // select key exits the app when set
    /**
     * Shared history for back command 13: holds Tweet or User objects or one-letter string
     * markers, popped in handleCommand.
     */
    public static final Stack backStack = new Stack();

    /**
     * Static so the static getters below can return them; each new canvas replaces all four.
     */
    private static TweetDetailScreen messageView;
    private static TwitterTweetsDialog tweetView;
    private static TweetListScreen userView;
    private static UserProfileScreen textView;

    /**
     * Set by lockInput; keyPressed drops every key until unlockInput clears it.
     */
    private boolean inputLocked = false;
    /**
     * Banner animation state: update() adds tick time to fadeElapsed and derives fadeY from it,
     * and paint draws the banner at fadeY while fading is set.
     */
    private long fadeElapsed = 0;
    private int fadeY;
    private boolean fadeIn = true;
    private boolean fading = false;
    /**
     * Records idle mode as it was when a TextBox opened, so commandAction can decide where the
     * display returns.
     */
    private boolean fullScreenBeforeInput = false;
    /**
     * Static so setVideoRecordMode can choose, for any instance, whether the capture key records
     * video or takes a snapshot.
     */
    private static boolean videoRecordMode = false;
    private boolean recording = false;

    /**
     * Soft key last pressed (-6 left, -5 middle, -7 right); paint draws that label in white, and
     * both paint and keyReleased set it back to 0.
     */
    private int lastKey = 0;

    private ActionListener listener;

    /**
     * Corners of the 240x30 rectangle darkened over the top bar; paint builds them on first use.
     */
    private int[] polyX = null;
    private int[] polyY = null;

    /**
     * Builds everything up front: top-bar images, the soft-key menu, all seven tabs, the detail
     * views, the composer and login screen, and the soft-key table. An image load failure is
     * printed and construction goes on.
     */
    public TwitterCanvas(MIDlet midlet) {
        super(midlet);
        this.tabIndex = 0;
        this.tabs = new Screen[7];
        this.refresher = new LicenseScreen(Twitter2.getInstance());
        this.previousTab = 0;
        this.tabEntries = new Vector();
        this.softKeyItems = new IntPair[3];
        this.listener = new CompletionListener(this);
        try {
            this.topBarImage = Image.createImage("/topbar/topbar.png");
            this.activeTabImage = Image.createImage("/topbar/active.png");
            this.iconsImage = Image.createImage("/topbar/icons.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The menu sits right above the soft-key bar: its y is the 320-pixel screen height minus
        // the bar height.
        softKeys = new IconMenu(null, -1, 0, 320 - Twitter2.getStaticData().softKeyBar.getHeight(),
                LanguageManager.largeFont, 32);
        softKeys.setMetrics(9, 10, 7);
        // The first argument of each item is the id keyPressed switches on after a menu choice: 0
        // starts a tweet, 16 messages a focused home tweet's author, 3 refreshes, 38 opens a
        // choice popup and 49 shows refresher.
        softKeys.addItem(0, 94);
        softKeys.addItem(16, 17);
        softKeys.addItem(3, 121);
        softKeys.addItem(38, 152);
        softKeys.addItem(49, 277);

        // Each tab gets this canvas and a null parent. The order fixes indexes that other methods
        // treat specially: 0 is home, 1 and 4 update their selection when entered by key, and 6
        // saves settings on hide.
        homePanel = new TimelineWindow(this, null);
        tabs[0] = homePanel;
        searchPanel = new MenuScreen(this, null);
        tabs[1] = searchPanel;
        listsPanel = new SearchScreen(this, null);
        tabs[2] = listsPanel;
        profilePanel = new TimelineScreen(this, null);
        tabs[3] = profilePanel;
        messagesPanel = new UpdatesScreen(this, null);
        tabs[4] = messagesPanel;
        directMessagesPanel = new TimelineScreen2(this, null);
        tabs[5] = directMessagesPanel;
        tabs[6] = new SettingsScreen(this, null);
        messageView = new TweetDetailScreen(this, null);
        tweetView = new TwitterTweetsDialog(this, null);
        userView = new TweetListScreen(this, null);
        textView = new UserProfileScreen(this, null);
        // Detail views are 230x320 and start 5 pixels from the left at y = 320, just below the
        // 320-pixel screen.
        tweetView.setSize(230, 320);
        userView.setSize(230, 320);
        textView.setSize(230, 320);
        textView.setLocation(5, 320);
        userView.setLocation(5, 320);
        tweetView.setLocation(5, 320);
        // entries are (label string id, command id)
        tabEntries.addElement(new IntPair(139, 11));
        tabEntries.addElement(new IntPair(109, 12));
        tabEntries.addElement(new IntPair(7, 13));
        tabEntries.addElement(new IntPair(182, 14));
        tabEntries.addElement(new IntPair(104, 15));
        tabEntries.addElement(new IntPair(11, 24));
        tabEntries.addElement(new IntPair(7, 27));
        tabEntries.addElement(new IntPair(205, 34));
        tabEntries.addElement(new IntPair(97, 35));
        tabEntries.addElement(new IntPair(26, 39));
        tabEntries.addElement(new IntPair(134, 41));
        tabEntries.addElement(new IntPair(108, 44));
        tabEntries.addElement(new IntPair(213, 45));
        tabEntries.addElement(new IntPair(214, 46));
        tabEntries.addElement(new IntPair(224, 48));
        // Initial soft keys: the left key has command 12, which keyPressed turns into opening the
        // menu; the middle key has 11; the right key has 27, which handleCommand uses to call
        // setCurrent(null).
        setSoftKeyItem(0, 12);
        setSoftKeyItem(1, 11);
        setSoftKeyItem(2, 27);
        composer = new TweetComposeScreen(this, null);
        settingsPanel = new LoginScreen(this, null);
        // Command labels are read from LanguageManager when the command is built, so releasePanels
        // builds new ones to pick up another language.
        okCommand = new Command(LanguageManager.getString(104), Command.OK, 0);
        cancelCommand = new Command(LanguageManager.getString(7), Command.CANCEL, 0);
    }

    public static TweetDetailScreen getMessageView() {
        return messageView;
    }

    public static TwitterTweetsDialog getTweetView() {
        return tweetView;
    }

    public static TweetListScreen getUserView() {
        return userView;
    }

    public static UserProfileScreen getTextView() {
        return textView;
    }

    public static void openUrl(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Twitter2.getInstance().platformRequest(url);
            } else {
                Twitter2.getInstance().platformRequest("http://" + url);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Points slot index at the tabEntries pair whose command id equals action; a negative action
     * empties the slot. The loop keeps going after a hit, so with duplicate command ids the last
     * match wins, and an id found nowhere leaves the slot as it was.
     */
    public final void setSoftKeyItem(int index, int action) {
        if (action < 0) {
            softKeyItems[index] = null;
        } else {
            for (int idx = 0; idx < tabEntries.size(); idx++) {
                if (((IntPair) tabEntries.elementAt(idx)).y == action) {
                    softKeyItems[index] = (IntPair) tabEntries.elementAt(idx);
                }
            }
        }
    }

    /**
     * Opens the composer with text attached, then restoreCurrentPanel drops any popup and shows
     * the composer again, which is now the current screen.
     */
    public final void sendText(final String text, boolean flag) {
        composer.clearText();
        composer.attachPhoto(text, flag);
        composer.refreshLayout();
        showScreen(composer);
        restoreCurrentPanel();
    }

    public static void setVideoRecordMode(boolean flag) {
        videoRecordMode = flag;
    }

    public static void createAccount2() {
        Twitter2.getInstance().createAccount();
    }

    public final void refreshHomePanel() {
        ((TimelineWindow) tabs[0]).updateTweets();
    }

    public final void showPopupMenu(Screen previousScreen, int stringID) {
        setPopup(previousScreen, stringID, true);
    }

    /**
     * Popups opened here are ImageDialogs, which is the type finishPopup casts to when it reads
     * itemId.
     */
    public final void setPopup(Screen previousScreen, int stringID, boolean useMenu) {
        popup = new ImageDialog(previousScreen, stringID, useMenu);
    }

    /**
     * Repeats are ignored while a popup is up; otherwise they go to the current screen.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        if (popup != null) {
            return;
        }
        if (currentScreen != null) {
            currentScreen.handleKeyRepeat(keyCode);
        }
    }

    /**
     * Clearing lastKey when a soft key is released stops paint from highlighting that label after
     * the key is up.
     */
    protected final synchronized void keyReleased(int p1) {
        if (popup != null) {
            return;
        }
        super.keyReleased(p1);
        if ((p1 == -6) || (p1 == -7) || (p1 == -5)) {
            lastKey = 0;
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The 24-pixel shift applies before every region test, so a tap at y = 0 is treated as y =
        // 24.
        y += 24;
        if (y < topBarImage.getHeight()) {
            previousTab = tabIndex;
            // The tab under the tap is x divided by the highlight image width, capped at 6; with
            // the 31-pixel spacing paint uses, x = 100 gives 100 / 31 = 3.
            tabIndex = Math.min(x / activeTabImage.getWidth(), tabs.length - 1);
            if (tabIndex != previousTab) {
                // Moving to a lower tab: the old screen shifts right by 30 and the new one is
                // placed at -210, so update() steps both by 30 until the new one reaches 0.
                if (previousTab > tabIndex) {
                    slideOffset = 30;
                    tabs[previousTab].originX += slideOffset;
                    tabs[tabIndex].originX = -240 + slideOffset;
                    showScreen((Screen) null);
                } else {
                    slideOffset = -30;
                    tabs[previousTab].originX += slideOffset;
                    tabs[tabIndex].originX = 240 + slideOffset;
                    showScreen((Screen) null);
                }
                updateSoftKeys();
            }
        } else if (y > 320 - Twitter2.getStaticData().softKeyBar.getHeight()) {
            // softkeys touch
            System.out.println("Softkey press");
        } else {
            System.out.println("Tappin on screen area");
        }
    }

    /**
     * Keys pass through stages in order: input lock, exit check, camera, popup, login screen, open
     * soft-key menu, left soft key, right soft key, current screen, and finally tab switching.
     * Most stages return once they handle a key, so later stages never see it.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        // Once showOffline has set exitPending, select exits the app. The method does not
        // return here, so the key is still handled below.
        if ((exitPending) && (keyCode == -5)) {
            Twitter2.getInstance().exit();
        }
        // While the camera owns the screen, keys only drive capture, and each camera key ends with
        // a repaint and return; keys before cameraReady are dropped.
        if (cameraActive) {
            if (!cameraReady) {
                return;
            }
            if (keyCode == -5) {
                try {
                    // In video mode the key toggles. The first press starts recording into a new
                    // buffer; the second commits, passes the bytes to the composer flagged as
                    // video and releases the buffer. In photo mode one snapshot is taken.
                    if (videoRecordMode) {
                        if (recording) {
                            recording = false;
                            recordControl.commit();
                            final byte[] recordBytes = recordBuffer.toByteArray();
                            composer.attachPhotoBytes(recordBytes, true);
                            recordBuffer.reset();
                            recordBuffer.close();
                            recordBuffer = null;
                        } else {
                            recording = true;
                            recordBuffer = new ByteArrayOutputStream();
                            recordControl.setRecordStream(recordBuffer);
                            recordControl.startRecord();
                        }
                    } else {
                        final byte[] snapshot = videoControl.getSnapshot(null);
                        composer.attachPhotoBytes(snapshot, false);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // The camera closes after a snapshot or a finished recording, but stays open while
                // recording so the next press can end it.
                if (!recording) {
                    stopCamera();
                }
            } else if (keyCode == -7) {
                // Cancel throws away any recording in progress, closes the camera and returns the
                // composer to image mode; errors while discarding are ignored.
                if (recording) {
                    recording = false;
                    try {
                        recordControl.reset();
                        recordBuffer.reset();
                        recordBuffer.close();
                    } catch (Exception ex) {
                    }
                    recordBuffer = null;
                    stopCamera();
                    composer.setImageMode();
                } else {
                    stopCamera();
                    composer.setImageMode();
                }
            } else if ((keyCode == -26) || (keyCode == -24)) {
                try {
                    if (videoRecordMode) {
                        if (recording) {
                            recording = false;
                            recordControl.commit();
                            final byte[] recordBytes = recordBuffer.toByteArray();
                            composer.attachPhotoBytes(recordBytes, true);
                            recordBuffer.reset();
                            recordBuffer.close();
                            recordBuffer = null;
                        } else {
                            recording = true;
                            recordBuffer = new ByteArrayOutputStream();
                            recordControl.setRecordStream(recordBuffer);
                            recordControl.startRecord();
                        }
                    } else {
                        final byte[] snapshot = videoControl.getSnapshot(null);
                        composer.attachPhotoBytes(snapshot, false);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (!recording) {
                    stopCamera();
                }
            }
            repaint();
            return;
        }

        if (popup != null) {
            popup.handleKey(keyCode);
            return;
        }
        // Records which soft key went down so paint can highlight its label.
        if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5)) {
            lastKey = keyCode;
        }
        // The login screen gets its soft-key commands directly: select runs the middle command, so
        // softKeyItems[1] must be set; the right key runs the right command when there is one;
        // other keys go to the screen.
        if (getCurrentScreen() == settingsPanel) {
            if (keyCode == -5) {
                settingsPanel.handleCommand(softKeyItems[1].y, 0);
                return;
            }
            if ((keyCode == -7) && (softKeyItems[2] != null)) {
                settingsPanel.handleCommand(softKeyItems[2].y, 0);
                return;
            }
            settingsPanel.handleKey(keyCode);
            return;
        }
        // While the soft-key menu is open it takes every key: -7 closes it, -5 closes it and runs
        // the selected item, -2 and -1 move the selection, and other keys are dropped.
        if (softKeys.isOpen()) {
            switch (keyCode) {
                case -7:
                    softKeys.close();
                    return;
                case -5:
                    softKeys.close();
                    switch (softKeys.getSelectedId()) {
                        case 0:
                            composer.startNewTweet();
                            composer.refreshLayout();
                            showScreen(composer);
                            return;
                        case 3:
                            System.out.println("Updating: " + Twitter2.getInstance().updating);
                            // Refresh is skipped only when an update is running and the home tab
                            // is showing; refreshCurrentTab checks updating again itself.
                            if (!Twitter2.getInstance().updating || tabIndex != 0) {
                                refreshCurrentTab();
                            }
                            return;
                        case 16:
                            TweetItem2 tweetItem;
                            // Needs a focused tweet on the home tab. checkFriendship returns the
                            // popup's string id and gets this canvas as its listener; twitterEvent
                            // then uses pendingMessage when the reply passes.
                            if ((tweetItem = homePanel.getCurrentView()) != null && tabIndex == 0) {
                                pendingMessage = tweetItem.getTweet();
                                setPopup(null, Twitter2.getAPI().checkFriendship(pendingMessage.screenName, this),
                                        false);
                            }
                            return;
                        case 38:
                            // The new choice popup reports to listener, the CompletionListener
                            // built in the constructor.
                            popup = null;
                            popup = new MessagePopup(0, 153, 50, 100, LanguageManager.mediumFont, listener);
                            return;
                        case 49:
                            refresher.show();
                            return;
                        default:
                            return;
                    }
                case -2:
                    softKeys.selectNext();
                    return;
                case -1:
                    softKeys.selectPrevious();
                    return;
                default:
                    return;
            }
        }

        // Left soft key: command 12 opens the menu, any other command goes to the current screen,
        // and an empty slot makes the key do nothing.
        if (keyCode == -6) {
            if (softKeyItems[0] != null) {
                if (softKeyItems[0].y == 12) {
                    softKeys.open();
                    return;
                }
                getCurrentScreen().handleCommand(softKeyItems[0].y, 0);
                return;
            }
        } else {
            // With no current screen, the right-key command is run through handleCommand. Afterwards
            // the middle key is reset to command 11.
            if ((keyCode == -7) && (softKeyItems[2] != null)) {
                if (getCurrentScreen() != null) {
                    getCurrentScreen().handleCommand(softKeyItems[2].y, 0);
                } else {
                    handleCommand(softKeyItems[2].y);
                }
                setSoftKeyItem(1, 11);
                return;
            }
            // Keys the current screen doesn't take switch tabs: -4 moves to the next tab and -3 to
            // the previous one, wrapping between 6 and 0; other keys go to the base class.
            if ((getCurrentScreen() == null) || (!getCurrentScreen().handleKey(keyCode))) {
                switch (keyCode) {
                    case -6:
                        if (softKeyItems[0] != null) {
                            softKeys.open();
                        }
                        break;
                    case -4:
                        previousTab = tabIndex;
                        tabIndex++;
                        if (tabIndex > 6) {
                            tabIndex -= 7;
                        }
                        slideOffset = -30;
                        if (tabIndex == 1) {
                            searchPanel.updateSelection();
                        } else if (tabIndex == 4) {
                            messagesPanel.onSelectionChanged();
                        }
                        // From tab 2 to 3, for example, the old screen moves left by 30 and tab 3
                        // is placed at 210; update() then moves both by 30 per tick until tab 3
                        // reaches 0.
                        tabs[previousTab].originX += slideOffset;
                        tabs[tabIndex].originX = 240 + slideOffset;
                        updateSoftKeys();
                        showScreen((Screen) null);
                        break;
                    case -3:
                        previousTab = tabIndex;
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex += 7;
                        }
                        slideOffset = 30;
                        if (tabIndex == 1) {
                            searchPanel.updateSelection();
                        } else if (tabIndex == 4) {
                            messagesPanel.onSelectionChanged();
                        }
                        tabs[previousTab].originX += slideOffset;
                        tabs[tabIndex].originX = -240 + slideOffset;
                        updateSoftKeys();
                        showScreen((Screen) null);
                        break;
                    default:
                        super.keyPressed(keyCode);
                        break;
                }
            }
        }
    }

    /**
     * In idle mode the result goes to the idle item's banner instead. Otherwise the canvas banner
     * restarts from time 0, and fadeIn picks the success or failure image and text.
     */
    public final void setFading(boolean fadeIn) {
        if (Twitter2.getStaticData().idleMode) {
            Twitter2.getInstance().idleitem.showBanner(fadeIn);
            return;
        }
        this.fadeElapsed = 0;
        this.fadeY = 0;
        this.fadeIn = fadeIn;
        this.fading = true;
    }

    public final void setSoftKeysEnabled(boolean enabled) {
        softKeys.setEnabled(enabled);
    }

    /**
     * Does nothing without a popup; otherwise marks the popup dismissed and ignores keys until
     * unlockInput.
     */
    public final void lockInput() {
        if (popup == null) {
            return;
        }
        popup.markDismissed();
        inputLocked = true;
    }

    public final void unlockInput() {
        inputLocked = false;
    }

    /**
     * Resets the login form but puts the username back, reading it before logout, then logs out
     * and calls kill on the app instance.
     */
    public final void signOut() {
        settingsPanel.resetForm();
        if (Twitter2.getAPI().getUsername() != null) {
            settingsPanel.setUsername(Twitter2.getAPI().getUsername());
        }
        Twitter2.getAPI().logout(true);
        Twitter2.getInstance().kill();
    }

    /**
     * Opens the composer as a reply to the tweet's author and tweet id.
     */
    public final void showMessage(Tweet i_Tweet) {
        composer.startReply(i_Tweet.screenName, i_Tweet.id);
        composer.refreshLayout();
        showScreen(composer);
    }

    /**
     * Opens the composer as a retweet, seeded with the author and the tweet text.
     */
    public final void showDetail(Tweet i_Tweet) {
        composer.startRetweet(i_Tweet.screenName, i_Tweet.text);
        composer.refreshLayout();
        showScreen(composer);
    }

    /**
     * Opens the composer as a direct message to the name p1.
     */
    public final void showText(final String p1) {
        composer.startDirectMessage(p1);
        composer.refreshLayout();
        showScreen(composer);
    }

    /**
     * Opens the composer as a direct message to the tweet's author.
     */
    public final void showNewMessage(Tweet tweet) {
        composer.startDirectMessage(tweet.screenName);
        composer.refreshLayout();
        showScreen(composer);
    }

    /**
     * Does nothing while an update runs; otherwise the home tab first asks its panel for an
     * initial load, then the selected tab is refreshed.
     */
    public final void refreshCurrentTab() {
        if ((tabIndex == 0) && (!Twitter2.getInstance().updating)) {
            homePanel.requestInitialLoad();
        }
        if (!Twitter2.getInstance().updating) {
            Twitter2.refreshTweets(tabIndex);
        }
    }

    /**
     * Unlike refreshCurrentTab, refreshes without checking whether an update is running.
     */
    public static void refreshTab(int i_TabIndex) {
        Twitter2.refreshTweets(i_TabIndex);
    }

    /**
     * Has two modes. Normally the background and current screen are drawn, then the menu, fade
     * banner, top bar, overlay shade and popup on top in that order. With the camera active, only
     * a black frame and a caption are drawn around the preview. Both modes end with the soft-key
     * bar and its labels.
     */
    public final void paint(Graphics graphics) {
        if (!cameraActive) {
            final boolean overlay = getCurrentScreen() instanceof OverlayScreen;
            Twitter2.getStaticData().currentTime = System.currentTimeMillis();
            // With no current screen yet, the selected tab is made current first, since the paint
            // call below needs one.
            if (getCurrentScreen() == null) {
                showScreen(tabs[tabIndex]);
            }
            graphics.drawImage(Twitter2.getStaticData().background, 0, 0, 0);
            getCurrentScreen().paint(graphics);
            graphics.setClip(0, 0, 240, 320);
            if (softKeys.isOpen()) {
                softKeys.draw(graphics, 0, 0);
            }
            if (fading) {
                graphics.drawImage(fadeIn ? Twitter2.getStaticData().tweetSuccessImage
                        : Twitter2.getStaticData().tweetFailImage, 0, fadeY, 0);
                // 16777215 is 0xFFFFFF, white.
                graphics.setColor(16777215);
                graphics.setFont(LanguageManager.mediumFont);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 133 or
                // 136, 9 pixels below the banner top.
                graphics.drawString(fadeIn ? LanguageManager.getString(172) : LanguageManager.getString(267),
                        fadeIn ? 133 : 136, fadeY + 9, 17);
            }
            graphics.drawImage(topBarImage, 0, 0, 0);
            // The highlight moves 31 pixels per tab, so tab 6 is at x = 186.
            graphics.drawImage(activeTabImage, tabIndex * 31, 0, 0);
            graphics.drawImage(iconsImage, 5, 2, 0);
            // Over an overlay screen, with no popup up, the top bar is shaded; the color
            // -1073741824 is ARGB 0xC0000000, black at alpha 0xC0.
            if (overlay && popup == null) {
                if (polyX == null) {
                    // translucent rectangle over the top bar
                    polyX = new int[4];
                    polyX[3] = 0;
                    polyX[0] = 0;
                    polyX[2] = 240;
                    polyX[1] = 240;
                    polyY = new int[4];
                    polyY[1] = 0;
                    polyY[0] = 0;
                    polyY[3] = 30;
                    polyY[2] = 30;
                }
                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, -1073741824);
            }
            if (popup != null) {
                popup.draw(graphics, 0, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.setFont(LanguageManager.mediumFont);
            graphics.drawString(LanguageManager.getString(videoRecordMode ? 276 : 245),
                    120, 4, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawImage(Twitter2.getStaticData().softKeyBar, 0,
                getHeight() - Twitter2.getStaticData().softKeyBar.getHeight(), 0);

        // string ids of the left, middle and right soft key labels
        final int[] labels = {
                (softKeyItems[0] == null) ? -1 : softKeyItems[0].x,
                (softKeyItems[1] == null) ? -1 : softKeyItems[1].x,
                (softKeyItems[2] == null) ? -1 : softKeyItems[2].x };
        // The camera sets all labels: no left label, string 7 on the right, and the middle label
        // set by photo or video mode and recording state; while recording, the right label becomes
        // 11.
        if (cameraActive) {
            labels[0] = -1;
            labels[2] = 7;
            if (videoRecordMode) {
                if (recording) {
                    labels[1] = 262;
                    labels[2] = 11;
                } else {
                    labels[1] = 250;
                }
            } else {
                labels[1] = 222;
            }
        } else if (softKeys.isOpen()) {
            labels[0] = -1;
            labels[1] = 139;
            labels[2] = 7;
        } else if (composer.popupVisible) {
            labels[0] = -1;
            labels[1] = 104;
            labels[2] = 7;
        } else {
            // Otherwise the middle label follows a focused FormItem when no popup is up: a checked
            // item shows 207, or nothing for a spinner; an unchecked one shows 206, or 139 for a
            // spinner.
            final Widget currentItem;
            if ((currentItem = getCurrentScreen().getFocusedItem()) != null && popup == null
                    && (currentItem instanceof FormItem)) {
                if (((FormItem) currentItem).isChecked()) {
                    if (currentItem instanceof SpinnerItem) {
                        labels[1] = -1;
                    } else {
                        labels[1] = 207;
                    }
                } else if (currentItem instanceof SpinnerItem) {
                    labels[1] = 139;
                } else {
                    labels[1] = 206;
                }
            }
        }
        graphics.setColor(0);
        graphics.setFont(LanguageManager.smallFont);
        // A label is drawn white when its key is the one in lastKey, then the color goes back to
        // black.
        if (labels[0] != -1) {
            if (lastKey == -6) {
                graphics.setColor(16777215);
            }
            graphics.drawString(LanguageManager.getString(labels[0]), 4, 319, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(0);
        }
        if (labels[2] != -1) {
            if (lastKey == -7) {
                graphics.setColor(16777215);
            }
            graphics.drawString(LanguageManager.getString(labels[2]), 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0);
        }
        graphics.setFont(LanguageManager.mediumBoldFont);
        if (labels[1] != -1) {
            if (lastKey == -5) {
                graphics.setColor(16777215);
            }
            graphics.drawString(LanguageManager.getString(labels[1]), 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0);
        }
        // Clearing lastKey means the highlight shows in one paint only.
        lastKey = 0;
    }

    /**
     * Shows a popup with string stringID and leaves only the middle soft key, set to command 15.
     */
    public final MessagePopup showMessageBox(Screen previousScreen, int stringID) {
        final MessagePopup messagePopup = new MessagePopup(0, stringID, 70, 140, LanguageManager.mediumFont, true);
        setSoftKeyItem(0, -1);
        setSoftKeyItem(2, -1);
        setSoftKeyItem(1, 15);
        popup = messagePopup;
        return messagePopup;
    }

    /**
     * Same soft-key setup as showMessageBox, for a popup built from the two given strings and n.
     */
    public final MessagePopup showInfoBox(final Screen screen, final String s, final String s2, final int n) {
        final MessagePopup messagePopup = new MessagePopup(0, s, s2, n, 70, 140, LanguageManager.mediumFont, true);
        setSoftKeyItem(0, -1);
        setSoftKeyItem(2, -1);
        setSoftKeyItem(1, 15);
        popup = messagePopup;
        return messagePopup;
    }

    /**
     * Builds the popup from fixed string ids 33 and 119 with s2 as its text, with the same soft
     * keys as showMessageBox.
     */
    public final MessagePopup showErrorBox(final Screen s, final int n, final String s2, final int n2) {
        final MessagePopup messagePopup = new MessagePopup(0, 33, s2, 119, 70, 140, LanguageManager.mediumFont, true);
        setSoftKeyItem(0, -1);
        setSoftKeyItem(2, -1);
        setSoftKeyItem(1, 15);
        popup = messagePopup;
        return messagePopup;
    }

    /**
     * Only error texts starting with 901 or 903 show a message box, both with string 147; any
     * other text is only printed.
     */
    public final void showError(final Screen s, final String str) {
        System.out.println("Error " + str);
        if (str.startsWith("901")) {
            showMessageBox(s, 147);
            return;
        }
        if (str.startsWith("903")) {
            showMessageBox(s, 147);
        }
    }

    public static void setConnectionId() {
        System.out.println("TwitterCanvas.setConnectionID");
    }

    /**
     * Replaces any popup with one for string n that reports to actionListener; the middle key gets
     * command 34, the right 35, and the left is cleared.
     */
    public final MessagePopup showChoice(int n, ActionListener actionListener) {
        popup = null;
        popup = new MessagePopup(0, n, 50, 100, LanguageManager.mediumFont, actionListener);
        setSoftKeyItem(0, -1);
        setSoftKeyItem(1, 34);
        setSoftKeyItem(2, 35);
        return popup;
    }

    /**
     * Marks the session signed in, drops the disclaimer form, fills in the known username and
     * shows the login screen; Twitter2.showCanvas is also called when contentUrl is set.
     */
    public final void showLogin() {
        this.loggedIn = true;
        this.messageForm = null;
        if (Twitter2.getAPI().getUsername() != null) {
            this.settingsPanel.setUsername(Twitter2.getAPI().getUsername());
        }
        showScreen(this.settingsPanel);
        if (Twitter2.getInstance().contentUrl != null) {
            Twitter2.showCanvas();
        }
    }

    /**
     * Shows the home tab with message 229 and sets exitPending, so the next select press exits the
     * app.
     */
    public final void showOffline() {
        this.exitPending = true;
        showScreen(this.homePanel);
        showMessageBox(this.homePanel, 229);
        if (Twitter2.getInstance().contentUrl != null) {
            Twitter2.showCanvas();
        }
    }

    /**
     * Builds a new options screen each time, keeps it in messageForm so releasePanels can reach
     * it, and shows it.
     */
    public final void showDisclaimer() {
        this.messageForm = new OptionsScreen(this, null);
        showScreen(this.messageForm);
        if (Twitter2.getInstance().contentUrl != null) {
            Twitter2.showCanvas();
        }
    }

    /**
     * Replaces the disclaimer with a new roaming notice screen and sets the idle item to state 4.
     */
    public final void showRoamingNotice() {
        this.messageForm = null;
        this.roamingNotice = new MainMenuScreen(this, null);
        showScreen(this.roamingNotice);
        if (Twitter2.getInstance().contentUrl != null) {
            Twitter2.showCanvas();
        }
        Twitter2.getInstance().idleitem.setState(4);
    }

    /**
     * Drops any popup and shows the current screen again; with no current screen it only drops the
     * popup.
     */
    public final void restoreCurrentPanel() {
        this.popup = null;
        if (getCurrentScreen() != null) {
            showScreen(getCurrentScreen());
        }
    }

    /**
     * Unlike hasPopup, a popup that exists but reports itself inactive counts as not showing.
     */
    public final boolean isPopupShowing() {
        if (this.popup == null) {
            return false;
        }
        return this.popup.isActive();
    }

    /**
     * Moves the current screen, the tab slide and the fade banner forward by one tick of length n.
     */
    public final void update(final long n) {
        if (this.getCurrentScreen() != null) {
            this.getCurrentScreen().update(n);
        }
        if (this.slideOffset != 0) {
            // The slide ends when the incoming tab's originX is a multiple of 240; starting at 210
            // or -210 and moving 30 per tick, it reaches 0 after seven ticks.
            if (this.tabs[this.tabIndex].originX % 240 == 0) {
                this.slideOffset = 0;
            } else {
                this.tabs[this.tabIndex].originX += this.slideOffset;
                this.tabs[this.previousTab].originX += this.slideOffset;
            }
        }
        // Banner timeline in n units: up to 600 it drops in with fadeY = elapsed / 20, reaching
        // 30; it stays at 30 until 3600; up to 4200 it rises back, so 3900 gives 210 - 195 = 15
        // and 4200 gives 0; after that it stops and resets.
        if (this.fading) {
            this.fadeElapsed += n;
            if (this.fadeElapsed <= 600L) {
                this.fadeY = (int) this.fadeElapsed / 20;
            } else if (this.fadeElapsed <= 3600L) {
                this.fadeY = 30;
            } else if (this.fadeElapsed <= 4200L) {
                this.fadeY = 210 - (int) this.fadeElapsed / 20;
            } else {
                this.fading = false;
                this.fadeY = 0;
                this.fadeElapsed = 0L;
            }
        }
    }

    /**
     * Runs canvas-level commands: 13 goes back, 27 hides the canvas, 46 deletes settings and
     * exits, 24 only prints, and others do nothing.
     */
    public final void handleCommand(final int n) {
        switch (n) {
            case 13: {
                // A non-empty backStack comes first. A Tweet reopens the tweet detail view and a
                // User the profile view; the markers "u", "t" and "d" pick their list views, and
                // any other object opens the lists tab's tweet list. With an empty stack, the
                // current screen's parent is shown instead.
                if (!backStack.isEmpty()) {
                    final Object pop = backStack.pop();
                    if (pop instanceof Tweet) {
                        messageView.setTweet((Tweet) pop);
                        showScreen(messageView);
                        break;
                    }
                    if (pop instanceof User) {
                        textView.setUser((User) pop);
                        showScreen(textView);
                        break;
                    }
                    if (pop.equals("u")) {
                        showScreen(userView);
                        break;
                    }
                    if (pop.equals("t")) {
                        showScreen(tweetView);
                        break;
                    }
                    if (pop.equals("d")) {
                        showScreen(this.directMessagesPanel.tweetMenu);
                        break;
                    }
                    showScreen(this.listsPanel.tweetList);
                    return;
                }
                if (this.getCurrentScreen() != null) {
                    GameLoopCanvas.showScreen(this.getCurrentScreen().parent);
                    return;
                }
                break;
            }
            case 24: {
                System.out.println("TwitterCanvas.ID_CANCEL");
                break;
            }
            case 27: {
                // Clears the current screen's slide offset, then setCurrent(null), which in MIDP
                // asks for the application to go to the background.
                if (this.currentScreen != null) {
                    this.currentScreen.originX = 0;
                }
                GameLoopCanvas.getDisplay().setCurrent(null);
                return;
            }
            case 46: {
                Twitter2.deleteSettings();
                Twitter2.getInstance().exit();
                return;
            }
            default:
                break;
        }
    }

    /**
     * On becoming visible: wakes the main loop, restarts the game loop, reloads locale strings,
     * shows the roaming notice if a signed-in user is now roaming, and leaves idle mode.
     */
    public final void showNotify() {
        Twitter2.getInstance().wakeMain();
        this.start();
        LanguageManager.refreshLocale();
        if (this.loggedIn && Twitter2.getInstance().checkRoaming()) {
            this.showRoamingNotice();
        }
        Twitter2.getInstance().idleitem.hide();
        Twitter2.getInstance().idleitem.reset();
        Twitter2.getStaticData().idleMode = false;
    }

    /**
     * On being hidden: puts the main loop to sleep, saves settings if the settings tab (6) is
     * showing, pauses, shuts any camera so it doesn't stay open, and closes the menu.
     */
    public final void hideNotify() {
        Twitter2.getInstance().sleepMain();
        if (currentScreen == tabs[6]) {
            Twitter2.saveSettings();
        }
        pause();
        if (cameraActive) {
            stopCamera();
            composer.setImageMode();
        }
        softKeys.close();
    }

    public final boolean hasPopup() {
        if (popup != null) {
            return true;
        }
        return false;
    }

    public final int getTabIndex() {
        return tabIndex;
    }

    public static void checkForUpdates() {
        Twitter2.getInstance().updateCheck();
    }

    /**
     * Tabs 0 and 3 to 5 show the tab-specific menu items and the others hide them; home-only items
     * appear on tab 0 only.
     */
    private void updateSoftKeys() {
        switch (tabIndex) {
            case 0:
            case 3:
            case 4:
            case 5:
                softKeys.showTabItems();
                break;
            default:
                softKeys.hideTabItems();
                break;
        }
        if (tabIndex == 0) {
            softKeys.showHomeItems();
        } else {
            softKeys.hideHomeItems();
        }
    }

    /**
     * Hands editing to a native TextBox with the item's text and length limit. Its constraints are
     * 65536 (TextField.PASSWORD) for passwords, 1 (EMAILADDR) when the item doesn't allow any
     * text, and 0 (ANY) otherwise. commandAction takes over when OK or Cancel is chosen.
     */
    public final void showTextInput(final Item2 listingItem) {
        this.inputRequest = listingItem;
        this.textBox = null;
        this.textBox = new TextBox("", listingItem.getText(), listingItem.getMaxLength(), 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        this.textBox.setCommandListener(this);
        if (listingItem.isPassword()) {
            this.textBox.setConstraints(65536);
        } else if (!listingItem.allowsAnyText()) {
            this.textBox.setConstraints(1);
        } else {
            this.textBox.setConstraints(0);
        }
        GameLoopCanvas.getDisplay().setCurrent(this.textBox);
        // Captures idle mode right after the switch so commandAction knows where to return.
        this.fullScreenBeforeInput = Twitter2.getStaticData().idleMode;
    }

    /**
     * Leaves the roaming notice. A signed-in session goes back to the selected tab; otherwise
     * stored credentials go straight to afterSignIn, and missing ones lead to the login screen.
     * roamingNotice is cleared on every path.
     */
    public final void continueSignIn() {
        if (this.loggedIn) {
            this.showScreen((Screen) null);
            this.roamingNotice = null;
            Twitter2.getInstance().idleitem.setState(2);
            return;
        }
        if (!Twitter2.getAPI().hasCredentials()) {
            this.showLogin();
            Twitter2.getInstance().idleitem.setState(1);
        } else {
            this.showScreen((Screen) null);
            this.afterSignIn();
        }
        this.roamingNotice = null;
    }

    /**
     * Roaming shows the notice, with idle state 4; otherwise the login screen, with idle state 1.
     */
    public final void checkRoamingAndShow() {
        if (Twitter2.getInstance().checkRoaming()) {
            this.showRoamingNotice();
            Twitter2.getInstance().idleitem.setState(4);
            return;
        }
        this.showLogin();
        Twitter2.getInstance().idleitem.setState(1);
    }

    /**
     * Marks the session signed in and starts the update search. Then either the composer opens
     * with the shared content and contentUrl is cleared, or the selected tab is shown and home
     * asked to load. Exceptions are printed, and idle state 2 is set in every case.
     */
    public final void afterSignIn() {
        System.out.println("afterSignin");
        try {
            this.popup = null;
            this.loggedIn = true;
            Twitter2.getInstance().startUpdateSearch();
            if (Twitter2.getInstance().contentUrl != null) {
                this.sendText(Twitter2.getInstance().contentUrl, true);
                Twitter2.getInstance().contentUrl = null;
                Twitter2.showCanvas();
            } else {
                this.showScreen((Screen) null);
                this.homePanel.requestInitialLoad();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Twitter2.getInstance().idleitem.setState(2);
    }

    /**
     * Switches home to timeline type n: a different type clears and reloads home, and the same
     * type only refreshes tab 0 when no update is running. If another tab is showing, home slides
     * in from the left.
     */
    public final void selectTab(final int n) {
        if (n != Twitter2.getStaticData().timelineType) {
            this.homePanel.clearAndReload();
        } else if (!Twitter2.getInstance().updating) {
            Twitter2.refreshTweets(0);
        }
        if (this.tabIndex != 0) {
            this.previousTab = this.tabIndex;
            this.tabIndex = 0;
            this.slideOffset = 30;
            this.tabs[this.previousTab].originX += this.slideOffset;
            this.tabs[this.tabIndex].originX = -240 + this.slideOffset;
            this.updateSoftKeys();
        }
        this.showScreen((Screen) null);
    }

    /**
     * Expects the popup to be an ImageDialog from setPopup and a current screen to exist. It
     * cancels the popup's pending API request, tells screen the popup ended and reactivates the
     * current screen.
     */
    public final void finishPopup(final Screen screen) {
        final int itemId = ((ImageDialog) this.popup).itemId;
        this.popup = null;
        Twitter2.getAPI().cancelRequest(itemId);
        if (screen != null) {
            screen.popupFinished();
        }
        this.currentScreen.activate();
    }

    /**
     * Does nothing if the camera is already active. cameraActive is set first so keys and paint
     * switch at once, and cameraReady only after the record control is fetched. Any failure closes
     * the player, clears cameraActive and throws a plain Exception.
     */
    public final void startCamera() throws Exception {
        if (!this.cameraActive) {
            this.cameraReady = false;
            this.cameraActive = true;
            try {
                this.player = Manager.createPlayer("capture://video");
                this.player.realize();
                final FocusControl focusControl = (FocusControl) this.player
                        .getControl("javax.microedition.amms.control.camera.FocusControl");
                if (focusControl != null && focusControl.isAutoFocusSupported()) {
                    // -1000 is FocusControl.AUTO, set only when autofocus is supported.
                    focusControl.setFocus(-1000);
                }
                this.videoControl = (VideoControl) this.player.getControl("VideoControl");
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO, so the preview is drawn on this canvas;
                // it starts one soft-key-bar height down and is two bar heights shorter than the
                // canvas.
                this.videoControl.initDisplayMode(1, this);
                this.videoControl.setDisplayLocation(0, Twitter2.getStaticData().softKeyBar.getHeight());
                this.videoControl.setDisplaySize(this.getWidth(),
                        this.getHeight() - 2 * Twitter2.getStaticData().softKeyBar.getHeight());
                this.videoControl.setVisible(true);
                this.player.start();
                this.recordControl = (RecordControl) this.player.getControl("RecordControl");
                this.cameraReady = true;
                this.repaint();
            } catch (Exception ex2) {
                this.cameraActive = false;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
                ex2.printStackTrace();
                throw new Exception();
            }
        }
    }

    /**
     * Acts only when cameraReady is set. It hides the preview, resets any recording and closes the
     * player; errors from reset and stop are ignored.
     */
    public final void stopCamera() {
        if (this.cameraReady) {
            this.cameraReady = false;
            this.videoControl.setVisible(false);
            this.videoControl = null;
            try {
                this.recordControl.reset();
            } catch (Exception ex) {
            }
            this.recordBuffer = null;
            this.recording = false;
            try {
                this.player.stop();
            } catch (Exception ex2) {
            }
            this.player.close();
            this.player = null;
            this.cameraActive = false;
        }
    }

    /**
     * Handles TextBox commands only. OK copies the text into inputRequest, and Cancel keeps the
     * old text. The display then goes to setCurrent(null) if idle mode was on when the box opened
     * or is on now; otherwise this canvas returns in full-screen mode.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!(displayable instanceof TextBox)) {
            return;
        }
        if (command == this.okCommand) {
            this.inputRequest.setText(((TextBox) displayable).getString());
        }
        if (this.fullScreenBeforeInput) {
            this.fullScreenBeforeInput = false;
            GameLoopCanvas.getDisplay().setCurrent(null);
        } else if (Twitter2.getStaticData().idleMode) {
            GameLoopCanvas.getDisplay().setCurrent(null);
        } else {
            GameLoopCanvas.getDisplay().setCurrent(this);
            this.setFullScreenMode(true);
        }
        this.inputRequest = null;
    }

    /**
     * Choosing the current screen again only reactivates it. Otherwise the old screen is
     * deactivated, and the new one, or the selected tab when screen is null, becomes current and
     * is activated.
     */
    protected final void setScreen(final Screen screen) {
        if (screen == this.currentScreen && this.currentScreen != null) {
            this.currentScreen.activate();
            return;
        }
        if (this.currentScreen != null) {
            this.currentScreen.deactivate();
        }
        if (screen != null) {
            this.currentScreen = screen;
        } else {
            this.currentScreen = this.tabs[this.tabIndex];
        }
        if (this.currentScreen != null) {
            this.currentScreen.activate();
        }
    }

    /**
     * Text starting with 90 is an error code passed to showError. Otherwise it must read as a
     * relationship reply: after <target>, the <following and <followed values must each start with
     * t, and a <blocking value starting with t after <source> rejects it. So
     * <following>true</following> passes. A pass opens a direct message to pendingMessage's
     * author; a failed check or any exception shows string 210.
     */
    public final void twitterEvent(final int i, final String str) {
        if (str.startsWith("90")) {
            this.showError(null, str);
            return;
        }
        try {
            int index = 0;
            if ((index = str.indexOf("<target>")) == -1) {
                throw new Exception();
            }
            if ((index = str.indexOf(">", str.indexOf("<following", index))) == -1 || str.charAt(index + 1) != 't') {
                throw new Exception();
            }
            if ((index = str.indexOf(">", str.indexOf("<followed", index))) == -1 || str.charAt(index + 1) != 't') {
                throw new Exception();
            }
            if ((index = str.indexOf("<source>")) == -1) {
                throw new Exception();
            }
            if ((index = str.indexOf("<blocking", index)) != -1 && (index = str.indexOf(">", index)) != -1
                    && str.charAt(index + 1) == 't') {
                throw new Exception();
            }
            this.showNewMessage(this.pendingMessage);
            this.restoreCurrentPanel();
        } catch (Exception ex) {
            this.showMessageBox(null, 210);
        }
    }

    /**
     * Asks the home, profile, updates and direct-message panels to refresh their avatars or rows.
     */
    public final void refreshPanels() {
        this.homePanel.refreshAvatars();
        this.profilePanel.refreshAvatars();
        this.messagesPanel.refreshItems();
        this.directMessagesPanel.refreshRows();
    }

    /**
     * Re-reads UI strings in every tab, the optional notice and options screens when present, the
     * login screen, composer, popup and detail views, then rebuilds the OK and Cancel commands
     * with the new labels.
     */
    public final void releasePanels() {
        for (int i = 0; i < 7; ++i) {
            this.tabs[i].refreshTexts();
        }
        if (this.roamingNotice != null) {
            this.roamingNotice.refreshTexts();
        }
        if (this.messageForm != null) {
            this.messageForm.refreshTexts();
        }
        this.settingsPanel.refreshTexts();
        this.composer.refreshTexts();
        if (this.popup != null) {
            this.popup.refreshText();
        }
        textView.refreshTexts();
        tweetView.refreshTexts();
        messageView.refreshTexts();
        userView.refreshTexts();
        this.okCommand = new Command(LanguageManager.getString(104), Command.OK, 0);
        this.cancelCommand = new Command(LanguageManager.getString(7), Command.CANCEL, 0);
    }
}
