/*
 * Shows a text-entry dialog over the previous screen and, on confirm, starts a search with the
 * typed text and hands the results screen over once it is ready. handleCommand checks the trimmed
 * text, picks a search call from maxChars, then puts the keypad into its waiting state and
 * registers the request with the canvas. tick watches pendingCommand on each frame and swaps to
 * the keypad only after it reports ready. Key presses go to the text field or move focus, and the
 * UP and DOWN keys set the middle soft key to match the focused item.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.MenuScreen;
import com.sonyericsson.twitter.ResourceKeys;
import com.sonyericsson.twitter.Twitter;

import javax.microedition.lcdui.Graphics;

public final class ComposeWindow extends Dialog {
	
    private TextFieldFrame textInput;
    private ActionItem popup;
    /**
     * Holds the last eventId given to handleCommand, even when that command stops early, and is -1
     * when nothing waits. tick acts on it, and onShow clears it so an old confirm cannot switch
     * screens again.
     */
    private int pendingCommand;
    
    public Keypad keypad;
    /**
     * Picks the search call in handleCommand. The initial 0 matches no case, so a confirm then
     * sends no request.
     */
    private int maxChars = 0;
	
	
    public ComposeWindow(BaseCanvas c, Screen parent) {
        super(c, parent);
        this.pendingCommand = -1;
        this.textInput = new TextFieldFrame(this, 0, 5, 40, Resources.inputFont, false);
        this.popup = new ActionItem(this, 41, ResourceKeys.key62, -1, Resources.font, null);
        
        this.popup.setOffset(5, 80);
        this.popup.setSize(220, 35);
        this.height = Resources.screenHeight;
        
        this.keypad = new Keypad(c, this);
        // The keypad starts just below the visible area, at the same width as the dialog.
        this.keypad.resize(Resources.screenWidth - 10, Resources.screenHeight);
        this.keypad.setPosition(5, Resources.screenHeight);
        this.textInput.update();
    }
    
    public final void resize(int w, int h) {
        super.resize(w, h);
        this.textInput.onShown();
    }
    
    public final void onShow() {
        this.active = true;
        this.pendingCommand = -1;
        this.resetFocus();
        MenuScreen menu = ((MenuScreen)this.canvas);
        menu.setSoftKey(0, -1);
        menu.setSoftKey(1, 39);
        menu.setSoftKey(2, 13);
    }
    
    
    public final void drawContent(Graphics g) {
    	
        // Slides the dialog up by a quarter of its remaining distance to y 33 on each frame. With
        // integer division it stops within 3 pixels: from 320 it moves to 249 (287/4 is 71), and
        // at 36 the step (3/4) is 0.
        if (this.posY > 33) this.posY -= (this.posY - 33) / 4;
        
        this.previous.drawContent(g);
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Dims the previous screen with a mostly opaque black ARGB fill before the dialog is drawn
        // on top.
        dg.fillPolygon(this.overlayX, 0, this.overlayY, 0, 4, 0xC0000000);
        
        g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
        this.drawTitle(g, this.posX, this.posY);

        g.setFont(Resources.font);
        g.setColor(0);
        g.drawString(Resources.getString(ResourceKeys.key62), 120, this.posY+10, Graphics.HCENTER | Graphics.TOP);
        
        this.textInput.layout(this.posX, this.posY);
        this.textInput.paint(g, this.posX, this.posY);
        this.popup.layout(this.posX, this.posY);
        this.popup.paint(g, this.posX, this.posY);
    }
    
    public final boolean acceptKey(int c) {
    	// When the text field is not closed, the key is reported as accepted without being passed
    	// to it.
    	if (this.textInput.isClosed()) {
    		return this.textInput.acceptKey(c);
    	}
    	return true;
    }
    
    public final boolean handleKeyReleased(int c) {
    	return this.textInput.keyReleased(c);
    }
    
    public final void setMaxChars(int maxChars) {this.maxChars = maxChars;}
    
    public final void tick(long time) {
        if (this.textInput.isClosed())
            this.textInput.tick(time);
        switch (this.pendingCommand) {
        case 11:
            // Swaps screens only once the keypad is ready and not already current, and also closes
            // the progress display that trackRequest showed.
            if (this.keypad.isReady() && BaseCanvas.getScreen() != this.keypad) {
                System.out.println("Done, turning of popup");
                ((MenuScreen)this.canvas).closeProgress();
                BaseCanvas.setCurrent(this.keypad);
                this.pendingCommand = -1;
            }
            break;
        }
    }
    
    public final void handleCommand(int eventId, int value) {        
        int requestId = -1;
        // Is set before the switch, so the early return on empty text still leaves 11 pending.
        this.pendingCommand = eventId;
        switch (eventId) {
        case 11:
        	this.keypad.clearResults();
        	String msg = this.textInput.getText().trim();
        	if (msg.length() == 0) {
        		((MenuScreen)this.canvas).showError(this, ResourceKeys.key46);
        		return;
        	}
        	// A maxChars of 1 sends 100, while 2, 5, 10 and 25 send the same number. A value of 28
        	// uses the shorter search call, and any other value leaves requestId at -1.
        	switch (this.maxChars) {
        	case 1:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), 100, Twitter.useKilometers, true, -1, -1, this.keypad, this.keypad.handler);
        		break;
        	case 2:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), 2, Twitter.useKilometers, true, -1, -1, this.keypad, this.keypad.handler);
        		break;
        	case 5:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), 5, Twitter.useKilometers, true, -1, -1, this.keypad, this.keypad.handler);
        		break;
        	case 10:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), 10, Twitter.useKilometers, true, -1, -1, this.keypad, this.keypad.handler);
        		break;
        	case 25:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), 25, Twitter.useKilometers, true, -1, -1, this.keypad, this.keypad.handler);
        		break;
        	case 28:
        		requestId = Twitter.apiClient.search(this.textInput.getText().trim(), -1, -1, this.keypad, this.keypad.handler);
        		break;
        	}
        	break;
        case 24:
        	this.onCancel();
            break;
        case 13:
            System.out.println("ID_BACK");
            BaseCanvas.setCurrent(this.previous);
            break;
        case 39:
            ((MenuScreen)this.canvas).openEditor(this.textInput);
            break;
        }
        // A negative id means no request was made, so no waiting state is shown and no request is
        // tracked.
        if (requestId >= 0) {
        	this.keypad.showWaiting();
            ((MenuScreen)this.canvas).trackRequest(this, requestId);
        }
    }
    
    public final void onCancel() {
        this.keypad.onCancel();
        // Makes this dialog current again after the keypad has cancelled its request.
        BaseCanvas.setCurrent(this);
    }
    
    public final void refresh() {
        this.popup.refresh();
        this.keypad.refresh();
    }
    
    public final boolean handleKey(int c) {
        switch (c) {
        case -7: /* right soft key */
        	this.handleCommand(13, -1);
        	break;
        case -5: /* ENTER */
            if (this.popup.isClosed())
                this.handleCommand(11, -1);
            else
                this.handleCommand(39, -1);
            return true;
        case -2: /* DOWN */
            this.focusNext();
            ((MenuScreen)this.canvas).setSoftKey(1, 11);
            break;
        case -1: /* UP */
        	this.focusPrevious();
            ((MenuScreen)this.canvas).setSoftKey(1, 39);
            break;
        default:
        	// Only a closed text field gets the key; if it does not use the key, the key goes on
        	// to the base handler.
        	if (!textInput.isClosed() || !textInput.handleKey(c)) {
        		break;
        	}
        	return true;
        }
        return super.handleKey(c);
    }

}
