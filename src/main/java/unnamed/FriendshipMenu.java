package unnamed;

import com.sonyericsson.twitter.Refreshable;
import com.sonyericsson.twitter.Status;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class FriendshipMenu extends BaseScreen
implements Refreshable {

	private MenuPanel userPanel;

	private ButtonBar toggleItem = null;

	private Status user;
	private String userName;
	private boolean blocked;
	private ItemList menu;
	private int command = -1;
	private int requestId = -1;
	private boolean awaitingReturn = false;

	public final boolean keyPressed(int key) {
		if (this.menu != null && this.menu.size() > 0) {
			this.menu.clearSelection();
		}
		return super.keyPressed(key);
	}

	public final boolean handleKeyRelease(int key) {
		if (this.menu == null) {
			return false;
		}
		switch (key) {
		    case -2: {
			    if (this.userPanel.isActive()) {
				    if (!this.userPanel.canMove()) {
					    this.menu.handleRelease(key);
					    return true;
				    }
				    return true;
			    } else {
				    if (this.menu.handleRelease(key)) {
					    return true;
				    }
				    return true;
			    }
			}
			case -1: {
				if (this.userPanel.isActive()) {
					if (!this.userPanel.isOpen()) {
						this.userPanel.open();
					}
				} else {
					this.menu.handleRelease(key);
					if (this.userPanel.isActive()) {
						if (this.userPanel.hasNext()) {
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
				if (this.menu.handleRelease(key)) {
				    return true;
			    }
			    break;
			}
		}
		return false;
	}

	public final boolean handleKeyPress(int key) {
		switch (key) {
		    case -2: {
			    if (this.userPanel.isActive()) {
				    if (!this.userPanel.canMove()) {
					    this.menu.handlePress(key);
					    return true;
				    }
				    return true;
			    } else {
				    if (this.menu.handlePress(key)) {
					    return true;
				    }
				    return true;
			    }
			}
			case -5: {
				if (this.userPanel.isActive()) {
					String url;
					if ((url = this.userPanel.getSelectedValue()) == null) {
						this.runCommand(20, 0);
					} else if (url.startsWith("@")) {
						this.openProfile(this.userPanel.getSelectedValue().substring(1));
					} else {
						TwitterCanvas.openUrl(url);
					}
					return true;
				}
				this.menu.handlePress(key);
				return true;
			}
			case -1: {
				if (this.userPanel.isActive()) {
					if (!this.userPanel.isOpen()) {
						this.userPanel.open();
					}
				} else {
					this.menu.handlePress(key);
					if (this.userPanel.isActive()) {
						if (this.userPanel.hasNext()) {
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
				return super.handleKeyPress(key);
			}
		}
	}

	public final void setUser(Status user) {
		this.user = user;
		this.blocked = this.user.blocked;
		this.removeComponent(menu);
		this.menu = null;
		this.userPanel = null;
		this.toggleItem = null;
		this.userPanel = new MenuPanel(null, -1, user, Resources.textFont, Resources.detailFont);
		this.userPanel.setOffset(4, 5);
		this.userPanel.setColors(0x08627A, 0x08627A);
		this.menu = new ItemList(this, 0, 0xA, 0xA, 0xD2);
		this.menu.setAlignment(0);
		this.menu.add(this.userPanel);
		this.menu.add(new ButtonBar(null, 1, 129, -1, Resources.commandFont, null));
		this.menu.add(new ButtonBar(null, 17, 132, -1, Resources.commandFont, null));
		if (this.blocked) {
			this.toggleItem = new ButtonBar(null, 42, 127, -1, Resources.commandFont, null);
		} else {
			this.toggleItem = new ButtonBar(null, 18, 33, -1, Resources.commandFont, null);
		}
		this.menu.add(this.toggleItem);
		this.menu.add(new ButtonBar(null, 20, 116, -1, Resources.commandFont, null));
		this.menu.setPosition(this.width - 0x14, 0);
		this.menu.setFixed(true);
		this.userName = user.screenName;
		if (!this.userName.equals(Twitter2.getConnections().getUsername())) {
			this.menu.add(new ButtonBar(null, 16, 17, -1, Resources.commandFont, null));
		}
		this.updateLabels();
		this.menu.show();
		this.userPanel.open();
	}

	private void openProfile(String userName) {
		TwitterCanvas.backStack.push(this.user);
		TwitterCanvas.getSearchScreen().loadUser(userName, this);
		this.awaitingReturn = true;
		this.command = 20;
	}

	public final void tick(long tick) {
		if ((this.command == 20) && this.awaitingReturn) {
			if (TwitterCanvas.getSearchScreen().isLoaded() && (AppContext.getCurrent() != TwitterCanvas.getSearchScreen())) {
				((TwitterCanvas) this.canvas).clearDialog();
				AppContext.setCurrent(TwitterCanvas.getSearchScreen());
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
			if (this.userPanel.isActive()) {
				((TwitterCanvas) this.canvas).setTabSlot(1, 44);
			} else {
				((TwitterCanvas) this.canvas).setTabSlot(1, 11);
			}
		}
		super.paint(g);
	}

	public final void runCommand(int id, int position) {
		this.command = id;
		switch (id) {
		    case 1: {
			    TwitterCanvas.backStack.push(this.user);
			    ((TwitterCanvas) this.canvas).showUserTimeline(this.user);
			    break;
			}
			case 17: {
				TwitterCanvas.backStack.push(this.user);
				((TwitterCanvas) this.canvas).showUserDetails(this.user);
				break;
			}
			case 16: {
				((TwitterCanvas) this.canvas).showRequestProgress(this, this.requestId = Twitter2.getConnections().checkFriendship(this.userName, this), false);
				break;
			}
			case 18: {
				((TwitterCanvas) this.canvas).showRequestProgress(this, Twitter2.getConnections().block(this.user.userId, this), false);
				break;
			}
			case 42: {
				((TwitterCanvas) this.canvas).showRequestProgress(this, Twitter2.getConnections().unblock(this.user.userId, this), false);
				break;
			}
			case 20: {
				this.openProfile(this.userName);
				break;
			}
			default: {
				super.runCommand(id, position);
				break;
			}
		}
	}

	public final void activate() {
		this.active = true;
		((TwitterCanvas) this.canvas).setTabSlot(0, -1);
		((TwitterCanvas) this.canvas).setTabSlot(1, 11);
		((TwitterCanvas) this.canvas).setTabSlot(2, 13);
	}

	public final void onCancel() {
		((TwitterCanvas) this.canvas).clearDialog();
		if (this.awaitingReturn) {
			this.awaitingReturn = false;
			TwitterCanvas.backStack.pop();
		}
		this.activate();
	}

	public final void onResponse(int id, String result) {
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
					if ((((pos = result.indexOf("<blocking", pos)) != -1) && ((pos = result.indexOf(">", pos)) != -1)) && (result.charAt(pos + 10) == 't')) {
						throw new Exception();
					}
					TwitterCanvas.backStack.push(this.user);
					((TwitterCanvas) this.canvas).showMessageForm(this.user);
					((TwitterCanvas) this.canvas).clearDialog();
					return;
				} catch (Exception e) {
					((TwitterCanvas) this.canvas).showMessage(this, 210);
				}
				return;
			}
			if (!this.blocked) {
				((TwitterCanvas) this.canvas).homeScreen.onUserBlocked(this.user);
				AppContext.setCurrent(this.screen);
				this.toggleItem.setCommand(42, 127);
				((TwitterCanvas) this.canvas).showMessage(this.screen, 76);
				this.user.blocked = true;
			} else {
				((TwitterCanvas) this.canvas).homeScreen.onUserUnblocked(this.user.userId);
				AppContext.setCurrent(this.screen);
				this.toggleItem.setCommand(18, 33);
				((TwitterCanvas) this.canvas).showFormattedMessage(this.screen, 33, "$USER", 119);
				this.user.blocked = false;
			}
		}
	}

	public final void refresh() {
		if (menu != null) {
			this.menu.hide();
		}
	}

	public FriendshipMenu(AppContext context, BaseWindow parent) {
		super(context, null);
		this.blocked = false;
		this.state = -1;
	}
}
