/*
 * Settings screen built from a ScrollList of menu items for commands 1, 2 and 4, plus 5 when
 * extraItemEnabled is set, and two check boxes for notifications (3) and location sending (6).
 * handleCommand stores each command in pendingAction before acting on it. Each check-box command
 * copies its box state into the shared settings and saves them. Command 1 opens the web screen and
 * sets waitingForReturn; tick then switches to that screen once its isLoading reports true and it
 * is not already current.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SettingsWindow extends BaseWindow implements ResultListener {
	private MenuItem loginButton = null;
	private UpdateRateDialog progressWindow = null;
	private ScrollList panel;
	private CheckBox notifyCheckBox;
	private CheckBox sendLocationCheckBox;
	private HeadlineBox title = null;
	private boolean waitingForReturn = false;
	private int pendingAction = -1; //no pending action
	/**
	 * Makes the restart and panel.onLeave in show() happen only on the first show.
	 */
	private boolean firstShow = true;
	public SettingsWindow(Display display, BaseWindow parent) {
		super(display, null);
		this.title = new HeadlineBox(null, 148, LanguageResources.fontMedium, 0, 40);
		this.title.centerAlign(0);
		this.panel = new ScrollList(this, 0, 5, 72, 230);
		MenuItem m = new MenuItem(null, 1, 88, -1, LanguageResources.fontMedium, null);
		this.panel.addItem(m);
		this.loginButton = new MenuItem(null, 2, 123, -1, LanguageResources.fontMedium, null);
		this.panel.addItem(this.loginButton);
		m = new MenuItem(null, 4, 55, -1, LanguageResources.fontMedium, null);
		this.panel.addItem(m);

		if (Twitter2.getSettings().extraItemEnabled) {
			m = new MenuItem(null, 5, 12, -1, LanguageResources.fontMedium, null);
			this.panel.addItem(m);
		}

		this.notifyCheckBox = new CheckBox(this, 3);
		this.notifyCheckBox.textId = 6;
		this.notifyCheckBox.setPosition(10, 225);
		this.notifyCheckBox.wrapText(195);
		
		this.sendLocationCheckBox = new CheckBox(this, 6);
	    this.sendLocationCheckBox.textId = 259;
	    // Placed under the notify box: y is 243 plus that box's height.
	    this.sendLocationCheckBox.setPosition(10, 243 + this.notifyCheckBox.getHeight2());
	    this.sendLocationCheckBox.wrapText(195);
	    if (Twitter2.getSettings().sendLocation) {
	      this.sendLocationCheckBox.check();
	    } else {
	      this.sendLocationCheckBox.uncheck();
	    }

		this.restart();
	}

	public final boolean handleKey(int keyCode) {
		// The focused panel gets the key first; the window's own handling runs only if the panel
		// does not consume it.
		if (this.panel.hasFocus()) {
			if (this.panel.handleKey(keyCode)) {
				return true;
			}
		}
		if (super.handleKey(keyCode)) {
			return true;
		}
		return false;
	}

	public final void tick(long time) {
		// switch to the opened screen once it has finished loading
		if (pendingAction == 1 && waitingForReturn) {
			if (Navigator.getWebScreen().isLoading() &&
					Display.getCurrent() != Navigator.getWebScreen()) {
				((Navigator)display).stopWaiting();
				Display.setCurrent(Navigator.getWebScreen());
				// Clearing both flags means the switch happens once per command 1.
				pendingAction = 0;
				waitingForReturn = false;
			}
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// Placed and painted after the base paint, so the title is drawn over it.
		this.title.place(this.offsetX, this.offsetY);
		this.title.paint(g, this.offsetX, 0);
	}

	public final void handleCommand(int commandId, int itemIndex) {
		// Every command, including those passed to the base class, overwrites pendingAction; tick
		// reacts only to 1.
		this.pendingAction = commandId;
		switch (commandId) {
			case 1:
				Navigator.getWebScreen().open(Twitter2.getClient().getRequest(), this);
				this.waitingForReturn = true;
				break;
			
			case 2:
				// The rate dialog is created on first use and reused later; settings are saved as
				// it is opened.
				if (this.progressWindow == null) {
					this.progressWindow = new UpdateRateDialog(this.display, this);
				}
				Display.setCurrent(this.progressWindow);
				Twitter2.saveSettings();
				break;
			case 3:
				Twitter2.getSettings().notifyEnabled = this.notifyCheckBox.isChecked();
				Twitter2.saveSettings();
				break;
			case 4:
				// A failing platformRequest is caught and its stack trace printed, and the screen
				// stays as it is.
				try {
					((MIDlet)Twitter2.getInstance()).platformRequest(Twitter2.getSettings().linkUrl);
				} catch (Exception localException) {
					Exception localException1 = localException;
					localException.printStackTrace();
				}
				break;
		 case 5:
	        ((Navigator)this.display).openScreen(this, Twitter2.getClient().createRequest(this), false);
	        break;
	      case 6:
	          Twitter2.getSettings().sendLocation = this.sendLocationCheckBox.isChecked();
	          // Turning the option on starts location updates and turning it off stops them,
	          // before the setting is saved.
	          if (Twitter2.getSettings().sendLocation) {
	            Twitter2.startLocation();            
	          } else {
	            Twitter2.getInstance().stopLocation();
	          }
	          Twitter2.saveSettings();
	        break;
			default:
				super.handleCommand(commandId, itemIndex);
				break;
		}
	}

	public final void cancel() {
	}

	public final void show() {
		this.active = true;
		((Navigator)this.display).setSoftKey(0, 12);
		((Navigator)this.display).setSoftKey(1, 11);
		((Navigator)this.display).setSoftKey(2, 27);
		// The notify box is re-synced from the settings on every show.
		if (Twitter2.getSettings().notifyEnabled) {
			this.notifyCheckBox.check();
		} else {
			this.notifyCheckBox.uncheck();
		}
		if (this.firstShow) {
			this.restart();
			this.panel.onLeave();
			this.firstShow = false;
		}
	}

	public final void hide() {
		// Settings are saved whenever the window is hidden.
		Twitter2.saveSettings();
	}

	public final void reset() {
		this.title.release();
		this.panel.resetItems();
		if (this.progressWindow != null) {
			this.progressWindow.reset();
		}
		this.notifyCheckBox.rewrap();
		this.sendLocationCheckBox.rewrap();
	}

	public final void onResult(int i, String s) {
		System.out.println("**** SettingsWindow::twitterEvent ****");
	    // Replies starting with "90" go to showError; any other reply shows message 69.
	    if (s.startsWith("90")) {
	      ((Navigator)this.display).showError(this, s);
	    } else {
	      ((Navigator)this.display).showMessage(this, 69);
	    }
	}

}
