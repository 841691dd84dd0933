/*
 * Builds a width-by-height ARGB pixel array row by row in three bands, then wraps it with
 * Image.createRGBImage with alpha enabled. Each pixel starts opaque, takes corner alpha from the
 * shared Twitter2 mask when corners is set, and is then capped at maxAlpha. Every channel also
 * gets a small random offset, and the method returns null if image creation throws.
 */
package com.sonyericsson.twitter;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class NoiseImageFactory {

	// Builds a vertical gradient with slight random noise. The first noisePart rows fade from white to startTop,
	// the rest of the upper half runs from startTop to endTop and the lower half from startBot to endBot.
	// When corners is set, the corner alpha comes from Twitter2.getCornerAlphaMask().
	static Image createNoiseImage(final int width, final int height, final int startTop, final int endTop, final int startBot, final int endBot, final int maxAlpha, final boolean corners, final int noisePart) {
		// Pixels are stored row-major, so pixel (col, i) lives at i * width + col.
		final int numPixels = width * height;
		int[] pixels = new int[numPixels];
		
		final Random random = new Random();
		int row = 0;
		float rowRavg=0;
		float rowGavg=0;		
		float rowBavg=0;
		
		// The noise used for a pixel is drawn after the previous pixel, so the first pixel gets
		// none; values fall in [-1, 1) and, after the int cast, move a channel by about one step.
		float noise = 0;
		
		int idx = 0;

		int a = 0x00;
		int r = 0x00;
		int g = 0x00;
		int b = 0x00;
		
		{
			final int rStart = 0xff & (startTop >> 16);
			final int gStart = 0xff & (startTop >> 8);
			final int bStart = 0xff & startTop;
		
			// Per-row step from white toward startTop. For a red part of 85 and noisePart 10, the
			// step is (85-255)/10 = -17, so row 0 is 255 and row 9 is 102.
			final float rCalc = ((rStart-255) / (float)noisePart);
			final float gCalc = ((gStart-255) / (float)noisePart);
			final float bCalc = ((bStart-255) / (float)noisePart);			
			
		
			for (int i = 0; i < noisePart; ++i) {
				for (int col = 0; col < width; ++col) {
					idx = i * width+col;
					a = 255;
					if(i < Twitter2.cornerHeight && corners){
						// Upper left corner
						if(col < Twitter2.cornerWidth){
							a = (Twitter2.getCornerAlphaMask()[i*Twitter2.cornerWidth+col]& 0xff);
						}
						else if(col >= width-Twitter2.cornerWidth){
							// Right corners mirror the mask horizontally: col = width-1 reads mask
							// column 0, like col 0 on the left.
							a = (Twitter2.getCornerAlphaMask()[i*Twitter2.cornerWidth+width-1-col]& 0xff);	
						}
					}

					// The cap is applied after the corner mask, so it limits mask values as well
					// as the opaque default.
					if(a > maxAlpha){
						a = maxAlpha;
					}
					r = (int)(rowRavg+noise);
					r += 255;
					g = (int)(rowGavg+noise);
					g += 255;
					b = (int)(rowBavg+noise);		
					b += 255;
					
					pixels[idx++] = ((a << 24) | (r << 16) | (g << 8) | b);

					noise = random.nextFloat()*2-1;
					
				}
				
				rowRavg += rCalc;
				rowGavg += gCalc;
				rowBavg += bCalc;
			}
			
		}

		
		row = height/2;
		final int rStart = 0xff & (startTop >> 16);
		final int gStart = 0xff & (startTop >> 8);
		final int bStart = 0xff & startTop;

		final int rEnd = 0xff & (endTop >> 16);
		final int gEnd = 0xff & (endTop >> 8);
		final int bEnd = 0xff & endTop;
	
		// This band covers rows noisePart to height/2 - 1, so each step is the colour difference
		// over that row count; height 40 and noisePart 4 give 16 rows.
		final float rCalc = ((rEnd-rStart) / (float)(row-(noisePart)));
		final float gCalc = ((gEnd-gStart) / (float)(row-(noisePart)));
		final float bCalc = ((bEnd-bStart) / (float)(row-(noisePart)));		
		
		// Reset so that the offsets in this band are measured from startTop rather than from
		// white.
		rowRavg =0;
		rowGavg =0;		
		rowBavg =0;
		
		for (int i = 0+noisePart; i < row; ++i) {
			for (int col = 0; col < width; ++col) {
				idx = i * width+col;
				a = 255;
				if(i < Twitter2.cornerHeight && corners){
					// Upper left corner
					if(col < Twitter2.cornerWidth){
						a = (Twitter2.getCornerAlphaMask()[i*Twitter2.cornerWidth+col]& 0xff);
					}
					else if(col >= width-Twitter2.cornerWidth){
						a = (Twitter2.getCornerAlphaMask()[i*Twitter2.cornerWidth+width-1-col]& 0xff);	
					}
				}
				
				if(a > maxAlpha){
					a = maxAlpha;
				}
				
				r = rStart+(int)(rowRavg+noise);
				g = gStart+(int)(rowGavg+noise);
				b = bStart+(int)(rowBavg+noise);		
				pixels[idx++] = ((a << 24) | (r << 16) | (g << 8) | b);
				noise = random.nextFloat()*2-1;
				
			}	
			rowRavg += rCalc;
			rowGavg += gCalc;
			rowBavg += bCalc;			
		}
		
		final int rStartBot = 0xff & (startBot >> 16);
		final int gStartBot = 0xff & (startBot >> 8);
		final int bStartBot = 0xff & startBot;

		final int rEndBot = 0xff & (endBot >> 16);
		final int gEndBot = 0xff & (endBot >> 8);
		final int bEndBot = 0xff & endBot;
	
		// The lower band has height - height/2 rows but divides by height/2. With height 41 that
		// is 21 rows over 20 steps, so the last row lands on endBot. With height 40 it is 20 rows,
		// and the last row stops one step short.
		final float rCalcBot = ((rEndBot-rStartBot) / (float)(row));
		final float gCalcBot = ((gEndBot-gStartBot) / (float)(row));
		final float bCalcBot = ((bEndBot-bStartBot) / (float)(row));		
		
		rowRavg =0;
		rowGavg =0;		
		rowBavg =0;
		
		for (int i = row; i < height; ++i) {
			for (int col = 0; col < width; ++col) {
				
				idx = i * width+col;
				a = 255;
				// Lower corners index the mask by height-1-i, so the bottom row uses mask row 0,
				// mirroring the top corners.
				if(i >= (height - Twitter2.cornerHeight) && corners){		
					// lower left corner
					if(col < (Twitter2.cornerWidth)){
						a = (Twitter2.getCornerAlphaMask()[(height-1-i)*Twitter2.cornerWidth+col]& 0xff);
					}
					else if(col >= (width - Twitter2.cornerWidth)){
						a = (Twitter2.getCornerAlphaMask()[(height-1-i)*Twitter2.cornerWidth+width-1-col]& 0xff);	
					}
				}
				if(a > maxAlpha){
					a = maxAlpha;
				}				
				
				r = rStartBot+(int)(rowRavg+noise);
				g = gStartBot+(int)(rowGavg+noise);
				b = bStartBot+(int)(rowBavg+noise);		
				pixels[idx++] = ((a << 24) | (r << 16) | (g << 8) | b);
				noise = random.nextFloat()*2-1;
				
			}	
			rowRavg += rCalcBot;
			rowGavg += gCalcBot;
			rowBavg += bCalcBot;			
		}		
		
		
		Image i = null;
		try {
			// Passing true keeps the per-pixel alpha, which the rounded corners and the maxAlpha
			// cap depend on.
			i = Image.createRGBImage(pixels, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return i;
		
	}
}
