/*
 * Shows one user's profile: drawFrame paints the avatar, name, @screen name, location and URL
 * above a scrollable panel of count buttons and, for other users, follow and block buttons.
 * loadUser resets the screen and sends a user lookup plus, unless the name is the logged-in
 * user's, a relationship request. Both replies reach twitterEvent in either order; the panel is
 * built by whichever arrives second, or by setUser from a User already at hand. handleCommand
 * starts follow, block, list and timeline actions. update shows a requested view once it has
 * loaded, and popupFinished pops the back-stack entry and cancels the fetch.
 */
package unnamed;

import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.TextBlock;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterListener;
import com.sonyericsson.twitter.User;
import com.sonyericsson.twitter.UserParser;

import javax.microedition.lcdui.Graphics;

/**
 * The screen passes itself as the listener to every API request it starts, so every reply comes
 * back into twitterEvent and is told apart only by its request id.
 */
public final class UserProfileScreen extends TwitterScreen implements TwitterListener
{
	private TextBlock nameLabel;
	private TextBlock screenNameLabel;
	private TextBlock urlLabel;
	private TextBlock nameCaption;
	private TextBlock urlCaption;
	/**
	 * Item order in this panel matters, because refreshTexts relabels items 0, 1 and 2 by
	 * position.
	 */
	private ScrollableMenu panel;

	/**
	 * Becomes true only after a panel has been built, by setUser or by twitterEvent once the user
	 * has a non-empty name; loadUser sets it back to false.
	 */
	private boolean loaded;
	/**
	 * Ids of the last follow, block, unfollow and unblock requests, -1 until one is made;
	 * twitterEvent compares a reply's id against each of them in turn.
	 */
	private int followRequestId;
	private int blockRequestId;
	private int unfollowRequestId;
	private int unblockRequestId;

	/**
	 * Last command id given to handleCommand, -1 when none; update reads it to choose between the
	 * tweet view (23) and the user list (21 or 22).
	 */
	private int pendingAction;

	private ButtonItem followButton;
	private ButtonItem blockButton;
	/**
	 * Button for command 16, created once and kept across loads; it is in the panel only while the
	 * user both follows and is followed.
	 */
	private ButtonItem profileCommand;
	private User user;
	/**
	 * Each is true from the moment handleCommand starts a timeline or user-list fetch until update
	 * shows that view or popupFinished cancels it, and marks one user entry on the back stack
	 * still to be popped.
	 */
	private boolean pendingMessage;
	private boolean pendingFollowers;
	private UserParser userParser;

	/**
	 * Ids of the two requests loadUser sends; relationshipRequestId keeps its previous value when
	 * loadUser sends no relationship request.
	 */
	private int userLookupRequestId;
	private int relationshipRequestId;

	/**
	 * Set once a relationship reply has been handled; the user-lookup branch of twitterEvent reads
	 * it to know whether the parked flags below are ready to copy.
	 */
	private boolean relationLoaded;

	/**
	 * Relationship flags parked when that reply arrives before the user does; isFollowing is later
	 * copied into user.followsYou and isFollowedBy into user.followed.
	 */
	private boolean isFollowedBy;
	private boolean isFollowing;
	private boolean isBlocking;

	/**
	 * Places the panel at 0,10 with size 116 by 210 and clipping on, and builds the two caption
	 * blocks from LanguageManager strings 71 and 275, which refreshTexts rebuilds later.
	 */
	public UserProfileScreen(GameLoopCanvas paramTimeline, Screen paramScreen)
	{
		super(paramTimeline, null);
		this.nameLabel = null;
		this.screenNameLabel = null;
		this.urlLabel = null;

		this.panel = null;
		this.loaded = false;
		this.followRequestId = -1;
		this.blockRequestId = -1;
		this.unfollowRequestId = -1;
		this.unblockRequestId = -1;
		this.pendingAction = -1;
		this.user = new User();
		this.profileCommand = null;
		this.pendingMessage = false;
		this.pendingFollowers = false;
		this.userLookupRequestId = -1;
		this.relationshipRequestId = -1;
		this.relationLoaded = false;
		this.panel = new ScrollableMenu(this, 0, 10, 116, 210);
		this.panel.setOffsetX(2);
		this.panel.setClipping(true);
		if (this.nameCaption == null)
			this.nameCaption = new TextBlock(LanguageManager.getString(71), 0, 16777215, 0, 16, 152, 1, false, false, false);
		if (this.urlCaption == null)
			this.urlCaption = new TextBlock(LanguageManager.getString(275), 0, 16777215, 0, 16, 152, 1, false, false, false);
		this.labelId = -1;
		// One parser for the screen, reused for every user-lookup reply.
		this.userParser = new UserParser();
	}

	/**
	 * Every per-user field is reset before the requests go out, so no button or relationship flag
	 * of the previous user carries over. Synchronized like twitterEvent, so this reset and a reply
	 * handler never run at the same time on this screen.
	 */
	public synchronized void loadUser(String paramString, Screen paramScreen)
	{
		this.panel.clear();
		this.followButton = null;
		this.blockButton = null;
		this.loaded = false;
		this.relationLoaded = false;
		this.isBlocking = false;
		this.isFollowedBy = false;
		this.isFollowing = false;
		// A null user is the sign twitterEvent's relationship branch tests for, sending an early
		// relationship reply into the parked fields.
		this.user = null;
		this.userLookupRequestId = Twitter2.getAPI().requestUser(paramString, this);
		// For the logged-in user no relationship request is made; relationLoaded stays false, so
		// the user-lookup branch builds the panel only when the parsed user has ownProfile set.
		if (!paramString.equals(Twitter2.getAPI().getUsername()))
			this.relationshipRequestId = Twitter2.getAPI().requestRelationship(paramString, this);
		((TwitterCanvas) this.canvas).showPopupMenu(paramScreen, this.userLookupRequestId);
	}

	public boolean isLoaded()
	{
		return this.loaded;
	}

	/**
	 * Replies starting with "90" take the first branch whatever their id; all others are matched
	 * against the follow, block, unblock and unfollow ids, then the relationship id, then the
	 * user-lookup id, and a reply matching none is ignored.
	 */
	public synchronized void twitterEvent(int paramInt, String paramString)
	{
		if (paramString.startsWith("90"))
		{
			// A "90" reply not ending in "2" pops the back stack and shows the reply text as an
			// error over the parent screen. One ending in "2" cancels the relationship request if
			// it belongs to the user lookup, and otherwise is dropped.
			if (!paramString.endsWith("2"))
			{
				TwitterCanvas.backStack.pop();
				((TwitterCanvas) this.canvas).showError(this.parent, paramString);
			} else {
				if (paramInt == this.userLookupRequestId) {
					Twitter2.getAPI().cancelRequest(this.relationshipRequestId);
					return;
				}
			}
		}
		else if (paramInt == this.followRequestId)
		{
			// Either tag counts as a failed follow: only info box 272 is shown and no flag or
			// button changes.
			if ((paramString.indexOf("<error>") != -1) || (paramString.indexOf("<errors>") != -1))
			{
				((TwitterCanvas) this.canvas).showInfoBox(this, this.user.name, "$USER", 272);
				return;
			}
			((TwitterCanvas) this.canvas).showInfoBox(this, this.user.name, "$USER", 44);
			// The follow button now issues unfollow (42, 271), the same pair the panel builder
			// uses when user.followed is true.
			this.user.followed = true;
			this.followButton.setResourceIndex(42, 271);
			// Following someone who already follows back makes the relation mutual, the one case
			// in which profileCommand is shown.
			if (this.user.followsYou) {
				this.panel.addItem(this.profileCommand);
			}
			// The local blocked flag is cleared after a follow, and the block button goes back to
			// issuing block (26, 10).
			if (this.user.blocked)
			{
				this.user.blocked = false;
				this.blockButton.setResourceIndex(26, 10);

				return;
			}
		}
		else if (paramInt == this.blockRequestId)
		{
			((TwitterCanvas) this.canvas).showInfoBox(this, this.user.name, "$USER", 211);
			// A block clears the following and followed-by flags locally; profileCommand is
			// removed only in the case where both were set, as only then could it be in the panel.
			this.user.blocked = true;
			this.blockButton.setResourceIndex(34, 177);
			if (this.user.followed)
			{
				this.user.followed = false;
				this.followButton.setResourceIndex(25, 40);
				if (this.user.followsYou)
				{
					this.user.followsYou = false;
					this.panel.removeItem(this.profileCommand);
					return;
				}
			}
			// Reached when the user was not followed or did not follow back; followsYou is cleared
			// anyway so that a later follow does not bring back profileCommand.
			this.user.followsYou = false;
		}
		else if (paramInt == this.unblockRequestId)
		{
			((TwitterCanvas) this.canvas).showInfoBox(this, this.user.name, "$USER", 212);
			// Unblocking restores no follow state; only the block button returns to issuing block.
			this.user.blocked = false;
			this.blockButton.setResourceIndex(26, 10);
			return;
		}
		else if (paramInt == this.unfollowRequestId)
		{
			((TwitterCanvas) this.canvas).showInfoBox(this, this.user.name, "$USER", 119);
			// profileCommand is removed only when followsYou is set, since without it the button
			// was never added.
			this.user.followed = false;
			this.followButton.setResourceIndex(25, 40);
			if (this.user.followsYou)
			{
				this.panel.removeItem(this.profileCommand);
				return;
			}
		} else {
			int i;
			int j;
			if (paramInt == this.relationshipRequestId)
			{
				// The user is already parsed, so this reply is the second to arrive: the flags go
				// straight into the user and the panel is built here.
				if (this.user != null)
				{
					// Flags are found by text search, not parsed: the first '>' after the tag name
					// marks the value, and a 't' there counts as true, so for
					// <following>true</following> the character after '>' is 't'. following and
					// followed are read after <target>, blocking after <source>.
					if ((i = paramString.indexOf("<target>")) != -1)
					{
						j = paramString.indexOf(">", paramString.indexOf("<following", i)) + 1;
						this.user.followsYou = (paramString.charAt(j) == 't');
						j = paramString.indexOf(">", paramString.indexOf("<followed", i)) + 1;
						this.user.followed = (paramString.charAt(j) == 't');
					}
					if ((i = paramString.indexOf("<source>")) != -1)
					{
						j = paramString.indexOf(">", paramString.indexOf("<blocking", i)) + 1;

						this.user.blocked = (paramString.charAt(j) == 't');

					}

					// With an empty name no panel is built and loaded stays false.
					if (this.user.name.length() > 0)
					{
						this.nameLabel = null;
						this.screenNameLabel = null;
						this.urlLabel = null;
						this.followButton = null;
						this.panel.clear();
						this.screenNameLabel = new TextBlock(new StringBuffer().append("@").append(this.user.screenName).toString(), 549498, 0, 16777215, 16, 152, 1, false, false, false);

						if (!this.user.location.equals(""))
							this.nameLabel = new TextBlock(this.user.location, 549498, 549498, 16777215, 16, 152, 1, false, false, false);
						if (!this.user.url.equals(""))
							this.urlLabel = new TextBlock(this.user.url, 549498, 0, 16777215, 16, 152, 1, false, false, false);
						ButtonItem localButtonItem = null;
						// Each count label comes from a template holding the token "$NBR", which
						// is cut out and replaced by the count; for a template such as "$NBR
						// followers" and count 12 the label becomes "12 followers". The template
						// must contain the token, since indexOf returning -1 would make substring
						// throw.
						String str = LanguageManager.getString(91);
						j = str.indexOf("$NBR");

						str = new StringBuffer().append(str.substring(0, j)).append(this.user.followersCount).append(str.substring(j + 4)).toString();
						str = LanguageManager.getString(42);
						j = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, j)).append(this.user.friendsCount).append(str.substring(j + 4)).toString();
						// The buttons are always added in this order: friends (22), followers
						// (21), statuses (23), at panel indexes 0, 1 and 2. refreshTexts relabels them
						// by those indexes.
						localButtonItem = new ButtonItem(null, 22, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						str = LanguageManager.getString(91);
						j = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, j)).append(this.user.followersCount).append(str.substring(j + 4)).toString();
						localButtonItem = new ButtonItem(null, 21, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						str = LanguageManager.getString(191);
						j = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, j)).append(this.user.statusesCount).append(str.substring(j + 4)).toString();
						localButtonItem = new ButtonItem(null, 23, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						// The own profile gets only the three count buttons; no follow or block
						// button is created.
						if (!this.user.ownProfile)
						{
							// Each button is created in the form that issues the opposite action:
							// not followed gives follow (25, 40), followed gives unfollow (42,
							// 271); blocked gives unblock (34, 177), otherwise block (26, 10).
							if (!this.user.followed)
							{
								this.followButton = new ButtonItem(null, 25, 40, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.followButton);
							} else {
								this.followButton = new ButtonItem(null, 42, 271, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.followButton);
							}
							if (this.user.blocked)
							{
								this.blockButton = new ButtonItem(null, 34, 177, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.blockButton);
							} else {
								this.blockButton = new ButtonItem(null, 26, 10, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.blockButton);
							}
							if (this.profileCommand == null)
								this.profileCommand = new ButtonItem(null, 16, 17, -1, LanguageManager.mediumFont, null);
							if ((this.user.followsYou) && (this.user.followed))
								this.panel.addItem(this.profileCommand);
						}
						// The avatar is requested under the screen name, the same key drawFrame
						// passes to getAvatarImage.
						Twitter2.loadAvatarImage(this.user.screenName, this.user.avatarUrl, false);
						// onOpen runs before loaded is set, so anything it reaches still sees
						// loaded as false.
						onOpen();
						this.loaded = true;
					}
				}
				else
				{
					// user info not received yet: keep the relationship until it arrives
					if ((i = paramString.indexOf("<target>")) != -1)
					{
						// Same text search as in the branch above, but into the parked fields,
						// which the user-lookup branch copies once the user arrives.
						this.isFollowing = (paramString.charAt(paramString.indexOf(">", paramString.indexOf("<following", i)) + 1) == 't');

						this.isFollowedBy = (paramString.charAt(paramString.indexOf(">", paramString.indexOf("<followed", i)) + 1) == 't');
					}

					if ((i = paramString.indexOf("<source>")) != -1)
						this.isBlocking = (paramString.charAt(paramString.indexOf(">", paramString.indexOf("<blocking", i)) + 1) == 't');
				}
				// Set in both branches, so a user reply that comes later knows the parked flags
				// are ready.
				this.relationLoaded = true;
			}
			else if (paramInt == this.userLookupRequestId)
			{
				// If the relationship has not arrived and this is not the own profile, nothing
				// more happens here; the relationship branch builds the panel when its reply
				// comes.
				this.user = this.userParser.parseUser(paramString);
				if ((this.relationLoaded) || (this.user.ownProfile))
				{
					// For the own profile with no relationship reply these are the false values
					// loadUser left.
					this.user.followsYou = this.isFollowing;
					this.user.followed = this.isFollowedBy;
					this.user.blocked = this.isBlocking;
					if (this.user.name.length() > 0)
					{
						this.nameLabel = null;
						this.screenNameLabel = null;
						this.urlLabel = null;
						this.followButton = null;
						this.panel.clear();
						this.screenNameLabel = new TextBlock(new StringBuffer().append("@").append(this.user.screenName).toString(), 549498, 0, 16777215, 16, 152, 1, false, false, false);

						if (!this.user.location.equals(""))
							this.nameLabel = new TextBlock(this.user.location, 549498, 0, 16777215, 16, 152, 1, false, false, false);
						if (!this.user.url.equals(""))
							this.urlLabel = new TextBlock(this.user.url, 549498, 549498, 16777215, 16, 152, 1, false, false, false);

						ButtonItem localButtonItem = null;
						String str = LanguageManager.getString(91);
						i = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, i)).append(this.user.followersCount).append(str.substring(i + 4)).toString();
						str = LanguageManager.getString(42);
						i = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, i)).append(this.user.friendsCount).append(str.substring(i + 4)).toString();
						localButtonItem = new ButtonItem(null, 22, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						str = LanguageManager.getString(91);
						i = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, i)).append(this.user.followersCount).append(str.substring(i + 4)).toString();
						localButtonItem = new ButtonItem(null, 21, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						str = LanguageManager.getString(191);
						i = str.indexOf("$NBR");
						str = new StringBuffer().append(str.substring(0, i)).append(this.user.statusesCount).append(str.substring(i + 4)).toString();
						localButtonItem = new ButtonItem(null, 23, str, null, LanguageManager.mediumFont, null);
						this.panel.addItem(localButtonItem);
						if (!this.user.ownProfile)
						{
							if (!this.user.followed)
							{
								this.followButton = new ButtonItem(null, 25, 40, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.followButton);
							} else {
								this.followButton = new ButtonItem(null, 42, 271, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.followButton);
							}
							if (this.user.blocked)
							{
								this.blockButton = new ButtonItem(null, 34, 177, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.blockButton);
							} else {
								this.blockButton = new ButtonItem(null, 26, 10, -1, LanguageManager.mediumFont, null);

								this.panel.addItem(this.blockButton);
							}
							if (this.profileCommand == null)
								this.profileCommand = new ButtonItem(null, 16, 17, -1, LanguageManager.mediumFont, null);
							if ((this.user.followsYou) && (this.user.followed))
								this.panel.addItem(this.profileCommand);
						}
						Twitter2.loadAvatarImage(this.user.screenName, this.user.avatarUrl, false);
						onOpen();
						this.loaded = true;
					}
				}
			}
		}
	}

	/**
	 * Builds the panel from a User already at hand, without any request; its followed, followsYou
	 * and blocked flags must already be set, as nothing here fills them. Unlike loadUser it resets
	 * neither blockButton nor the relationship fields.
	 */
	public void setUser(User paramUser)
	{
		this.user = paramUser;
		this.nameLabel = null;
		this.screenNameLabel = null;
		this.urlLabel = null;
		this.followButton = null;
		int i = -1;
		this.panel.clear();
		this.screenNameLabel = new TextBlock(new StringBuffer().append("@").append(this.user.screenName).toString(), 549498, 0, 16777215, 16, 152, 1, false, false, false);

		if (!this.user.location.equals(""))
			this.nameLabel = new TextBlock(this.user.location, 549498, 0, 16777215, 16, 152, 1, false, false, false);
		if (!this.user.url.equals(""))
			this.urlLabel = new TextBlock(this.user.url, 549498, 549498, 16777215, 16, 152, 1, false, false, false);

		ButtonItem localButtonItem = null;
		String str = LanguageManager.getString(91);
		i = str.indexOf("$NBR");
		str = new StringBuffer().append(str.substring(0, i)).append(this.user.followersCount).append(str.substring(i + 4)).toString();
		str = LanguageManager.getString(42);
		i = str.indexOf("$NBR");
		str = new StringBuffer().append(str.substring(0, i)).append(this.user.friendsCount).append(str.substring(i + 4)).toString();
		localButtonItem = new ButtonItem(null, 22, str, null, LanguageManager.mediumFont, null);
		this.panel.addItem(localButtonItem);
		str = LanguageManager.getString(91);
		i = str.indexOf("$NBR");
		str = new StringBuffer().append(str.substring(0, i)).append(this.user.followersCount).append(str.substring(i + 4)).toString();
		localButtonItem = new ButtonItem(null, 21, str, null, LanguageManager.mediumFont, null);
		this.panel.addItem(localButtonItem);
		str = LanguageManager.getString(191);
		i = str.indexOf("$NBR");
		str = new StringBuffer().append(str.substring(0, i)).append(this.user.statusesCount).append(str.substring(i + 4)).toString();
		localButtonItem = new ButtonItem(null, 23, str, null, LanguageManager.mediumFont, null);
		this.panel.addItem(localButtonItem);
		if (!this.user.ownProfile)
		{
			if (!this.user.followed)
			{
				this.followButton = new ButtonItem(null, 25, 40, -1, LanguageManager.mediumFont, null);

				this.panel.addItem(this.followButton);
			} else {
				this.followButton = new ButtonItem(null, 42, 271, -1, LanguageManager.mediumFont, null);

				this.panel.addItem(this.followButton);
			}
			if (this.user.blocked)
			{
				this.blockButton = new ButtonItem(null, 34, 177, -1, LanguageManager.mediumFont, null);

				this.panel.addItem(this.blockButton);
			} else {
				this.blockButton = new ButtonItem(null, 26, 10, -1, LanguageManager.mediumFont, null);

				this.panel.addItem(this.blockButton);
			}
			if (this.profileCommand == null)
				this.profileCommand = new ButtonItem(null, 16, 17, -1, LanguageManager.mediumFont, null);
			if ((this.user.followsYou) && (this.user.followed))
				this.panel.addItem(this.profileCommand);
		}
		Twitter2.loadAvatarImage(this.user.screenName, this.user.avatarUrl, false);
		onOpen();
		this.loaded = true;
	}

	/**
	 * The panel gets each key first, and only keys it does not consume reach the switch; keys -1,
	 * -2 and -5 then return true even when nothing is done, and all other keys go to the
	 * superclass.
	 */
	public boolean handleKey(int paramInt)
	{
		boolean flag = true;
		if (!this.panel.handleKey(paramInt))
		{
			switch (paramInt)
			{
			case -2:
				// Only while the URL block has a selection of 0 or more does this key pass -1 to
				// it and hand the focus back to panel item 0.
				if ((this.urlLabel != null) && (this.urlLabel.getSelection() >= 0))
				{
					this.urlLabel.isLineVisible(-1);
					this.panel.focusItem(0);
				}
				break;
			case -1:
				// Clears the panel focus and passes 0 to the URL block, the reverse of key -2.
				if (this.urlLabel != null)
				{
					this.panel.clearFocus();
					this.urlLabel.isLineVisible(0);
				}
				break;
			case -5:
				if (this.urlLabel != null)
				{
					try
					{
						String url;
						if ((url = this.urlLabel.getSelectedLink()).startsWith("http://") || url.startsWith("https://"))
							Twitter2.getInstance().platformRequest(url);
						else
							Twitter2.getInstance().platformRequest(new StringBuffer().append("http://").append(url).toString());
					}
					catch (RuntimeException localException1)
					{
						// Runtime exceptions, a null selected link among them, are printed; any
						// other exception is dropped without a trace.
						localException1.printStackTrace();
					}
					catch (Exception localException2)
					{
					}
				}
				break;
			default:
				return super.handleKey(paramInt);
			}
		}
		return flag;
	}

	/**
	 * Key release and repeat go to the panel alone; the key code is ignored on release.
	 */
	public boolean handleKeyRelease(int paramInt)
	{
		return this.panel.refocusSelected();
	}

	public boolean handleKeyRepeat(int paramInt)
	{
		return this.panel.handleKeyHold(paramInt);
	}

	/**
	 * Sets all three soft keys each time the screen becomes active, replacing whatever the
	 * previous screen left on them.
	 */
	public void activate()
	{
		this.active = true;
		((TwitterCanvas) this.canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
		((TwitterCanvas) this.canvas).setSoftKeyItem(2, 13);
	}

	protected void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2)
	{
		SkinPainter.drawFrame(paramInt1, paramInt2, this.width, this.height, 4, paramGraphics);

		Twitter2.drawRoundBorder(paramGraphics, paramInt1, paramInt2, this.width, this.height, false);
		int i = this.originY + 10;
		paramGraphics.setFont(LanguageManager.smallFont);
		paramGraphics.setColor(19556);
		paramGraphics.drawString(this.user.name, this.originX + 70, i, 0);
		i += LanguageManager.smallFont.getHeight();
		int j = this.originY + 12;
		paramGraphics.drawImage(Twitter2.getAvatarImage(this.user.screenName), 15, j, 0);
		// Drawn after the avatar so the frame lies on top of it, three pixels left and one up.
		paramGraphics.drawImage(Twitter2.getStaticData().avatarFrame, 12, j - 1, 0);
		if (this.screenNameLabel != null)
		{
			this.screenNameLabel.paint(paramGraphics, this.originX + 70, i);
			i += this.screenNameLabel.getHeight();
		}

		if (this.nameLabel != null)
		{
			// nameLabel holds the location text, shown under nameCaption; both blocks are skipped
			// when the location is empty.
			this.nameCaption.paint(paramGraphics, this.originX + 70, i);
			i += this.nameCaption.getHeight();
			this.nameLabel.paint(paramGraphics, this.originX + 70, i);
			i += this.nameLabel.getHeight();
		}

		if (this.urlLabel != null)
		{
			this.urlCaption.paint(paramGraphics, this.originX + 70, i);
			i += this.urlCaption.getHeight();
			this.urlLabel.paint(paramGraphics, this.originX + 70, i);
		}
	}

	/**
	 * Commands 21, 22 and 23 push the user on the back stack and start loading a list or timeline,
	 * which update shows later. Follow, unfollow, block and unblock store their request id for
	 * twitterEvent and show a popup tied to it; any other id goes to the superclass.
	 */
	public void handleCommand(int paramInt1, int paramInt2)
	{
		// Recorded so update knows which view to switch to once it has loaded.
		this.pendingAction = paramInt1;
		int i = -1;
		switch (paramInt1)
		{
		case 16:
			TwitterCanvas.backStack.push(this.user);
			((TwitterCanvas) this.canvas).showText(this.user.screenName);
			return;
		case 21:
			// A count of "0" does nothing; any other value must parse as an int, as
			// Integer.parseInt throws otherwise.
			if (!this.user.followersCount.equalsIgnoreCase("0"))
			{
				// Any earlier "u" entry is removed first. search gives a 1-based distance from the
				// top, so with size 5 and distance 2 the entry at index 3 is removed.
				if ((i = TwitterCanvas.backStack.search("u")) != -1)
					TwitterCanvas.backStack.removeElementAt(TwitterCanvas.backStack.size() - i);
				TwitterCanvas.backStack.push(this.user);
				Twitter2.getInstance().clearAvatars();
				TwitterCanvas.getUserView().setTotalCount(Integer.parseInt(this.user.followersCount));

				TwitterCanvas.getUserView().open(this.user.screenName, this, 21);
				// Set after pushing the user so popupFinished can pop that same entry.
				this.pendingFollowers = true;
				return;
			}
			break;
		case 22:
			if (!this.user.friendsCount.equalsIgnoreCase("0"))
			{
				if ((i = TwitterCanvas.backStack.search("u")) != -1)
					TwitterCanvas.backStack.removeElementAt(TwitterCanvas.backStack.size() - i);
				TwitterCanvas.backStack.push(this.user);
				Twitter2.getInstance().clearAvatars();

				TwitterCanvas.getUserView().setTotalCount(Integer.parseInt(this.user.friendsCount));

				TwitterCanvas.getUserView().open(this.user.screenName, this, 22);
				this.pendingFollowers = true;
				return;
			}
			break;
		case 23:
			if (!this.user.statusesCount.equalsIgnoreCase("0"))
			{
				// Same removal as for the user lists, but of an earlier "t" entry.
				if ((i = TwitterCanvas.backStack.search("t")) != -1)
					TwitterCanvas.backStack.removeElementAt(TwitterCanvas.backStack.size() - i);
				TwitterCanvas.backStack.push(this.user);
				int count = Integer.parseInt(this.user.statusesCount);
				// the tweet count is capped at 3120
				if (count > 3120)
					TwitterCanvas.getTweetView().totalCount = 3120;
				else
					TwitterCanvas.getTweetView().totalCount = count;
				// pendingAction already holds 23 from the top of this method, which update also
				// requires before showing the tweet view.
				TwitterCanvas.getTweetView().startSearch(this.user.screenName, this.user.isProtected, this);
				this.pendingMessage = true;
				return;
			}
			break;
		case 25:
			// The id is stored so that twitterEvent can match the follow reply to it.
			this.followRequestId = Twitter2.getAPI().follow(this.user.screenName, this);
			((TwitterCanvas) this.canvas).setPopup(this, this.followRequestId, false);
			return;
		case 34:
			this.unblockRequestId = Twitter2.getAPI().unblock(this.user.screenName, this);
			((TwitterCanvas) this.canvas).setPopup(this, this.unblockRequestId, false);
			return;
		case 42:
			this.unfollowRequestId = Twitter2.getAPI().unfollow(this.user.screenName, this);
			((TwitterCanvas) this.canvas).setPopup(this, this.unfollowRequestId, false);
			return;
		case 26:
			this.blockRequestId = Twitter2.getAPI().block(this.user.screenName, this);
			((TwitterCanvas) this.canvas).setPopup(this, this.blockRequestId, false);
			return;
		default:
			super.handleCommand(paramInt1, paramInt2);
		}
	}

	/**
	 * Polled every tick: once the requested view reports loaded and is not already on screen, it
	 * is shown and the pending flag cleared. Only the tweet branch sets pendingAction back to -1.
	 */
	public void update(long paramLong)
	{
		if ((this.pendingAction == 23) && (this.pendingMessage) && (TwitterCanvas.getTweetView().isLoaded()) && (GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTweetView()))
		{
			GameLoopCanvas.showScreen(TwitterCanvas.getTweetView());
			((TwitterCanvas) this.canvas).restoreCurrentPanel();
			this.pendingMessage = false;
			this.pendingAction = -1;
		} else if ((((this.pendingAction == 22) || (this.pendingAction == 21))) && (this.pendingFollowers) && (TwitterCanvas.getUserView().isLoaded()) && (GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getUserView())) {
			((TwitterCanvas) this.canvas).restoreCurrentPanel();
			GameLoopCanvas.showScreen(TwitterCanvas.getUserView());
			this.pendingFollowers = false;
		}
		// The panel is ticked only while it holds the focus.
		if (this.panel.isInFocus())
			this.panel.tick(paramLong);
	}

	/**
	 * Undoes a list or timeline load that is still pending: pops the user entry handleCommand
	 * pushed and cancels the fetch. After update has shown the view the flag is already false, so
	 * nothing is popped.
	 */
	public void popupFinished()
	{
		System.out.println(1);
		if (this.pendingFollowers)
		{
			System.out.println(2);
			TwitterCanvas.backStack.pop();
			TwitterCanvas.getUserView().tweetFetcher.cancel();
			this.pendingFollowers = false;
		}
		if (this.pendingMessage)
		{
			System.out.println(3);
			TwitterCanvas.backStack.pop();
			TwitterCanvas.getTweetView().tweetStore.cancel();
			this.pendingMessage = false;
		}
	}

	/**
	 * Buttons are relabelled by position, and only those present are touched, since the own
	 * profile may still have three items. The captions are rebuilt from the current LanguageManager
	 * strings.
	 */
	public void refreshTexts()
	{
		int j = -1;
		this.panel.unloadItems();
		String str = LanguageManager.getString(91);
		j = str.indexOf("$NBR");
		str = new StringBuffer().append(str.substring(0, j)).append(this.user.followersCount).append(str.substring(j + 4)).toString();
		// countEntries guards each index, so a panel with fewer items, or none, is relabelled only
		// as far as it goes.
		if (this.panel.countEntries() > 0)
		{
			str = LanguageManager.getString(42);
			j = str.indexOf("$NBR");
			str = new StringBuffer().append(str.substring(0, j)).append(this.user.friendsCount).append(str.substring(j + 4)).toString();
			((ButtonItem) this.panel.getItem(0)).setLabel(str, 210);
		}
		if (this.panel.countEntries() > 1)
		{
			str = LanguageManager.getString(91);
			j = str.indexOf("$NBR");
			str = new StringBuffer().append(str.substring(0, j)).append(this.user.followersCount).append(str.substring(j + 4)).toString();
			((ButtonItem) this.panel.getItem(1)).setLabel(str, 210);
		}
		if (this.panel.countEntries() > 2)
		{
			str = LanguageManager.getString(191);
			j = str.indexOf("$NBR");
			str = new StringBuffer().append(str.substring(0, j)).append(this.user.statusesCount).append(str.substring(j + 4)).toString();
			((ButtonItem) this.panel.getItem(2)).setLabel(str, 210);
		}
		// The captions are rebuilt rather than relabelled, so the next drawFrame paints them in
		// the current language.
		this.nameCaption = null;
		this.nameCaption = new TextBlock(LanguageManager.getString(71), 0, 16777215, 0, 16, 152, 1, false, false, false);

		this.urlCaption = null;
		this.urlCaption = new TextBlock(LanguageManager.getString(275), 0, 16777215, 0, 16, 152, 1, false, false, false);

	}
}
