/*
 * Draws text in white on black with the large proportional font, reads the pixels back and
 * averages each 2 by 2 block into the alpha byte of a half-size image whose color bits are all
 * zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text into a half-size image whose alpha channel holds the smoothed glyphs.
 */
public final class TextImageFactory {

   private Vector cache = new Vector(10,10);

   public static Image createTextImage(String text, int textColor, int bgColor, int fontColor, int fontBgColor)
   {
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      int imageHeight = font.getHeight();
      // Both sides are rounded up to even so every output pixel has a full 2 by 2 source block.
      if ((imageHeight & 1) == 1)
         imageHeight++;
      int imageWidth = font.stringWidth(text) ;
      if ((imageWidth & 1) == 1)
         imageWidth++;


      int[] rgbData = new int[imageWidth * imageHeight];

      int[] scaledRgbData = new int[(imageWidth/2) * (imageHeight/2)];


      Image textImage = Image.createImage(imageWidth, imageHeight);
      final Graphics g = textImage.getGraphics();
      g.setColor(0x000000);
      g.fillRect(0, 0, imageWidth, imageHeight);
      g.setColor(0xffffff);
      g.setFont(font);
      g.drawString(text, 0, 0, 0);

      int samplerA = 0;
      int samplerB = 1;
      int samplerC = imageWidth;
      int samplerD = imageWidth+1;
      
      int i=0;
      // add then divide to bring average back into legal range
      textImage.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      for (int y=0; y < scaledRgbData.length; y++)
      {
         int val = (rgbData[i+samplerA] & 0xff) + (rgbData[i+samplerB] & 0xff) + (rgbData[i+samplerC] & 0xff) + (rgbData[i+samplerD] & 0xff); 
         scaledRgbData[y] = (val >> 2) << 24; // val/4
         i+=2;
         // After each output row, i has already passed one source row; adding imageWidth skips the
         // row read through samplers C and D. With width 10, i jumps from 10 to 20.
         if ((y % (imageWidth/2)) == (imageWidth/2)-1)
            i+=imageWidth;
      }

      return Image.createRGBImage(scaledRgbData, ((imageWidth)/2), ((imageHeight)/2), true);
   }
}
