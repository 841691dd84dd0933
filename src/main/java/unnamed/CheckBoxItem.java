/*
 * Draws a check box form item: a box image, with a tick image laid over it when checked, and label
 * text to its right. The label comes from lines when set, else from LanguageManager by index. The
 * two images are loaded once into a static array that all instances share, and the constructor
 * takes its first height from the tick image. draw recomputes height from the font on every call
 * and lays out the text and a dotted focus outline from it. paintAtBottom reuses draw at a fixed
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem
extends FormItem
{

    /**
     * Index 0 is the empty box and index 1 the tick; it stays null until the first constructor
     * call, and a failed load is only printed, leaving null entries behind.
     */
    private static Image checkboxImages[] = null;
    private int checkPadding = 0;


    private synchronized void loadImages()
    {
        try
        {
            // Only the first load creates the images, so later instances reuse the same pair.
            if ( checkboxImages == null )
            {
                checkboxImages = new Image[2];
                checkboxImages[0] = Image.createImage( "/checkbox/Tickbox_box.png" );
                checkboxImages[1] = Image.createImage( "/checkbox/Tickbox_ticker.png" );
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public CheckBoxItem( Screen s, int key )
    {
        super( s, key );
        loadImages();
        // This first height follows the tick image; draw later replaces it with the font height
        // plus 3.
        height = checkboxImages[1].getHeight();
    }

    protected void drawBackground( Graphics g, int sx, int sy )
    {
        // Both images are shifted down 4 px, and each is centred using the box image's height so
        // the tick shares the box's top edge.
        sy += 4;
        g.drawImage( checkboxImages[0], sx + 1, sy + ( height - checkboxImages[0].getHeight() ) / 2, 0 );
        if ( checked )
            g.drawImage( checkboxImages[1], sx + 1, sy + ( height - checkboxImages[0].getHeight() ) / 2, 0 );
    }

    public final int getPreferredWidth()
    {
        if ( lines != null )
            return font.getHeight() + 18 + font.stringWidth( lines[0] ) + 2;
        else
            return font.getHeight() + 18 + font.stringWidth( LanguageManager.getString( index ) ) + 2;
    }

    public final void draw( Graphics g, int sx, int sy )
    {
        if ( !visible )
            return;
        // The label starts at screenX + height + 15, so a taller font pushes the text further
        // right.
        height = font.getHeight() + 3;
        // draw positions everything from screenX and screenY, not from its sx and sy arguments.
        drawBackground( g, screenX, screenY - 2 );
        g.setColor( 0 );
        g.setFont( font );
        if ( lines == null )
        {
            g.drawString( LanguageManager.getString( index ), screenX + height + 15, screenY + 2, 0 );
            if ( inFocus )
            {
                g.setColor( 0 );
                g.setStrokeStyle( 1 );
                // The dotted outline starts 2 px up and left and spans the box area, the label
                // width and a 4 px margin.
                g.drawRect( screenX - 2, screenY - 2, height + 15 + font.stringWidth( LanguageManager.getString( index ) ) + 4, height + 4 );
                g.setStrokeStyle( 0 );
                return;
            }
        } else
        {
            for ( int i = 0; i < lines.length; i++ )
                g.drawString( lines[i], screenX + height + 15, ( screenY + 2 ) + i * font.getHeight(), 0 );

            if ( inFocus )
            {
                g.setColor( 0 );
                g.setStrokeStyle( 1 );
                // Each extra line adds one font height, e.g. three lines in a 14 px font add 28 px
                // to the outline.
                g.drawRect( screenX - 2, screenY - 2, height + 15 + maxWidth + 4, height + 4 + ( lines.length - 1 ) * font.getHeight() );
                g.setStrokeStyle( 0 );
            }
        }
    }

    public final void paintAtBottom( Graphics g, int sx, int sy )
    {
        int osx = screenX;
        int osy = screenY;
        // Shifts 15 px left and pins the item to y 110 for one draw, then restores both fields so
        // normal layout is not disturbed.
        screenX -= 15;
        screenY = 110;
        draw( g, 0, 110 );
        screenX = osx;
        screenY = osy;
    }
}
