/*
 * Renders eight rounded, noisy vertical-gradient images into a static cache and draws them as
 * resizable frames and bars. buildImages must run first: it takes an alpha mask for one top-left
 * corner and fills the shared images array from the parallel per-image tables of size, colors and
 * glow depth. drawFrame, drawBar and getImage then read that array by image number 0 to 7, so
 * calling them earlier finds null slots. drawFrame keeps 9-pixel corner strips unscaled and remaps
 * only body rows to change height, while drawBar remaps the whole image height.
 */
package com.sonyericsson.twitter;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientFrames 
{
    /**
     * Filled by buildImages; a slot stays null until then, or if creating its image throws.
     */
    private static Image[] images = new Image[8];
    /**
     * The tables are parallel: entry i of each describes image i, and each holds eight entries to
     * match the loop in buildImages.
     */
    private static final int[] heights = { 60, 60, 110, 110, 159, 159, 119, 119 };
    private static final int[] widths = { 229, 229, 230, 227, 240, 240, 202, 202 };
    private static final int[] topColors = {0xC4EFF8, 0x84D4E9, 0xC5F5E2, 0x00C490,
                                            0xC7EFF8, 0x9CDFF7, 0xCDF5FF, 0xCDF5FF};
    private static final int[] midColors = {0x84D4E9, 0x409CB6, 0x69E0AE, 0x008461, 
                                            0x7DD6EC, 0x32BCEE, 0x4CDDFF, 0x4CDDFF};
    /**
     * The bottom half starts from this color instead of midColors, so images 0 and 1 change tone
     * at the middle row, while in the others, where both tables match, the halves meet at the same
     * color.
     */
    private static final int[] midColorsAlt = {0x7ECADE, 0x3395B2, 0x69E0AE, 0x008461, 
                                               0x7DD6EC, 0x32BCEE, 0x4CDDFF, 0x4CDDFF};
    private static final int[] bottomColors = {0x439AB1, 0x1480A1, 0x23B681, 0x00563F,
                                               0x2AA5C6, 0x108DBB, 0x01B5E5, 0x01B5E5};
    /**
     * Rows that fade from white to the top color; 0 for images 3 and 5 means their top gradient
     * starts at row 0.
     */
    private static final int[] glowRows = {6,6,6,0,6,0,6,6};



    /**
     * corner holds alpha values for a top-left corner, Twitter2.cornerWidth wide and stored row by
     * row, and is mirrored for the other three corners. Each image is built in three bands, glow,
     * top half and bottom half, whose per-channel steps accumulate as floats and are truncated
     * when packed.
     */
    static void buildImages(final int[] corner) {

        int gradientWidth;
        int gradientHeight;
        int gradientColorTop;
        int gradientColorMid;
        int gradientColorBot;
        int gradientGlowHeight;
        int[] rgb;
        int index;
        float greenDiff;
        float blueDiff;
        float redDiff;
        float redStep;
        float greenStep;
        float blueStep;
        float colorShift;
        Random rng;

        for(int images_i=0;images_i<8;images_i++) {

            gradientWidth = widths[images_i];
            gradientHeight = heights[images_i];
            gradientColorTop = topColors[images_i];
            gradientColorMid = midColors[images_i];
            gradientColorBot = bottomColors[images_i];
            gradientGlowHeight = glowRows[images_i];
            rgb = new int[gradientWidth * gradientHeight];
            index = 0;
            
            int alp = 255;                                                            // the last image is built with reduced opacity
            if (images_i == 7) { alp = 176; } 

            // determine color step amount for glow
            int column;
            int r;
            int g;
            int b;
            float redShift = 0.0f;
            float greenShift = 0.0f;
            float blueShift = 0.0f;
            int a = 0;
            // Integer division: for height 159 the top part ends at row 78 and the bottom band
            // covers rows 79 to 158.
            int middleRow = gradientHeight/2;
            r = (gradientColorTop>>16)&0xff;
            g = (gradientColorTop>>8)&0xff;
            b = (gradientColorTop)&0xff;
            // Per-row change from white toward the top color; image 0 has red 196 over 6 glow
            // rows, so redDiff is about -9.83 and row 5 packs 255+(int)(-49.2)=206 before noise.
            // Float division means a glow depth of 0 gives infinity rather than throwing, and the
            // loop below then never runs.
            redDiff = (r-255f)/gradientGlowHeight;
            greenDiff = (g-255f)/gradientGlowHeight;
            blueDiff = (b-255f)/gradientGlowHeight;
            colorShift = 0.0f;
            rng = new Random();

            // build some noise and render the glow
            for (int row=0;row<gradientGlowHeight;row++) {

                for (column=0;column<gradientWidth;column++) {

                    index = row*gradientWidth+column;
                    a = 255;

                    // top corners
                    if (row < Twitter2.cornerHeight) {
                        if (column < Twitter2.cornerWidth) {
                            // Left corners take alpha straight from the mask; the right corner
                            // reads the same mask with its column mirrored, so column
                            // gradientWidth-1 maps to mask column 0.
                            a = corner[row*Twitter2.cornerWidth+column];
                        } else if (column >= gradientWidth-Twitter2.cornerWidth) {
                            a = corner[row*Twitter2.cornerWidth+(gradientWidth-1-column)];
                        }
                    } 
                    // Clamping after the mask lookup combines corner transparency with the reduced
                    // opacity of image 7, keeping the lower of the two.
                    if (a > alp) { a = alp; }

                    // Pixels are packed as ARGB; the shifts are negative, so each channel falls
                    // from 255 toward the top color row by row.
                    rgb[index] = (a<<24)|((255+(int)(redShift+colorShift))<<16)|((255+(int)(greenShift+colorShift))<<8)|(255+(int)(blueShift+colorShift));
                    // Noise in [-1,1) is drawn for the next pixel, so the first pixel gets none
                    // and the value carries across rows and into later bands; added before
                    // truncation, it moves a channel by at most one level.
                    colorShift = rng.nextFloat()*2.0f - 1.0f;
                }
                redShift  = redShift+redDiff;
                greenShift = greenShift+greenDiff;
                blueShift   = blueShift+blueDiff;
            }

            r = (gradientColorTop>>16)&0xff;
            g = (gradientColorTop>>8)&0xff;
            b = (gradientColorTop)&0xff;
            int r2 = (gradientColorMid>>16)&0xff;
            int g2 = (gradientColorMid>>8)&0xff;
            int b2 = (gradientColorMid)&0xff;
            // The top band spans middleRow-gradientGlowHeight rows; for image 0 that is 24 rows
            // with red moving (132-196)/24, about -2.67 per row. Steps restart at 0, so this band
            // begins exactly at the top color rather than continuing from the glow.
            redDiff = (r2 - r)/ (float)(middleRow-gradientGlowHeight);
            greenDiff = (g2 - g)/ (float)(middleRow-gradientGlowHeight);
            blueDiff = (b2 - b)/ (float)(middleRow-gradientGlowHeight);
            redStep = 0f;
            greenStep = 0f;
            blueStep = 0f;
           

            // do the top gradient plus noise
            for (int row=gradientGlowHeight;row<middleRow;row++) {

                for (column=0;column<gradientWidth;column++) {

                    index = row*gradientWidth+column;
                    a = 255;

                    // top corners
                    if (row < Twitter2.cornerHeight) { 
                        if (column < Twitter2.cornerWidth) {
                            a = corner[row*Twitter2.cornerWidth+column];
                        } else if (column >= gradientWidth-Twitter2.cornerWidth) {
                            a = corner[row*Twitter2.cornerWidth+(gradientWidth-1-column)];
                        }
                    } 

                    if (a > alp) { a = alp; }

                    // Same packing as the glow but offset from the top color; the corner check is
                    // repeated because corner rows may reach past the glow band, which is empty
                    // for images 3 and 5.
                    rgb[index] = (a<<24)|((r+(int)(redStep+colorShift))<<16)|((g+(int)(greenStep+colorShift))<<8)|(b+(int)(blueStep+colorShift));                

                    // random color shift between -1 and 1
                    colorShift = rng.nextFloat()*2.0f - 1.0f;
                }
                redStep = redStep+redDiff;
                greenStep = greenStep+greenDiff;
                blueStep = blueStep+blueDiff;
            }

            // color step amount for bottom gradient
            r = (midColorsAlt[images_i]>>16)&0xff;
            g = (midColorsAlt[images_i]>>8)&0xff;
            b = (midColorsAlt[images_i])&0xff;
            r2 = (gradientColorBot>>16)&0xff;
            g2 = (gradientColorBot>>8)&0xff;
            b2 = (gradientColorBot)&0xff;
            // Steps restart from midColorsAlt; image 0 moves red (67-126)/30, about -1.97 per row,
            // across its 30 bottom rows.
            redDiff = (r2 - r)/ (float)(middleRow);
            greenDiff = (g2 - g)/ (float)(middleRow);
            blueDiff = (b2 - b)/ (float)(middleRow);
            redStep = 0f;
            greenStep = 0f;
            blueStep = 0f;
            
            // do the bottom gradient
            for (int row=middleRow;row<gradientHeight;row++) {

                for (column=0;column<gradientWidth;column++) {

                    index = row*gradientWidth+column;
                    a = 255;

                    // bottom corners
                    if (row >= gradientHeight-Twitter2.cornerHeight) { 
                        if (column < Twitter2.cornerWidth) {
                            // Bottom corners flip the mask vertically, so the last image row reads
                            // mask row 0; the right-hand case also mirrors the column.
                            a = corner[(gradientHeight-1-row)*Twitter2.cornerWidth+column];
                        } else if (column >= gradientWidth-Twitter2.cornerWidth) {
                            a = corner[(gradientHeight-1-row)*Twitter2.cornerWidth+(gradientWidth-1-column)];
                        }
                    } 
                    
                    if (a > alp) { a = alp; }

                    rgb[index] = (a<<24)|((r+(int)(redStep+colorShift))<<16)|((g+(int)(greenStep+colorShift))<<8)|(b+(int)(blueStep+colorShift));   
                    
                    // random color shift between -1 and 1
                    colorShift = rng.nextFloat()*2.0f - 1.0f;
                }
                redStep = redStep+redDiff;
                greenStep = greenStep+greenDiff;
                blueStep = blueStep+blueDiff;
            }

            // createRGBImage with processAlpha true keeps per-pixel alpha; on any exception the
            // trace is printed and the slot keeps its previous value, null on the first build.
            try {
                images[images_i] = Image.createRGBImage(rgb, gradientWidth, gradientHeight, true);
            } catch(Exception ex) {
                ex.printStackTrace();
            }  
        }
    }

    /**
     * Draws image img into a frameWidth by frameHeight box at (x,y); anchor 0 is TOP|LEFT and
     * transform 0 draws unrotated.
     */
    public static void drawFrame(final int x, final int y, final int frameWidth, final int frameHeight, final int img, final Graphics g) {

        int cornerSize = 9;
        int src_x;
        int src_y;
        int src_w;
        int src_h;
        int transform;

        // A frame wider than the image draws nothing, as the image is never widened.
        if (frameWidth > images[img].getWidth()) { return; }

        // case: image wider than the frame
        // draws the corners, then the body scaled to the frame height
        if (frameWidth < images[img].getWidth()) {

            // A narrower frame is cut from the middle: the left frameWidth-9 columns are joined to
            // the image's rightmost 9, so the right corner shape survives; image 229 wide into
            // frame 200 uses columns 0 to 190 and 220 to 228.
            g.drawRegion(images[img],0,0,frameWidth-cornerSize,cornerSize,0,x,y,0);
            g.drawRegion(images[img],images[img].getWidth()-cornerSize,0,cornerSize,cornerSize,0,x+frameWidth-cornerSize,y,0);
            g.drawRegion(images[img],0,images[img].getHeight()-cornerSize,frameWidth-cornerSize,cornerSize,0,x,y+frameHeight-cornerSize,0);
            g.drawRegion(images[img],images[img].getWidth()-cornerSize,images[img].getHeight()-cornerSize,cornerSize,cornerSize,0,x+frameWidth-cornerSize,y+frameHeight-cornerSize,0);

            // case: same height, the body is copied in one piece
            if (frameHeight == images[img].getHeight()) {
                // Copies columns 0 to frameWidth-1 of every row between the two 9-row strips.
                g.drawRegion(images[img],0,cornerSize,frameWidth,frameHeight-2*cornerSize,0,x,y+cornerSize,0);
            } else {
                for(int setheight=0;setheight<(frameHeight-(2*cornerSize));setheight++) {
                    // Destination body row setheight reads source row
                    // 9+setheight*(imgH-18)/(frameH-18), rounded down; height 60 into a 100-high
                    // frame maps row 41 to 9+41*42/82=30. With frameHeight 18 or less the loop
                    // never runs, so no division by zero occurs.
                    g.drawRegion(images[img],0,cornerSize+((setheight * (images[img].getHeight()-(2*cornerSize)))/(frameHeight-(2*cornerSize))),frameWidth,1,0,x,y+cornerSize+setheight,0);
                }
            
            }

        // case: image width matches the frame
        } else {

            // case: just right
            if (frameHeight == images[img].getHeight()) {
                g.drawImage(images[img],x,y,0);
            // case: only the height differs
            } else {

                src_y = 0;
                src_x = 0;
                src_w = images[img].getWidth();
                src_h = cornerSize;
                transform = 0;
                // With equal widths only full-width top and bottom strips are needed before the
                // body rows are remapped.
                g.drawRegion(images[img],src_x, src_y, src_w, src_h, transform, x, y, 0);

                src_y = images[img].getHeight()-cornerSize;
                src_x = 0;
                src_w = images[img].getWidth();
                src_h = cornerSize;
                transform = 0;
                g.drawRegion(images[img],src_x, src_y, src_w, src_h, transform, x, y+frameHeight-cornerSize, 0);

                // draw the frame body
                for(int setheight=0;setheight<(frameHeight-(2*cornerSize));setheight++) {
                    g.drawRegion(images[img],0,cornerSize+((setheight * (images[img].getHeight()-(2*cornerSize)))/(frameHeight-(2*cornerSize))),frameWidth,1,0,x,y+cornerSize+setheight,0);
                }

            }
        }
    }

    /**
     * Fills a width by height bar from image img, skipping its 9 leftmost columns. Height is
     * scaled over the whole image, corners included: bar row i reads source row
     * i*imgHeight/height, so a 20-row bar over a 110-row image reads row 55 at i=10.
     */
    public static void drawBar(final int x, final int y, final int width, final int height, final int img, final Graphics g) {
        int imgHeight = images[img].getHeight();
        int x_offset = 9;

        // When the bar plus two 9-pixel margins is wider than the image, each row draws the
        // interior once and then repeats it from column 9 for the remaining width.
        if ((width+(x_offset*2)) > images[img].getWidth()) {

            int display_width = images[img].getWidth() - (x_offset*2);
            // For an image 240 wide and a bar 260 wide, display_width is 222 and overflow_width
            // 38, so each row shows columns 9 to 230 and then 9 to 46.
            int overflow_width = width - display_width;
            for (int i=0;i<height;i++)  {
                g.drawRegion(images[img],x_offset,i*imgHeight/height,display_width,1,0,x,y+i,0);
                g.drawRegion(images[img],x_offset,i*imgHeight/height,overflow_width,1,0,x+display_width,y+i,0);
            }  
        } else {
            for(int i=0;i<height;i++) {
                // Here width columns from column 9 fit inside the image, using part of its right
                // margin when width exceeds imgWidth-18.
                g.drawRegion(images[img],x_offset,i*imgHeight/height,width,1,0,x,y+i,0);
            }
        }
    }

    /**
     * Returns the cached image for index 0 to 7, null before buildImages has filled it.
     */
    public static Image getImage(final int image) {
        return images[image];
    }

}
