/*
 * Shows one tweet in a scrolling menu: a message panel for the tweet, then buttons that reply,
 * show details, favorite or unfavorite, open the author's profile and, for other users, start a
 * direct message. setTweet must be called before the key and paint methods, since they use the
 * panel and menu it builds. Button presses reach handleCommand, which either pushes the tweet on
 * the canvas back stack and switches screens or starts an API request whose reply comes back
 * through twitterEvent. Opening a profile is finished later by update polling the text view until
 * it has loaded.
 */
package unnamed;

import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

public final class TweetDetailScreen extends TwitterScreen
implements TwitterListener {

	private MessageItem userPanel;

	private ButtonItem toggleItem = null;

	/**
	 * The tweet being shown; it is pushed on the back stack before each screen switch.
	 */
	private Tweet user;
	private String userName;
	/**
	 * Copied from the tweet's favorited flag in setTweet, and used only there to pick the toggle
	 * button.
	 */
	private boolean blocked;
	private ScrollableMenu menu;
	/**
	 * The last command id handled; the value 20 together with awaitingReturn marks a profile load
	 * that is still pending.
	 */
	private int command = -1;
	/**
	 * Id of the pending friendship check, so twitterEvent can tell its reply from a favorite
	 * reply.
	 */
	private int requestId = -1;
	/**
	 * True from openProfile until update shows the loaded profile or popupFinished pops the pushed
	 * tweet.
	 */
	private boolean awaitingReturn = false;

	public final boolean handleKeyRelease(int key) {
		if (this.menu != null && this.menu.getItemCount() > 0) {
			this.menu.refocusSelected();
		}
		return super.handleKeyRelease(key);
	}

	/**
	 * Mirrors handleKey for held keys, using handleKeyHold, but returns false while no tweet has
	 * been set.
	 */
	public final boolean handleKeyRepeat(int key) {
		if (this.menu == null) {
			return false;
		}
		switch (key) {
		    case -2: {
			    if (this.userPanel.isInFocus()) {
				    if (!this.userPanel.canScrollBody()) {
					    this.menu.handleKeyHold(key);
					    return true;
				    }
				    return true;
			    } else {
				    if (this.menu.handleKeyHold(key)) {
					    return true;
				    }
				    return true;
			    }
			}
			// While the panel has focus and its body is not at the end, the panel is advanced;
			// otherwise the menu moves focus. The key is always consumed.
			case -1: {
				if (this.userPanel.isInFocus()) {
					if (!this.userPanel.isBodyAtEnd()) {
						this.userPanel.hasFirstLine();
					}
				} else {
					this.menu.handleKeyHold(key);
					if (this.userPanel.isInFocus()) {
						if (this.userPanel.isLastBodyLineVisible()) {
							return true;
						}
						return true;
					} else {
						return true;
					}
				}
				return true;
			}
			default: {
				if (this.menu.handleKeyHold(key)) {
				    return true;
			    }
			    break;
			}
		}
		return false;
	}

	public final boolean handleKey(int key) {
		switch (key) {
		    // With the panel focused, the key goes to the menu only when the body cannot scroll,
		    // so scrolling comes before leaving the panel.
		    case -2: {
			    if (this.userPanel.isInFocus()) {
				    if (!this.userPanel.canScrollBody()) {
					    this.menu.handleKey(key);
					    return true;
				    }
				    return true;
			    } else {
				    if (this.menu.handleKey(key)) {
					    return true;
				    }
				    return true;
			    }
			}
			// On the panel, no body text opens the author's profile, text starting with "@" opens
			// that user's profile (for "@abc", user "abc"), and any other text is opened as a URL.
			case -5: {
				if (this.userPanel.isInFocus()) {
					String url;
					if ((url = this.userPanel.getBodyText()) == null) {
						this.handleCommand(20, 0);
					} else if (url.startsWith("@")) {
						this.openProfile(this.userPanel.getBodyText().substring(1));
					} else {
						TwitterCanvas.openUrl(url);
					}
					return true;
				}
				this.menu.handleKey(key);
				return true;
			}
			case -1: {
				if (this.userPanel.isInFocus()) {
					if (!this.userPanel.isBodyAtEnd()) {
						this.userPanel.hasFirstLine();
					}
				} else {
					this.menu.handleKey(key);
					if (this.userPanel.isInFocus()) {
						if (this.userPanel.isLastBodyLineVisible()) {
							return true;
						}
						return true;
					} else {
						return true;
					}
				}
				return true;
			}
			default: {
				return super.handleKey(key);
			}
		}
	}

	/**
	 * Rebuilds the menu on each call; the old menu is removed from the screen first, so repeated
	 * calls do not stack menus.
	 */
	public final void setTweet(Tweet user) {
		this.user = user;
		this.blocked = this.user.favorited;
		this.removeItem(menu);
		this.menu = null;
		this.userPanel = null;
		this.toggleItem = null;
		this.userPanel = new MessageItem(null, -1, user, LanguageManager.smallFont, LanguageManager.largeFont);
		this.userPanel.setColors(4, 5);
		this.userPanel.setTextColors(0x08627A, 0x08627A);
		this.menu = new ScrollableMenu(this, 0, 0xA, 0xA, 0xD2);
		this.menu.setCentered(0);
		this.menu.addItem(this.userPanel);
		this.menu.addItem(new ButtonItem(null, 1, 129, -1, LanguageManager.mediumFont, null));
		this.menu.addItem(new ButtonItem(null, 17, 132, -1, LanguageManager.mediumFont, null));
		if (this.blocked) {
			this.toggleItem = new ButtonItem(null, 42, 127, -1, LanguageManager.mediumFont, null);
		} else {
			this.toggleItem = new ButtonItem(null, 18, 33, -1, LanguageManager.mediumFont, null);
		}
		this.menu.addItem(this.toggleItem);
		this.menu.addItem(new ButtonItem(null, 20, 116, -1, LanguageManager.mediumFont, null));
		this.menu.setSize(this.width - 0x14, 0);
		this.menu.setClipping(true);
		this.userName = user.screenName;
		// The direct-message button is left out when the tweet's author is the logged-in user.
		if (!this.userName.equals(Twitter2.getAPI().getUsername())) {
			this.menu.addItem(new ButtonItem(null, 16, 17, -1, LanguageManager.mediumFont, null));
		}
		this.onOpen();
		this.menu.focusFirst();
		this.userPanel.hasFirstLine();
	}

	private void openProfile(String userName) {
		// The tweet is pushed now so the profile screen can return here; popupFinished pops it if
		// the load is cancelled.
		TwitterCanvas.backStack.push(this.user);
		TwitterCanvas.getTextView().loadUser(userName, this);
		this.awaitingReturn = true;
		this.command = 20;
	}

	public final void update(long tick) {
		if ((this.command == 20) && this.awaitingReturn) {
			// Shown only after loading ends and the text view is not already current, so the
			// screen switch happens once.
			if (TwitterCanvas.getTextView().isLoaded() && (GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTextView())) {
				((TwitterCanvas) this.canvas).restoreCurrentPanel();
				GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
				this.awaitingReturn = false;
				this.command = -1;
			}
		}
		if (this.menu != null) {
			this.menu.tick(tick);
		}
	}

	public final void paint(Graphics g) {
		if (this.active) {
			// Soft key 1 gets a different label while the panel has focus, since the select key
			// opens a link or profile there instead of pressing a button.
			if (this.userPanel.isInFocus()) {
				((TwitterCanvas) this.canvas).setSoftKeyItem(1, 44);
			} else {
				((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
			}
		}
		super.paint(g);
	}

	public final void handleCommand(int id, int position) {
		this.command = id;
		switch (id) {
		    case 1: {
			    TwitterCanvas.backStack.push(this.user);
			    ((TwitterCanvas) this.canvas).showMessage(this.user);
			    break;
			}
			case 17: {
				TwitterCanvas.backStack.push(this.user);
				((TwitterCanvas) this.canvas).showDetail(this.user);
				break;
			}
			case 16: {
				((TwitterCanvas) this.canvas).setPopup(this, this.requestId = Twitter2.getAPI().checkFriendship(this.userName, this), false);
				break;
			}
			case 18: {
				((TwitterCanvas) this.canvas).setPopup(this, Twitter2.getAPI().favorite(this.user.id, this), false);
				break;
			}
			case 42: {
				((TwitterCanvas) this.canvas).setPopup(this, Twitter2.getAPI().unfavorite(this.user.id, this), false);
				break;
			}
			case 20: {
				this.openProfile(this.userName);
				break;
			}
			default: {
				super.handleCommand(id, position);
				break;
			}
		}
	}

	public final void activate() {
		this.active = true;
		((TwitterCanvas) this.canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
		((TwitterCanvas) this.canvas).setSoftKeyItem(2, 13);
	}

	/**
	 * If a profile load was still pending, its back-stack entry is popped so the stack stays
	 * balanced.
	 */
	public final void popupFinished() {
		((TwitterCanvas) this.canvas).restoreCurrentPanel();
		if (this.awaitingReturn) {
			this.awaitingReturn = false;
			TwitterCanvas.backStack.pop();
		}
		this.activate();
	}

	public final void twitterEvent(int id, String result) {
		// Replies beginning with "90" are shown as errors before any other handling.
		if (result.startsWith("90")) {
			((TwitterCanvas) this.canvas).showError(this, result);
		} else {
			if (id == this.requestId) {
				// The friendship response must show following in both directions and no block on the source side
				try {
					int pos;
					if ((pos = result.indexOf("<target>")) == -1) {
						throw new Exception();
					}
					if ((pos = result.indexOf(">", result.indexOf("<following", pos))) == -1 || result.charAt(pos + 1) != 't') {
						throw new Exception();
					}
					if ((pos = result.indexOf(">", result.indexOf("<followed", pos))) == -1 || result.charAt(pos + 1) != 't') {
						throw new Exception();
					}
					if ((pos = result.indexOf("<source>")) == -1) {
						throw new Exception();
					}
					if ((((pos = result.indexOf("<blocking", pos)) != -1) && ((pos = result.indexOf(">", pos)) != -1)) && (result.charAt(pos + 1) == 't')) {
						throw new Exception();
					}
					TwitterCanvas.backStack.push(this.user);
					((TwitterCanvas) this.canvas).showNewMessage(this.user);
					((TwitterCanvas) this.canvas).restoreCurrentPanel();
					return;
				} catch (Exception e) {
					((TwitterCanvas) this.canvas).showMessageBox(this, 210);
				}
				return;
			}
			// Any other reply is taken as the result of the favorite toggle; the button, update
			// list and flag are flipped to the opposite state.
			if (!this.user.favorited) {
				((TwitterCanvas) this.canvas).messagesPanel.addUpdate(this.user);
				GameLoopCanvas.showScreen(this.parent);
				this.toggleItem.setResourceIndex(42, 127);
				((TwitterCanvas) this.canvas).showMessageBox(this.parent, 76);
				this.user.favorited = true;
			} else {
				((TwitterCanvas) this.canvas).messagesPanel.removeUpdate(this.user.id);
				GameLoopCanvas.showScreen(this.parent);
				this.toggleItem.setResourceIndex(18, 33);
				((TwitterCanvas) this.canvas).showErrorBox(this.parent, 33, "$USER", 119);
				this.user.favorited = false;
			}
		}
	}

	/**
	 * Only the menu's items are unloaded; the menu itself is kept.
	 */
	public final void refreshTexts() {
		if (menu != null) {
			this.menu.unloadItems();
		}
	}

	/**
	 * The screen starts with no tweet; setTweet must run before it is shown.
	 */
	public TweetDetailScreen(GameLoopCanvas context, Screen parent) {
		super(context, null);
		this.blocked = false;
		this.labelId = -1;
	}
}
