/*
 * Composes and sends a tweet, reply, retweet or direct message using a text editor, an optional
 * location check box, a photo check box and a back button. startNewTweet, startReply, startRetweet
 * and startDirectMessage set postType, the label and the starting text. attachPhoto and
 * attachPhotoBytes add media and lower the length limit from 140 to 110. Command 15 checks the
 * limit and sends through the API, choosing the call by attachment first and then by postType.
 * Tweets return at once to the view popped from the back stack, while a direct message waits for
 * twitterEvent to match pendingRequestId.
 */
package unnamed;

import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.User;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

/**
 * As a TwitterListener, this screen receives the API send results in twitterEvent.
 */
public final class TweetComposeScreen extends TwitterScreen implements TwitterListener
{
    private ScrollableTextBox tweetEditor;
    private ButtonItem backButton;
    private CheckBoxItem sendOptions;
    private CheckBoxItem optionSwitch = null;
    private String replyUser = "";
    private String replyStatusId = "";
    private int postType = 0; // 0 = create, 1 = reply (with replyUser set), 2 = retweet, 3 = direct message
    private String photoPath = null;
    private byte[] photoBytes = null;
    private boolean photoPending = false;
    /**
     * Length limit given to the editor: 140 normally and 110 while a photo or video is attached.
     * Command 15 compares the text length against it.
     */
    private int maxLength = 140;
    private int lastErrorCode = -1;
    private boolean isVideo = false;
    public boolean popupVisible = false;
    private ButtonItem popupFirstButton;
    private ButtonItem popupSecondButton;

    /**
     * Request id of the last direct message sent. twitterEvent treats only events carrying this id
     * as a send result.
     */
    private int pendingRequestId = -1;

    public TweetComposeScreen(GameLoopCanvas parent, Screen sendersParent)	
    {
	    super(parent, null);

	    tweetEditor = new ScrollableTextBox(this, 0, 25, 61, LanguageManager.smallFont, false);
	    tweetEditor.setMinY(88);
	    tweetEditor.setMaxLength(140);
	    
	    if(Twitter2.getStaticData().useLocation)
	    {
		// optionSwitch exists only when location is used, and every use checks useLocation first.
		optionSwitch = new CheckBoxItem(this, 1);
		optionSwitch.index = 1;
		optionSwitch.setOffset(20,165);
		optionSwitch.uncheck();
		
		sendOptions = new CheckBoxItem(this, 43);
		sendOptions.index = Twitter2.getStaticData().twitvidEnabled? 246 : 174;
		sendOptions.setOffset(20,190);
		sendOptions.uncheck();
	    }
	    else
	    {
		sendOptions = new CheckBoxItem(this, 43);
		sendOptions.index = Twitter2.getStaticData().twitvidEnabled? 246 : 174;
		sendOptions.setOffset(20,175);
		sendOptions.uncheck();
	    }
	    
	    // The popup buttons exist only in roaming mode. refreshTexts and the popup opened by
	    // command 43 rely on the same flag.
	    if(Twitter2.getStaticData().twitvidEnabled)
	    {
		 popupFirstButton = new ButtonItem(null, -1, 174, -1, LanguageManager.mediumFont, null);
		 popupFirstButton.setSize(120, 0);
		 popupFirstButton.setCentered(0);
		 popupFirstButton.setOffset(0, 215);
		 // The first popup button starts disabled and the second enabled, which is the same state
		 // key -1 produces with video recording off.
		 popupFirstButton.disable();

		 popupSecondButton = new ButtonItem(null, -1, 268, -1, LanguageManager.mediumFont, null);
		 popupSecondButton.setSize(120, 0);
		 popupSecondButton.setCentered(0);
		 popupSecondButton.setOffset(0, 215);
	    }
	    
	    backButton = new ButtonItem(this, 15, 104, -1, LanguageManager.mediumFont, null);
	    backButton.setOffset(0, 215);
	    backButton.setSize(120, 0);
	    backButton.setCentered(0);

	    selected = 0;
	    tweetEditor.gainFocus();
    }

    public final void popupFinished()
    {
	    // Nothing to init for this window.
    }

    public final void activate()
    {
	System.out.println("act");
    		
    	active = true;

    	// When the camera is running, activate stops right after marking the screen active.
    	// onOpen, control enabling and the soft keys are left as they are.
    	if (((TwitterCanvas) canvas).cameraActive)
    		return;
    		
    		onOpen();
    		
    		if(Twitter2.getStaticData().useLocation)
    			optionSwitch.enable();
    		
    		backButton.enable();
    		// A direct message keeps its photo box hidden and out of the focus order.
    		if (postType != 3)
    			sendOptions.enable();
    	
    	tweetEditor.gainFocus();
	
	((TwitterCanvas) canvas).setSoftKeyItem(0, -1);
	((TwitterCanvas) canvas).setSoftKeyItem(1, 39);
	((TwitterCanvas) canvas).setSoftKeyItem(2, 13);
	((TwitterCanvas) canvas).setSoftKeysEnabled(true);
    }

    /**
     * Re-syncs the length limit and the photo check box with the pending file attachment.
     */
    public final void refreshLayout()
    {
		// Stored photo bytes are always dropped here, so the limit and the check box follow
		// photoPath alone.
		photoBytes = null;
		if(Twitter2.getStaticData().useLocation)
			optionSwitch.uncheck();

		if(photoPath == null)
		{
			maxLength = 140;
			tweetEditor.setMaxLength(maxLength);
			sendOptions.uncheck();
			return;
		}

		maxLength = 110;
		tweetEditor.setMaxLength(maxLength);
		sendOptions.check();
    }

    public final void deactivate()
    {
    	System.out.println("deact");
		((TwitterCanvas) canvas).setSoftKeysEnabled(false);
		// An attachment made with prompt set requests a fresh home load when the screen is left. The
		// flag is reset, so this runs once per attachment.
		if(photoPending)
		{
		    photoPending = false;
		    ((TwitterCanvas) canvas).homePanel.requestInitialLoad();
		}
		
		// Drops any attachment and restores the 140-character limit, so the screen starts without
		// media when it is next shown.
		clearPendingPhoto();
		popupVisible = false;
		
		super.deactivate();
    }

    public final void setImageMode()
    {
		sendOptions.uncheck();
		if(Twitter2.getStaticData().useLocation)
		{
		    // The selection index is one higher when the location check box is present, as in
		    // attachPhotoBytes and attachPhoto.
		    selected = 2;
		}
		else
		{
		    selected = 1;
		}
    }	

    public final void refreshTexts()
    {
	backButton.clear();
	if(Twitter2.getStaticData().twitvidEnabled)
	{
	    // The popup buttons exist only when twitvidEnabled is set, so they are cleared only under
	    // that check.
	    popupFirstButton.clear();
	    popupSecondButton.clear();
	}
    }
    
    public final void startReply(String replyUser, String replyStatusId)
    {
		labelId = 129;
		this.replyUser = replyUser;
		this.replyStatusId = replyStatusId;
	
		if(replyUser != null)
			tweetEditor.setText("@" + replyUser + " ");
	    
		sendOptions.show();
		sendOptions.enable();
		
		postType = 1;
    }
    
    public final void startRetweet(String userName, String retweetText)
    {
	labelId = 132;
	
	System.out.println(userName + " " + retweetText);

	// LF, CR and U+2029 are replaced with spaces so the quoted text stays on one line. The result
	// begins with a space, for example " RT @ann: hello world".
	String replaceR = retweetText.replace('\n', ' ');
	String replaceRet = replaceR.replace('\r', ' ');
	String replaceRett = replaceRet.replace('\u2029',' ');
	tweetEditor.setText(" RT @" + userName + ": " + replaceRett);
	tweetEditor.resetCursor();
	
	sendOptions.show();
	sendOptions.enable();
	
	postType = 2;
    }
    
    public final void startDirectMessage(String userName)
    {
    	labelId = 17;
		tweetEditor.setText("");
		
		// replyUser also serves as the direct-message recipient that command 15 reads.
		replyUser = userName;
	
		tweetEditor.resetCursor();
		// The photo box is hidden and disabled for direct messages.
		sendOptions.hide();
		sendOptions.disable();
	    
	    postType = 3;
    }

    /**
     * Attaches photo data to the tweet.
     */
    public final void attachPhotoBytes(byte[] bytes, boolean _isVideo)
    {
		((TwitterCanvas) canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
		((TwitterCanvas) canvas).setSoftKeyItem(2, 13);
		
		// Uses the same 110 limit as a file. postType and photoPath are not changed, and command
		// 15 sends these bytes only when no file path is set.
		maxLength = 110;
		tweetEditor.setMaxLength(maxLength);
		
		isVideo = _isVideo;
		photoBytes = bytes;
		if (Twitter2.getStaticData().useLocation)
			selected = 3;
		else
			selected = 2;
	
		sendOptions.enable();
		backButton.disable();
		sendOptions.check();
    }

    /**
     * Attaches a photo or video file to the tweet by its path.
     */
    public final void attachPhoto(String path, boolean prompt)
    {
		if (path == null || path.length() < 4)
			return;
	
		// The last four characters decide the type, ignoring case: "clip.MP4" is a video, while
		// "pic.jpeg" yields "jpeg" and is not. Paths shorter than four characters are ignored.
		String fileExtension = path.substring(path.length() - 4);
		isVideo = fileExtension.equalsIgnoreCase(".mp4");
		
		// Videos are rejected unless the static data allows them
		if(!Twitter2.getStaticData().twitvidEnabled && isVideo)
		{
			// A rejected video leaves any earlier attachment and the current limit unchanged.
			isVideo = false;
			return;
		}
		
		if(prompt)
			photoPending = true;
		
	
		photoPath = path;
		photoBytes = null;
		// From selection 4 the screen moves to selection 3, or to 2 when location is not used, matching
		// attachPhotoBytes.
		if (selected == 4)
		{
			if (Twitter2.getStaticData().useLocation)
				selected = 3;
			else
				selected = 2;
	
			backButton.disable();
		}

		maxLength = 110;
		tweetEditor.setMaxLength(maxLength);
		
		labelId = 199;
				
		sendOptions.show();
		sendOptions.enable();
		sendOptions.check();
		
		// Attaching resets the post to a new tweet. Command 15 checks photoPath before postType in
		// any case, so a reply id is never sent with a file.
		postType = 0;
    }

    private void clearPendingPhoto()
    {
		photoBytes = null;
		photoPath = null;

		maxLength = 140;
		tweetEditor.setMaxLength(maxLength);

		sendOptions.uncheck();
    }

    public final boolean handleKeyRepeat(int keyCode)
    {
	    // Key repeats go only to the focused editor; otherwise they are not consumed.
	    if (tweetEditor.isFocused())
	    {
            return tweetEditor.handleKeyRepeat(keyCode);
	    }
	    return false;
    }
    
    public final boolean handleKey(int keyCode)
    {
	// While the capture popup is visible it is modal. Every key is consumed, and only -5, -1, -2
	// and -7 have an effect.
	if(popupVisible)
	{
	    switch(keyCode)
	    {
		case -5:
		    popupVisible = false;
		    // If the camera fails to start, the check box is unchecked, message 147 is shown and
		    // the selection stays as it was.
		    try
	        {
		    	((TwitterCanvas) canvas).startCamera();
		    	selected = -1;
	        }
	        catch(Exception e)
	        {
	    		sendOptions.uncheck();
	    		((TwitterCanvas) canvas).showMessageBox(this, 147);
	        }
		break;
		// -1 chooses photo capture and -2 chooses video capture. The enabled state of the two
		// buttons flips to match the chosen mode.
		case -1:
		    TwitterCanvas.setVideoRecordMode(false);
		    popupFirstButton.disable();
		    popupSecondButton.enable();
		break;
		case -2:
		    TwitterCanvas.setVideoRecordMode(true);
		    popupFirstButton.enable();
		    popupSecondButton.disable();
		break;
		case -7:
		    // Closes the popup and unchecks the photo box without starting the camera.
		    popupVisible = false;
		    sendOptions.uncheck();
		break;
	    }
	    return true;
	}
	
    	if (tweetEditor.isFocused())
    	{
	    // The editor gets the key first, and only keys it does not consume reach the switch below.
	    if (tweetEditor.handleKey(keyCode))
			return true;
	    
	    switch (keyCode)
	    {
	    	// -5 runs command 39 and -7 runs command 13. After the switch, these keys still go on
	    	// to super.handleKey.
	    	case -5:
	    		handleCommand(39, 0);
	    		break;
	    	
	    	case -7:
	    		handleCommand(13, 0);
			    break;
	    	// 35, 42 and 48 to 57 are the MIDP key codes for #, * and the digits 0 to 9.
	    	case 35:
	    	case 42:
	    	case 48:
	    	case 49:
	    	case 50:
	    	case 51:
	    	case 52:
	    	case 53:
	    	case 54:
	    	case 55:
	    	case 56:
	    	case 57:
			    //Ignore these keys if they are sent to us in a textbox.
			    return true;
	    		
			default:
				// Any other key, such as a navigation key, takes focus from the editor before the
				// base screen moves the selection.
				tweetEditor.loseFocus();
				break;
	    }
	}
    	
	return super.handleKey(keyCode);
    }

    public final void selectPrevious()
    {
		super.selectPrevious();
	    // After the base class moves the focus, the middle soft key shows 39 for the editor and 11
	    // for every other control.
	    if (tweetEditor.isFocused())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 39);
	    else if(Twitter2.getStaticData().useLocation && optionSwitch.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
		else if(sendOptions.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
		else if(backButton.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
    }

    public final void selectNext()
    {
		super.selectNext();
	    if (tweetEditor.isFocused())
	    {
			((TwitterCanvas) canvas).setSoftKeyItem(1, 39);
	    }
		else if(Twitter2.getStaticData().useLocation && optionSwitch.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
		else if(sendOptions.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
		else if(backButton.isInFocus())
			((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
    }
    
    /**
     * Paint the overall screen and the length counter.
     */
    public final void paint(Graphics g)
    {
		super.paintContent(g, false);
		g.setColor(0x00000000);
		g.setFont(LanguageManager.smallFont);
		String msgLength = Integer.toString(tweetEditor.getRemainingChars());
	
	// If the location label reaches the counter column (preferred width + 20 > 194), the counter
	// moves down by the check box height. For example, a width of 180 gives 200 > 194.
	if(Twitter2.getStaticData().useLocation && optionSwitch.getPreferredWidth() + 20 > 165 + 29)
	    g.drawString(msgLength, 220, 165 + originY + optionSwitch.getHeight2(), Graphics.TOP | Graphics.RIGHT);
	else
			g.drawString(msgLength, 220, 165 + originY, Graphics.TOP | Graphics.RIGHT);
	
	// The capture popup is painted last, over the content, as a 140x89 frame at (50, 96) with its
	// two buttons stacked inside.
	if(popupVisible)
	{
	    SkinPainter.drawFrame(50, 96, 140, 89, 4, g);
	    Twitter2.drawRoundBorder(g, 50, 96, 140, 89, false);
	    popupFirstButton.paintAt(g, 60, 106);
	    popupSecondButton.paintAt(g, 60, 143);
	}
    }

    public final void clearText()
    {
		tweetEditor.setText("");
    }

    public final void handleCommand(int commandId, int actionType)
    {
		if (commandId == 15)
		{
			System.out.println("Check out tweet window ok");

		    // A text longer than maxLength blocks sending, except for a retweet (postType 2),
		    // which may exceed the limit; the selection is set to -1 before the message box opens.
		    if (tweetEditor.getText().length() > maxLength && postType != 2) {
				selected = -1;
				((TwitterCanvas) canvas).showMessageBox(this, 77);
		    } else if (photoPath != null || photoBytes != null || !tweetEditor.getText().equalsIgnoreCase("")) {
				int requestId = -1;
		
				// Attachments take precedence over postType: a file path is tried first, then raw
				// bytes, and each is cleared after its call.
				if(photoPath != null)
				{
					System.out.println("Uploading photo");
					// The location flag is forced to false when location is off, so the null
					// optionSwitch is never read.
					requestId = Twitter2.getAPI().send(tweetEditor.getText(), null, null, photoPath, null, (Twitter2.getStaticData().useLocation == false)? false : optionSwitch.isChecked(), isVideo, this);
					photoPath = null;
				}
				else if(photoBytes != null)
				{
					requestId = Twitter2.getAPI().send(tweetEditor.getText(), null, null, null, photoBytes, (Twitter2.getStaticData().useLocation == false)? false : optionSwitch.isChecked(), isVideo, this);
					photoBytes = null;
				}
				else if(postType == 0)
				{
					requestId = Twitter2.getAPI().send(tweetEditor.getText(), null, null, null, null, (Twitter2.getStaticData().useLocation == false)? false : optionSwitch.isChecked(), false, this);
				}
				else if(postType == 1)
				{
					requestId = Twitter2.getAPI().send(tweetEditor.getText(), replyStatusId, replyUser, null, null, (Twitter2.getStaticData().useLocation == false)? false : optionSwitch.isChecked(), false, this);
				}
				else if(postType == 2)
				{
					requestId = Twitter2.getAPI().send(tweetEditor.getText(), null, null, null, null, (Twitter2.getStaticData().useLocation == false)? false : optionSwitch.isChecked(), false, this);
				}
				else if(postType == 3)
				{
					// Only direct messages record their request id, because their result is
					// handled in twitterEvent.
					pendingRequestId = requestId = Twitter2.getAPI().sendDirectMessage(replyUser, tweetEditor.getText(), this);
				}
			
				// With a negative request id the screen does not navigate, but the selection is
				// still cleared below.
				if(requestId >= 0 && postType != 3)
				{
				    // The back stack holds the previous view: a User, a Tweet, or the string
				    // "d" for the direct message panel. Any other object, or an empty stack, falls
				    // back to showScreen(null).
				    if(TwitterCanvas.backStack.isEmpty())
					GameLoopCanvas.showScreen(null);
				    else
				    {
						Object wobject = TwitterCanvas.backStack.pop();
		
						if(wobject instanceof User)
						{
						    TwitterCanvas.getTextView().setUser((User)wobject);
						    GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
						}
						else if(wobject instanceof Tweet)
						{
						    TwitterCanvas.getMessageView().setTweet((Tweet)wobject);
						    GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
						}
						else if(wobject.equals("d"))
						{
						    GameLoopCanvas.showScreen(Twitter2.getCanvas().directMessagesPanel.tweetMenu);
						}
						else
						    GameLoopCanvas.showScreen(null);
				    }
				}
				else if(requestId >= 0)
				{
				    // Direct messages wait for the send result
				    ((TwitterCanvas) canvas).setPopup(this, requestId, false);
				}

		    	selected = -1;
			}
		}
    	else if (commandId == 39)
    	{
			((TwitterCanvas) canvas).showTextInput(tweetEditor);
    	}
    	else if (commandId == 13)
    	{    	
    		// Back while the capture popup is open only closes the popup and unchecks the photo
    		// box.
    		if(popupVisible)
                {
                    sendOptions.uncheck();
                    popupVisible = false;
                    return;
                }
                
		// Otherwise the previous view is restored from the back stack, just as after a successful
		// send.
		if(TwitterCanvas.backStack.isEmpty())
	    		GameLoopCanvas.showScreen(null);
		else
		{
		    	Object wobject = TwitterCanvas.backStack.pop();

		    	if(wobject instanceof User)
		    	{
				TwitterCanvas.getTextView().setUser((User)wobject);
				GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
		    	}
		    	else if(wobject instanceof Tweet)
		    	{
				TwitterCanvas.getMessageView().setTweet((Tweet)wobject);
				GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
		    	}
			else if(wobject.equals("d")) 
			{
				GameLoopCanvas.showScreen(Twitter2.getCanvas().directMessagesPanel.tweetMenu);
			}
		    	else
		    	{
				GameLoopCanvas.showScreen(null);    	
		    	}
		}
    	}
		else if(commandId == 43)
		{
			// Command 43 follows the photo box state. When it is checked, twitvid mode opens the
			// capture popup, and otherwise the camera starts at once. When it is unchecked, the
			// attachment is cleared.
			if(sendOptions.isChecked())
			{
			    if(Twitter2.getStaticData().twitvidEnabled)
			    	// The popup chooses between photo and video capture
				popupVisible = true;
			    
			    else
			    {
				try
                        {
				    		((TwitterCanvas) canvas).startCamera();
				    		selected = -1;
                        }
                        catch(Exception e)
                        {
				    		sendOptions.uncheck();
				    		((TwitterCanvas) canvas).showMessageBox(this, 147);
                        }
			    }
			}
			else
			{
				clearPendingPhoto();
			}
		}
    }

    public final void twitterEvent(int event, String data)
    {
    	// Only the pending direct-message request is handled as a send result. For any other
    	// event, fading is turned on unless the data starts with "90".
    	if(event==pendingRequestId)
    	{
    		// Data starting with "90" is shown as an error and the method returns, leaving the
    		// back stack and the screen unchanged.
    		if (data.startsWith("90") && event != lastErrorCode)
			{
				((TwitterCanvas) canvas).showError(this, data);
				return;
			}
    		boolean hasError = false;

    		if(!TwitterCanvas.backStack.isEmpty())
    		{
    			Object wobject = TwitterCanvas.backStack.pop();

    			if(wobject instanceof User)
    			{
    				TwitterCanvas.getTextView().setUser((User)wobject);
    				GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
    			}
    			else if(wobject instanceof Tweet)
    			{
    				TwitterCanvas.getMessageView().setTweet((Tweet)wobject);
    				GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
    			}
    			else if(wobject.equals("d"))
    			{
    				GameLoopCanvas.showScreen(Twitter2.getCanvas().directMessagesPanel.tweetMenu);

    				// Error markers in the reply are checked only when returning to the direct
    				// message panel. Every other branch ends with message 227.
    				if(data.indexOf("<error>") != -1 || data.indexOf("<errors>") != -1)
    				{
    					hasError = true;
    				}
    			}
    			else
    				GameLoopCanvas.showScreen(null);
    		}
    		else
    		{
    			GameLoopCanvas.showScreen(null);
    		}

    		if(hasError)
    			((TwitterCanvas) canvas).showMessageBox(this, 210);
    		else
    			((TwitterCanvas) canvas).showMessageBox(this, 227);
    	}
    	else
    	{
	    	((TwitterCanvas) canvas).setFading(!data.startsWith("90"));
    	}
    }

    public final void startNewTweet()
    {
	// replyUser and replyStatusId are not reset here, but with postType 0, command 15 does not
	// send them.
	labelId = 199;
	
	tweetEditor.setText("");
	sendOptions.show();
	sendOptions.enable();
	postType = 0;
    }

    public final void update(long draftId)
    {
	 tweetEditor.tick(draftId);
    }
}
