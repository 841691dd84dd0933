package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import unnamed.GameLoopCanvas;
import unnamed.LabelItem;
import unnamed.MessageItem;
import unnamed.Screen;
import unnamed.ScrollableItemList;
import unnamed.TrendsScreen;
import unnamed.TweetItem2;

class TimelineTest {
    static final int RIGHT = -4, FIRE = -5, BACK = -7;

    /** Signs in with the seeded account as the sign-in screen does; the home tab loads behind the widget. */
    private static EmulatedPhone signedInOnStandby() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        EmulatedPhone.waitFor("the sign-in screen", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);
        Twitter2.getAPI().login("demo", "demo123", false, phone.canvas().settingsPanel);
        waitForHome(phone);
        return phone;
    }

    /** Signed in, with the canvas opened by the widget's home command. */
    private static EmulatedPhone signedIn() throws Exception {
        EmulatedPhone phone = signedInOnStandby();
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        return phone;
    }

    private static void waitForHome(EmulatedPhone phone) throws InterruptedException {
        EmulatedPhone.waitFor("the home timeline", () -> !phone.canvas().homePanel.busy
                && !Twitter2.getInstance().updating && GameLoopCanvas.getCurrentScreen() == phone.canvas().homePanel);
    }

    private static ScrollableItemList list(Screen screen) {
        return (ScrollableItemList) screen.getFocusedItem();
    }

    /** Whether the screen's list holds this many entries (tweets and page buttons). */
    private static boolean shows(Screen screen, int entries) {
        return list(screen) != null && list(screen).getItemCount() == entries;
    }

    /** The tweets a screen's list shows, in order. */
    private static String shown(Screen screen) {
        ScrollableItemList list = list(screen);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) {
            Tweet t = tweetOf(list.getItem(i));
            if (t != null) {
                b.append(t.id).append(' ');
            }
        }
        return b.toString().trim();
    }

    private static Tweet tweetOf(LabelItem item) {
        return item instanceof TweetItem2 ? ((TweetItem2) item).getTweet()
                : item instanceof MessageItem ? ((MessageItem) item).getMessage() : null;
    }

    /** The tweet the detail view shows. */
    private static Tweet detail() {
        return tweetOf(((ScrollableItemList) TwitterCanvas.getMessageView().getFocusedItem()).getItem(0));
    }

    private static void showsDetailOf(String id) throws InterruptedException {
        EmulatedPhone.waitFor("the tweet detail", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        assertEquals(id, detail().id);
    }

    @Test
    void homeTimelinePagesAndOpensATweet() throws Exception {
        EmulatedPhone phone = signedIn();
        assertEquals("117 116 115 114 112 111 109 107 106 105 103 102 101", shown(phone.canvas().homePanel));
        phone.key(FIRE);
        showsDetailOf("117");
        phone.key(BACK);
        waitForHome(phone);
        // The next page is empty: the page steps back, the list stays, and the next button goes
        // with focus on the last tweet.
        phone.canvas().homePanel.handleCommand(31, 0);
        waitForHome(phone);
        assertEquals(0, phone.canvas().homePanel.pageIndex);
        assertEquals(13, phone.canvas().homePanel.getTotal());
        phone.key(FIRE);
        showsDetailOf("101");
    }

    /** The statuses that the program reads from this URL, as it reads a timeline. */
    private static Vector read(String url) throws Exception {
        StatusListParser parser = new StatusListParser();
        String[] result = new String[1];
        new MonitorThread(Twitter2.getAPI(), url, 1, false, false, (id, response) -> result[0] = response, parser);
        EmulatedPhone.waitFor("the statuses", () -> result[0] != null);
        return parser.takeStatuses();
    }

    @Test
    void aCharacterThatAReadCutsArrivesWhole() throws Exception {
        EmulatedPhone.start("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<statuses type=\"array\">\n<status>\n<id>7</id>\n<text>";
        char[] filler = new char[1023 - head.length()];
        Arrays.fill(filler, ' ');
        // the euro sign's three bytes start at 1023, so the first read of 1024 bytes cuts it
        Vector statuses = read(EmulatedPhone.serve((head + new String(filler) + "\u20ac 30 f\u00f6r en fika</text>\n"
                + "<favorited>false</favorited>\n</status>\n</statuses>\n").getBytes("UTF-8")));
        assertEquals("\u20ac 30 f\u00f6r en fika", ((Tweet) statuses.elementAt(0)).text.trim());
    }

    /** Goes to the source tab and presses one of its buttons. */
    private static void choose(EmulatedPhone phone, int button) throws InterruptedException {
        phone.key(RIGHT);
        EmulatedPhone.waitFor("the source tab", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().searchPanel);
        phone.canvas().searchPanel.handleCommand(button, 0);
    }

    @Test
    void sourceMenuChangesWhatHomeLoads() throws Exception {
        EmulatedPhone phone = signedIn();
        // Public: every readable tweet, without sign-in.
        choose(phone, 4);
        waitForHome(phone);
        assertEquals(4, Twitter2.getStaticData().timelineType);
        assertEquals("117 116 115 114 113 111 110 109 108 107 106 105 104 102 101", shown(phone.canvas().homePanel));
        // Nearby, 5 km around the phone's cell in Lund.
        choose(phone, 1);
        phone.canvas().searchPanel.timelineScreen.handleCommand(5, 0);
        waitForHome(phone);
        assertEquals(1, Twitter2.getStaticData().timelineType);
        assertEquals("117 116 114 111 107 106 105 101", shown(phone.canvas().homePanel));
        // A search text, typed into the native text box.
        choose(phone, 3);
        GameLoopCanvas.getCurrentScreen().handleCommand(39, 0);
        phone.type("harbour");
        GameLoopCanvas.getCurrentScreen().handleCommand(41, 0);
        waitForHome(phone);
        assertEquals(3, Twitter2.getStaticData().timelineType);
        assertEquals("115 110 109", shown(phone.canvas().homePanel));
        // The first trend.
        choose(phone, 2);
        EmulatedPhone.waitFor("the trends", () -> GameLoopCanvas.getCurrentScreen() instanceof TrendsScreen);
        phone.key(FIRE);
        waitForHome(phone);
        assertEquals(2, Twitter2.getStaticData().timelineType);
        assertEquals("#fika", Twitter2.getStaticData().searchText);
        assertEquals("114 109 107 101", shown(phone.canvas().homePanel));
        // The choice is stored for the next start.
        Twitter2.getStaticData().timelineType = 0;
        Twitter2.getStaticData().searchText = "";
        Twitter2.loadSettings();
        assertEquals(2, Twitter2.getStaticData().timelineType);
        assertEquals("#fika", Twitter2.getStaticData().searchText);
    }

    @Test
    void mentionsTabListsTweetsNamingTheUser() throws Exception {
        EmulatedPhone phone = signedIn();
        for (int i = 0; i < 3; i++) {
            phone.key(RIGHT);
        }
        EmulatedPhone.waitFor("the mentions", () -> shows(phone.canvas().profilePanel, 4));
        assertEquals("117 111 107", shown(phone.canvas().profilePanel));
        // The next page is empty: the list stays and its next button goes, focus on the last tweet.
        phone.canvas().profilePanel.handleCommand(31, 0);
        EmulatedPhone.waitFor("the next button to go", () -> shows(phone.canvas().profilePanel, 3));
        phone.key(FIRE);
        showsDetailOf("107");
    }

    @Test
    void favouritesTabListsTheFavourites() throws Exception {
        EmulatedPhone phone = signedIn();
        for (int i = 0; i < 4; i++) {
            phone.key(RIGHT);
        }
        EmulatedPhone.waitFor("the favourites", () -> shows(phone.canvas().messagesPanel, 2));
        assertEquals("114 101", shown(phone.canvas().messagesPanel));
        phone.key(FIRE);
        showsDetailOf("114");

        // a tap on the tab bar's right end, past the seventh tab's 31 pixels, picks the last tab
        phone.display().getDisplay().callSerially(() -> phone.canvas().pointerPressed(239, 0));
        phone.settle();
        assertEquals(6, phone.canvas().getTabIndex());
    }

    @Test
    void authorsTweetsOpenFromATweetsProfileAndPage() throws Exception {
        EmulatedPhone phone = signedIn();
        for (int i = 1; i <= 19; i++) { // demo then has 21 tweets: two pages
            Twitter2.getAPI().sendTweet("Note " + i, phone.canvas());
            Thread.sleep(20);
        }
        EmulatedPhone.waitFor("the tweets", () -> phone.service.store().getTweets().size() == 17 + 19); // seeded + posted
        phone.canvas().homePanel.handleCommand(32, 0); // on the first page: reload it
        waitForHome(phone);
        phone.key(FIRE);
        showsDetailOf("" + phone.service.store().getTweets().get(0).id);
        TwitterCanvas.getMessageView().handleCommand(20, 0);
        EmulatedPhone.waitFor("demo's profile", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getTextView());
        TwitterCanvas.getTextView().handleCommand(23, 0);
        EmulatedPhone.waitFor("demo's tweets", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getTweetView());
        assertTrue(shows(TwitterCanvas.getTweetView(), 21)); // 20 tweets and the next button
        TwitterCanvas.getTweetView().handleCommand(31, 0);
        EmulatedPhone.waitFor("the second page", () -> shows(TwitterCanvas.getTweetView(), 2));
        assertEquals("106", shown(TwitterCanvas.getTweetView())); // after the previous button
    }

    @Test
    void linkInATweetOpensInTheBrowser() throws Exception {
        EmulatedPhone phone = signedIn();
        Twitter2.getAPI().sendTweet("Photos at www.lund.example.com", phone.canvas());
        EmulatedPhone.waitFor("the tweet", () -> phone.service.store().getTweets().get(0).text.startsWith("Photos"));
        phone.canvas().homePanel.handleCommand(32, 0);
        waitForHome(phone);
        phone.key(FIRE);
        showsDetailOf("" + phone.service.store().getTweets().get(0).id);
        phone.key(FIRE);
        EmulatedPhone.waitFor("the browser", () -> phone.platformRequests.size() > 0);
        assertEquals("http://www.lund.example.com", phone.platformRequests.get(0));
    }

    @Test
    void widgetRefreshesHomeAtTheChosenInterval() throws Exception {
        EmulatedPhone phone = signedInOnStandby();
        long due = Twitter2.getInstance().idleitem.nextRefreshTime - System.currentTimeMillis();
        assertTrue(due > 14 * 60000L && due <= 15 * 60000L, "DefaultRefreshInterval is 15 minutes");
        Twitter2.getAPI().sendTweet("Back from the harbour", phone.canvas());
        EmulatedPhone.waitFor("the tweet", () -> phone.service.store().getTweets().get(0).text.startsWith("Back"));
        Twitter2.getInstance().idleitem.nextRefreshTime = System.currentTimeMillis(); // the 15 minutes have passed
        EmulatedPhone.waitFor("the refreshed home timeline", () -> !Twitter2.getInstance().tweets.isEmpty()
                && ((Tweet) Twitter2.getInstance().tweets.elementAt(0)).text.startsWith("Back"));
    }
}
