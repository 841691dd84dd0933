/*
 * Shows a user's profile: a header with the name, the avatar, the bio and the status count, above
 * a menu of following and followers counts and of follow, unfollow, block and send-message
 * actions. openUser clears the screen and starts two requests, one for the profile and, unless the
 * user is the local account, one for the follow flags. onResponse tells the replies apart by
 * request id, and the initialized flag and stored target flags let the profile and the flags
 * arrive in either order before the menu is built. onItemAction starts actions or list loads,
 * update switches to a list screen once it is loading, and onCancel undoes a list load.
 */
package unnamed;

import com.sonyericsson.twitter.IntCodes;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterUser;
import com.sonyericsson.twitter.UserParser;
import com.sonyericsson.twitter.WrappedText;

import javax.microedition.lcdui.Graphics;

// Class used for the information screen on a certain user

public final class UserScreen extends CountBar implements StateListener {

	private WrappedText nameLabel        = null;
	private WrappedText bioLabel         = null;
	private WrappedText statsLabel       = null;
	private ItemList2   menu             = null;
	private boolean     loaded           = false;
	/**
	 * Ids of the follow, block and unfollow action requests, kept so onResponse can match their
	 * replies; each stays -1 until its action is first chosen.
	 */
	private int         followCode       = -1;
	private int         blockCode        = -1;
	private int         unfollowCode     = -1;
	/**
	 * Id of the last menu entry chosen; update reads it to decide which list screen to show.
	 */
	private int         pendingAction    = -1;
	private TwitterUser user             = new TwitterUser();
	private UserParser  userParser;
	private MenuEntry   actionItem;
	/**
	 * Send-message entry, made once and reused across rebuilds, then added or removed as the
	 * mutual-follow state changes.
	 */
	private MenuEntry   followItem       = null;
	private boolean     timelinePending  = false;
	private boolean     friendsPending   = false;
	/**
	 * Id of the request started first in openUser; its reply falls through to the profile branch
	 * of onResponse.
	 */
	private int         followRequestId  = -1;
	private int         unfollowRequestId = -1;
	/**
	 * Set once the flags reply has been handled; until then a profile reply for another user is
	 * parsed but not shown.
	 */
	private boolean     initialized      = false;
	/**
	 * Flags held from a flags reply that arrived before the profile, copied into the user once it
	 * is parsed.
	 */
	private boolean     followedByTarget;
	private boolean     followingTarget;
	/**
	 * Static, so it is created once and shared by every instance.
	 */
	private static WrappedText hintLabel;

	public UserScreen(Navigator nav, Screen parent) {
		super(nav, null);
		initMenu();
		labelId = -1;
		userParser = new UserParser();
	}

	/**
	 * The bio header label is built only when no instance has built it yet.
	 */
	private synchronized boolean initMenu() {
		 menu = new ItemList2(this, 0, 10, 90, 210);
		 menu.setSpacing(2);
		 menu.setWrap(true);
		 if (hintLabel == null) {
			 hintLabel = new WrappedText(LocaleManager.getString(IntCodes.str_bio_header), 0, 0x00FFFFFF, 0, 16, 255, 1, false, false, false);
		 }
		 return true;
	}

	// Open user profile
	public final void openUser(String id, Screen parent) {
		// Clears everything left from the last user, so nothing from that profile shows while the
		// new one loads.
		menu.clearItems();
		actionItem = null;
		loaded = false;
		initialized = false;
		followingTarget = false;
		followedByTarget = false;
		// The user is null until a profile reply is parsed; onResponse checks this to know which
		// reply came first.
		user = null;
		followRequestId = Twitter.apiClient.requestFollowState(id, this);
		// The local account has no flags to fetch, so initialized stays false and the profile
		// branch proceeds on isSelf instead.
		if (!id.equals(Twitter.apiClient.getLocalScreenName())) {
			unfollowRequestId = Twitter.apiClient.requestUnfollowState(id, this);
		}
		((TwitterCanvas)display).showDialog(parent, followRequestId);
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final synchronized void onResponse(int requestId, String data) {
		// responses starting with 90 are errors
		if (data.startsWith("90")) {
			if (!data.endsWith("2")) {
				// show the error unless its code ends with 2
				((TwitterCanvas)display).showError(parent, data);
			}
			else {
				if (requestId == followRequestId) {
					Twitter.apiClient.cancelRequest(unfollowRequestId);
				}
			}
		}
		else if (requestId == followCode) {
			((TwitterCanvas)display).showFormPrompt(this, user.name, "$USER", IntCodes.str_followed);
			user.followedBy = true;
			actionItem.setAction(42, IntCodes.str_unfollow);
			if (user.following) {
				menu.addItem(followItem);
			}
		}
		else if (requestId == blockCode) {
			((TwitterCanvas)display).showFormPrompt(this, user.name, "$USER", IntCodes.str_blocked);
		}
		else if (requestId == unfollowCode) {
			((TwitterCanvas)display).showFormPrompt(this, user.name, "$USER", IntCodes.str_unfollowed);
			// Reverses the follow case: the entry returns to follow (id 25) and the send-message
			// entry is removed when it was shown.
			user.followedBy = false;
			actionItem.setAction(25, IntCodes.str_follow);
			if (user.following) {
				menu.removeItem(followItem);
			}
		}
		else if (requestId == unfollowRequestId) {
			// response carrying the <following>/<followed> flags
			if (user != null) {
				int index = 0;

				if ((index = data.indexOf("<target>")) != -1) {
					// Each flag is true only when the character right after the tag's closing ">"
					// is 't', e.g. "<following>true" gives true and "<following>false" gives
					// false.
					user.following = data.charAt(data.indexOf(">", data.indexOf("<following", index)) + 1) == 't';
					user.followedBy = data.charAt(data.indexOf(">", data.indexOf("<followed", index)) + 1) == 't';
				}
				// An empty name means the parse gave no usable profile, so nothing is rebuilt.
				if (user.name.length() > 0) {
					bioLabel = null;
					nameLabel = null;
					statsLabel = null;
					actionItem = null;
					// Old labels and entries are dropped and collected before the new ones are
					// built.
					menu.clearItems();
					System.gc();
					nameLabel = new WrappedText("@" + user.screenName, 549498, 0, 16777215, 16,210, 1,false, false, false);
					bioLabel = new WrappedText(user.bio, 549498, 0, 16777215, 16, 210, 1, false, false, false);
					String text;
					int nbrIndex;
					text = LocaleManager.getString(IntCodes.str_status_count);
					nbrIndex = text.indexOf("$NBR");
					// Replaces the four-character "$NBR" marker with the count, e.g. "$NBR tweets"
					// and count 12 give "12 tweets"; a template without the marker makes substring
					// throw.
					text = text.substring(0, nbrIndex) + user.statusCount + text.substring(nbrIndex + 4);
					statsLabel = new WrappedText(text, 0, 0, 16777215, 16, 255, 1, false, false, false);
					text = LocaleManager.getString(IntCodes.str_following_count);
					nbrIndex = text.indexOf("$NBR");
					text = text.substring(0, nbrIndex) + user.followingCount +  text.substring(nbrIndex + 4);
					// Entry order matters: refresh relabels items 0 and 1 as the following and
					// followers counts by position.
					MenuEntry item = new MenuEntry(null, 22, text, null, LocaleManager.mediumFont, null);
					menu.addItem(item);
					text = LocaleManager.getString(IntCodes.str_followers_count);
					nbrIndex = text.indexOf("$NBR");
					text = text.substring(0, nbrIndex) + user.followersCount + text.substring(nbrIndex + 4);
					item = new MenuEntry(null, 23, text, null, LocaleManager.mediumFont, null);
					menu.addItem(item);
					// Only another user's profile gets follow or unfollow, block and send message,
					// and send message only when both follow flags are true.
					if (!user.isSelf) {
						if (!user.followedBy) {
							actionItem = new MenuEntry(null, 25, IntCodes.str_follow, -1, LocaleManager.mediumFont, null);
							menu.addItem(actionItem);
						}
						else {
							actionItem = new MenuEntry(null, 42, IntCodes.str_unfollow, -1, LocaleManager.mediumFont, null);
							menu.addItem(actionItem);
						}
						item = new MenuEntry(null, 26, IntCodes.str_block, -1, LocaleManager.mediumFont, null);
						menu.addItem(item);
						if (followItem == null) {
							followItem = new MenuEntry(null, 16, IntCodes.str_send_message, -1, LocaleManager.mediumFont, null);
						}
						if (user.following && user.followedBy) {
							menu.addItem(followItem);
						}
					}

					// Starts fetching the avatar that paintBackground reads from the image cache
					// by screen name.
					Twitter.startPendingRequest(user.screenName, user.imageUrl, false);
					layoutItems();
					loaded = true;
				}
			}
			else {
				int index = 0;

				if ((index = data.indexOf("<target>")) != -1) {
					followingTarget = data.charAt(data.indexOf(">", data.indexOf("<following", index)) + 1) == 't';
					followedByTarget = data.charAt(data.indexOf(">", data.indexOf("<followed", index)) + 1) == 't';
				}
			}
			// Marks the flags as received, so a profile that arrives later is shown at once.
			initialized = true;
		}
		else {
			// Replies that match none of the ids above, including the one for followRequestId, are
			// parsed as a profile.
			user = userParser.parseUser(data);
			if (initialized || user.isSelf) {
				// Replaces the parsed flags with the stored ones; for the local account these stay
				// false from openUser.
				user.following = followingTarget;
				user.followedBy = followedByTarget;
				if (user.name.length() > 0) {
					bioLabel = null;
					nameLabel = null;
					statsLabel = null;
					actionItem = null;
					menu.clearItems();
					System.gc();
					nameLabel = new WrappedText("@" + user.screenName, 549498, 0, 16777215, 16,210, 1,false, false, false);
					bioLabel = new WrappedText(user.bio, 549498, 0, 16777215, 16, 210, 1, false, false, false);
					String text;
					int nbrIndex;
					text = LocaleManager.getString(IntCodes.str_status_count);
					nbrIndex = text.indexOf("$NBR");
					text = text.substring(0, nbrIndex) + user.statusCount + text.substring(nbrIndex + 4);
					statsLabel = new WrappedText(text, 0, 0, 16777215, 16, 255, 1, false, false, false);
					text = LocaleManager.getString(IntCodes.str_following_count);
					nbrIndex = text.indexOf("$NBR");
					text = text.substring(0, nbrIndex) + user.followingCount +  text.substring(nbrIndex + 4);
					MenuEntry item = new MenuEntry(null, 22, text, null, LocaleManager.mediumFont, null);
					menu.addItem(item);
					text = LocaleManager.getString(IntCodes.str_followers_count);
					nbrIndex = text.indexOf("$NBR");
					text = text.substring(0, nbrIndex) + user.followersCount + text.substring(nbrIndex + 4);
					item = new MenuEntry(null, 23, text, null, LocaleManager.mediumFont, null);
					menu.addItem(item);
					if (!user.isSelf) {
						if (!user.followedBy) {
							actionItem = new MenuEntry(null, 25, IntCodes.str_follow, -1, LocaleManager.mediumFont, null);
							menu.addItem(actionItem);
						}
						else {
							actionItem = new MenuEntry(null, 42, IntCodes.str_unfollow, -1, LocaleManager.mediumFont, null);
							menu.addItem(actionItem);
						}
						item = new MenuEntry(null, 26, IntCodes.str_block, -1, LocaleManager.mediumFont, null);
						menu.addItem(item);
						if (followItem == null) {
							followItem = new MenuEntry(null, 16, IntCodes.str_send_message, -1, LocaleManager.mediumFont, null);
						}
						if (user.following && user.followedBy) {
							menu.addItem(followItem);
						}
					}
					Twitter.startPendingRequest(user.screenName, user.imageUrl, false);
					layoutItems();
					loaded = true;
				}
			}
		}
	}

	/**
	 * Shows a user that is already loaded, with no request, using the same rebuild as onResponse.
	 */
	public final void showUser(TwitterUser _u) {
		this.user = _u;
		bioLabel = null;
		nameLabel = null;
		statsLabel = null;
		actionItem = null;
		menu.clearItems();
		System.gc();
		nameLabel = new WrappedText("@" + user.screenName, 549498, 0, 16777215, 16,210, 1,false, false, false);
		bioLabel = new WrappedText(user.bio, 549498, 0, 16777215, 16, 210, 1, false, false, false);
		String text;
		int nbrIndex;
		text = LocaleManager.getString(IntCodes.str_status_count);
		nbrIndex = text.indexOf("$NBR");
		text = text.substring(0, nbrIndex) + user.statusCount + text.substring(nbrIndex + 4);
		statsLabel = new WrappedText(text, 0, 0, 16777215, 16, 255, 1, false, false, false);
		text = LocaleManager.getString(IntCodes.str_following_count);
		nbrIndex = text.indexOf("$NBR");
		text = text.substring(0, nbrIndex) + user.followingCount +  text.substring(nbrIndex + 4);
		MenuEntry item = new MenuEntry(null, 22, text, null, LocaleManager.mediumFont, null);
		menu.addItem(item);
		text = LocaleManager.getString(IntCodes.str_followers_count);
		nbrIndex = text.indexOf("$NBR");
		text = text.substring(0, nbrIndex) + user.followersCount + text.substring(nbrIndex + 4);
		item = new MenuEntry(null, 23, text, null, LocaleManager.mediumFont, null);
		menu.addItem(item);
		if (!user.isSelf) {
			if (!user.followedBy) {
				actionItem = new MenuEntry(null, 25, IntCodes.str_follow, -1, LocaleManager.mediumFont, null);
				menu.addItem(actionItem);
			}
			else {
				actionItem = new MenuEntry(null, 42, IntCodes.str_unfollow, -1, LocaleManager.mediumFont, null);
				menu.addItem(actionItem);
			}
			item = new MenuEntry(null, 26, IntCodes.str_block, -1, LocaleManager.mediumFont, null);
			menu.addItem(item);
			if (followItem == null) {
				followItem = new MenuEntry(null, 16, IntCodes.str_send_message, -1, LocaleManager.mediumFont, null);
			}
			if (user.following && user.followedBy) {
				menu.addItem(followItem);
			}
		}
		Twitter.startPendingRequest(user.screenName, user.imageUrl, false);
		layoutItems();
		loaded = true;
	}

	/**
	 * The menu gets each key first; only keys it does not use go to the superclass.
	 */
	public final boolean handleKey(int keyCode) {
		if (!menu.handleKey(keyCode)) {
			return super.handleKey(keyCode);
		}
		return true;
	}

	public final boolean isKeyRepeatable(int keyCode) {
		return menu.isRepeatable();
	}

	public final boolean isKeyHeld(int keyCode) {
		return menu.isKeyHeld(keyCode);
	}

	/**
	 * Soft key 0 is cleared with -1; keys 1 and 2 get ids 11 and 13.
	 */
	public final void activate() {
		active = true;
		((TwitterCanvas)display).setSoftKeyItem(0, -1);
		((TwitterCanvas)display).setSoftKeyItem(1, 11);
		((TwitterCanvas)display).setSoftKeyItem(2, 13);
	}

	/**
	 * Needs a non-null user, so it must not run between openUser and the first parsed profile.
	 */
	protected final void paintBackground(Graphics g, int absX, int absY) {
		int nextY = 0;
		int avatarY;

		g.drawImage(Twitter.createGradient(width, height, 3, true, 224), absX, absY, 0);
		Twitter.drawBorder(g, absX, absY, width, height, false);
		nextY = originY + 10;
		g.setFont(LocaleManager.smallFont);
		g.setColor(0x004C64);
		g.drawString(user.name, originX + 70, nextY, 0);
		nextY += LocaleManager.smallFont.getHeight();
		avatarY = originY + 12;
		// The avatar sits at x 15 and its frame at x 12, one pixel higher, so the frame encloses
		// the image.
		g.drawImage(Twitter.getCachedImage(user.screenName), 15, avatarY, 0);
		g.drawImage(Twitter.avatarFrame, 12, avatarY - 1, 0);
		if (nameLabel != null) {
			nameLabel.draw(g, originX + 70, nextY);
			nextY += nameLabel.getHeight();
		}
		if (bioLabel != null) {
			// The bio header is drawn only with a bio label, directly above it.
			hintLabel.draw(g, originX + 70, nextY);
			nextY += hintLabel.getHeight();
			bioLabel.draw(g, originX + 70, nextY);
			nextY += bioLabel.getHeight();
		}
		if (statsLabel != null) {
			statsLabel.draw(g, originX + 70, nextY);
			nextY += statsLabel.getHeight();
		}
		if (nextY < avatarY + Twitter.avatarFrame.getHeight() + 5) {
			Twitter.avatarFrame.getHeight();
		}
	}

	public final void onItemAction(int id, int ref) {
		pendingAction = id;
		switch (id) {
		// Pushes the user onto the screen history before showing the info screen for that screen
		// name.
		case 16: // send message
			TwitterCanvas.screenHistory.push(user);
			((TwitterCanvas)display).showInfo(user.screenName);
			break;
		case 21:
			break;
		case 23: // followers list
			// A count of "0" starts nothing; otherwise parseInt needs the count to be a plain
			// decimal number.
			if (!user.followersCount.equalsIgnoreCase("0")) {
				String screenName = user.screenName;
				UserScreen parent = this;
				int prevScreenRef = TwitterCanvas.screenHistory.search("t");
				if (prevScreenRef != -1) {
					// With Stack's 1-based search distance, size 5 and distance 1 give index 4,
					// the top element, so an earlier entry for this list is removed before the
					// user is pushed.
					TwitterCanvas.screenHistory.removeElementAt(TwitterCanvas.screenHistory.size() - prevScreenRef);
				}
				TwitterCanvas.screenHistory.push(parent.user);
				TweetsPageScreen composeScreen = TwitterCanvas.composeScreen;
				int total = Integer.parseInt(parent.user.followersCount);
				// The count passed to the list screen is capped at 3120, e.g. 5000 followers give
				// 3120 and 250 give 250.
				if (total > 3120) {
					composeScreen.totalCount = 3120;
				}
				else {
					composeScreen.totalCount = total;
				}
				TwitterCanvas.composeScreen.startSearch(screenName, parent);
				// Remembered so update can switch screens once loading starts and onCancel can
				// undo the push.
				timelinePending = true;
			}
			break;
		case 22: // following list
			if (!user.followingCount.equalsIgnoreCase("0")) {
				String screenName = user.screenName;
				UserScreen parent = this;
				int prevScreenRef = TwitterCanvas.screenHistory.search("u");
				if (prevScreenRef != -1) {
					TwitterCanvas.screenHistory.removeElementAt(TwitterCanvas.screenHistory.size() - prevScreenRef);
				}
				TwitterCanvas.screenHistory.push(parent.user);
				// Unused cached images are purged before the following list loads.
				Twitter.instance.purgeUnusedImages();
				UserTweetListScreen sourceScreen = TwitterCanvas.accountScreen;
				int total = Integer.parseInt(parent.user.followingCount);
				if (total > 3120) {
					sourceScreen.totalCount = 3120;
				}
				else {
					sourceScreen.totalCount = total;
				}
				TwitterCanvas.accountScreen.open(screenName, parent);
				friendsPending = true;
			}
			break;
		case 26: // block
			// Each action keeps its request id so onResponse can tell the reply apart, and a
			// dialog stays up until that reply comes.
			blockCode = Twitter.apiClient.requestBlock(user.screenName, this);
			((TwitterCanvas)display).showDialog(this, blockCode, false);
			break;
		case 25: // follow
			followCode = Twitter.apiClient.requestFollow(user.screenName, this);
			((TwitterCanvas)display).showDialog(this, followCode, false);
			break;
		case 42: // unfollow
			unfollowCode = Twitter.apiClient.requestUnfollow(user.screenName, this);
			((TwitterCanvas)display).showDialog(this, unfollowCode, false);
			break;
		default:
			super.onItemAction(id, ref);
		}
	}

	public final void update(long time) {
		// Switches only once the followers screen reports it is loading and is not already
		// current; both flags are then cleared so the switch happens once.
		if (pendingAction == 23 &&
			timelinePending &&
			TwitterCanvas.composeScreen.isLoading()) {
			// show the followers screen
			if (navigator.getCurrent() != TwitterCanvas.composeScreen) {
				navigator.show(TwitterCanvas.composeScreen);
				((TwitterCanvas)display).closeDialog();
				timelinePending = false;
				pendingAction = -1;
			}
		}
		else if (pendingAction == 22 &&
			friendsPending &&
			TwitterCanvas.accountScreen.isLoading()) {
			// show the following screen
			if (navigator.getCurrent() != TwitterCanvas.accountScreen) {
				((TwitterCanvas)display).closeDialog();
				navigator.show(TwitterCanvas.accountScreen);
				friendsPending = false;
			}
		}
		// The menu is ticked only while it reports it needs it.
		if (menu.needsTick()) {
			menu.tick(time);
		}
	}

	public final void onCancel() {
		System.out.println(1);
		if (friendsPending) {
			System.out.println(2);
			UserTweetListScreen source;

			// Pops the user that onItemAction pushed and cancels the load, so history and loader
			// match the cancelled request.
			TwitterCanvas.screenHistory.pop();
			source = TwitterCanvas.accountScreen;
			source.loader.cancel();
			friendsPending = false;
		}
		if (timelinePending) {
			System.out.println(3);
			TweetsPageScreen composeScreen;
			TwitterCanvas.screenHistory.pop();
			composeScreen = TwitterCanvas.composeScreen;
			composeScreen.tweetLoader.cancel();
			timelinePending = false;
		}
	}

	public final void refresh() {
		String text;
		int nbrIndex;

		// Relabels the first two menu items by position, assuming the following then followers
		// order built in onResponse and showUser.
		menu.reset();
		text = LocaleManager.getString(IntCodes.str_status_count);
		nbrIndex = text.indexOf("$NBR");
		text = text.substring(0, nbrIndex) + user.statusCount + text.substring(nbrIndex + 4);
		statsLabel = null;
		statsLabel = new WrappedText(text, 0, 0, 16777215, 16, 255, 1, false, false, false);
		if (menu.size() > 0) {
			text = LocaleManager.getString(IntCodes.str_following_count);
			nbrIndex = text.indexOf("$NBR");
			text = text.substring(0, nbrIndex) + user.followingCount +  text.substring(nbrIndex + 4);
			((MenuEntry)menu.getItem(0)).setLabel(text, 210);
		}
		if (menu.size() > 1) {
			text = LocaleManager.getString(IntCodes.str_followers_count);
			nbrIndex = text.indexOf("$NBR");
			text = text.substring(0, nbrIndex) + user.followersCount + text.substring(nbrIndex + 4);
			((MenuEntry)menu.getItem(1)).setLabel(text, 210);
		}
		// Rebuilds the shared bio header from the current localized string, which changes it for
		// every instance.
		hintLabel = null;
		hintLabel = new WrappedText(LocaleManager.getString(IntCodes.str_bio_header), 0, 0x00FFFFFF, 0, 16, 255, 1, false, false, false);
		System.gc();
	}
}
