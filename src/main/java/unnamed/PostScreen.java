/*
 * Composes and sends a text post, a reply carrying quoted text, a " RT @" repost, or a direct
 * message, optionally with a photo or video attached by file path or by bytes. startNewPost,
 * setReply, setRetweet and setDirectMessage prime the editor and set composeMode, while
 * onPhotoSelected and attachImage attach media and cut the length limit from 140 to 110. Keys go
 * first to the capture dialog while confirmMode is set, then to the editor, then to handleCommand.
 * After a send, the shared TwitterCanvas.backStack is popped to pick the next screen, and
 * onResponse matches replies to a direct message by requestId.
 */
package unnamed;

import com.sonyericsson.twitter.GradientFrames;
import com.sonyericsson.twitter.Refreshable;
import com.sonyericsson.twitter.SearchQuery;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.Status;

import javax.microedition.lcdui.Graphics;

public final class PostScreen
  extends BaseScreen
  implements Refreshable
{
  /**
   * Text editor whose length limit always mirrors maxLength; every place that changes maxLength
   * also calls setMaxLength.
   */
  private ListPanel editor;
  /**
   * Sent as the quoted text only in composeMode 1.
   */
  private String quotedText = "";
  /**
   * Reply target in composeMode 1 and the recipient in composeMode 3.
   */
  private String replyUser =  "";
  /**
   * In-memory attachment from attachImage; it is used only when photoPath is null.
   */
  private byte[] photoBytes = null;
  private int skipCode = -1;
  private IconButton sendButton;
  /**
   * Exists only when location is enabled; every access checks that config flag first.
   */
  private IconButton locationField = null;
  /**
   * File-path attachment; it takes precedence over photoBytes when sending.
   */
  private String photoPath = null;
  /**
   * Set when a selected photo asks for cleanup; deactivate then reloads the timeline screen once
   * and clears it.
   */
  private boolean needsCleanup = false;
  /**
   * 0 sends plain text, 1 adds quotedText and replyUser, 2 sends plain text and skips the length
   * check, and 3 sends a direct message to replyUser.
   */
  private int composeMode = 0;
  /**
   * Assigned only for direct messages; onResponse treats replies with this id as the outcome of
   * the send.
   */
  private int requestId = -1;
  private boolean isVideo = false;
  /**
   * While true, handleKeyPress routes every key to the capture dialog and paint draws it.
   */
  public boolean confirmMode = false;
  private int maxLength = 140;
  private ButtonBar toolbar;
  /**
   * Both soft-key bars are created only when video is enabled and are shown one at a time in the
   * capture dialog.
   */
  private ButtonBar leftSoftKey;
  private ButtonBar rightSoftKey;
  
  /**
   * With location enabled, the location field sits at y 165 and the send button moves down to 190;
   * otherwise the send button sits at 175.
   */
  public PostScreen(AppContext paramAppContext, ScreenHost paramScreenHost)
  {
    super(paramAppContext, null);
    
    editor = new ListPanel(this, 0, 25, 61, Resources.textFont, false);
    editor.setHeight(88);
    editor.setMaxLength(140);
    if (Twitter2.getConfig().locationEnabled)
    {
      this.locationField = new IconButton(this, 1);
      this.locationField.labelId = 1;
      this.locationField.moveTo(20, 165);
      this.locationField.hide();
      this.sendButton = new IconButton(this, 43);
      this.sendButton.labelId = Twitter2.getConfig().videoEnabled ? 246 : 174;
      this.sendButton.moveTo(20, 190);
      this.sendButton.hide();
    }
    else
    {
      this.sendButton = new IconButton(this, 43);
      this.sendButton.labelId = Twitter2.getConfig().videoEnabled ? 246 : 174;
      this.sendButton.moveTo(20, 175);
      this.sendButton.hide();
    }
    if (Twitter2.getConfig().videoEnabled)
    {
      // The left bar starts visible; keys -2 and -1 swap it with the right bar.
      this.leftSoftKey = new ButtonBar(null, -1, 174, -1, Resources.buttonFont, null);      
      this.leftSoftKey.setPosition(120, 0);
      this.leftSoftKey.setSpacing(0);
      this.leftSoftKey.setLocation(0, 215);
      this.leftSoftKey.show();      
      this.rightSoftKey = new ButtonBar(null, -1, 268, -1, Resources.buttonFont, null);
      this.rightSoftKey.setPosition(120, 0);
      this.rightSoftKey.setSpacing(0);
      this.rightSoftKey.setLocation(0, 215);      
    }    
    this.toolbar = new ButtonBar(this, 15, 104, -1, Resources.buttonFont, null);
    this.toolbar.setLocation(0, 215);
    this.toolbar.setPosition(120, 0);
    this.toolbar.setSpacing(0);
    this.state = 0;
    
    editor.focus();
  }
  
  /**
   * Returns before any reset while the canvas reports the camera active, so an attachment flow in
   * progress is not cleared when capture hands control back.
   */
  public final void activate()
  {
    System.out.println("act");
    this.active = true;    
    if (((TwitterCanvas)this.canvas).cameraActive) {
      return;
    }
    // The tab slots below use 39 and 13, the same command codes handleKeyPress passes to
    // handleCommand for keys -5 and -7.
    reset();
    if (Twitter2.getConfig().locationEnabled) {
      this.locationField.reset();
    }
    this.toolbar.hide();    
    this.sendButton.reset();
    editor.focus();        
    ((TwitterCanvas)this.canvas).setTabSlot(0, -1);
    ((TwitterCanvas)this.canvas).setTabSlot(1, 39);
    ((TwitterCanvas)this.canvas).setTabSlot(2, 13);    
    ((TwitterCanvas)this.canvas).setInputActive(true);
  }
  
  /**
   * Drops only the in-memory bytes; the length limit and the send button's visibility then follow
   * whether a file path is still attached.
   */
  public final void refreshLayout()
  {
    this.photoBytes = null;
    if (Twitter2.getConfig().locationEnabled) {
      this.locationField.hide();
    }
    if (this.photoPath == null)
    {
      this.maxLength = 140;
      editor.setMaxLength(this.maxLength);
      this.sendButton.hide();
    }
    else
    {
      this.maxLength = 110;
      editor.setMaxLength(this.maxLength);
      this.sendButton.show();
    }
  }
  
  /**
   * Returns true when a key is consumed here, and otherwise passes it to the base screen.
   */
  public final boolean handleKeyPress(int keyCode)
  {
      
    // The capture dialog consumes every key, including ones it does not handle, so nothing reaches
    // the editor while it is open.
    if (confirmMode)
    {
      switch (keyCode)
      {
        case -7:
          confirmMode = false;
          sendButton.hide();
          break;
        case -5:
          confirmMode = false;
          // If the camera cannot start, the send button is hidden and message 147 is shown instead
          // of leaving the screen.
          try
          {
            ((TwitterCanvas)canvas).startCamera();
            this.state = -1;
          }
          catch (Exception ex)          
          {
            this.sendButton.hide();
            ((TwitterCanvas)this.canvas).showMessage(this, 147);
          }          
          break;
        // Switches the static video mode on the canvas and swaps which soft-key bar is visible, so
        // the dialog shows the current choice.
        case -2:                  
          TwitterCanvas.setVideoMode(true);
          leftSoftKey.hide();
          rightSoftKey.show();
          break;
        case -1:
          TwitterCanvas.setVideoMode(false);
          leftSoftKey.show();
          rightSoftKey.hide();
          break;
      }
      return true;
      }
      

    if (editor.isActive())
    {
      // The editor gets the first chance at the key; only keys it declines reach the switch below.
      if (editor.handleKey(keyCode))
      {        
        return true;
      }
      switch (keyCode)
      {
        // Both soft-key cases break instead of returning, so the key also reaches
        // super.handleKeyPress after the command runs.
        case -7: 
          handleCommand(13, 0); 
          break;
        case -5:
          handleCommand(39, 0);
          break;
        // MIDP codes 48 to 57 are the digit keys, and 42 and 35 are star and hash; they are
        // swallowed so they never reach the base screen.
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
        case 42: 
        case 35: 
          return true;
        default: 
          // Any other unhandled key resets the editor before falling through to the base screen.
          editor.reset();
      }
    }
    return super.handleKeyPress(keyCode);
  }
  
  /**
   * Attachments are dropped and confirmMode is cleared so that a later activate starts without a
   * stale dialog or media.
   */
  public final void deactivate()
  {
    System.out.println("deact");
    ((TwitterCanvas)this.canvas).setInputActive(false);
    if (needsCleanup)    
    {
      needsCleanup = false; 
      ((TwitterCanvas)this.canvas).timelineScreen.load();
    }
    
    resetInput();
    confirmMode = false;
    super.deactivate();
  }
  
  /**
   * Paths shorter than four characters are ignored. The extension test ignores case, so "clip.MP4"
   * counts as video.
   */
  public final void onPhotoSelected(String path, boolean clean)
  {
    if ((path != null) && (path.length() >= 4))
    {
      isVideo = path.substring(path.length() - 4).equalsIgnoreCase(".mp4");  
      // A video is rejected while video is disabled; the earlier attachment fields stay as they
      // were.
      if ((!Twitter2.getConfig().videoEnabled) && (isVideo))
      {        
        isVideo = false;
        return;
      }
      
      if (clean)
      {
        needsCleanup = true;
      }
      this.photoPath = path;
      this.photoBytes = null;
      // State 4 moves to 3 with location enabled or to 2 without, the same values attachImage
      // sets.
      if (this.state == 4)
      {
        if (Twitter2.getConfig().locationEnabled) {
          this.state = 3;
        } else {
          this.state = 2;
        }
        this.toolbar.show();
      }
      this.maxLength = 110;
      editor.setMaxLength(this.maxLength);
      this.hintId = 199;
      this.sendButton.clearText();
      this.sendButton.enable();
      this.sendButton.show();
      // Attaching resets composeMode to 0, so a reply or retweet in progress is sent as a plain
      // post with the media.
      this.composeMode = 0;
    }
  }
  
  /**
   * Forwards to the editor's handleKeyRepeat only while the editor is active; otherwise it reports
   * the key as not handled.
   */
  public final boolean forwardKeyRelease(int paramInt)
  {
    if (editor.isActive()) {
      return editor.handleKeyRepeat(paramInt);
    }
    return false;
  }
  
  /**
   * The first matching case wins: an active editor gives slot 1 the value 39, and a visible
   * location field, send button or toolbar gives it 11. If none matches, slot 1 keeps what super
   * set.
   */
  public final void updateFocusCommands()
  {
    super.updateFocusCommands();
    if (editor.isActive())
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 39);
      return;
    }
    if ((Twitter2.getConfig().locationEnabled) && (this.locationField.isVisible()))
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
      return;
    }
    if (this.sendButton.isVisible())
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
      return;
    }
    if (this.toolbar.isVisible()) {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
    }
  }
  
  /**
   * Applies the same slot-1 rules as updateFocusCommands, after the base class's alternate update.
   */
  public final void updateCommandsAlt()
  {
    super.updateCommandsAlt();
    if (editor.isActive())
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 39);
      return;
    }
    if ((Twitter2.getConfig().locationEnabled) && (this.locationField.isVisible()))
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
      return;
    }
    if (this.sendButton.isVisible())
    {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
      return;
    }
    if (this.toolbar.isVisible()) {
      ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
    }
  }
  
  public final void paint(Graphics paramGraphics)
  {
    super.paintBase(paramGraphics, false);
    
    paramGraphics.setColor(0);
    paramGraphics.setFont(Resources.textFont);
    String str = Integer.toString(editor.getLength());
    // The counter stays at y 165 unless the location field, starting at x 20, reaches past x 194;
    // a width of 180 ends at 200, so the counter drops by the field's height.
    if ((!Twitter2.getConfig().locationEnabled) || (20 + this.locationField.getWidth() <= 194)) {
      paramGraphics.drawString(str, 220, 165 + this.baseY, Graphics.TOP | Graphics.RIGHT);
    } else {
      paramGraphics.drawString(str, 220, 165 + this.baseY + this.locationField.getHeight(), Graphics.TOP | Graphics.RIGHT);
    }
    if (confirmMode)
    {
      // The capture dialog is a 140 by 89 frame at (50, 96), with the two soft-key bars drawn
      // inside it at y 106 and 143.
      GradientFrames.drawFrame(50, 96, 140, 89, 4, paramGraphics);
      Twitter2.drawBorder(paramGraphics, 50, 96, 140, 89, false);
      this.leftSoftKey.paint(paramGraphics, 60, 106);
      this.rightSoftKey.paint(paramGraphics, 60, 143);
    }
  }
  
  public final void clearText()
  {
    editor.setText("");
  }
  
  public final void handleCommand(int paramInt0, int paramInt1)
  {
    if (paramInt0 == 15)
    {
      System.out.println("Check out tweet window ok");
      // Command 15 sends. With a photo attached, maxLength is 110, so a 120-character post in mode
      // 0 shows message 77 and sends nothing; mode 2 skips this check.
      if ((editor.getText().length() > this.maxLength) && (this.composeMode != 2))
      {
        this.state = -1;
        ((TwitterCanvas)this.canvas).showMessage(this, 77);
        return;
      }
      // Nothing happens when there is no attachment and the text is empty.
      if ((this.photoPath != null) || (this.photoBytes != null) || (!editor.getText().equalsIgnoreCase("")))
      {
        // paramInt0 is reused to hold the request id; it stays -1 if no branch sends, and then no
        // navigation happens.
        paramInt0 = -1;
        if (this.photoPath != null)
        {
          System.out.println("Uploading photo");
          paramInt0 = Twitter2.getConnections().sendPost(editor.getText(), 
            null, null, this.photoPath, null, Twitter2.getConfig().locationEnabled ? this.locationField.isChecked() : 
            false, this.isVideo, this);          
          // The path is cleared after the upload starts, so a repeated send does not upload the
          // same file again.
          this.photoPath = null;
        }
        else if (this.photoBytes != null)
        {
          paramInt0 = Twitter2.getConnections().sendPost(editor.getText(),
            null, null, null, this.photoBytes, Twitter2.getConfig().locationEnabled ? this.locationField.isChecked() : 
            false, this.isVideo, this);          
          this.photoBytes = null;
        }
        else if (this.composeMode == 0)
        {
          paramInt0 = Twitter2.getConnections().sendPost(editor.getText(), 
            null, null, null, null, Twitter2.getConfig().locationEnabled ? this.locationField.isChecked() : 
            false, false, this);
        }
        else if (this.composeMode == 1)
        {
          paramInt0 = Twitter2.getConnections().sendPost(editor.getText(), this.quotedText, this.replyUser, null, null,
            Twitter2.getConfig().locationEnabled ? this.locationField.isChecked() : false, 
            false, this);
        }
        else if (this.composeMode == 2)
        {
          paramInt0 = Twitter2.getConnections().sendPost(editor.getText(),
            null, null, null, null, Twitter2.getConfig().locationEnabled ? this.locationField.isChecked() : 
            false, false, this);
        }
        else if (this.composeMode == 3)
        {
          // Only direct messages record their id; onRequestSent then waits for onResponse instead
          // of navigating away at once.
          this.requestId = (paramInt0 = Twitter2.getConnections().sendDirectMessage(this.replyUser, 
            editor.getText(), this));
        }
        if (paramInt0 >= 0) {
          if (this.composeMode != 3)
          {
            // Back navigation: an empty stack or an unrecognized entry calls showScreen(null), a
            // SearchQuery restores search, a Status restores chat, and "d" shows the main screen's
            // content.
            if (TwitterCanvas.backStack.isEmpty())
            {
              AppContext.showScreen(null);
            }
            else
            {
              Object localObject = TwitterCanvas.backStack.pop();
              if ((localObject instanceof SearchQuery))
              {
                TwitterCanvas.getSearchScreen().restore((SearchQuery)localObject);
                AppContext.showScreen(TwitterCanvas.getSearchScreen());
              }
              else if ((localObject instanceof Status))
              {
                TwitterCanvas.getChatScreen().restore((Status)localObject);
                AppContext.showScreen(TwitterCanvas.getChatScreen());
              }
              else if (localObject.equals("d"))
              {
                AppContext.showScreen(Twitter2.getMainScreen().content.screen);
              }
              else
              {
                AppContext.showScreen(null);
              }
            }
          } 
          else {
            ((TwitterCanvas)this.canvas).onRequestSent(this, paramInt0, false);
          }
        }
        // The state is cleared whenever a send was attempted, even when no request id was
        // returned.
        this.state = -1;
      }      
    }

    else if (paramInt0 == 39) {
      ((TwitterCanvas)this.canvas).showPanel(editor);
    } else if (paramInt0 == 13) {
      // Back first closes an open capture dialog; only when none is open does it navigate back
      // without sending.
      if (confirmMode)
      {
        sendButton.hide();
        confirmMode = false;
      }
      else
      {
        if (TwitterCanvas.backStack.isEmpty()) {          
          AppContext.showScreen(null);
        } else {
          Object localObject2 = TwitterCanvas.backStack.pop();
          if ((localObject2 instanceof SearchQuery)) {
            TwitterCanvas.getSearchScreen().restore((SearchQuery)localObject2);
            AppContext.showScreen(TwitterCanvas.getSearchScreen());
          } else if ((localObject2 instanceof Status)) {
            TwitterCanvas.getChatScreen().restore((Status)localObject2);
            AppContext.showScreen(TwitterCanvas.getChatScreen());
          } else if (localObject2.equals("d")) {
            AppContext.showScreen(Twitter2.getMainScreen().content.screen);
          } else {
            AppContext.showScreen(null);
          }
        }
      }
    } else if (paramInt0 == 43) {
      // A checked send button opens the capture dialog when video is enabled, and otherwise starts
      // the camera directly; unchecking it drops the attachment.
      if (sendButton.isChecked())
      {
        if (Twitter2.getConfig().videoEnabled)
        {
          confirmMode = true;            
        }
        else
        {
          try {
            ((TwitterCanvas)canvas).startCamera();
            this.state = -1;
          }
          catch (Exception ex)
          {          
            this.sendButton.hide();
            ((TwitterCanvas)this.canvas).showMessage(this, 147);
          }            
        }                   
      }
      else
      {
        resetInput();            
      }
    }
  }
  
  /**
   * Responses for other request ids only toggle the busy indicator, which is off when the text
   * starts with "90".
   */
  public final void onResponse(int paramInt, String paramString)
  {
    if (paramInt == this.requestId)
    {
      // A matching reply starting with "90" is passed to handleReply and the screen stays put.
      if ((paramString.startsWith("90")) && (paramInt != this.skipCode))
      {
        ((TwitterCanvas)this.canvas).handleReply(this, paramString);
        return;
      }
      int i = 0;
      if (TwitterCanvas.backStack.isEmpty())
      {
        AppContext.showScreen(null);
      }
      else
      {
        Object localObject = TwitterCanvas.backStack.pop();
        if ((localObject instanceof SearchQuery))
        {
          TwitterCanvas.getSearchScreen().restore((SearchQuery)localObject);
          AppContext.showScreen(TwitterCanvas.getSearchScreen());
        }
        else if ((localObject instanceof Status))
        {
          TwitterCanvas.getChatScreen().restore((Status)localObject);
          AppContext.showScreen(TwitterCanvas.getChatScreen());
        }
        else if (localObject.equals("d"))
        {
          AppContext.showScreen(Twitter2.getMainScreen().content.screen);
          // Error tags are checked only when returning to the main screen, so message 210 can
          // appear only on that path; every other path shows 227.
          if ((paramString.indexOf("<error>") != -1) || 
            (paramString.indexOf("<errors>") != -1)) {
            i = 1;
          }
        }
        else
        {
          AppContext.showScreen(null);
        }
      }
      if (i != 0) {
        ((TwitterCanvas)this.canvas).showMessage(this, 210);
      } else {
        ((TwitterCanvas)this.canvas).showMessage(this, 227);
      }
    }
    else {
      ((TwitterCanvas)this.canvas).setBusy(!paramString.startsWith("90"));
    }
  }
  
  /**
   * Resets only the text, hint and mode; any attachment fields are left as they are.
   */
  public final void startNewPost()
  {
    this.hintId = 199;
    editor.setText("");
    this.sendButton.clearText();
    this.sendButton.enable();
    this.composeMode = 0;
  }
  
  /**
   * The send button is unlocked and then disabled for direct messages, and composeMode 3 routes
   * sending through sendDirectMessage.
   */
  public final void setDirectMessage(String paramString)
  {
    this.hintId = 17;
    editor.setText("");
    this.replyUser = paramString;
    editor.clear();
    this.sendButton.unlock();
    this.sendButton.disable();
    this.composeMode = 3;
  }
  
  public final void setReply(String paramString1, String paramString2)
  {
    this.replyUser = paramString1;
    this.quotedText = paramString2;
    this.hintId = 129;
    // With a user such as "user42" the editor starts as "@user42 "; a null user leaves the editor
    // text unchanged.
    if (paramString1 != null) {
      editor.setText(new StringBuffer("@").append(paramString1).append(" ").toString());
    }
    this.sendButton.clearText();
    this.sendButton.enable();
    this.composeMode = 1;
  }
  
  public final void setRetweet(String user, String quotedText)
  {
    this.hintId = 132;
    System.out.println(new StringBuffer(String.valueOf(user)).append(" ").append(quotedText).toString());
    // Line feeds, carriage returns and U+2029 paragraph separators become spaces, so user "abc"
    // with "hi\nthere" gives " RT @abc: hi there".
    editor.setText(new StringBuffer(" RT @").append(user).append(": ").append(quotedText.replace('\n', ' ').replace('\r', ' ').replace('\u2029', ' ')).toString());
    editor.clear();
    this.sendButton.clearText();
    this.sendButton.enable();
    this.composeMode = 2;
  }
  
  public final void setDraftId(long draftId)
  {
    this.editor.tick(draftId);
  }
  
  public final void onSuspend() {}
  
  /**
   * Restores the 140 limit and hides the send button, but leaves state and composeMode unchanged.
   */
  private void resetInput()
  {
    this.photoBytes = null;
    this.photoPath = null;
    this.maxLength = 140;
    this.editor.setMaxLength(this.maxLength);
    this.sendButton.hide();
  }
  
  /**
   * Slot 1 gets 11 right away because sending becomes possible. Unlike onPhotoSelected,
   * composeMode is kept.
   */
  public final void attachImage(byte[] photoData, boolean isVid)  
  {
    ((TwitterCanvas)this.canvas).setTabSlot(0, -1);
    ((TwitterCanvas)this.canvas).setTabSlot(1, 11);
    ((TwitterCanvas)this.canvas).setTabSlot(2, 13);    
    this.maxLength = 110;
    editor.setMaxLength(this.maxLength);
    isVideo = isVid;    
    this.photoBytes = photoData;
    if (Twitter2.getConfig().locationEnabled) {
      // Location enabled gives state 3, otherwise 2, matching onPhotoSelected.
      this.state = 3;
    } else {
      this.state = 2;
    }
    this.sendButton.reset();
    this.toolbar.show();
    this.sendButton.show();
  }
  
  /**
   * Sets the state one below what attachImage sets: 2 with location enabled, 1 without.
   */
  public final void onCancelPhoto()
  {
    this.sendButton.hide();
    if (Twitter2.getConfig().locationEnabled) {
      this.state = 2;
    } else {
      this.state = 1;
    }
  }
  
  public final void refreshButtons()
  {
    toolbar.update();
    // The soft-key bars exist only with video enabled, so they are updated only under that flag.
    if (Twitter2.getConfig().videoEnabled) {
      leftSoftKey.update();
      rightSoftKey.update();
    }      
  }
}
