/*
 * Draws a text field on a skin of three images, a left cap, a tiled centre and a right cap, with a
 * second set of three used when done is set. The images are loaded once into a static array shared
 * by all instances. Each constructor shifts offsetX and shrinks the inherited width by the cap
 * widths so the text sits inside the centre area, padded to centre it in the image height. Text is
 * drawn raised by the shared labelY, and paintText right-aligns it by the width of the keymap
 * entry for the current key.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFieldItem extends TextField {

	/**
	 * Indices 0 to 2 hold the normal set and 3 to 5 the done set; a load failure is only printed,
	 * which leaves null entries.
	 */
	private static Image textFieldImages[] = null;
	private int verticalPad = 0;
	/**
	 * Shared by all instances and reset from the building instance's height by each loadImages
	 * call, so the last field built sets it.
	 */
	private static int labelY = 0;

	private synchronized void loadImages()
	{
		if(textFieldImages == null)
		{
			textFieldImages = new Image[6];
			try
			{
				textFieldImages[0] = Image.createImage((new StringBuffer("/textfield/")).append("l").append(".png").toString());
				textFieldImages[1] = Image.createImage((new StringBuffer("/textfield/")).append("c").append(".png").toString());
				textFieldImages[2] = Image.createImage((new StringBuffer("/textfield/")).append("r").append(".png").toString());
				textFieldImages[3] = Image.createImage((new StringBuffer("/textfield/")).append("la").append(".png").toString());
				textFieldImages[4] = Image.createImage((new StringBuffer("/textfield/")).append("ca").append(".png").toString());
				textFieldImages[5] = Image.createImage((new StringBuffer("/textfield/")).append("ra").append(".png").toString());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		labelY = height + 6;
	}

	public TextFieldItem(Screen parent, int id, int top, int rightPadding, Font f, boolean var) {
		super(parent, 0, top, rightPadding, f, var);
		loadImages();
		// e.g. a 30-pixel image and an 18-pixel font give a pad of 6.
		verticalPad = (TextFieldItem.textFieldImages[0].getHeight() - font.getHeight()) / 2;
		super.offsetY += verticalPad;
		super.offsetX += TextFieldItem.textFieldImages[0].getWidth();
		width -= (TextFieldItem.textFieldImages[0].getWidth() + TextFieldItem.textFieldImages[2].getWidth());
	}

	public final void paintText(Graphics g, int x, int y) {
		g.setFont(font);
		int idx = 0;
		Font font = this.font;
		String s[] = LocaleManager.getKeymap(false, unicode);
		int code = keyCode;
		// keyCode - 48 maps the key codes for '0' through '9' to keymap slots 0 to 9.
		int i = font.stringWidth(s[code - 48]);
		int w = 0;
		// The width used for alignment comes from the keymap chosen by inputMode, so the text is
		// right-aligned by that entry's width.
		if(super.inputMode != 2)
		{
			font = this.font;
			s = LocaleManager.getKeymap(true, unicode);
			code = keyCode;
			w = font.stringWidth(s[code - 48]);
		} else
		{
			font = this.font;
			s = LocaleManager.getKeymap(false, unicode);
			code = keyCode;
			w = font.stringWidth(s[code - 48]);
		}
		super.paintText(g, super.drawX + (width - w), y - labelY);
	}

	public final void paintCentered(Graphics g, int x, int y) {
		super.paintCentered(g, x + width / 2, y - labelY);
	}

	public final void updateWidth() {
		// Leaves a margin of offsetX + 1 on each side of the parent's spacing, or offsetX on each
		// side of the screen.
		if(super.parent != null)
			width = super.parent.spacing - 2 * (super.offsetX + 1);
		else
			width = LocaleManager.screenWidth - 2 * super.offsetX;
		if(super.parent != null)
			System.out.println((new StringBuffer()).append(super.parent.spacing).append(" ").append(" ").append(TextFieldItem.textFieldImages[0].getWidth()).append(" ").append(TextFieldItem.textFieldImages[2].getWidth()).append(" ").append(width).toString());
	}

	protected final void paintBackground(Graphics g, int x, int y) {
		int j = 0;
		// the second image set (la/ca/ra) is used for the active state
		if(done)
			j = 3;
		g.drawImage(TextFieldItem.textFieldImages[j], x - TextFieldItem.textFieldImages[j].getWidth(), y - verticalPad, 0);
		boolean result = done;
		g.drawImage(TextFieldItem.textFieldImages[j + 2], x + width, y - verticalPad, 0);
		g.setFont(font);
		int w = 0;
		int l = 0;
		int i = 0;
		l = x;
		w = width;
		// i is the leftover after whole tiles, e.g. width 100 with a 16-pixel tile draws six tiles
		// up to x + 96 and then a 4-pixel slice.
		i = width % TextFieldItem.textFieldImages[j + 1].getWidth();
		for(w = l + (w - i); l < w; l += TextFieldItem.textFieldImages[j + 1].getWidth())
			g.drawImage(TextFieldItem.textFieldImages[j + 1], l, y - verticalPad, 0);

		if(i > 0)
			g.drawRegion(TextFieldItem.textFieldImages[j + 1], 0, 0, i, TextFieldItem.textFieldImages[j + 1].getHeight(), 0, l, y - verticalPad, 0);
	}

	public final void resetCaret() {
		super.setCaretVisible(false);
		super.caretPeriod = 750;
	}
	
}
