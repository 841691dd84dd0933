package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Scrollable
{

	private static Image scrollImages[] = null;

	private static synchronized void loadImages()
	{
		if (scrollImages == null)
		{
			scrollImages = new Image[2];
			try
			{
				scrollImages[0] = Image.createImage("/scrollbar/0.png");
				scrollImages[1] = Image.createImage("/scrollbar/1.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public ScrollBar(Screen screen, int trackHeight)
	{
		// The initial track height is taken from the track image, not from the argument;
		// setTrackHeight replaces it later.
		super(null, 0);
		loadImages();
		super.height = scrollImages[0].getHeight();
	}

	public final void setTrackHeight(int trackHeight)
	{
		super.height = trackHeight;
	}

	public final void setValue(int position)
	{
		super.value = position;
		// Position is clamped to 0..total, and the thumb moves in proportion. A 100 px
		// track, a 10 px thumb and position 5 of 10 give (100 - 10 + 2) * 5 / 10 = 46. When
		// total is 0 the thumb stays at 0, which avoids dividing by zero.
		if (super.value < 0)
			super.value = 0;
		if (super.value > total)
			super.value = total;
		if (total != 0)
			filled = ((height - scrollImages[1].getHeight()) + 2) * super.value / total;
		else
			filled = 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		screenX = x + offsetX;
		screenY = y + offsetY;
		g.setColor(0xffffff);
		g.fillRect(screenX, screenY, 3, height);
		g.setColor(690608);
		g.drawRect(screenX, screenY, 3, height);
		g.drawImage(scrollImages[1], screenX - 1, screenY + filled, 0);
	}
}
