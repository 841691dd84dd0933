package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Store;
import unnamed.GameLoopCanvas;
import unnamed.MenuScreen;
import unnamed.ScrollableItemList;
import unnamed.SearchResultsScreen;
import unnamed.SearchScreen;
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
        shown(canvas.settingsPanel);
        Twitter2.getAPI().login("demo", "demo123", false, canvas.settingsPanel);
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the home tab", () -> GameLoopCanvas.getCurrentScreen() == canvas.homePanel
                && EmulatedPhone.homeListArrived());
    }

    /** Presses the keys one by one, each handled by the display's event queue before the next. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            phone.key(code);
            CountDownLatch handled = new CountDownLatch(1);
            GameLoopCanvas.getDisplay().callSerially(handled::countDown);
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        }
    }

    static void shown(Object screen) throws Exception {
        EmulatedPhone.waitFor("screen " + screen, () -> GameLoopCanvas.getCurrentScreen() == screen);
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

    /** Slides to tab n with the right key, as the user does. */
    static void tab(int n) throws Exception {
        for (int i = 0; i < 7 && canvas.getTabIndex() != n; i++) {
            press(-4);
        }
        shown(((unnamed.Screen[]) field(TwitterCanvas.class, canvas, "tabs"))[n]);
    }

    /** The string id of the popup over the canvas, or -1. */
    static int popup() {
        Object popup = field(TwitterCanvas.class, canvas, "popup");
        return popup == null ? -1 : ((Integer) field(unnamed.WrappedTextItem.class, popup, "textId")).intValue();
    }

    static void waitForPopup(int id) throws Exception {
        EmulatedPhone.waitFor("popup " + id, () -> popup() == id);
    }

    /** Types into the native text box (the harness's helper) and waits for the canvas to be back. */
    static void type(String text) throws Exception {
        phone.type(text);
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == canvas);
    }

    /** In the composer: types the text, goes down past the location box to OK, and sends. */
    static void sendMessage(String text) throws Exception {
        shown(canvas.composer);
        press(-5);
        type(text);
        press(-2, -2, -5);
        waitForPopup(227);
    }

    static int messagesTo(String who) {
        int n = 0;
        for (Store.Message m : phone.service.store().getMessages()) {
            n += m.recipient.equals(who) ? 1 : 0;
        }
        return n;
    }

    static String profileShown() throws Exception {
        shown(TwitterCanvas.getTextView());
        return ((User) field(UserProfileScreen.class, TwitterCanvas.getTextView(), "user")).screenName;
    }

    @Test
    @Order(1)
    void directMessagesListOpenReplyDelete() throws Exception {
        tab(5);
        EmulatedPhone.waitFor("the messages", () -> canvas.directMessagesPanel.getTweets() != null
                && canvas.directMessagesPanel.getTweets().size() == 3 && !Boolean.TRUE.equals(
                field(unnamed.TimelineScreen2.class, canvas.directMessagesPanel, "showingLoading")));
        assertEquals("carol", ((Tweet) canvas.directMessagesPanel.getTweets().elementAt(0)).screenName);
        press(-5);
        Object dialog = canvas.directMessagesPanel.tweetMenu;
        shown(dialog);

        // answer by direct message
        int toCarol = messagesTo("carol");
        press(-2, -5);
        sendMessage("See you on Friday");
        assertEquals(toCarol + 1, messagesTo("carol"));
        shown(dialog);
        press(-5);

        // the sender's profile (they follow each other): a message from there too, and back
        press(-2, -5);
        assertEquals("carol", profileShown());
        UserProfileScreen profile = TwitterCanvas.getTextView();
        Object dm = field(UserProfileScreen.class, profile, "profileCommand");
        ScrollableItemList buttons = (ScrollableItemList) field(UserProfileScreen.class, profile, "panel");
        for (int i = 0; i < 8 && buttons.getFocusedItem() != dm; i++) {
            press(-2);
        }
        press(-5);
        sendMessage("Same here");
        assertEquals(toCarol + 2, messagesTo("carol"));
        shown(profile);
        press(-5, -7);
        shown(dialog);

        // delete it, yes
        press(-2, -5);
        waitForPopup(225);
        press(-5);
        EmulatedPhone.waitFor("the list", () -> GameLoopCanvas.getCurrentScreen() == canvas.directMessagesPanel
                && canvas.directMessagesPanel.getTweets().size() == 2);
        assertEquals(2, messagesTo("demo"));
    }

    /** Moves the home list's focus down to a tweet by the author, then takes the menu's message item. */
    static void messageFromHome(String author) throws Exception {
        for (int i = 0; i < 20 && !author.equals(canvas.homePanel.getCurrentView().getTweet().screenName); i++) {
            press(-2);
        }
        assertEquals(author, canvas.homePanel.getCurrentView().getTweet().screenName);
        Object menu = field(TwitterCanvas.class, canvas, "softKeys");
        java.lang.reflect.Method selected = menu.getClass().getSuperclass().getMethod("getSelectedId");
        press(-6);
        for (int i = 0; i < 6 && ((Integer) selected.invoke(menu)).intValue() != 16; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    @Order(2)
    void sendFromTheMenuOnlyBetweenMutualFollowers() throws Exception {
        tab(0);
        messageFromHome("erin"); // erin does not follow demo
        waitForPopup(210);
        press(-5);
        messageFromHome("bob");
        sendMessage("Lunch?");
        Store.Message last = phone.service.store().getMessages().get(phone.service.store().getMessages().size() - 1);
        assertEquals("bob Lunch?", last.recipient + " " + last.text);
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
            waitForPopup(225);
            press(-5);
            final int n = left;
            EmulatedPhone.waitFor(n + " messages", () -> canvas.directMessagesPanel.getTweets().size() == n
                    && !canvas.hasPopup());
        }
        assertEquals(0, messagesTo("demo"));
        shown(canvas.directMessagesPanel);
    }

    static Vector<?> results() {
        return (Vector<?>) field(SearchResultsScreen.class, canvas.listsPanel.tweetList, "results");
    }

    /** Moves the search tab's focus up, then down, to the item held in the named field. */
    static void focusSearch(String name) throws Exception {
        Object item = field(SearchScreen.class, canvas.listsPanel, name);
        for (int i = 0; i < 12 && canvas.listsPanel.getFocusedItem() != item; i++) {
            press(i < 6 ? -1 : -2);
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

    @Test
    @Order(4)
    void searchTweetsAndPeople() throws Exception {
        tab(2);
        SearchResultsScreen results = canvas.listsPanel.tweetList;
        search("#fika");
        shown(results);
        assertEquals(4, results().size());
        press(-5);
        shown(TwitterCanvas.getMessageView());
        press(-7);
        shown(results);
        press(-7);
        shown(canvas.listsPanel);

        // people, 120 fans: 20 a page
        focusSearch("searchTab");
        press(-5);
        search("fan");
        shown(results);
        assertEquals("fan1", ((Tweet) results().elementAt(0)).screenName);
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        press(-5);
        EmulatedPhone.waitFor("page 2", () -> !canvas.hasPopup() && results().size() > 0
                && "fan21".equals(((Tweet) results().elementAt(0)).screenName));
        press(-2, -5);
        assertEquals("fan21", profileShown());
        press(-7);
        shown(results);
        press(-7);
        shown(canvas.listsPanel);
    }

    /** On tab 1, moves the menu's focus to the button at index i and presses select. */
    static void sourceMenu(int i) throws Exception {
        tab(1);
        ScrollableItemList list = (ScrollableItemList) field(MenuScreen.class, canvas.searchPanel, "itemList");
        for (int n = 0; n < 10 && list.getSelectedIndex() != i; n++) {
            press(list.getSelectedIndex() > i ? -1 : -2);
        }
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
        Object trends = field(MenuScreen.class, canvas.searchPanel, "accountScreen");
        shown(trends);
        Vector<?> list = (Vector<?>) field(unnamed.TrendsScreen.class, trends, "trends");
        assertEquals("#fika", ((unnamed.Trend) list.elementAt(0)).name);
        press(-5);
        homeShows("#fika");
        assertEquals(2, Twitter2.getStaticData().timelineType);
        assertEquals("#fika", Twitter2.getStaticData().searchText);
    }

    /** Tab 1's search text screen, and from it the saved searches. */
    static Object openSavedSearches() throws Exception {
        sourceMenu(4);
        Object edit = field(MenuScreen.class, canvas.searchPanel, "composeScreen");
        shown(edit);
        press(-2, -2, -2, -5);
        Object saved = field(unnamed.ProfileEditScreen.class, edit, "oauthFlow");
        shown(saved);
        return saved;
    }

    @Test
    @Order(6)
    void savedSearchesCreateListPickDelete() throws Exception {
        // create: the search text with its "save" box ticked
        sourceMenu(4);
        shown(field(MenuScreen.class, canvas.searchPanel, "composeScreen"));
        press(-5);
        type("ferry");
        press(-2, -2, -5, -1, -5);
        homeShows("ferry");
        EmulatedPhone.waitFor("the saved search", () -> phone.service.store().getSavedSearches().size() == 3);

        // list, newest first; delete it with the left soft key, pick the next
        Object saved = openSavedSearches();
        Vector<?> list = (Vector<?>) field(unnamed.SavedSearchesScreen.class, saved, "searches");
        assertEquals(3, list.size());
        press(-6);
        EmulatedPhone.waitFor("the deletion", () -> phone.service.store().getSavedSearches().size() == 2);
        assertEquals(2, list.size());
        press(-5);
        homeShows("harbour");
        assertEquals(3, Twitter2.getStaticData().timelineType);
    }

    @Test
    @Order(7)
    void searchMistakesNothingFoundAndNearby() throws Exception {
        tab(2);
        SearchResultsScreen results = canvas.listsPanel.tweetList;
        // people (still switched on): nobody
        search("nobody here");
        waitForPopup(273);
        press(-5);
        // tweets: an empty query sends nothing, an unknown word finds nothing
        focusSearch("timelineTab");
        press(-5);
        search("  ");
        Thread.sleep(300);
        assertEquals(-1, popup());
        shown(canvas.listsPanel);
        search("nobody here");
        waitForPopup(103);
        press(-5);
        // nearby, 10 km around the phone's cell in Lund: the Lund tweets only
        focusSearch("searchField");
        press(-5);
        type("");
        focusSearch("favouritesItem");
        press(-5);
        shown(canvas.searchPanel.timelineScreen);
        press(-2, -2, -5);
        shown(canvas.listsPanel);
        focusSearch("toolbar");
        press(-5);
        shown(results);
        assertEquals(8, results().size());
        press(-7);
        shown(canvas.listsPanel);
    }

    @Test
    @Order(8)
    void deletingEverySavedSearch() throws Exception {
        openSavedSearches();
        for (int left = phone.service.store().getSavedSearches().size() - 1; left >= 0; left--) {
            press(-8);
            final int n = left;
            EmulatedPhone.waitFor(n + " saved searches", () -> phone.service.store().getSavedSearches().size() == n);
        }
        Object edit = field(MenuScreen.class, canvas.searchPanel, "composeScreen");
        shown(edit);
        press(-2, -2, -2, -5);
        waitForPopup(103);
        press(-5, -7);
        shown(canvas.searchPanel);
    }
}
