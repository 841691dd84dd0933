/*
 * Shows a modal message box over a dimmed full screen, with text read from LocaleManager and
 * wrapped into lines that paint centres inside a vertically centred box. The text is either a
 * plain string id or a message whose first placeholder is replaced by a literal string or by
 * another localized string. refreshText rebuilds the lines from these same stored values. In
 * compact mode only the wait message is drawn and all three soft keys are cleared. handleKey
 * toggles the menu when a display is attached; otherwise key -5 closes the dialog and sends this
 * popup's id as a command.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.IntCodes;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PopupMessage extends Popup {
    // backdrop polygon covering the screen
    private int[] polyX = { 0, LocaleManager.screenWidth, LocaleManager.screenWidth, 0 };
    /**
     * The corners in both arrays are rewritten on every drawFrame call, so these initial values
     * only matter before the first paint.
     */
    private int[] polyY = { 0, 0, LocaleManager.screenHeight, LocaleManager.screenHeight };

    // used for popup messages that have a placeholder in their text replaced.
    private int messageId = -1;
    /**
     * Non-null only after the literal-replacement constructor; refreshText tests it before
     * replacementId.
     */
    private String replacement = null;
    private String placeholder = null;
    /**
     * Stays -1 unless the localized-replacement constructor ran.
     */
    private int replacementId = -1;

    /**
     * When true, paint shows only the wait message and clears every soft key.
     */
    private boolean compact = false;

    public PopupMessage(int x, int y, int width, int height, Font font, boolean _static) {
        super( null, x, y, 0, width, height, font, _static );
    }

    /**
     * Splices the literal replacement into the message. placeholder must be non-null, because
     * indexOf(null) throws. Only the first occurrence is replaced, and a message without the
     * placeholder is wrapped unchanged. Example: message "%n new", placeholder "%n", replacement
     * "5" gives "5 new".
     */
    public PopupMessage(int x, String replacement, String placeholder, int messageId, int width, int height, Font font, boolean _static) {
        super (null, 0, -1, 0, 70, 140, font, true);

        this.replacement = replacement;
        this.placeholder = placeholder;
        this.messageId = messageId;

        String finalText = LocaleManager.getString(this.messageId);

        // attempt to find our placeholder...
        int startIndex = finalText.indexOf(this.placeholder);

        if(startIndex >= 0) {
            // splice in the replacement...
            finalText = finalText.substring(0, startIndex) + this.replacement + finalText.substring(startIndex + this.placeholder.length());
        }

        // The wrap width is this.width, as set by the superclass, minus 10 pixels.
        lines = wrap(finalText, (this.width - 10), this.font);
    }

    /**
     * Same splice as the literal constructor, but the replacement is itself looked up with
     * LocaleManager.getString(replacementId). Because of this, refreshText can re-read both
     * strings later.
     */
    public PopupMessage( int x, int replacementId, String placeholder, int messageId, int width, int height, Font font, boolean _static ) {
        super (null, 0, -1, 0, 70, 140, font, true);

        this.placeholder = placeholder;
        this.messageId = messageId;
        this.replacementId = replacementId;

        String finalText = LocaleManager.getString(this.messageId);

        // attempt to find our placeholder...
        int startIndex = finalText.indexOf(this.placeholder);

        if(startIndex >= 0) {
            // splice in the replacement...
            finalText = finalText.substring(0, startIndex) + LocaleManager.getString(this.replacementId) + finalText.substring(startIndex + this.placeholder.length());
        }

        lines = wrap(finalText, (this.width - 10), this.font);
    }

    public PopupMessage( int x, int y, int width, int height, Font font, Listener listener ) {
        super( null, 0, y, 0, 50, 100, font, listener );
    }

    public final void setCompact() {
        compact = true;
    }

    /**
     * Soft keys are reassigned only while there is no parent or the parent is active, so a popup
     * over an inactive screen leaves them untouched.
     */
    public void paint( Graphics g, int clipX, int clipY ) {
        if( parent == null || parent.active ) {
            if( display != null ) {
                if( compact ) {
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 0, -1 );
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 1, -1 );
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 2, -1 );
                } else {
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 0, -1 );
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 1, 34 );
                    ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 2, 35 );
                }
            } else {
                ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 0, -1 );
                ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 1, 15 );
                ((TwitterCanvas)Navigator.getCanvas()).setSoftKeyItem( 2, -1 );
            }
        }

        // Drawing the frame at 0,0 dims the whole screen and draws the box before any text goes on
        // top.
        drawFrame( g, 0, 0 );

        g.setColor( 0x000000 );
        g.setFont( font );

        if( compact ) {
            String str = LocaleManager.getString( IntCodes.WAIT_MESSAGE );
            int x = (width - font.stringWidth( str )) / 2;
            // Centring on the screen height puts the line at the box centre, because drawFrame
            // centres the box on the same height.
            int y = (LocaleManager.screenHeight - font.getHeight()) / 2;

            g.drawString( str, offsetX + x, y, 0 );

            return;
        }

        // Centres the whole text block. With a 320-pixel screen, a 16-pixel font and 3 lines, y =
        // (320 - 48) / 2 = 136, and the lines land at 136, 152 and 168.
        int y = (LocaleManager.screenHeight - (font.getHeight() * lines.length)) / 2;

        if( lines.length == 1 ) {
            // Each line is centred within the popup width, then shifted right by offsetX.
            int x = (width - font.stringWidth( lines[ 0 ] )) / 2;

            g.drawString( lines[ 0 ], offsetX + x, y, 0 );
        } else {
            for( int i = 0; i < lines.length; i++ ) {
                int x = (width - font.stringWidth( lines[ i ] )) / 2;

                g.drawString( lines[ i ], offsetX + x, y, 0 );

                y += font.getHeight();
            }
        }

    }

    /**
     * Moves the backdrop polygon to start at clipX, clipY and span one full screen. The clip is
     * reset to the whole screen first so that a clip left over from earlier drawing cannot cut the
     * dimming short.
     */
    protected void drawFrame( Graphics g, int clipX, int clipY ) {
        polyX[ 3 ] = polyX[ 0 ] = clipX;
        polyX[ 1 ] = polyX[ 2 ] = clipX + LocaleManager.screenWidth;
        polyY[ 1 ] = polyY[ 0 ] = clipY;
        polyY[ 2 ] = polyY[ 3 ] = clipY + LocaleManager.screenHeight;

        g.setClip( 0, 0, LocaleManager.screenWidth, LocaleManager.screenHeight );

        DirectGraphics dg = DirectUtils.getDirectGraphics( g );
        dg.fillPolygon( polyX, 0, polyY, 0, 4, 0xC0000000 );

        // The box is centred vertically: a 140-pixel box on a 320-pixel screen starts at y = 90.
        g.drawImage( Twitter.createGradient( width, height, 3 ), clipX, (LocaleManager.screenHeight - height) / 2, 0 );
        Twitter.drawBorder( g, clipX, (LocaleManager.screenHeight - height) / 2, width, height, false );
    }

    /**
     * Returns true only when key -5 closes a popup that has no display; toggling the menu with -5
     * or -7 still returns false.
     */
    public boolean handleKey( int key ) {
        System.out.println( "TwitterPopup.handleKeyDown needs work" );

        if( display != null ) {
            if( key == -5 ) {
                display.setMenuVisible( true );
            } else if( key == -7 ) {
                display.setMenuVisible( false );
            }
        } else if( key == -5 ) {
            ((TwitterCanvas)Navigator.getCanvas()).closeDialog();
            ((TwitterCanvas)Navigator.getCanvas()).handleCommand( id );

            return true;
        }

        return false;
    }

    /**
     * Rebuilds lines from the stored values in priority order. A non-negative stringId wins first,
     * then a literal replacement with messageId, then a localized replacementId with messageId. If
     * none of these applies, lines keep their old content.
     */
    public final void refreshText() {
        // rebuild the wrapped text

        if(stringId > -1) {
            lines = wrap(LocaleManager.getString(stringId), (width - 10), font);
        } else if((replacement != null) && (messageId > -1)) {
            String finalText = LocaleManager.getString(messageId);

            // attempt to find our placeholder...
            int startIndex = finalText.indexOf(placeholder);

            if(startIndex >= 0) {
                // splice in the replacement...
                finalText = finalText.substring(0, startIndex) + replacement + finalText.substring(startIndex + placeholder.length());
            }

            lines = wrap(finalText, (width - 10), font);
        } else if((messageId >= 0) && (replacementId >= 0)) {
            String finalText = LocaleManager.getString(messageId);

            // attempt to find our placeholder...
            int startIndex = finalText.indexOf(placeholder);

            if(startIndex >= 0) {
                // splice in the replacement...
                finalText = finalText.substring(0, startIndex) + LocaleManager.getString(replacementId) + finalText.substring(startIndex + placeholder.length());
            }

            lines = wrap(finalText, (width - 10), font);
        }
    }
}
