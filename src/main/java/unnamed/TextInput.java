/*
 * A text field framed by left, centre and right border images, with a second set of three used
 * while inFocus is set. The images are loaded once into static fields. The constructor moves the
 * text past the left cap, centres it vertically in the frame and shrinks the width by both caps.
 * The counter and centred overlays are drawn frameHeight above the given y.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInput extends TextField
{
    private static Image frames[] = null;
    private int yOffset;
    private static int frameHeight = 0;

    private static synchronized void loadFrames(int height)
    {
        if(frames == null)
        {
            frames = new Image[6];
            try
            {
                frames[0] = Image.createImage("/textfield/l.png");
                frames[1] = Image.createImage("/textfield/c.png");
                frames[2] = Image.createImage("/textfield/r.png");
                frames[3] = Image.createImage("/textfield/la.png");
                frames[4] = Image.createImage("/textfield/ca.png");
                frames[5] = Image.createImage("/textfield/ra.png");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // This runs on every call, so the field built last decides the shared frameHeight.
        frameHeight = height + 6;
    }

    public TextInput(Screen parent, int id, int w, int h, Font f, boolean pass)
    {
        super(parent, 0, w, h, f, pass);
        yOffset = 0;
        loadFrames(height);
        // A 24-pixel frame and a 16-pixel font give a yOffset of 4.
        yOffset = (frames[0].getHeight() - font.getHeight()) / 2;
        offsetY += yOffset;
        offsetX += frames[0].getWidth();
        width -= frames[0].getWidth() + frames[2].getWidth();
    }

    public final void drawCandidates(Graphics g, int x, int y)
    {
		String charkey;
		if(inputMode != 2)
			charkey = LanguageManager.getKeymap(true, numeric)[lastKey-48];
		else
			charkey = LanguageManager.getKeymap(false, numeric)[lastKey-48];
		
		// Leaves room for the label plus 3 pixels per character, measured back from the right edge
		// of the field.
		int counterwidth = font.stringWidth(charkey)+3*charkey.length();
        super.drawCandidates(g, (screenX + width)-counterwidth+8, y - frameHeight+1);
    }

    public final void drawModeIndicator(Graphics g, int x, int y)
    {
        super.drawModeIndicator(g, x + width / 2, y - frameHeight);
    }

    public final void drawCounter(Graphics g, int x, int y)
    {
        super.drawCounter(g, x + width / 2, y - frameHeight);
    }

    public final void update()
    {
        if(parent != null)
            width = parent.width - 2 * (offsetX + 1);
        else
            width = 240 - 2 * offsetX;
    }

    protected final void drawBackground(Graphics g, int x, int y)
    {
        // While inFocus is set, images 3 to 5 replace 0 to 2.
        int o = inFocus ? 3 : 0;
        g.drawImage(frames[o], x - frames[o].getWidth(), y - yOffset, 0);
        g.drawImage(frames[o + 2], x + width, y - yOffset, 0);
        g.setFont(font);
        boolean drawPartial = false;
        // With width 100 and a 16-pixel centre tile, pw is 4: six whole tiles cover x to x+96 and
        // a 4-pixel slice of the tile fills the rest.
        int pw = width % frames[o + 1].getWidth();
        if(pw > 0)
            drawPartial = true;
        for(int ox = x; ox < (x + (width - pw)); ox += frames[o + 1].getWidth())
            g.drawImage(frames[o + 1], ox, y - yOffset, 0);

        if(drawPartial)
            g.drawRegion(frames[o + 1], 0, 0, pw, frames[o + 1].getHeight(), 0, x + (width - pw), y - yOffset, 0);
    }

    public final void gainFocus()
    {
        super.invalidate();
        // Screen calls gainFocus on the item that gains the selection, so gaining it runs the
        // inherited invalidate and sets modeTimer to 750.
        modeTimer = 750;
    }
}
