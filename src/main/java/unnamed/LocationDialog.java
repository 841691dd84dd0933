/*
 * Builds a menu of five buttons with ids 2, 5, 10, 25 and 100, labelled from string 203 or 204
 * according to useKilometers, with the number put in place of $NBR. setStandby must run before a
 * choice, because its ids go to Twitter2.setStandbyID and TwitterCanvas.selectTab when a radius is
 * picked. While busy, a choice or a cancel is forwarded to the lists panel's setSelectedUser and
 * nothing is saved. Otherwise picking a radius saves the settings, returns to the parent and
 * selects the remembered tab, or -1 if the radius changed.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

/**
 * Lists the radius choices for the nearby timeline. Each button id is the radius itself and is
 * stored as searchRadius.
 */
public final class LocationDialog extends TwitterScreen {
    private ScrollableItemList menu;
    /**
     * Tab index for selectTab; set by setStandby and replaced by -1 after a radius change.
     */
    private int pendingId;
    /**
     * Passed to Twitter2.setStandbyID after a radius is picked.
     */
    private int standbyId;
    private boolean busy = false;

    public LocationDialog(GameLoopCanvas owner, Screen previous) {
        super(owner, previous);
        this.labelId = 70;
        this.menu = new ScrollableItemList(this, 0, 10, 40, 210);
        String template = Twitter2.getStaticData().useKilometers ? LanguageManager.getString(203) : LanguageManager.getString(204);
        // The template must contain $NBR, because indexOf returns -1 otherwise and substring(0,
        // -1) throws; the + 4 skips the four placeholder characters.
        int placeholderPos = template.indexOf("$NBR");
        this.menu.addItem(new ButtonItem((Screen) null, 2, new StringBuffer().append(template.substring(0, placeholderPos)).append(2).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 5, new StringBuffer().append(template.substring(0, placeholderPos)).append(5).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 10, new StringBuffer().append(template.substring(0, placeholderPos)).append(10).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 25, new StringBuffer().append(template.substring(0, placeholderPos)).append(25).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 100, new StringBuffer().append(template.substring(0, placeholderPos)).append(100).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        onOpen();
        this.menu.focusFirst();
    }

    public final boolean handleKey(int key) {
        // The order matters: the menu gets the key first, then the base screen. After that -7, -4
        // and -3 are swallowed so they go no further, and any other key is reported as unhandled.
        if (this.menu.handleKey(key)) {
            return true;
        }
        if (super.handleKey(key)) {
            System.out.println("super handled");
            return true;
        }
        switch (key) {
            case -7:
            case -4:
            case -3:
                return true;
            default:
                return false;
        }
    }

    /**
     * busy is updated on every call, but the ids change only on a non-busy call, so a busy call
     * keeps the ones set earlier.
     */
    public final void setStandby(int pivotId, int tabId, boolean isBusy) {
        this.busy = isBusy;
        if (!isBusy) {
            this.standbyId = pivotId;
            this.pendingId = tabId;
        }
    }

    public final void handleCommand(int commandId, int param) {
        // These ids must match the buttons built in the constructor and in refreshTexts.
        if (commandId == 100 || commandId == 2 || commandId == 5 || commandId == 10 || commandId == 25) {
            // The radius itself goes to setSelectedUser, and searchRadius is left unchanged.
            if (this.busy) {
                Twitter2.getCanvas().listsPanel.setSelectedUser(commandId);
                return;
            }
            // Kept to compare with the new radius; choosing the same radius keeps pendingId.
            int previousValue = Twitter2.getStaticData().searchRadius;
            Twitter2.getStaticData().searchRadius = commandId;
            Twitter2.saveSettings();
            // A changed radius passes -1 to selectTab instead of the remembered tab.
            if (previousValue != commandId) {
                this.pendingId = -1;
            }
            if (this.parent != null) {
                GameLoopCanvas.showScreen(this.parent);
            }
            Twitter2.setStandbyID(this.standbyId);
            ((TwitterCanvas) this.canvas).selectTab(this.pendingId);
        }
        // 13 is the soft key set in activate. While busy, -1 is forwarded instead.
        if (commandId == 13) {
            if (this.busy) {
                Twitter2.getCanvas().listsPanel.setSelectedUser(-1);
                return;
            }
            if (this.parent != null) {
                GameLoopCanvas.showScreen(this.parent);
            }
        }
    }

    public final void activate() {
        // Unlike the constructor, this does not call onOpen; soft key 2 maps to command 13, which
        // handleCommand treats as going back.
        this.active = true;
        ((TwitterCanvas) this.canvas).setSoftKeyItem(0, -1);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(2, 13);
    }

    public final void popupFinished() {
        System.out.println("TwitterLocationDialog.cancel");
    }

    /**
     * Rebuilt because the labels depend on useKilometers and the current language strings.
     */
    public final void refreshTexts() {
        // The selected position before the rebuild; the items are recreated in the same order as
        // in the constructor, so it still points at the same radius.
        int previousValue = this.menu.getSelectedIndex();
        this.menu.clear();
        String template = Twitter2.getStaticData().useKilometers ? LanguageManager.getString(203) : LanguageManager.getString(204);
        int placeholderPos = template.indexOf("$NBR");
        this.menu.addItem(new ButtonItem((Screen) null, 2, new StringBuffer().append(template.substring(0, placeholderPos)).append(2).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 5, new StringBuffer().append(template.substring(0, placeholderPos)).append(5).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 10, new StringBuffer().append(template.substring(0, placeholderPos)).append(10).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 25, new StringBuffer().append(template.substring(0, placeholderPos)).append(25).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.addItem(new ButtonItem((Screen) null, 100, new StringBuffer().append(template.substring(0, placeholderPos)).append(100).append(template.substring(placeholderPos + 4)).toString(), null, LanguageManager.mediumFont, null));
        this.menu.focusItem(0);
        this.menu.focusItem(previousValue);
    }
}
