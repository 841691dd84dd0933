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
		super.trackHeight = scrollImages[0].getHeight();
	}

	public final void setTrackHeight(int trackHeight)
	{
		super.trackHeight = trackHeight;
	}

	public final void setScrollPosition(int position)
	{
		super.position = position;
		// Position is clamped to 0..maxPosition, and the thumb moves in proportion. A 100 px
		// track, a 10 px thumb and position 5 of 10 give (100 - 10 + 2) * 5 / 10 = 46. When
		// maxPosition is 0 the thumb stays at 0, which avoids dividing by zero.
		if (super.position < 0)
			super.position = 0;
		if (super.position > maxPosition)
			super.position = maxPosition;
		if (maxPosition != 0)
			thumbOffset = ((trackHeight - scrollImages[1].getHeight()) + 2) * super.position / maxPosition;
		else
			thumbOffset = 0;
	}

	public final void paint(Graphics g, int x, int y)
	{
		drawX = x + offsetX;
		drawY = y + offsetY;
		g.setColor(0xffffff);
		g.fillRect(drawX, drawY, 3, trackHeight);
		g.setColor(690608);
		g.drawRect(drawX, drawY, 3, trackHeight);
		g.drawImage(scrollImages[1], drawX - 1, drawY + thumbOffset, 0);
	}
}
