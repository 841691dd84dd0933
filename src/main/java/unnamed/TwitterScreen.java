/*
 * Base for overlay screens that are 230 by 320 pixels and slide up from the bottom edge each time
 * they are activated. Every paint moves originY a quarter of the way toward 33, darkens the area
 * behind with a translucent fill, draws the parent content and then draws the label from labelId
 * with a shadow. Back returns to the parent screen when there is one.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class TwitterScreen extends OverlayScreen {

    protected int labelId;

    public TwitterScreen(GameLoopCanvas twitterTimeline, Screen parentScreen) {
        super(twitterTimeline, parentScreen);
        this.width = 230;
        this.height = 320;
        this.originX = 5;
        // A y of 320 puts the screen just below the display, which is where the slide starts.
        this.originY = 320;
    }

    protected void drawFrame(Graphics g, int x, int y) {
        SkinPainter.drawFrame(x, y, this.width, this.height, 4, g);
        Twitter2.drawRoundBorder(g, x, y, this.width, this.height, false);
    }

    public final void paintContent(Graphics g, boolean hasTopElements) {
        // Integer division stops the slide short. At originY 36 the step is 3 / 4 = 0, so the label
        // rests anywhere from 33 to 36.
        if (this.originY > 33) {
            // From 320 the first step is (320 - 33) / 4 = 71, giving 249, then 195, and so on.
            this.originY -= (this.originY - 33) / 4;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The colour is ARGB, so 0xC0 is the alpha of the black shade.
        dg.fillPolygon(this.polyX, 0, this.polyY, 0, 4, 0xC0000000);

        super.paintContent(g, true);

        if (this.labelId >= 0) {
            g.setFont(LanguageManager.mediumFont);

            // The white copy is drawn one pixel lower than the coloured copy, so it acts as a
            // shadow.
            g.setColor(0xFFFFFF);
            g.drawString(LanguageManager.getString(this.labelId), this.originX + this.width / 2, 12 + this.originY, Graphics.HCENTER | Graphics.TOP);
            // label
            g.setColor(0x08627A);
            g.drawString(LanguageManager.getString(this.labelId), this.originX + this.width / 2, 11 + this.originY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void activate() {
        this.active = true;
        // Resetting originY replays the slide on every activation.
        this.originY = 320;
        ((TwitterCanvas) canvas).setSoftKeyItem(0, -1);
        ((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
        ((TwitterCanvas) canvas).setSoftKeyItem(2, 13); // SoftKey_Back
    }

    public boolean isLoaded() {
        // default to false - descending classes can override as they wish
        return false;
    }

    public void handleCommand(int command, int id) {
        if (command == 13) { // back
            // Without a parent, Back falls through to the superclass handling.
            if (this.parent != null) {
                GameLoopCanvas.showScreen(this.parent);
                return;
            }
        }
        super.handleCommand(command, id);
    }
}
