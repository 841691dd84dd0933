/*
 * Base panel that slides up from below the screen over a dimmed backdrop and draws an optional
 * centred title above its contents. Each activate call parks it just below the screen and sets its
 * soft keys. Each paintLayered call then moves it one step upward, so the slide plays out over
 * successive repaints. Item id 13, which activate places on the third soft key, opens nextScreen
 * when one is set.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class CountBar extends ContainerScreen {

    /**
     * String id of the title; any negative value means no title is drawn.
     */
    protected int labelId;

    public CountBar(Navigator display, Screen parent) {
        super(display, parent);

        width = LocaleManager.screenWidth - 10;
        contentHeight = LocaleManager.screenHeight;

        posX = 5;
        // Starting below the visible area means the first repaints show the panel sliding in.
        posY = LocaleManager.screenHeight;
    }

    protected void paintBackground( Graphics g, int x, int y ) {
        g.drawImage( Twitter.createGradient( width, contentHeight, 3, true, 0xE0 ), x, y, 0 );
        Twitter.drawBorder( g, x, y, width, contentHeight, false );
    }

    /**
     * Each call closes a quarter of the gap to 33 using integer division. With a 320-pixel screen,
     * posY goes 320, 249, 195 and onward. The step reaches zero once the gap is 3 or less, so from
     * any start above 36 it settles at exactly 36, never 33.
     */
    public final void paintLayered(Graphics g, boolean clear) {
        // slide the content up towards its resting position
        if( posY > 33 ) posY -= (posY - 33) / 4;

        DirectGraphics dg = DirectUtils.getDirectGraphics( g );
        // Dims everything behind the panel with black at alpha 0xC0 before the panel is drawn over
        // it.
        dg.fillPolygon( polygonX, 0, polygonY, 0, 4, 0xC0000000 );

        super.paintLayered( g, true );

        if( labelId >= 0 ) {
            g.setFont( LocaleManager.mediumFont );
            g.setColor(0xFFFFFF);
            // The white copy is drawn one pixel lower, so it shows as a shadow under the title.
            g.drawString( LocaleManager.getString( labelId ), posX + (width / 2), 12 + posY, Graphics.TOP | Graphics.HCENTER );
            g.setColor( 0x08627A );
            g.drawString( LocaleManager.getString( labelId ), posX + (width / 2), 11 + posY, Graphics.TOP | Graphics.HCENTER );
        }
    }

    public void activate() {
        active = true;

        // Resetting posY here replays the slide-in every time the panel is activated.
        posY = LocaleManager.screenHeight;

        ((TwitterCanvas)display).setSoftKeyItem( 0, -1 );
        ((TwitterCanvas)display).setSoftKeyItem( 1, 11 );
        ((TwitterCanvas)display).setSoftKeyItem( 2, 13 );
    }



    /**
     * Only id 13, the third soft key set in activate, is intercepted, and only while nextScreen is
     * non-null; every other case goes to the superclass.
     */
    public void onItemAction (int id, int action) {
        if (id == 13) {
            if (nextScreen != null) {
                Navigator.showScreen(nextScreen);
            } else {
                super.onItemAction(id, action);
            }
        } else {
            super.onItemAction(id, action);
        }

    }
}
