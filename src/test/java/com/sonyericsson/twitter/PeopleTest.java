package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import standin.Store;
import unnamed.GameLoopCanvas;
import unnamed.ScrollableItemList;
import unnamed.Screen;
import unnamed.UserProfileScreen;

/** Jobs: a profile, follow and unfollow, block and unblock, friends and followers. */
class PeopleTest {

    /** Starts the program and signs in as demo the way the sign-in screen does; the home tab shows. */
    private static EmulatedPhone signedIn() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        EmulatedPhone.waitFor("the sign-in screen", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);
        Twitter2.getAPI().login("demo", "demo123", false, phone.canvas().settingsPanel);
        EmulatedPhone.waitFor("the home timeline", () -> phone.canvas().homePanel.getCurrentView() != null
                && EmulatedPhone.homeListArrived());
        Twitter2.showCanvas();
        return phone;
    }

    /** Waits until the screen is shown and, for the profile, loaded. */
    private static void shown(Screen screen) throws InterruptedException {
        EmulatedPhone.waitFor("screen " + screen, () -> GameLoopCanvas.getCurrentScreen() == screen
                && (screen != TwitterCanvas.getTextView() || TwitterCanvas.getTextView().isLoaded())
                && (screen != TwitterCanvas.getUserView() || TwitterCanvas.getUserView().isLoaded()));
    }

    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static User profileUser() throws Exception {
        return (User) field(TwitterCanvas.getTextView(), "user");
    }

    /** The command ids of the rows of a screen's list, top to bottom. */
    private static String rows(Screen screen, String list) throws Exception {
        ScrollableItemList items = (ScrollableItemList) field(screen, list);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.getItemCount(); i++) {
            b.append(i == 0 ? "" : " ").append(items.getItem(i).getId());
        }
        return b.toString();
    }

    /** The text of the popup shown, e.g. the result of a follow. */
    private static String popupText(EmulatedPhone phone) {
        Object popup = field(phone.canvas(), "popup");
        return popup == null ? null : String.join(" ", (String[]) field(popup, "lines"));
    }

    private static void press(EmulatedPhone phone, int downs) {
        for (int i = 0; i < downs; i++) {
            phone.key(-2);
        }
        phone.key(-5);
    }

    /** Opens the own profile from the settings tab ("My profile"). */
    private static UserProfileScreen ownProfile(EmulatedPhone phone) throws Exception {
        phone.key(-3); // the settings tab
        press(phone, 0); // "My profile"
        UserProfileScreen profile = TwitterCanvas.getTextView();
        shown(profile);
        return profile;
    }

    /** The screen names in the rows of the people list shown. */
    private static String people() {
        ScrollableItemList items = (ScrollableItemList) field(TwitterCanvas.getUserView(), "itemList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.getItemCount(); i++) {
            Object name = items.getItem(i).getId() == 33 ? field(items.getItem(i), "screenName") : null;
            b.append(i == 0 ? "" : " ").append(name == null ? "[" + items.getItem(i).getId() + "]" : name);
        }
        return b.toString();
    }

    @Test
    void profileFromTweetDetailAndBack() throws Exception {
        EmulatedPhone phone = signedIn();
        phone.key(-5); // the newest tweet of home, by erin
        shown(TwitterCanvas.getMessageView());
        TwitterCanvas.getMessageView().handleCommand(20, Integer.MIN_VALUE); // "View profile"
        UserProfileScreen profile = TwitterCanvas.getTextView();
        shown(profile);
        User erin = profileUser();
        assertEquals("Erin Ek", erin.name);
        assertEquals("Lund", erin.location);
        assertEquals("1", erin.followersCount);
        // following, followers, tweets, unfollow (demo follows erin), block; no DM as erin does not follow back
        assertEquals("22 21 23 42 26", rows(profile, "panel"));

        phone.key(-7); // back
        shown(TwitterCanvas.getMessageView());
    }

    @Test
    void followAndUnfollowFromFollowersList() throws Exception {
        EmulatedPhone phone = signedIn();
        UserProfileScreen profile = ownProfile(phone);
        assertEquals("22 21 23", rows(profile, "panel")); // own profile: no follow or block
        press(phone, 1); // followers
        shown(TwitterCanvas.getUserView());
        press(phone, 3); // alice, bob, carol, frank
        shown(profile);
        assertEquals("frank", profileUser().screenName);
        assertEquals("22 21 23 25 26", rows(profile, "panel"));

        press(phone, 3); // follow
        Store store = phone.service.store();
        EmulatedPhone.waitFor("the follow", () -> store.getUser("demo").following.contains("frank"));
        EmulatedPhone.waitFor("the result", () -> "You are now following Frank Falk.".equals(popupText(phone)));
        assertEquals("22 21 23 42 26 16", rows(profile, "panel")); // mutual now: DM
        phone.key(-5);

        press(phone, 0); // unfollow, still focused
        EmulatedPhone.waitFor("the unfollow", () -> !store.getUser("demo").following.contains("frank"));
        EmulatedPhone.waitFor("the result", () -> "Frank Falk removed.".equals(popupText(phone)));
        assertEquals("22 21 23 25 26", rows(profile, "panel"));
    }

    @Test
    void blockAndUnblockAMutualFriend() throws Exception {
        EmulatedPhone phone = signedIn();
        UserProfileScreen profile = ownProfile(phone);
        press(phone, 0); // following
        shown(TwitterCanvas.getUserView());
        press(phone, 0); // alice
        shown(profile);
        assertEquals("22 21 23 42 26 16", rows(profile, "panel"));

        press(phone, 4); // block
        Store store = phone.service.store();
        EmulatedPhone.waitFor("the block", () -> store.getUser("demo").blocking.contains("alice"));
        EmulatedPhone.waitFor("the result", () -> "Alice Andersson blocked.".equals(popupText(phone)));
        // a block ends the follow both ways, and with it the direct message
        assertEquals("22 21 23 25 34", rows(profile, "panel"));
        assertFalse(store.getUser("alice").following.contains("demo"));
        phone.key(-5);

        press(phone, 0); // unblock, still focused
        EmulatedPhone.waitFor("the unblock", () -> !store.getUser("demo").blocking.contains("alice"));
        EmulatedPhone.waitFor("the result", () -> "Alice Andersson unblocked.".equals(popupText(phone)));
        assertEquals("22 21 23 25 26", rows(profile, "panel"));
    }

    @Test
    void friendsAndFollowersPageByCursor() throws Exception {
        EmulatedPhone phone = signedIn();
        UserProfileScreen profile = ownProfile(phone);
        press(phone, 0); // following
        shown(TwitterCanvas.getUserView());
        assertEquals("alice bob carol erin", people());
        phone.key(-7); // back to the profile
        shown(profile);

        press(phone, 1); // followers: alice, bob, carol, frank and fan1 to fan120, 100 a request
        shown(TwitterCanvas.getUserView());
        assertTrue(people().startsWith("alice bob carol frank fan1 "));
        assertTrue(people().endsWith("fan16 [31]"));
        for (int page = 1; page <= 5; page++) {
            TwitterCanvas.getUserView().handleCommand(31, Integer.MIN_VALUE); // next page
        }
        // the sixth page is the first of the second request, by its cursor
        // the list fills on the network thread, so the whole page is waited for
        EmulatedPhone.waitFor("the sixth page", () -> people().startsWith("[32] fan97 fan98 ") && people().endsWith("fan116 [31]"));
        TwitterCanvas.getUserView().handleCommand(31, Integer.MIN_VALUE);
        assertEquals("[32] fan117 fan118 fan119 fan120", people());
        TwitterCanvas.getUserView().handleCommand(32, Integer.MIN_VALUE);
        TwitterCanvas.getUserView().handleCommand(32, Integer.MIN_VALUE); // back into the first request
        EmulatedPhone.waitFor("the fifth page", () -> people().startsWith("[32] fan77 ") && people().endsWith("fan96 [31]"));
    }
}
