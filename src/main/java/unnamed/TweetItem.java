/*
 * Draws one tweet as a list entry: an avatar on the left, then to its right a main line cut to 134
 * pixels, an optional "@name" block and an optional extra text block. The constructor adds the
 * height of each block present, with a minimum of 60. It also requests the avatar; release gives
 * that request back and refresh requests it again.
 */
package unnamed;

import com.sonyericsson.twitter.AvatarRequest;
import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.TextBlock;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetItem extends ButtonItem {
    private String screenName = null;
    private String messageText = null;
    private TextBlock screenNameLabel;
    private TextBlock messageLabel = null;
    private AvatarRequest avatarRef;	

    public TweetItem(Screen screen, int id, String screenName, String messageText, String extraText, String url) {
        // The item id is always 33, which TweetListScreen handles as opening the selected tweet's
        // user.
        super(null, 33, -1, -1, LanguageManager.smallFont, null);

        this.screenName = screenName;
        this.messageText = messageText;

        // shorten the text with an ellipsis if it is too wide
        if(LanguageManager.smallFont.stringWidth(this.messageText) > 134) {
            // Cuts one character at a time from the end until the prefix plus "..." fits in 134
            // pixels.
            int i = this.messageText.length() - 1;            
            while(LanguageManager.smallFont.stringWidth(this.messageText.substring(0, i) + "...") > 134) {
                i--;
            }
            this.messageText = this.messageText.substring(0, i) + "...";
        }
        
        // Starts from one line of the small font for the main text, then adds the height of each
        // optional block.
        height = LanguageManager.smallFont.getHeight();
        if (screenName != null) {            
            screenNameLabel = new TextBlock("@" + screenName, 0, 0xffffff, 0, 16, 134, 1, false, false, false);
            height += screenNameLabel.getHeight();

            // The request is kept so that release and refresh can act on it later.
            avatarRef =  Twitter2.loadAvatarImage( screenName, url, false);
        }
        if (extraText != null) {            
            messageLabel = new TextBlock(extraText, 0, 0xffffff, 0, 16, 134, 1, false, false, false);
            height += messageLabel.getHeight();
        }

        // Entries never shrink below 60 pixels, even with only the main line.
        if (height < 60) {
            height = 60;
        }
    }

    /**
     * Frame style 1 marks the focused entry and style 0 the others.
     */
    public final void drawBackground(Graphics g, int x, int y) {
        if (inFocus) {
            SkinPainter.drawFrame( x, y, width - 1, height, 1, g);
  		} else {
            SkinPainter.drawFrame( x, y, width - 1, height, 0, g);
  		}
  	}

    public final void draw(Graphics g, int offsetY, int scrollHeight) {
        Image img = Twitter2.getAvatarImage(screenName);

		// Skips drawing when the entry lies wholly above row 0 or below row 320.
		if ((screenY > 320) || ((screenY + height) < 0)) {
            return;
        }

        drawBackground(g, screenX, screenY);

		int currentY = screenY + 6;
        // Text starts 19 pixels to the right of the avatar's width, measured from the left edge.
        int columnX = screenX + img.getWidth() + 19;
        g.drawImage(Twitter2.getAvatarImage(screenName), screenX + 8, currentY, 0);

        g.setFont(LanguageManager.smallFont);

        if (inFocus) {				
            g.setColor(backgroundColor);
        } else {
            g.setColor(marginLeft);
        }

        g.drawString(messageText, screenX + img.getWidth() + 19, currentY, 0);
        currentY += LanguageManager.smallFont.getHeight();
        if (screenNameLabel != null) {            
            screenNameLabel.paint(g, columnX, currentY);
            currentY += screenNameLabel.getHeight();
        }
        if (messageLabel != null) {            
            messageLabel.paint(g, columnX, currentY);
        }
        // The border is drawn last so it lies over the frame and text.
        Twitter2.drawRoundBorder(g, screenX, screenY, width, height, inFocus);
    }

    public final void release() {
        Twitter2.declineAvatar(avatarRef);        
    }
    
    public final void refresh() {
        if(avatarRef != null) {
            // If the new request is null, the old reference is kept.
            AvatarRequest request = Twitter2.loadAvatarImage( avatarRef.userName, avatarRef.imageUrl, false);
            if(request != null) {
                avatarRef = request;
            }
        }
    }
    
}
