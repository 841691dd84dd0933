/*
 * Builds six gradient panel images once into a static array and draws them scaled onto a Graphics,
 * so buildImages must run before either draw method or the array slots are still null. Each image
 * is filled one pixel row at a time in three bands: a fade from white to a base color, a
 * base-to-mid gradient down to the middle row, and a high-to-low gradient to the bottom. Each
 * pixel gets up to one unit of random noise per channel, and the corners take their alpha from
 * Twitter.roundCornerAlpha. The draw methods keep nine-pixel borders intact and resample the rows
 * between them.
 */
package com.sonyericsson.twitter;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkinRenderer {
	/**
	 * Holds one image per palette index 0 to 5; a slot stays null if creating its image throws.
	 */
	private static Image[] images = new Image[6];

	/**
	 * Pixel row count of each image; passed as the height argument of createRGBImage.
	 */
	private static final int[] widths = {
		44+16,
		44+16,
		81+29,
		81+29,
		130+29,
		130+29
	};

	/**
	 * Pixels per row of each image; passed as the width argument of createRGBImage.
	 */
	private static final int[] heights = {
		229,
		229,
		230,
		227,
		240,
		240
	};
	
	/**
	 * Color reached at the end of the top fade and used to start the middle gradient; midColors
	 * ends the middle band, while highColors and lowColors start and end the bottom band.
	 */
	private static final int[] baseColors = {
		0xC4EFF8,
		0x84D4E9,
		0xC5F5E2,
		0x00C490,
		0xC7EFF8,
		0x9CDFF7
	};
	
	private static final int[] midColors = {
		0x84D4E9,
		0x409CB6,
		0x69E0AE,
		0x008461,
		0x7DD6EC,
		0x32BCEE
	};
	
	private static final int[] highColors = {
		0x7ECADE,
		0x3395B2,
		0x69E0AE,
		0x008461,
		0x7DD6EC,
		0x32BCEE
	};
	
	private static final int[] lowColors = {
		0x439AB1,
		0x1480A1,
		0x23B681,
		0x00563F,
		0x2AA5C6,
		0x108DBB
	};
	
	/**
	 * Rows in the white-to-base fade; zero skips that band, so the middle gradient starts at row 0
	 * from the base color.
	 */
	private static final int[] bandRows = {
		6, 6, 6, 0, 6, 0
	};

	static void buildImages() {
		// top area of panel fades from white to the base color
		for (int iImage = 0; iImage < 6; iImage++) {
			// Row-major ARGB buffer; for index 0 this is sixty rows of 229 pixels, 13740 ints.
			int[] rgb = new int[heights[iImage] * widths[iImage]];
			// Noise added to every channel; it is zero for the first pixel, then a fresh value in
			// [-1, 1) for each following pixel, truncated with the gradient offset to an int.
			float perturb = 0.0f;
			Random rnd = new Random();
	
			float dRed = 0.0f;
			float dGreen = 0.0f;
			float dBlue = 0.0f;

			final int panelHeight = heights[iImage];
			final int panelWidth = widths[iImage];
			final int bandRows_i = bandRows[iImage];
			
			// running write position, shared by all three gradients
			int imgPos = 0;
			
			for (int iRow = 0; iRow < bandRows_i; iRow++) {
				for (int iCol = 0; iCol < panelHeight; iCol++) {
					int alpha;

					// handle alpha islands
					if (iRow < Twitter.roundCornerHeight) {
						if (iCol < Twitter.roundCornerWidth) {
							// The left corner reads row iRow of the corner mask; the right corner
							// mirrors the column index so both edges round the same way.
							alpha = Twitter.roundCornerAlpha[iRow * Twitter.roundCornerWidth + iCol] >>> 24;
						} else if (iCol < panelHeight - Twitter.roundCornerWidth) {
							alpha = 255;
						} else {
							alpha = Twitter.roundCornerAlpha[iRow * Twitter.roundCornerWidth + (panelHeight - 1 - iCol)] >>> 24;
						}
					} else {
						alpha = 255;
					}
					
					int r = 255 + (int) (dRed + perturb);
					int g = 255 + (int) (dGreen + perturb);
					int b = 255 + (int) (dBlue + perturb);
					
					rgb[imgPos] = (alpha << 24)
						| (r << 16)
						| (g << 8)
						| b;
					imgPos++;
					perturb = rnd.nextFloat() * 2.0f - 1.0f;
				}
			
				// Per-row step toward the base color; for index 0, red moves (196 - 255) / 6,
				// about -9.8 per row, so after six rows the middle band starts exactly at the base
				// color.
				dRed += ((float) ((baseColors[iImage] >> 16) & 0xFF) - 255) / bandRows_i;
				dGreen += ((float) ((baseColors[iImage] >> 8)  & 0xFF) - 255) / bandRows_i;
				dBlue += ((float) ((baseColors[iImage]         & 0xFF) - 255) / bandRows_i);
			}

			// Row where the bottom gradient begins; 30 for a 60-row image.
			final int midColorTr = panelWidth / 2;
			// middle gradient from the base color to the mid color
			dRed = 0.0f;
			dGreen = 0.0f;
			dBlue = 0.0f;
			int rStart = (baseColors[iImage] >> 16) & 0xFF;
			int gStart = (baseColors[iImage] >> 8) & 0xFF;
			int bStart = (baseColors[iImage]) & 0xFF;
	
			int rEnd = ((midColors[iImage] >> 16) & 0xFF);
			int gEnd = ((midColors[iImage] >> 8) & 0xFF);
			int bEnd = ((midColors[iImage]) & 0xFF);

			// Spreads the change over the rows between the top band and the middle; for index 0,
			// red falls (132 - 196) / 24, about -2.7 per row.
			float slopeR = ((float) rEnd - rStart) / (midColorTr - bandRows_i);
			float slopeG = ((float) gEnd - gStart) / (midColorTr - bandRows_i);
			float slopeB = ((float)bEnd - bStart) / (midColorTr - bandRows_i);
	
			for (int iRow = bandRows_i; iRow < midColorTr; iRow++) {
				for (int iCol = 0; iCol < panelHeight; iCol++) {
					int alpha;
					// handle alpha islands
					if (iRow < Twitter.roundCornerHeight) {
						if (iCol < Twitter.roundCornerWidth) {
							alpha = Twitter.roundCornerAlpha[iRow * Twitter.roundCornerWidth + iCol] >>> 24;
						} else if (iCol < panelHeight - Twitter.roundCornerWidth) {
							alpha = 255;
						} else {
							alpha = Twitter.roundCornerAlpha[iRow * Twitter.roundCornerWidth + (panelHeight - 1 - iCol)] >>> 24;
						}
					} else {
						alpha = 255;
					}
					
					rgb[imgPos++] = 
					(alpha << 24) | 
					((rStart + (int) (dRed + perturb)) << 16)
					| ((gStart + (int) (dGreen + perturb)) << 8)
					| (bStart + (int) (dBlue + perturb));
					perturb = rnd.nextFloat() * 2.0f - 1.0f;
				}
				dRed += slopeR;
				dGreen += slopeG;
				dBlue += slopeB;
			}
	
			dRed = 0.0f;
			dGreen = 0.0f;
			dBlue = 0.0f;
			// bottom gradient
			rStart = (highColors[iImage] >> 16) & 0xFF;
			gStart = (highColors[iImage] >> 8) & 0xFF;
			bStart = (highColors[iImage]) & 0xFF;
	
			rEnd = ((lowColors[iImage] >> 16) & 0xFF);
			gEnd = ((lowColors[iImage] >> 8) & 0xFF);
			bEnd = ((lowColors[iImage]) & 0xFF);
	
			slopeR = ((float) rEnd - rStart) / midColorTr;
			slopeG = ((float) gEnd - gStart) / midColorTr;
			slopeB = ((float) bEnd - bStart) / midColorTr;
	
			for (int iRow = midColorTr; iRow < panelWidth; iRow++) {
				for (int iCol = 0; iCol < panelHeight; iCol++) {
					int alpha;
					// handle alpha islands
					if (iRow > panelWidth - Twitter.roundCornerHeight) {
						if (iCol < Twitter.roundCornerWidth) {
							alpha = Twitter.roundCornerAlpha[(panelWidth - iRow) * Twitter.roundCornerWidth + iCol] >>> 24;
						} else if (iCol > panelHeight - Twitter.roundCornerWidth) {
							alpha = Twitter.roundCornerAlpha[(panelWidth - iRow) * Twitter.roundCornerWidth + (panelHeight - 1 - iCol)] >>> 24;
						} else {
							alpha = 255;
						}
					} else {
						alpha = 255;
					}
					rgb[imgPos++] = 
					(alpha << 24) | 
					((rStart + (int) (dRed + perturb)) << 16)
					| ((gStart + (int) (dGreen + perturb)) << 8)
					| (bStart + (int) (dBlue + perturb));
					perturb = rnd.nextFloat() * 2.0f - 1.0f;
				}
				dRed += slopeR;
				dGreen += slopeG;
				dBlue += slopeB;
			}
	
			try {
				// Width and height take the row length and row count; true keeps the corner alpha.
				// The gc call lets the finished buffer be reclaimed before the next one is
				// allocated.
				images[iImage] = Image.createRGBImage(rgb, heights[iImage], widths[iImage], true);
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void drawStretched(int x, int y, int width, int height,
			int index, Graphics g) {

		// Draws nothing when the target is wider than the source; images only shrink horizontally,
		// while heights are resampled in either direction.
		if (width > images[index].getWidth())
			return;
		if (width == images[index].getWidth()) {
			if (height == images[index].getHeight()) {
				g.drawImage(images[index], x, y, 0);
			} else {
				// Keeps the top and bottom nine rows and fills the height - 18 rows between by
				// sampling source rows 9 to imageHeight - 10; for a 60-row image drawn 100 high, k
				// = 41 reads row 9 + 41 * 42 / 82 = 30.
				int heightDiff = images[index].getHeight() - 9;
				g.drawRegion(images[index], 0, 0,
						width, 9, 0, x,
						y, 0);
				g.drawRegion(images[index], 0,
						images[index].getHeight() - 9,
						width, 9, 0, x, y
						+ height - 9, 0);
				height -= 18;
				heightDiff -= 9;
				for (int k = 0; k < height; k++)
					g.drawRegion(images[index], 0,
							9 + k * heightDiff / height,
							width, 1, 0, x, y + 9 + k, 0);
			}
		} else {
			// For a narrower target, the left width - 9 columns come from the image's left side
			// and the last nine from its right edge, so the right corners are kept.
			int rightRegionX = images[index].getWidth() - 9;
			int bottomEdge = images[index].getHeight() - 9;
			g.drawRegion(images[index], 0, 0,
					width - 9, 9, 0, x,
					y, 0);
			g.drawRegion(images[index], rightRegionX,
					0, 9, 9, 0, x + width
					- 9, y, 0);
			g.drawRegion(images[index], 0, bottomEdge,
					width - 9, 9, 0, x, y
					+ height - 9, 0);
			g.drawRegion(images[index],
					rightRegionX, bottomEdge, 9,
					9, 0, x + width - 9, y
					+ height - 9, 0);
			if (height == images[index].getHeight()) {
				g.drawRegion(images[index], 0, 9, width,
						height - 18, 0, x, y + 9, 0);
			} else {
				height -= 18;
				bottomEdge -= 9;
				for (int k = 0; k < height; k++)
					g.drawRegion(images[index], 0,
							9 + k * bottomEdge / height,
							width, 1, 0, x, y + 9 + k, 0);
			}
		}
	}

	/**
	 * Stretches a strip of the image, starting at source column 9, over height rows; row k samples
	 * source row k * imageHeight / height, so the strip covers the whole image height.
	 */
	public static void drawSideEdge(int x, int y, int width, int height,
			int index, Graphics g) {
		int heightDiff = images[index].getHeight();
		for (int k = 0; k < height; k++)
			g.drawRegion(images[index], 9, k * heightDiff / height,
					width, 1, 0, x, y + k, 0);
	}
}
