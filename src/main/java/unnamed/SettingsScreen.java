/*
 * Shows a title bar, a menu of command buttons and two checkboxes, and turns each command id into
 * a settings action. Command 1 loads the current user into the shared text view and sets
 * awaitingOAuth; update then checks on each tick and shows that view once it has loaded. Commands
 * 2 to 6 open the update-rate dialog, store the notify flag, open the help URL, request a location
 * update shown as a popup, or switch avatars, and each checkbox change is saved at once. Other ids
 * go to the base Screen, and the settings are also saved whenever the screen is deactivated.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends Screen implements TwitterListener {
    private ScrollableItemList menu;
    private StatusBar titleBar = null;
    /**
     * The last command id received, -1 before any; update checks it for 1.
     */
    private int pendingAction = -1;
    private ButtonItem actionItem = null;
    /**
     * Built on the first command 2 and then reused, so refreshTexts only reaches it after that.
     */
    private UpdateRateDialog accountWindow = null;
    private CheckBoxItem notifyToggle;
    private CheckBoxItem avatarToggle;
    private boolean awaitingOAuth = false;
    private boolean firstShow = true;

    public SettingsScreen(GameLoopCanvas canvas, Screen previousScreen) {
        super(canvas, (Screen) null);
        this.titleBar = new StatusBar((Screen) null, 148, LanguageManager.mediumFont, 0, 40);
        this.titleBar.setCentered(0);
        this.menu = new ScrollableItemList(this, 0, 5, 72, 230);
        ButtonItem btnAuth = new ButtonItem((Screen) null, 1, 88, -1, LanguageManager.mediumFont, null);
        this.menu.addItem(btnAuth);
        this.actionItem = new ButtonItem((Screen) null, 2, 123, -1, LanguageManager.mediumFont, null);
        this.menu.addItem(this.actionItem);
        ButtonItem btnHomepage = new ButtonItem((Screen) null, 4, 55, -1, LanguageManager.mediumFont, null);
        this.menu.addItem(btnHomepage);
        // advancedMode is read only here, so the extra button appears or disappears only on a
        // newly built screen.
        if (Twitter2.getStaticData().advancedMode) {
            this.menu.addItem(new ButtonItem((Screen) null, 5, 12, -1, LanguageManager.mediumFont, null));
        }
        this.notifyToggle = new CheckBoxItem(this, 3);
        this.notifyToggle.index = 6;
        this.notifyToggle.setOffset(10, 225);
        this.notifyToggle.wrapText(195);
        this.avatarToggle = new CheckBoxItem(this, 6);
        this.avatarToggle.index = 259;
        // Placed 243 pixels plus the notify box's height down, so a taller notify label pushes it
        // lower.
        this.avatarToggle.setOffset(10, 243 + this.notifyToggle.getHeight2());
        this.avatarToggle.wrapText(195);
        // Avatars are set once here, while the notify box is resynced from settings in every
        // activate.
        if (Twitter2.getStaticData().avatarsEnabled) {
            this.avatarToggle.check();
        } else {
            this.avatarToggle.uncheck();
        }
        onOpen();
    }

    public final boolean handleKey(int key) {
        // The menu gets the key first only while it is in focus.
        if (this.menu.isInFocus() && this.menu.handleKey(key)) {
            return true;
        }
        if (super.handleKey(key)) {
            return true;
        }
        return false;
    }

    public final void update(long elapsedTime) {
        // Waits until command 1 was the last command, the view has loaded and it is not already
        // showing. Both flags are then cleared, so the view is shown once.
        if (this.pendingAction == 1 && this.awaitingOAuth && TwitterCanvas.getTextView().isLoaded() && GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTextView()) {
            ((TwitterCanvas) this.canvas).restoreCurrentPanel();
            GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
            this.pendingAction = 0;
            this.awaitingOAuth = false;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        this.titleBar.place(this.originX, this.originY);
        this.titleBar.draw(g, this.originX, 0);
    }

    public final void handleCommand(int actionId, int subAction) {
        // Recorded for every command, so any later command makes update stop waiting for
        // authorization.
        this.pendingAction = actionId;
        switch (actionId) {
            case 1:
                TwitterCanvas.getTextView().loadUser(Twitter2.getAPI().getUsername(), this);
                this.awaitingOAuth = true;
                return;
            case 2:
                if (this.accountWindow == null) {
                    this.accountWindow = new UpdateRateDialog(this.canvas, this);
                }
                GameLoopCanvas.showScreen(this.accountWindow);
                // Saves as soon as the dialog is shown, before anything is changed in it.
                Twitter2.saveSettings();
                return;
            case 3:
                Twitter2.getStaticData().notifyEnabled = this.notifyToggle.isChecked();
                Twitter2.saveSettings();
                return;
            case 4:
                try {
                    // A failed platform request is only printed, and the screen stays as it is.
                    Twitter2.getInstance().platformRequest(Twitter2.getStaticData().helpUrl);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 5:
                ((TwitterCanvas) this.canvas).setPopup(this, Twitter2.getAPI().updateLocation(this), false);
                return;
            case 6:
                Twitter2.getStaticData().avatarsEnabled = this.avatarToggle.isChecked();
                if (Twitter2.getStaticData().avatarsEnabled) {
                    Twitter2.getInstance().enableAvatars();
                } else {
                    Twitter2.getInstance().disableAvatars();
                }
                Twitter2.saveSettings();
                return;
            default:
                super.handleCommand(actionId, subAction);
                return;
        }
    }

    public final void activate() {
        this.active = true;
        ((TwitterCanvas) this.canvas).setSoftKeyItem(0, 12);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(2, 27);
        if (Twitter2.getStaticData().notifyEnabled) {
            this.notifyToggle.check();
        } else {
            this.notifyToggle.uncheck();
        }
        // onOpen and focusFirst run again only on the first activation; later returns leave the
        // menu focus where it was.
        if (this.firstShow) {
            onOpen();
            this.menu.focusFirst();
            this.firstShow = false;
        }
    }

    public final void deactivate() {
        Twitter2.saveSettings();
    }

    public final void popupFinished() {
    }

    public final void twitterEvent(int eventType, String data) {
        System.out.println("**** SettingsWindow::twitterEvent ****");
        // data must not be null; a string starting with 90 is shown as an error and anything else
        // as message 69.
        if (data.startsWith("90")) {
            ((TwitterCanvas) this.canvas).showError(this, data);
        } else {
            ((TwitterCanvas) this.canvas).showMessageBox(this, 69);
        }
    }

    public final void refreshTexts() {
        this.titleBar.release();
        this.menu.unloadItems();
        if (this.accountWindow != null) {
            this.accountWindow.refreshTexts();
        }
        this.notifyToggle.relayout();
        this.avatarToggle.relayout();
    }
}
