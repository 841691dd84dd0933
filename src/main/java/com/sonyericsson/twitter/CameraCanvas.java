package com.sonyericsson.twitter;

import java.io.ByteArrayOutputStream;

import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import unnamed.LanguageManager;

/**
 * Camera canvas used to show the camera preview and take photographs.
 */
final class CameraCanvas extends Canvas
{
	/**
	 * A reference to the object that handles the camera.
	 */
    private Player player;
    
    /**
     * A reference to the object that handles video display.
     */
    private VideoControl videoControl;

    /**
     * A reference to the object that handles recording.
     */
    private RecordControl recordControl;
    
    /**
     * A reference to the stream being used to store the last recording.
     */
    private ByteArrayOutputStream recordBuffer;

    /**
     * A boolean indicating if the camera is showing a preview.
     */
    private boolean previewing;

    /**
     * A boolean indicating if the camera is open.
     */
    private boolean cameraOpen;
    
    /**
     * A reference to the object that called us.
     */
    private final TweetWidget host;

    /**
     * Creates a new instance of the CameraCanvas.
     */
    public CameraCanvas(TweetWidget host)
	{
    	this.host = host;
		previewing = false;
		cameraOpen = false;
		
		// We will handle displaying the menu bar.
		this.setFullScreenMode(true);
	}

	/**
	 * Draws the menu bar.
	 */
    public final void paint(Graphics g)
	{
		// Erase the screen.
		g.setColor(0);
		// Clears a fixed 240 x 432 area whatever the canvas size.
		g.fillRect(0,0,240,432);

		// Paint bottom bar here.
		g.drawImage(Twitter2.getStaticData().softKeyBar, 0, getHeight() - Twitter2.getStaticData().softKeyBar.getHeight(), 0);
		g.setFont(LanguageManager.smallFont);
		// hovered is true while a video recording is running, and the labels follow it.
		if( host.hovered )
			g.drawString(LanguageManager.getString(11), 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
		else
			g.drawString(LanguageManager.getString(7), 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
		
		g.setFont(LanguageManager.mediumBoldFont);
		if(host.selectionHeld)
		{
			if(host.hovered)
			{
				g.drawString(LanguageManager.getString(262), 120, 318,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			else
			{
				g.drawString(LanguageManager.getString(250), 120, 318,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		else
		{
			g.drawString(LanguageManager.getString(222), 120, 318,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setFont(LanguageManager.mediumFont);
		g.setColor(0xffffff);
				
        g.drawString(LanguageManager.getString(host.selectionHeld ? 276 : 245), 120, 4, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Occurs when the canvas is displayed. Initialize the camera.
	 */
    public final void showNotify()
	{
        // Ensure that we repaint the canvas.
		repaint();
		
		// Initialize the camera, if we have not done so already.
		if (!cameraOpen)
		{
	        previewing = false;
			cameraOpen = true;

			try
			{
				// Create a Player that captures live media.
				player = Manager.createPlayer("capture://video");
				player.realize();
				
				FocusControl fc;
				if ((fc = (FocusControl) player.getControl("javax.microedition.amms.control.camera.FocusControl")) != null)
				{
					if(fc.isAutoFocusSupported())
					{
						// -1000 is FocusControl.AUTO, requesting continuous autofocus.
						fc.setFocus(-1000);
					}
				}
				
				// Set the player as a source to video control.
				videoControl = (VideoControl) player.getControl("VideoControl");
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				videoControl.setDisplayLocation(0, Twitter2.getStaticData().softKeyBar.getHeight());
				// The preview fills the space between two bars that are each the bar image's
				// height.
				videoControl.setDisplaySize(getWidth(), getHeight()-(Twitter2.getStaticData().softKeyBar.getHeight()<<1));
				videoControl.setVisible(true);
				player.start();
				recordControl = (RecordControl) player.getControl("RecordControl");
				
				// Now the camera is showing a preview.
				previewing = true;
				repaint();

			}
			catch (Exception e)
			{
				cameraOpen = false;
				if (player != null)
				{
					player.close();
					player = null;
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Perform cleanup when hidden.
	 */
    public final void hideNotify()
	{
        // Stop the preview and do cleanup.
		if (previewing)
		{
	        previewing = false;
			// Any partial recording is discarded and the player is stopped before it is closed.
			videoControl.setVisible(false);
			videoControl = null;
			try
			{
				recordControl.reset();
			}
			catch(Exception e)
			{
				// do nothing, we can't have recorded
			}
			recordBuffer = null;
			host.hovered = false;
			try
			{
				player.stop();
			}
			catch(Exception e)
			{
				// ignore failures while stopping
			}
			player.close();
			player = null;
			cameraOpen = false;
		}
	}

	/**
	 * Handles key presses.
	 */
    public final void keyPressed(int keyCode)
	{
		
		if (previewing)
		{
			switch(keyCode)
			{
				case -24: // positive
				case -26: // positive with keyboard
				case -5:
					// take a snapshot
					try
					{
						// In video mode the first press starts recording into a fresh buffer and
						// the second commits it. Otherwise a single snapshot is taken, with null
						// meaning the default encoding.
						if(host.selectionHeld)
						{
							if(host.hovered)
							{
								host.hovered = false;
								recordControl.commit();
								host.setPhoto(recordBuffer.toByteArray(), true);
								recordBuffer.reset();
								recordBuffer.close();
								recordBuffer = null;
								repaint();
							}
							else
							{
								host.hovered = true;
								recordBuffer = new ByteArrayOutputStream();
								recordControl.setRecordStream( recordBuffer );
								recordControl.startRecord();
								repaint();
							}
						}
						else
						{
							byte[] raw = videoControl.getSnapshot(null);
							host.setPhoto(raw, false);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// After a finished photo or video the canvas is left. While recording it
					// stays.
					if(!host.hovered)
						break;
					return;
				
				case -7: // negative
					break;
				default:
					return;
			}
			// Leaving in the middle of a recording throws the recording away.
			if(host.hovered)
			{
				host.hovered = false;
				try
				{
					recordControl.reset();
					recordBuffer.reset();
					recordBuffer.close();
				}
				catch (Exception e)
				{
					// we can happen not been recording
				}
				recordBuffer = null;
				repaint();
			}
			Twitter2.setDisplayable(null);
		}
	}
}
