package com.sonyericsson.twitter;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the skin onto an image.
 */
public final class SkinPainter
{
	/**
	 * The final images.
	 */
	private static Image[] images = new Image[8];

	/**
	 * The height of each skin.
	 */
	private static final int[] heights =
		new int[]{ 60, 60, 110, 110, 159, 159, 119, 119 };

	/**
	 * The width of each skin.
	 */
	private static final int[] widths =
		new int[]{ 229, 229, 230, 227, 240, 240, 202, 202 };
	
	/**
	 * The top gradient color
	 */
	private static final int[] gradientTop = new int[] {
		12906488, 8705257, 12973538, 50320, 13103096, 10280951,
		13497855, 13497855
	};
	
	/**
	 * The middle gradient color
	 */
	private static final int[] gradientMid = new int[] {
		8705257, 4234422, 6938798, 33889, 8247020, 3325166,
		5037567, 5037567
	};
	
	/**
	 * The lower gradient color
	 */
	private static final int[] gradientLower = new int[] {
		8309470, 3380658, 6938798, 33889, 8247020, 3325166,
		5037567, 5037567
	};
	
	/**
	 * The bottom gradient color
	 */
	private static final int[] gradientBottom = new int[] {
		4430513, 1343649, 2340481, 22079, 2794950, 1084859,
		112101, 112101
	};
	
	/**
	 * The thickness of the upper gradient. Used for dynamic resizing.
	 */
	private static final int[] topOffsets = 
		{ 6, 6, 6, 0, 6, 0, 6, 6 };
	
	/**
	 * Builds all the skin images.
	 * 
	 * @param corner A half of the skin corners.
	 */
	 static void buildImages(int[] corner)
	{
		int x, y;
		float errorRed, errorGreen, errorBlue;
		Random r = new Random();

		int r1, g1, b1, r2, g2, b2;
		int i;
		float dR, dG, dB;
		for (i = 0; i < images.length; i++)
		{
			// One ARGB int per pixel in row order. The three bands below must together write
			// exactly widths[i] * heights[i] entries, e.g. 229 * 60 = 13740 for skin 0.
			int[] imageColors = new int[widths[i] * heights[i]];
			int count = 0;
			int color;
			int tr, tg, tb, ta;
			errorRed = errorGreen = errorBlue = 0.0f;
			// random dither added to every color channel
			float err = 0.0f;
			int maxAlpha = 255;
			// Skin 7 is capped at alpha 176, so even its centre stays partly see-through.
			if (i == 7)
				maxAlpha = 176;
			
			r1 = (gradientTop[i] >> 16) & 255;
			g1 = (gradientTop[i] >> 8) & 255;
			b1 = (gradientTop[i]) & 255;
			
			// Where topOffsets[i] is 0 this step is infinite or NaN, but the top band then has no
			// rows and the step is never applied.
			dR = ((float)(r1 - 255)) / ((float)topOffsets[i]);
			dG = ((float)(g1 - 255)) / ((float)topOffsets[i]);
			dB = ((float)(b1 - 255)) / ((float)topOffsets[i]);
			
			//top, fading from white to the top color
			for (y = 0; y < topOffsets[i]; ++y)
			{
				for(x = 0; x < widths[i]; ++x)
				{
					// err is the random offset left from the previous pixel. It is reset to 0 only
					// once per skin, not per row.
					tr = 255 + (int)(errorRed + err);
					tg = 255 + (int)(errorGreen + err);
					tb = 255 + (int)(errorBlue + err);
					
					// check alpha
					if (y < Twitter2.cornerHeight)
					{
						if(x < Twitter2.cornerWidth)
						{
							// corner holds a top-left mask, read as row * cornerWidth + column.
							// The right edge mirrors the column, e.g. width 229 and x 228 read
							// column 0.
							ta = corner[y * Twitter2.cornerWidth + x];
						}
						else if(x >= widths[i] - Twitter2.cornerWidth)
						{
							ta = corner[y * Twitter2.cornerWidth + (widths[i] - 1 - x)];
						}
						else ta = 255;
					}
					else ta = 255;
					
					if(ta > maxAlpha) ta = maxAlpha;
					// Packs alpha, red, green and blue into one int. Each channel must stay within
					// 0..255 or it spills into the next one.
					color = (ta << 24)| (tr << 16) | (tg << 8) | tb;
					
					imageColors[count++] = color;
					
					err = r.nextFloat() * 2 - 1;
				}
				errorRed += dR;
				errorGreen += dG;
				errorBlue += dB;
			}

			// Splits the skin into a middle and a bottom band, e.g. height 60 gives rows
			// topOffset..29 and 30..59.
			int midpoint = heights[i] / 2;

			int sr, sg, sb;		// special, always use top colors
			sr = (gradientTop[i] >> 16) & 255;
			sg = (gradientTop[i] >> 8) & 255;
			sb = (gradientTop[i]) & 255;
			
			r1 = (gradientTop[i] >> 16) & 255;
			g1 = (gradientTop[i] >> 8) & 255;
			b1 = (gradientTop[i]) & 255;

			r2 = (gradientMid[i] >> 16) & 255;
			g2 = (gradientMid[i] >> 8) & 255;
			b2 = (gradientMid[i]) & 255;

			// The middle band ramps from the top color to the mid color over midpoint - topOffset
			// rows, e.g. 30 - 6 = 24 for skin 0.
			dR = ((float)(r2 - r1)) / ((float)(midpoint - topOffsets[i]));
			dG = ((float)(g2 - g1)) / ((float)(midpoint - topOffsets[i]));
			dB = ((float)(b2 - b1)) / ((float)(midpoint - topOffsets[i]));
			
			// middle
			errorRed = errorGreen = errorBlue = 0.0f;
			for (y = topOffsets[i]; y < midpoint; ++y)
			{
				for(x = 0; x < widths[i]; ++x)
				{
					tr = sr + (int)(errorRed + err);
					tg = sg + (int)(errorGreen + err);
					tb = sb + (int)(errorBlue + err);
					
					// check alpha
					if (y < Twitter2.cornerHeight)
					{
						if(x < Twitter2.cornerWidth)
						{
							ta = corner[y * Twitter2.cornerWidth + x];
						}
						else if(x >= widths[i] - Twitter2.cornerWidth)
						{
							ta = corner[y * Twitter2.cornerWidth + (widths[i] - 1 - x)];
						}
						else ta = 255;
					}
					else ta = 255;
					
					if(ta > maxAlpha) ta = maxAlpha;
					color = (ta << 24)| (tr << 16) | (tg << 8) | tb;
					
					imageColors[count++] = color;
					
					err = r.nextFloat() * 2 - 1;
				}
				errorRed += dR;
				errorGreen += dG;
				errorBlue += dB;
			}
			
			r1 = (gradientLower[i] >> 16) & 255;
			g1 = (gradientLower[i] >> 8) & 255;
			b1 = (gradientLower[i]) & 255;

			r2 = (gradientBottom[i] >> 16) & 255;
			g2 = (gradientBottom[i] >> 8) & 255;
			b2 = (gradientBottom[i]) & 255;

			// The bottom band has heights - midpoint rows. For odd heights that is one more row
			// than the divisor, e.g. height 159 gives midpoint 79 and 80 rows.
			dR = ((float)(r2 - r1)) / ((float)midpoint);
			dG = ((float)(g2 - g1)) / ((float)midpoint);
			dB = ((float)(b2 - b1)) / ((float)midpoint);
			
			//bottom
			errorRed = errorGreen = errorBlue = 0.0f;
			for (y = midpoint; y < heights[i]; ++y)
			{
				for(x = 0; x < widths[i]; ++x)
				{

					tr = r1 + (int)(errorRed + err);
					tg = g1 + (int)(errorGreen + err);
					tb = b1 + (int)(errorBlue + err);

					//alpha
					if (y >= heights[i] - Twitter2.cornerHeight)
					{
						if(x < Twitter2.cornerWidth)
						{
							ta = corner[(heights[i] - 1 - y) * Twitter2.cornerWidth + x];
						}
						else if(x >= widths[i] - Twitter2.cornerWidth)
						{
							ta = corner[(heights[i] - 1 - y) * Twitter2.cornerWidth + (widths[i] - 1 - x)];
						}
						else ta = 255;
					}
					else ta = 255;
					
					if(ta > maxAlpha) ta = maxAlpha;
					
					color = (ta << 24) | (tr << 16) | (tg << 8) | tb;

					imageColors[count++] = color;

					err = r.nextFloat() * 2 - 1;
				}
				errorRed += dR;
				errorGreen += dG;
				errorBlue += dB;
			}
			
			try
			{
				// If creation fails, the slot stays null and the draw methods then throw when
				// given this index.
				images[i] = Image.createRGBImage(
					imageColors,
					widths[i],
					heights[i],
					true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Draws a framed skin onto the screen, stretching its middle to the given height.
	 *
	 * @param x The x coordinate to draw the frame.
	 * @param y The y coordinate to draw the frame.
	 * @param width The width of the frame.
	 * @param height The height of the frame.
	 * @param usetype The index of the skin image to use.
	 * @param g The Graphics to draw the frame onto.
	 */
	public static void drawFrame(int x, int y, int width, int height, int usetype, Graphics g)
	{
		// A frame wider than its skin image is not drawn at all.
		if (width > images[usetype].getWidth())
			return;

		int bottomy;
		if (width < images[usetype].getWidth())
		{
			// Corners are 9-pixel squares copied unscaled. The top and bottom strips are cut from
			// the left of the image and closed with its rightmost 9 columns.
			int rightx = images[usetype].getWidth() - 9;
			bottomy = images[usetype].getHeight() - 9;

			g.drawRegion(images[usetype],
				0,
				0,
				width - 9,
				9,
				0,
				x,
				y,
				0);
			g.drawRegion(images[usetype],
				rightx,
				0,
				9,
				9,
				0,
				x + width - 9,
				y,
				0);
			g.drawRegion(images[usetype],
				0,
				bottomy,
				width - 9,
				9,
				0,
				x,
				y + height - 9,
				0);
			g.drawRegion(images[usetype],
				rightx,
				bottomy,
				9,
				9,
				0,
				x + width - 9,
				y + height - 9,
				0);

			// Stretches the middle one row at a time. Destination row i samples source row 9 + i *
			// span / height. E.g. image 60 and frame 100 give span 42 over 82 rows, so row 41
			// reads 9 + 21 = 30.
			if (height != images[usetype].getHeight())
			{
				bottomy -= 9;
				height -= 18;
				for (int i = 0; i < height; ++i)
				{
					g.drawRegion(images[usetype],
						0,
						9 + (i * (bottomy) / height),
						width,
						1,
						0,
						x,
						y + 9 + i,
						0);
				}
				return;
			}
			g.drawRegion(images[usetype],
				0,
				9,
				width,
				height - 18,
				0,
				x,
				y + 9,
				0);
			return;
		}
		// From here the width equals the image width, so whole rows can be copied.
		if (height == images[usetype].getHeight())
		{
			g.drawImage(images[usetype], x, y, 0);
			return;
		}

		bottomy = images[usetype].getHeight() - 9;
		g.drawRegion(images[usetype],
			0,
			0,
			width,
			9,
			0,
			x,
			y,
			0);
		g.drawRegion(images[usetype],
			0,
			bottomy,
			width,
			9,
			0,
			x,
			y + height - 9,
			0);

		height -= 18;
		bottomy -= 9;

		for (int i = 0; i < height; ++i)
		{
			g.drawRegion(images[usetype],
				0,
				9 + (i * (bottomy) / height),
				width,
				1,
				0,
				x,
				y + 9 + i,
				0);
		}
	}
	/**
	 * Draws a middle bar onto the screen.
	 *
	 * @param x The x coordinate to draw the bar.
	 * @param y The y coordinate to draw the top of the bar.
	 * @param width The width of the bar.
	 * @param height The height of the bar.
	 * @param usetype The index of the skin image to use.
	 * @param g The Graphics to draw the bar onto.
	 */
	public static void drawBar(int x, int y, int width, 
		int height, int usetype, Graphics g)
	{
		int imgHeight = images[usetype].getHeight();
		// A bar wider than the image minus its two 9-pixel borders is drawn as two pieces, both
		// taken from column 9. E.g. image 229 and width 300 give w1 211 and w2 89. w2 must not
		// exceed the image width minus 9.
		if (width + 18 > images[usetype].getWidth())
		{
			int w1 = images[usetype].getWidth() - 18;
			int w2 = width - w1;
			// Scales the full image height, corner rows included, onto the bar height.
			for (int i = 0; i < height; ++i)
			{
				g.drawRegion(
					images[usetype],
					9,
					i * (imgHeight) / height,
					w1,
					1,
					0,
					x,
					y + i,
					0);
				g.drawRegion(
					images[usetype],
					9,
					i * (imgHeight) / height,
					w2,
					1,
					0,
					x + w1,
					y + i,
					0);
			}
			return;
		}

		for (int i = 0; i < height; ++i)
		{
			g.drawRegion(
				images[usetype],
				9,
				i * (imgHeight) / height,
				width,
				1,
				0,
				x,
				y + i,
				0);
		}
	}

	/**
	 * Returns a skin image. The index is ignored; the last skin is always returned.
	 * 
	 * @param index The index of the image.
	 * @return  The last skin image.
	 */
	public static Image getImage(int index)
	{
		 return images[7];
	}
}
