package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Store;
import unnamed.GameLoopCanvas;
import unnamed.UserProfileScreen;

/**
 * Direct messages, search, trends and saved searches on one phone signed in as demo (the
 * harness starts one phone a JVM), in order: each test starts and ends on a tab.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessagesAndSearchTest {
    static EmulatedPhone phone;
    static TwitterCanvas canvas;

    /** Signs in as LoginScreen does and opens the canvas as the widget's home command does. */
    @BeforeAll
    static void signIn() throws Exception {
        phone = EmulatedPhone.start("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        canvas = phone.canvas();
        EmulatedPhone.waitFor("the sign-in screen", () -> GameLoopCanvas.getCurrentScreen() == canvas.settingsPanel);
        Twitter2.getAPI().login("demo", "demo123", false, canvas.settingsPanel);
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the home tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.homePanel
                && !Twitter2.getInstance().updating);
    }

    /** Presses a key and waits until the display's event queue has handled it. */
    static void press(int code) throws Exception {
        phone.key(code);
        CountDownLatch handled = new CountDownLatch(1);
        GameLoopCanvas.getDisplay().callSerially(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    /** Slides to tab n with the right key, as the user does. */
    static void tab(int n) throws Exception {
        for (int i = 0; i < 7 && canvas.getTabIndex() != n; i++) {
            press(-4);
        }
        EmulatedPhone.waitFor("tab " + n, () -> GameLoopCanvas.getCurrentScreen() == canvasTab(n));
    }

    static unnamed.Screen canvasTab(int n) {
        return ((unnamed.Screen[]) field(TwitterCanvas.class, canvas, "tabs"))[n];
    }

    static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The string id of the popup over the canvas, or -1. */
    static int popup(TwitterCanvas canvas) {
        Object popup = field(TwitterCanvas.class, canvas, "popup");
        return popup == null ? -1 : ((Integer) field(unnamed.WrappedTextItem.class, popup, "textId")).intValue();
    }

    /** Waits for the popup showing string id, as the user reads it. */
    static void waitForPopup(TwitterCanvas canvas, int id) throws Exception {
        EmulatedPhone.waitFor("popup " + id, () -> popup(canvas) == id);
    }

    /** Types text into the native text box the canvas opened and takes its OK command. */
    static void type(String text) throws Exception {
        EmulatedPhone.waitFor("the text box", () -> phone.current() instanceof TextBox);
        TextBox box = (TextBox) phone.current();
        box.setString(text);
        phone.canvas().commandAction((Command) field(TwitterCanvas.class, phone.canvas(), "okCommand"), box);
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == canvas);
    }

    static int messagesTo(String who) {
        int n = 0;
        for (Store.Message m : phone.service.store().getMessages()) {
            n += m.recipient.equals(who) ? 1 : 0;
        }
        return n;
    }

    @Test
    @Order(1)
    void directMessagesListOpenReplyDelete() throws Exception {
        tab(5);
        EmulatedPhone.waitFor("the messages", () -> canvas.directMessagesPanel.getTweets() != null
                && canvas.directMessagesPanel.getTweets().size() == 3 && !Boolean.TRUE.equals(
                field(unnamed.TimelineScreen2.class, canvas.directMessagesPanel, "showingLoading")));
        Tweet first = (Tweet) canvas.directMessagesPanel.getTweets().elementAt(0);
        assertEquals("carol", first.screenName);
        press(-5);
        EmulatedPhone.waitFor("the message", () -> GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel.tweetMenu);

        // answer by direct message
        int toCarol = messagesTo("carol");
        press(-2);
        press(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == canvas.composer);
        press(-5);
        type("See you on Friday");
        press(-2);
        press(-2);
        press(-5);
        waitForPopup(canvas, 227);
        assertEquals(toCarol + 1, messagesTo("carol"));
        assertTrue(GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel.tweetMenu);
        press(-5);

        // the sender's profile (they follow each other): a message from there too, and back
        press(-2);
        press(-5);
        assertEquals("carol", profileShown());
        UserProfileScreen profile = TwitterCanvas.getTextView();
        Object dm = field(UserProfileScreen.class, profile, "profileCommand");
        unnamed.ScrollableItemList buttons = (unnamed.ScrollableItemList) field(UserProfileScreen.class, profile, "panel");
        for (int i = 0; i < 8 && buttons.getFocusedItem() != dm; i++) {
            press(-2);
        }
        press(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == canvas.composer);
        press(-5);
        type("Same here");
        press(-2);
        press(-2);
        press(-5);
        waitForPopup(canvas, 227);
        assertEquals(toCarol + 2, messagesTo("carol"));
        assertTrue(GameLoopCanvas.getCurrentScreen() == profile);
        press(-5);
        press(-7);
        EmulatedPhone.waitFor("the message again", () -> GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel.tweetMenu);

        // delete it, yes
        press(-2);
        press(-5);
        waitForPopup(canvas, 225);
        press(-5);
        EmulatedPhone.waitFor("the list", () -> GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel
                && canvas.directMessagesPanel.getTweets().size() == 2);
        assertEquals(2, messagesTo("demo"));
    }

    /** Moves the home list's focus down to a tweet by the given author. */
    static void focusHomeTweetBy(String author) throws Exception {
        for (int i = 0; i < 20 && !author.equals(canvas.homePanel.getCurrentView().getTweet().screenName); i++) {
            press(-2);
        }
        assertEquals(author, canvas.homePanel.getCurrentView().getTweet().screenName);
    }

    /** Opens the soft-key menu and takes its item with the given id. */
    static void menu(int id) throws Exception {
        Object menu = field(TwitterCanvas.class, phone.canvas(), "softKeys");
        java.lang.reflect.Method selected = menu.getClass().getSuperclass().getMethod("getSelectedId");
        press(-6);
        for (int i = 0; i < 6 && ((Integer) selected.invoke(menu)).intValue() != id; i++) {
            press(-2);
        }
        assertEquals(id, ((Integer) selected.invoke(menu)).intValue());
        press(-5);
    }

    @Test
    @Order(2)
    void sendFromTheMenuOnlyBetweenMutualFollowers() throws Exception {
        tab(0);
        // erin does not follow demo
        focusHomeTweetBy("erin");
        menu(16);
        waitForPopup(canvas, 210);
        press(-5);
        // bob and demo follow each other
        focusHomeTweetBy("bob");
        menu(16);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == canvas.composer);
        press(-5);
        type("Lunch?");
        press(-2);
        press(-2);
        press(-5);
        waitForPopup(canvas, 227);
        assertEquals("Lunch?", phone.service.store().getMessages().get(phone.service.store().getMessages().size() - 1).text);
        press(-5);
    }

    @Test
    @Order(3)
    void deletingEveryMessageFromTheList() throws Exception {
        tab(5);
        int shown = canvas.directMessagesPanel.getTweets().size();
        assertEquals(messagesTo("demo"), shown);
        for (int left = shown - 1; left >= 0; left--) {
            press(-8);
            waitForPopup(canvas, 225);
            press(-5);
            final int n = left;
            EmulatedPhone.waitFor(n + " messages", () -> canvas.directMessagesPanel.getTweets().size() == n
                    && !canvas.hasPopup());
        }
        assertEquals(0, messagesTo("demo"));
        assertTrue(GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel);
    }

    static java.util.Vector<?> results() {
        return (java.util.Vector<?>) field(unnamed.SearchResultsScreen.class, canvas.listsPanel.tweetList, "results");
    }

    /** Moves the search tab's focus with the up key to the item held in the named field. */
    static void focusSearch(String name) throws Exception {
        Object item = field(unnamed.SearchScreen.class, canvas.listsPanel, name);
        for (int i = 0; i < 6 && canvas.listsPanel.getFocusedItem() != item; i++) {
            press(-1);
        }
        for (int i = 0; i < 6 && canvas.listsPanel.getFocusedItem() != item; i++) {
            press(-2);
        }
        assertTrue(canvas.listsPanel.getFocusedItem() == item);
    }

    /** Types the query into the search field and presses the search button. */
    static void search(String query) throws Exception {
        focusSearch("searchField");
        press(-5);
        type(query);
        focusSearch("toolbar");
        press(-5);
    }

    static String profileShown() throws Exception {
        EmulatedPhone.waitFor("the profile", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getTextView());
        return ((User) field(UserProfileScreen.class, TwitterCanvas.getTextView(), "user")).screenName;
    }

    @Test
    @Order(4)
    void searchTweetsAndPeople() throws Exception {
        tab(2);
        unnamed.SearchResultsScreen results = canvas.listsPanel.tweetList;
        search("#fika");
        EmulatedPhone.waitFor("the tweets", () -> GameLoopCanvas.getCurrentScreen() == results);
        assertEquals(4, results().size());
        press(-5);
        EmulatedPhone.waitFor("the tweet", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        press(-7);
        EmulatedPhone.waitFor("the results again", () -> GameLoopCanvas.getCurrentScreen() == results);
        press(-7);
        EmulatedPhone.waitFor("the search tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.listsPanel);

        // people, 120 fans: 20 a page
        focusSearch("searchTab");
        press(-5);
        search("fan");
        EmulatedPhone.waitFor("the people", () -> GameLoopCanvas.getCurrentScreen() == results);
        assertEquals("fan1", ((Tweet) results().elementAt(0)).screenName);
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        press(-5);
        EmulatedPhone.waitFor("page 2", () -> !canvas.hasPopup() && results().size() > 0
                && "fan21".equals(((Tweet) results().elementAt(0)).screenName));
        press(-2);
        press(-5);
        assertEquals("fan21", profileShown());
        press(-7);
        EmulatedPhone.waitFor("the people again", () -> GameLoopCanvas.getCurrentScreen() == results);
        press(-7);
        EmulatedPhone.waitFor("the search tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.listsPanel);
    }

    /** On tab 1, moves the menu's focus to the button at index i and presses select. */
    static void sourceMenu(int i) throws Exception {
        tab(1);
        unnamed.ScrollableItemList list = (unnamed.ScrollableItemList) field(unnamed.MenuScreen.class,
                canvas.searchPanel, "itemList");
        for (int n = 0; n < 5 && list.getSelectedIndex() > i; n++) {
            press(-1);
        }
        for (int n = 0; n < 5 && list.getSelectedIndex() < i; n++) {
            press(-2);
        }
        assertEquals(i, list.getSelectedIndex());
        press(-5);
    }

    /** Waits for the home tab to show tweets that all contain the text. */
    static void homeShows(String text) throws Exception {
        EmulatedPhone.waitFor("home tweets with " + text, () -> {
            if (GameLoopCanvas.getCurrentScreen() != canvas.homePanel || Twitter2.getInstance().updating
                    || canvas.homePanel.getCurrentView() == null) {
                return false;
            }
            for (Object t : Twitter2.getInstance().tweets) {
                if (((Tweet) t).text.toLowerCase().indexOf(text) < 0) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    @Order(5)
    void pickATrendForHome() throws Exception {
        sourceMenu(3);
        Object trends = field(unnamed.MenuScreen.class, canvas.searchPanel, "accountScreen");
        EmulatedPhone.waitFor("the trends", () -> GameLoopCanvas.getCurrentScreen() == trends);
        java.util.Vector<?> list = (java.util.Vector<?>) field(unnamed.TrendsScreen.class, trends, "trends");
        assertEquals("#fika", ((unnamed.Trend) list.elementAt(0)).name);
        press(-5);
        homeShows("#fika");
        assertEquals(2, Twitter2.getStaticData().timelineType);
        assertEquals("#fika", Twitter2.getStaticData().searchText);
    }

    @Test
    @Order(6)
    void savedSearchesCreateListPickDelete() throws Exception {
        // create: the search text with its "save" box ticked
        sourceMenu(4);
        Object edit = field(unnamed.MenuScreen.class, canvas.searchPanel, "composeScreen");
        EmulatedPhone.waitFor("the search text", () -> GameLoopCanvas.getCurrentScreen() == edit);
        press(-5);
        type("ferry");
        press(-2);
        press(-2);
        press(-5);
        press(-1);
        press(-5);
        homeShows("ferry");
        EmulatedPhone.waitFor("the saved search", () -> phone.service.store().getSavedSearches().size() == 3);

        // list: the newest first
        sourceMenu(4);
        EmulatedPhone.waitFor("the search text", () -> GameLoopCanvas.getCurrentScreen() == edit);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        Object saved = field(unnamed.ProfileEditScreen.class, edit, "oauthFlow");
        EmulatedPhone.waitFor("the saved searches", () -> GameLoopCanvas.getCurrentScreen() == saved);
        java.util.Vector<?> list = (java.util.Vector<?>) field(unnamed.SavedSearchesScreen.class, saved, "searches");
        assertEquals(3, list.size());

        // delete the newest with the left soft key, pick the next
        press(-6);
        EmulatedPhone.waitFor("the deletion", () -> phone.service.store().getSavedSearches().size() == 2);
        assertEquals(2, list.size());
        press(-5);
        homeShows("harbour");
        assertEquals(3, Twitter2.getStaticData().timelineType);
    }

    @Test
    @Order(7)
    void searchWithNothingToFind() throws Exception {
        tab(2);
        unnamed.SearchResultsScreen results = canvas.listsPanel.tweetList;
        // people (still switched on): nobody
        search("nobody here");
        waitForPopup(canvas, 273);
        press(-5);
        // tweets: an empty query sends nothing, an unknown word finds nothing
        focusSearch("timelineTab");
        press(-5);
        search("  ");
        Thread.sleep(300);
        assertEquals(-1, popup(canvas));
        assertTrue(GameLoopCanvas.getCurrentScreen() == canvas.listsPanel);
        search("nobody here");
        waitForPopup(canvas, 103);
        press(-5);
        // nearby, 10 km around the phone's cell in Lund: the Lund tweets only
        focusSearch("searchField");
        press(-5);
        type("");
        focusSearch("favouritesItem");
        press(-5);
        Object radius = canvas.searchPanel.timelineScreen;
        EmulatedPhone.waitFor("the radius", () -> GameLoopCanvas.getCurrentScreen() == radius);
        press(-2);
        press(-2);
        press(-5);
        EmulatedPhone.waitFor("the search tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.listsPanel);
        focusSearch("toolbar");
        press(-5);
        EmulatedPhone.waitFor("the tweets near", () -> GameLoopCanvas.getCurrentScreen() == results);
        assertEquals(8, results().size());
        press(-7);
        EmulatedPhone.waitFor("the search tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.listsPanel);
    }

    @Test
    @Order(8)
    void deletingEverySavedSearch() throws Exception {
        sourceMenu(4);
        Object edit = field(unnamed.MenuScreen.class, canvas.searchPanel, "composeScreen");
        EmulatedPhone.waitFor("the search text", () -> GameLoopCanvas.getCurrentScreen() == edit);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        Object saved = field(unnamed.ProfileEditScreen.class, edit, "oauthFlow");
        EmulatedPhone.waitFor("the saved searches", () -> GameLoopCanvas.getCurrentScreen() == saved);
        for (int left = phone.service.store().getSavedSearches().size() - 1; left >= 0; left--) {
            press(-8);
            final int n = left;
            EmulatedPhone.waitFor(n + " saved searches", () -> phone.service.store().getSavedSearches().size() == n);
        }
        EmulatedPhone.waitFor("the search text", () -> GameLoopCanvas.getCurrentScreen() == edit);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        waitForPopup(canvas, 103);
        press(-5);
        press(-7);
        EmulatedPhone.waitFor("tab 1", () -> GameLoopCanvas.getCurrentScreen() == canvas.searchPanel);
    }
}
