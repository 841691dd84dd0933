/*
 * Turns a string into an image that holds only alpha, at half the size the font draws it, and
 * smooths the edges by averaging.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextImages
{
    public TextImages() {
    	new Vector( 10, 10 );
    }

    /**
     * Draws the text in white on black and averages each 2x2 block of pixels
     * into the alpha channel of a half-size image.
     */
    public static Image renderText(String text, int r, int g, int b, int rotation) {
        Font f;
        int[] dest;
        int srcWidth;
        int destWidth;
        Image im;
        Graphics g_;
        // This is the large, plain, proportional system font. srcWidth holds its height and
        // destWidth the string width; both are rounded up to even so every 2x2 block is complete,
        // so 51x17 becomes 52x18 and gives a 26x9 result.
        f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE );
        srcWidth = f.getHeight();
        if((srcWidth & 1) == 1)
        	srcWidth++;
        destWidth = f.stringWidth(text);
        if((destWidth & 1) == 1)
        	destWidth++;
        int srcWidth_srcHeight = srcWidth * destWidth;
        int srcHalfWidth = destWidth/2;
        int srcHalfHeight = srcWidth/2;
        int destWidth_destHeight = srcHalfWidth * srcHalfHeight;
        im = Image.createImage( destWidth, srcWidth );
        g_ = im.getGraphics();
        g_.setColor( 0 );
        g_.fillRect( 0, 0, destWidth, srcWidth );
        g_.setColor( 0xffffff );
        g_.setFont(f);
        g_.drawString( text, 0, 0, 0);
        {
        	int srcWidth_srcWidth = destWidth;
	        int src[] = new int[ srcWidth_srcHeight ];

	         dest = new int[ destWidth_destHeight ];
	        im.getRGB( src, 0, srcWidth_srcWidth, 0, 0, srcWidth_srcWidth, srcWidth );
	
	
	        for(int j = 0, s = 0, i1 = srcHalfWidth-1; j < destWidth_destHeight; j++)
	        {
	            // Only the low byte is read; because the text is white on black every channel
	            // agrees, and the four samples form the 2x2 block that starts at s.
	            r = src[s] & 0xff;
	            b = src[s + 1] & 0xff;
	            g = src[s + srcWidth_srcWidth] & 0xff;
	            int a = src[s + srcWidth_srcWidth + 1] & 0xff;
	            int avg = r + b + g + a >> 2;
	            dest[j] = avg << 24;
	            s += 2;
	            // At the last output pixel of a row, s also skips one source row, because each
	            // output row uses two source rows.
	            if(j % srcHalfWidth == i1)
	                s += srcWidth_srcWidth;
	        }
        }
        // The colour bits are all zero, so the text shows as black with the averaged coverage as
        // its alpha.
        return Image.createRGBImage(dest, srcHalfWidth, srcHalfHeight, true);
    }

}
