/*
 * Builds eight gradient images and then draws them scaled or sliced on request. generateImages
 * must run first: it fills the shared static images array, which drawStretched, drawVerticalTile
 * and getImage only read by index. Each image is painted pixel by pixel as three vertical colour
 * bands with a small random dither and corners shaped by a caller-supplied alpha mask, then turned
 * into an image with alpha. The draw methods keep 9-pixel borders whole and resample the rows
 * between them one line at a time.
 */
package com.sonyericsson.twitter;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientImages {

	/**
	 * Indexed 0 to 7 in step with the tables below; entries stay null until generateImages builds
	 * them, so the draw methods throw NullPointerException if called before it.
	 */
	private static Image[] images = new Image[8];
   
	private static final int[] heights =   {60,60,110, 110, 159, 159, 119,119};
    private static final int[] widths =    {229,229,230,227,240,240,202,202};
    /**
     * Packed RGB colours per image index: top and mid bound the middle band, bottom and end bound
     * the last band.
     */
    private static final int[] gradientTop =    {12906488,8705257,12973538,50320,13103096,10280951,13497855,13497855};
    private static final int[] gradientMid =    {8705257,4234422,6938798,33889,8247020,3325166,5037567,5037567};
    private static final int[] gradientBottom =    {8309470,3380658,6938798,33889,8247020,3325166,5037567,5037567};
    private static final int[] gradientEnd =    {4430513,1343649,2340481,22079,2794950,1084859,112101,112101};
    /**
     * Rows at the top that fade from white into gradientTop; 0 means the image starts directly at
     * gradientTop.
     */
    private static final int[] splitRows = {6,6,6,0,6,0,6,6};

    /**
     * cornerMask holds row-major alpha values, Twitter2.cornerWidth per row, for the top-left
     * corner; the other three corners reuse it mirrored, so it needs at least
     * cornerHeight*cornerWidth entries.
     */
    static void generateImages(int[] cornerMask)  {
        boolean kant;
        int[] tmpPixels;
        for(int i = 0; i < 8; i++){

            int count = 0;
            tmpPixels = new int[ heights[i]*widths[i] ];
            // Dither offset in [-1,1), drawn after each pixel, so the first pixel gets none; the
            // (int) cast truncates, so it moves a channel by at most one step.
            float bRand = 0;
            Random r = new Random();
            float red = 0;
            float green = 0;
            float blue = 0;
            int alpha = 255;
            if( i == 7){
                // The last image is semi-transparent
                alpha = 176;
            }

            int endRed = (gradientTop[i] >> 16) & 0xFF;
            int endGreen = (gradientTop[i] >> 8) & 0xFF;
            int endBlue = (gradientTop[i]) & 0xFF;

            // Per-row step from white to gradientTop. Example: endRed 195 and splitRows 6 give
            // -10, so rows 0 to 5 get red 255, 245, ..., 205. With splitRows 0 the loop below has
            // no rows and these factors go unused.
            float redFactor = (((float)endRed-255)/splitRows[i]);
            float greenFactor = (((float)endGreen-255)/splitRows[i]);
            float blueFactor = (((float)endBlue-255)/splitRows[i]);

            for( int j = 0 ; j < splitRows[i] ; j++ ){
                for( int k = 0 ; k < widths[i] ;k++ ){

                    if( j < Twitter2.cornerHeight ){
                        if(k < Twitter2.cornerWidth){
                            // Mask values above the image's alpha are capped at it, so the corners
                            // of the semi-transparent image never get more opaque than its body.
                            kant = (cornerMask[j*Twitter2.cornerWidth + k] > alpha);
                            tmpPixels[count++] = (kant ? alpha : cornerMask[j*Twitter2.cornerWidth + k]) << 24 |
                                            (255+ (int)(red + bRand)) << 16 |
                                            (255+ (int)(green + bRand)) << 8 |
                                            (255+ (int)(blue + bRand));

                        } else {
                            if(k >= (widths[i]-Twitter2.cornerWidth)){
                                // Mirrors the left corner: column k reads mask column widths-1-k,
                                // so the last column uses mask column 0.
                                kant = cornerMask[j*Twitter2.cornerWidth + widths[i]-1-k] > alpha;
                                tmpPixels[count++] = (kant ? alpha : cornerMask[j*Twitter2.cornerWidth + widths[i]-1-k]) << 24 | (255 + (int)(red + bRand)) << 16 | (255 + (int)(green + bRand)) << 8 | (255 + (int)(blue + bRand));
                            } else {
                                 
                                 tmpPixels[count++] = alpha << 24 | (255 + (int)(red + bRand)) << 16 | (255 + (int)(green + bRand)) << 8 | (255 + (int)(blue + bRand));
                            }
                        }
                    } else {
                        tmpPixels[count++] = alpha << 24 | (255 + (int)(red + bRand)) << 16 | (255 + (int)(green + bRand)) << 8 | (255 + (int)(blue + bRand));
                    }
                    bRand = r.nextFloat()*2-1f;
                }
                red += redFactor;
                green += greenFactor;
                blue += blueFactor;
            }

            // Rounded down: for height 159 the middle band ends at row 78 and the last band gets
            // 80 rows.
            int separator = heights[i] / 2;

            int colorStartR = (gradientTop[i] >> 16) & 0xff;
            int colorStartG = (gradientTop[i] >> 8) & 0xff;
            int colorStartB = gradientTop[i] & 0xff;

            endRed = (gradientMid[i] >> 16) & 0xFF;
            endGreen = (gradientMid[i] >> 8) & 0xFF;
            endBlue = gradientMid[i] & 0xFF;

            // Dividing by the band's row count leaves the last middle row one step short of
            // gradientMid. Example: height 60 and splitRows 6 give 24 rows.
            redFactor = (((float)endRed-colorStartR)/(separator-splitRows[i]));
            greenFactor = (((float)endGreen-colorStartG)/(separator-splitRows[i]));
            blueFactor = (((float)endBlue-colorStartB)/(separator-splitRows[i]));

            red = 0;
            green = 0;
            blue = 0;

            for( int j = splitRows[i] ; j < separator ; j++ ){
                for( int k = 0 ; k < widths[i] ;k++ ){
                    // Corner rows are still checked here because the top corners can reach past
                    // splitRows into this band.
                    if( j < Twitter2.cornerHeight ){
                        if(k < Twitter2.cornerWidth){
                            kant = (cornerMask[j*Twitter2.cornerWidth + k] > alpha);
                            tmpPixels[count++] = (kant ? alpha : cornerMask[j*Twitter2.cornerWidth + k]) << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                        } else {

                            if(k >= (widths[i]-Twitter2.cornerWidth)){
                                kant = cornerMask[j*Twitter2.cornerWidth + widths[i]-1-k] > alpha;
                                tmpPixels[count++] = (kant ? alpha : cornerMask[j*Twitter2.cornerWidth + widths[i]-1-k]) << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                            } else {
                                 tmpPixels[count++] = alpha << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                            }
                        }
                    } else {
                        tmpPixels[count++] = alpha << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                    }

                    bRand = r.nextFloat()*2-1f;
                }

                red += redFactor;
                green += greenFactor;
                blue += blueFactor;
            }

            // The last band restarts from gradientBottom rather than from where the middle band
            // stopped.
            colorStartR = (gradientBottom[i] >> 16) & 0xff;
            colorStartG = (gradientBottom[i] >> 8) & 0xff;
            colorStartB = gradientBottom[i] & 0xff;

            endRed = (gradientEnd[i] >> 16) & 0xFF;
            endGreen = (gradientEnd[i] >> 8) & 0xFF;
            endBlue = gradientEnd[i] & 0xFF;

            redFactor = (((float)endRed-colorStartR)/separator);
            greenFactor = (((float)endGreen-colorStartG)/separator);
            blueFactor = (((float)endBlue-colorStartB)/separator);

            red = 0;
            green = 0;
            blue = 0;

            for( int j = separator ; j < heights[i] ; j++ ){
                for( int k = 0 ; k < widths[i] ;k++ ){
                    // The mask row is heights-1-j, so the bottom corners use mask rows
                    // cornerHeight-1 down to 0, mirroring the top ones.
                    if(j >= (heights[i] - Twitter2.cornerHeight)){
                        if(k < Twitter2.cornerWidth){
                            kant = (cornerMask[(heights[i] - 1 - j)*Twitter2.cornerWidth + k] > alpha);
                            tmpPixels[count++] = (kant ? alpha : cornerMask[(heights[i] - 1 - j)*Twitter2.cornerWidth + k]) << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                        } else {
                            if(k >= (widths[i] - Twitter2.cornerWidth)){
                                 kant = (cornerMask[(heights[i] - 1 - j)*Twitter2.cornerWidth + widths[i]-1-k] > alpha);
                                 tmpPixels[count++] = (kant ? alpha : cornerMask[(heights[i] - 1 - j)*Twitter2.cornerWidth + widths[i]-1-k]) << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                            } else {
                                 tmpPixels[count++] = alpha << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                            }
                        }
                    } else {
                        tmpPixels[count++] = alpha << 24 | ((colorStartR + (int)(red + bRand)) << 16) | ((colorStartG + (int)(green + bRand)) << 8) | ((colorStartB + (int)(blue + bRand)));
                    }

                    bRand = r.nextFloat()*2-1f;
                }

                red += redFactor;
                green += greenFactor;
                blue += blueFactor;
            }



            try {
                // processAlpha true keeps the alpha from each pixel's top byte; on failure only
                // the stack trace is printed and images[i] keeps its previous value.
                images[i] = Image.createRGBImage( tmpPixels, widths[i], heights[i], true );


            } catch(Exception e){

                e.printStackTrace();
            }


        }
        
    }

    /**
     * Draws at x,y with top-left anchoring (anchor 0) and 9x9 corner blocks left unscaled; any
     * width above the image width draws nothing.
     */
    public static void drawStretched(int x, int y, int width, int height,
            int index, Graphics g) {
        /* Can't draw this, only down-scale is supported */
        if (width > images[index].getWidth()) {
            return;
        }

        /* This is a down-scale */
        if (width < images[index].getWidth()) {
            /* ...horisontal */
            int xCoord1 = images[index].getWidth() - 9;
            int yCoord1 = images[index].getHeight() - 9;
            /* Draw the top and bottom edges with their corners */
            g.drawRegion(images[index], 0, 0, width - 9, 9, 0, x, y, 0);
            // Joins the left part up to width-9 with the source's last 9 columns, cutting width
            // out of the middle so both corners stay whole.
            g.drawRegion(images[index], xCoord1, 0, 9, 9, 0, x + width - 9, y, 0);
            g.drawRegion(images[index], 0, yCoord1, width - 9, 9, 0, x, y + height - 9, 0);
            g.drawRegion(images[index], xCoord1, yCoord1, 9, 9, 0, x + width - 9, y + height - 9, 0);
            /* ...vertical */
            if (height == images[index].getHeight()) {
                g.drawRegion(images[index], 0, 9, width, height - 18,
                        0, x, y+9, 0);
            } else {
                /* ..and vertical */
                yCoord1 -= 9;
                // height and yCoord1 now count only the middle rows of destination and source,
                // without the two 9-row borders.
                height -= 18;
                for (int i = 0; i < height; i++) {
                    // Nearest-row sampling. Example: source height 110, target 60 gives 92 source
                    // and 42 destination rows, so row 21 reads source row 55. If height has
                    // dropped to 0 or below the loop never runs, so it never divides by zero.
                    g.drawRegion(images[index], 0, 9 + ((i * yCoord1)/height),
                            width, 1, 0, x, y + 9 + i, 0);
                }
            }
        } else { // same width
            // Here the height may be larger or smaller than the image's; rows repeat or are
            // skipped as needed.
            if (height == images[index].getHeight()) {
                /* No scaling, same size exactly, just draw it */
                g.drawImage(images[index], x, y, 0);
            } else {
                /* Only vertical scaling */
                int yCoord1 = images[index].getHeight() - 9;
                g.drawRegion(images[index], 0, 0, width, 9, 0, x, y, 0);
                g.drawRegion(images[index], 0, yCoord1, width, 9, 0, x, y + height - 9, 0);
                height -= 18;
                yCoord1 -= 9;
                for (int i = 0; i < height; i++) {
                    g.drawRegion(images[index], 0, 9 + ((i * yCoord1)/height),
                            width, 1, 0, x, y + 9 + i, 0);
                }
            }
        }
    }

    /**
     * Maps the full image height, corners included, onto height rows, reading from column 9.
     * Example: image height 60 and height 120 repeat each source row twice. drawRegion rejects
     * regions outside the source, so width can be at most the image width minus 9.
     */
    public static void drawVerticalTile(int x, int y, int width, int height,
            int index, Graphics g) {
        /* Stretches the image vertically to the given height, line by line */
        int yCoord1 = images[index].getHeight();
        for (int i = 0; i < height; i++) {
            g.drawRegion(images[index], 9, (i * yCoord1) / height, width, 1, 0, x,
                    y + i, 0);

        }
    }

    /**
     * Null until generateImages has built this index, or if building it failed.
     */
    public static Image getImage(int index) {
        // Returns the image for the index passed.
        return images[index];
    }

}
