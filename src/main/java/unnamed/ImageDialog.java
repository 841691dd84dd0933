/*
 * Shows a modal overlay that dims the whole 240x320 screen and plays a loading animation above one
 * line of text. It can be dismissed only when constructed as dismissable. Each draw sets the soft
 * keys, paints the dimmed frame and image through drawFrame, then the text. drawFrame advances the
 * shared animFrame counter, so the image and the text use the same frame value on each paint. A
 * dismiss cancels the API request numbered itemId and returns control to the parent screen.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

public final class ImageDialog extends MessagePopup {
   /**
    * The text id is also used as the request id that a dismiss cancels; a negative value skips the
    * cancel.
    */
   public int itemId = -1;
    private int animFrame = 0;
    private int[] polyX = new int[]{0, 240, 240, 0};
    private int[] polyY = new int[]{0, 0, 320, 320};
    private int imageY = 0;
    private boolean dismissable = true;
    private Screen parentWindow = null;

    public ImageDialog(Screen selectionWindow,int textId, boolean dismissable) {
        super(textId, 113, 0, 320, LanguageManager.mediumFont, false);
        parentWindow = selectionWindow;
        itemId = textId;
        this.dismissable = dismissable;
    }

    public final void draw(Graphics g, int x, int y) {
        // Centres the image and the text lines together vertically: a 40-pixel frame and one
        // 16-pixel line give (320 - 40 - 16) / 2 = 132.
        imageY = (320 - (Twitter2.getStaticData().loadingFrames[0].getHeight()) - (font.getHeight() * lines.length)) / 2;
        if (dismissable) {
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(0,-1);
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(1,-1);
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(2,24);
        } else {
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(0,-1);
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(1,-1);
            ((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(2,-1);
        }
        drawFrame(g, 0, 0);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // animFrame / 4 gives 0..4, so the text's vertical offset comes from one of the first five
        // frames, not the frame being shown.
        g.drawString(lines[0], (width - font.stringWidth(lines[0])) / 2, imageY + (Twitter2.getStaticData().loadingFrames[animFrame / 4].getHeight()), 0);

    }

    /**
     * The corners are rewritten on every call, so the polygon always covers 240x320 from (px, py).
     */
    protected final void drawFrame(Graphics g, int px, int py) {
        px = polyX[3] = polyX[0] = px;
        py = polyY[1] = polyY[0] = py;
        polyX[1] = polyX[2] = px + 240;
        polyY[2] = polyY[3] = py + 320;

        g.setClip(0, 0, 240, 320);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The colour is ARGB, and alpha 0xC0 darkens what lies beneath instead of hiding it.
        dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xC0000000);


        // The counter cycles 0..19, and each of frames 0..9 stays for two paints.
        animFrame++;
        if (animFrame >= 20) {
            animFrame = 0;
        }
        g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], px - 20 + (240 - Twitter2.getStaticData().loadingFrames[animFrame / 2].getWidth()) / 2, imageY, 0);

    }

    public final boolean handleKey(int keyCode) {
        if (keyCode == -7 && dismissable) {
            if (itemId >= 0) {
                Twitter2.getAPI().cancelRequest(itemId);
            }
            ((TwitterCanvas)GameLoopCanvas.getInstance()).finishPopup(parentWindow);
        }
        // Returns true for every key, so no key reaches the window beneath while the dialog is up.
        return true;
    }
}
