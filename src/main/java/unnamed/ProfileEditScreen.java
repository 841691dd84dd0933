/*
 * Draws a panel over the previous screen with a text field, a save button (command 41), a checkbox
 * and a picker button (command 44). Saving rejects blank text, stores the trimmed text as
 * searchText, returns to the parent and selects the tab given to setStandby. If the box is
 * checked, it also asks the API to create a saved search. The picker asks the SavedSearchesScreen
 * to refresh and sets awaitingOAuth; update then checks on each tick until that screen has loaded,
 * and shows it, or message 103 when it has no searches.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

/**
 * Edits the search text of the home timeline. Saving stores searchText and can also save the
 * search; the picker button loads saved searches.
 */
public final class ProfileEditScreen extends TwitterScreen implements TwitterListener {
    private TextInput textField;
    private ButtonItem saveButton;
    private ButtonItem pickerButton;
    private CheckBoxItem toggle;
    private int standbyId;
    private int selectedIndex;
    /**
     * Created once in the constructor with this screen as its previous one, and reused for every
     * pick.
     */
    private SavedSearchesScreen oauthFlow;
    private boolean awaitingOAuth = false;

    public ProfileEditScreen(GameLoopCanvas owner, Screen previous) {
        super(owner, previous);
        this.textField = new TextInput(this, 0, 5, 40, LanguageManager.smallFont, false);
        this.saveButton = new ButtonItem(this, 41, 134, -1, LanguageManager.mediumFont, null);
        this.saveButton.setOffset(5, 80);
        this.saveButton.setSize(220, 35);
        this.toggle = new CheckBoxItem(this, 18);
        this.toggle.index = 252;
        this.toggle.setOffset(10, 125);
        this.toggle.uncheck();
        this.pickerButton = new ButtonItem(this, 44, 253, -1, LanguageManager.mediumFont, null);
        this.pickerButton.setOffset(5, 155);
        this.pickerButton.setSize(220, 35);
        this.oauthFlow = new SavedSearchesScreen(owner, this);
        this.height = 320;
        this.textField.gainFocus();
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        this.textField.update();
    }

    public final void activate() {
        this.active = true;
        onOpen();
        ((TwitterCanvas) this.canvas).setSoftKeyItem(0, -1);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 39);
        ((TwitterCanvas) this.canvas).setSoftKeyItem(2, 13);
    }

    public final void paint(Graphics g) {
        if (this.originY > 33) {
            // Eases the panel down toward y 33 by a quarter of the gap on each paint: from 133 it
            // goes to 108, 90, 76 and so on. Integer division leaves it at 36 once the gap is
            // under 4.
            this.originY -= (this.originY - 33) / 4;
        }
        // The previous screen is drawn underneath, so parent must not be null here.
        this.parent.paint(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Covers the parent's drawing with the four-point polygon in polyX and polyY, then resets
        // the clip to the full 240 by 320 screen.
        dg.fillPolygon(this.polyX, 0, this.polyY, 0, 4, -1073741824);
        g.setClip(0, 0, 240, 320);
        drawFrame(g, this.originX, this.originY);
        g.setFont(LanguageManager.mediumFont);
        g.setColor(0);
        g.drawString(LanguageManager.getString(134), 120, this.originY + 10, Graphics.TOP | Graphics.HCENTER);
        // Each child is placed before it is drawn, because place recomputes its screen position
        // from the origin, which moves while the panel eases in.
        this.textField.place(this.originX, this.originY);
        this.textField.draw(g, this.originX, this.originY);
        this.saveButton.place(this.originX, this.originY);
        this.saveButton.draw(g, this.originX, this.originY);
        this.toggle.place(this.originX, this.originY);
        this.toggle.draw(g, this.originX, this.originY);
        this.pickerButton.place(this.originX, this.originY);
        this.pickerButton.draw(g, this.originX, this.originY);
    }

    public final void selectPrevious() {
        super.selectPrevious();
        // Soft key 1 returns to command 39 only while the text field is in focus.
        if (this.textField.isInFocus()) {
            ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 39);
        }
    }

    public final void selectNext() {
        // Soft key 1 is set to command 11 on every move forward, whatever gains focus.
        super.selectNext();
        ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 11);
    }

    public final boolean handleKey(int key) {
        // With the text field in focus, the key -5 opens the text editor through command 39 and -3
        // or -4 go to the field; every other key goes to the base screen.
        if (this.textField.isInFocus()) {
            if (key == -5) {
                handleCommand(39, -1);
                return true;
            }
            if (key == -3 || key == -4) {
                return this.textField.handleKey(key);
            }
        }
        return super.handleKey(key);
    }

    public final boolean handleKeyRepeat(int key) {
        return this.textField.isInFocus() && this.textField.handleKeyRepeat(key);
    }

    public final void update(long elapsedTime) {
        if (this.textField.isInFocus()) {
            this.textField.tick(elapsedTime);
        }
        // All three must hold: a pick is pending, the list has loaded, and it is not already
        // showing. The flag is then cleared, so this runs once per pick.
        if (this.awaitingOAuth && this.oauthFlow.isLoaded() && GameLoopCanvas.getCurrentScreen() != this.oauthFlow) {
            ((TwitterCanvas) this.canvas).restoreCurrentPanel();
            if (this.oauthFlow.hasSearches()) {
                GameLoopCanvas.showScreen(this.oauthFlow);
            } else {
                Twitter2.getCanvas().showMessageBox(this, 103);
            }
            this.awaitingOAuth = false;
        }
    }

    public final void handleCommand(int commandId, int param) {
        switch (commandId) {
            case 13:
                GameLoopCanvas.showScreen(this.parent);
                break;
            case 39:
                ((TwitterCanvas) this.canvas).showTextInput(this.textField);
                break;
            case 41:
                // Blank or all-space text saves nothing and keeps the screen open, with soft key 1
                // back on command 39.
                if (this.textField.getText().trim().length() == 0) {
                    onOpen();
                    ((TwitterCanvas) this.canvas).setSoftKeyItem(1, 39);
                    return;
                }
                String lastLocation = Twitter2.getStaticData().searchText;
                Twitter2.getStaticData().searchText = this.textField.getText().trim();
                // The tab is reset only when both old and new texts are non-null and differ,
                // so a first save keeps selectedIndex.
                if (!(Twitter2.getStaticData().searchText == null || lastLocation == null || Twitter2.getStaticData().searchText.compareTo(lastLocation) == 0)) {
                    this.selectedIndex = -1;
                }
                if (this.parent != null) {
                    GameLoopCanvas.showScreen(this.parent);
                }
                Twitter2.setStandbyID(this.standbyId);
                ((TwitterCanvas) this.canvas).selectTab(this.selectedIndex);
                // Unchecked after use, so each check saves the search once.
                if (this.toggle.isChecked()) {
                    this.toggle.uncheck();
                    // This screen is the listener and its twitterEvent is empty, so the outcome of
                    // the request is not acted on here.
                    Twitter2.getAPI().createSavedSearch(this.textField.getText().trim(), this);
                    return;
                }
                break;
            case 44:
                this.oauthFlow.refresh(3, this.selectedIndex);
                // Returns without leaving the screen; update shows the result once loading
                // finishes.
                this.awaitingOAuth = true;
                return;
        }
    }

    public final void twitterEvent(int eventType, String argument) {
    }

    /**
     * Must be called before saving, because command 41 uses both values.
     */
    public final void setStandby(int pivotId, int tabId) {
        this.standbyId = pivotId;
        this.selectedIndex = tabId;
    }

    public final void popupFinished() {
    }

    public final void refreshTexts() {
        this.saveButton.clear();
    }
}
