/*
 * Builds the sign-in form: username and password inputs, a remember-me checkbox, a login button
 * and a menu. The selected field steps through five positions: 0 username, 1 password, 2 checkbox,
 * 3 login, 4 create account. Command 11 acts on whichever step is selected. A login request names
 * this screen as its listener. twitterEvent then sorts the reply into a status code, a refusal or
 * a success. In idle mode, feedback goes to the idle item instead of popups.
 */
package unnamed;

import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

/**
 * Login screen
 */
public final class LoginScreen extends Screen implements TwitterListener {
	private TextInput usernameField = new TextInput(this, 0, 14, 86, LanguageManager.smallFont, true);
	private TextInput passwordField = new TextInput(this, 0, 14, 122, LanguageManager.smallFont, true);
	private MenuBar menu;
	private ButtonItem commandBar;
	private CheckBoxItem choiceItem;
	
	public LoginScreen(GameLoopCanvas canvas, Screen parent) {
		super(canvas, null);
		usernameField.lock(false);
		passwordField.lock(false);
		// Labels are shown without a trailing colon
		String label=LanguageManager.getString(195);
		if(label.endsWith(":")) label=label.substring(0, label.length()-1);
		usernameField.setHint(label);
		label=LanguageManager.getString(110);
		if(label.endsWith(":")) label=label.substring(0, label.length()-1);
		passwordField.setHint(label);
		choiceItem = new CheckBoxItem(this, 37);
		commandBar = new ButtonItem(this, 15, 73, -1, LanguageManager.mediumFont, null);
		menu = new MenuBar(this, 209, LanguageManager.smallFont, 14, 234);
		menu.addItem(9353926, 0);
		menu.setMaxWidth(212);
		selected = 0;
		commandBar.setOffset(0, 195);
		commandBar.setSize(120, 0);
		commandBar.setCentered(0);
		commandBar.place(originX, originY);
		choiceItem.index = 125;
		// Centres the checkbox on a 240-pixel width. A preferred width of 100 gives x 70.
		// refreshTexts does the same centring but at y 163 is replaced by 173.
		choiceItem.setOffset((240-choiceItem.getPreferredWidth())/2, 163);
		choiceItem.place(originX, originY);
		// Checked by default here. activate then overrides it from the stored savedChoice.
		choiceItem.check();
		usernameField.setText("");
		passwordField.enableMasking(true);
		passwordField.setText("");
		onOpen();
	}

	/**
	 * Key repeats reach a text field only while step 0 or 1 is selected. Other steps report the
	 * repeat as unhandled.
	 */
	public final boolean handleKeyRepeat(int keyCode) {
		if(selected==0) {
			return usernameField.handleKeyRepeat(keyCode);
		} else if(selected==1) {
			return passwordField.handleKeyRepeat(keyCode);
		}
		return false;
	}

	public final void paint(Graphics g) {
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		// Soft key 1 shows command 39 (edit) while step is below 2, and 11 from then on.
		// activate applies the same rule, and selectPrevious and selectNext apply it for
		// steps 0 to 2.
		if(selected<2) {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
		} else {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
		}
		((TwitterCanvas)canvas).setSoftKeyItem(2, 27);
		// Frame, border and logo are drawn first, so the widgets painted by super.paint end up on
		// top.
		SkinPainter.drawFrame(7, 31, 225, 260, 4, g);
		Twitter2.drawRoundBorder(g, 7, 31, 226, 260, false);
		g.drawImage(Twitter2.getStaticData().logo, 43, 37, 0);
		super.paint(g);
	}
	
	public final void paintPanel(Graphics g, int y) {
		// Fields and checkbox are drawn only when y is exactly 200. The command bar follows y
		// scaled by 1.6: y 200 puts it at 320-173=147.
		if(y==200) {
			usernameField.paintCompact(g, 13, 40, true);
			passwordField.paintCompact(g, 13, 75, true);
			choiceItem.paintAtBottom(g, 0, 110);
		}
		commandBar.paintAt(g, -15, (int)(1.6*y)-173);
	}

	public final void handleCommand(int cmd, int param) {
		switch(cmd) {
		case 11:
			if(selected==2) {
				choiceItem.toggle();
				// The choice is saved at once, so a later activate restores it.
				Twitter2.getStaticData().savedChoice=choiceItem.isChecked();
				Twitter2.saveSettings();
			} else if(selected==3) {
				// With either field empty, the login command does nothing.
				if(usernameField.getText().length()>0 && passwordField.getText().length()>0) {
					int requestId=Twitter2.getAPI().login(usernameField.getText(), passwordField.getText(), choiceItem.isChecked(), this);
					// The progress popup shows only outside idle mode, but the idle item tracks the
					// request id in both modes.
					if(!Twitter2.getStaticData().idleMode) ((TwitterCanvas)canvas).showPopupMenu(this, requestId);
					// The idle item gets state 0 here. twitterEvent sets state 1 after a status
					// code or a refused login.
					Twitter2.getInstance().idleitem.setRequestId(requestId);
					Twitter2.getInstance().idleitem.setState(0);
				}
			} else if(selected==4) {
				TwitterCanvas.createAccount2();
			}
			break;
		// Command 15 matches the id given to commandBar. It is consumed here, so it never reaches
		// super.handleCommand.
		case 15:
			break;
		case 27:
			Twitter2.getInstance().exit();
			break;
		case 39:
			// Opens the full-screen editor for the selected field. Other steps ignore command 39.
			if(selected==0) ((TwitterCanvas)canvas).showTextInput(usernameField);
			else if(selected==1) ((TwitterCanvas)canvas).showTextInput(passwordField);
			break;
		default:
			super.handleCommand(cmd, param);
		}
	}

	public final void selectPrevious() {
		super.selectPrevious();
		switch(selected) {
		case 0:
		case 1:
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
			break;
		case 2:
			((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
			break;
		}
	}

	public final void selectNext() {
		// Step 4, the create-account label, is drawn and so selectable on the canvas alone.
		menu.pressed = !Twitter2.getStaticData().idleMode;
		super.selectNext();
		switch(selected) {
		case 0:
		case 1:
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
			break;
		case 2:
			((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
			break;
		}
	}

	public final synchronized void twitterEvent(int requestId, String reply) {
		// Replies starting with 90 are treated as status codes and checked before any XML error
		// tags. Anything else counts as a successful sign-in.
		if(reply.startsWith("90")) {
			if(!Twitter2.getStaticData().idleMode) {
				// A 902 reply only restores the panel. It shows no error and, in either mode,
				// returns before the idle state is changed.
				if(reply.startsWith("902")) {
					((TwitterCanvas)canvas).restoreCurrentPanel();
					return;
				}
				((TwitterCanvas)canvas).showError(this, reply);
			} else {
				((TwitterCanvas)canvas).restoreCurrentPanel();
				if(reply.startsWith("902")) {
					return;
				}
				Twitter2.getInstance().idleitem.showMessage(0x93);
			}
			Twitter2.getInstance().idleitem.setState(1);
		} else 
		if(reply.indexOf("<error>")!=-1 || reply.indexOf("<errors>")!=-1)
		{	//Could not log in
			// A body with <error> or <errors> means the login was refused. Online it shows a
			// message box, in idle mode an idle message.
			if(!Twitter2.getStaticData().idleMode) {
				((TwitterCanvas)canvas).showMessageBox(this, 0x3C);
			} else {
				((TwitterCanvas)canvas).restoreCurrentPanel();
				Twitter2.getInstance().idleitem.showMessage(0x3C);
			}
			Twitter2.getInstance().idleitem.setState(1);
		} else {
			// With no contentUrl, the current screen is cleared before the panel is restored and
			// afterSignIn runs.
			if(Twitter2.getInstance().contentUrl==null) {
				GameLoopCanvas.showScreen(null);
			}
			((TwitterCanvas)canvas).restoreCurrentPanel();
			((TwitterCanvas)canvas).afterSignIn();
		}
	}

	public final void activate() {
		active=true;
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		if(selected<2) {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
		} else {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
		}
		((TwitterCanvas)canvas).setSoftKeyItem(2, 27);
		// Brings the checkbox back in line with the saved setting each time the screen is
		// activated.
		if(Twitter2.getStaticData().savedChoice) {
			choiceItem.check();
		} else {
			choiceItem.uncheck();
		}
	}

	public final void setUsername(String u) {
		usernameField.setText(u);
	}

	/**
	 * Clears both fields and restores the colon-stripped hints the constructor set.
	 */
	public final void resetForm() {
		usernameField.setText("");
		passwordField.setText("");
		String label=LanguageManager.getString(195);
		if(label.endsWith(":")) label=label.substring(0, label.length()-1);
		usernameField.setHint(label);
		label=LanguageManager.getString(110);
		if(label.endsWith(":")) label=label.substring(0, label.length()-1);
		passwordField.setHint(label);
		onOpen();
	}

	public final void popupFinished() {
	}

	public final void refreshTexts() {
		// Hints are reloaded in the current language only for fields that are still empty.
		if(usernameField.isEmpty()) {
			String label=LanguageManager.getString(195);
			if(label.endsWith(":")) label=label.substring(0, label.length()-1);
			usernameField.setHint(label);
		}
		if(passwordField.isEmpty()) {
			String label=LanguageManager.getString(110);
			if(label.endsWith(":")) label=label.substring(0, label.length()-1);
			passwordField.setHint(label);
		}
		choiceItem.setOffset((240-choiceItem.getPreferredWidth())/2, 173);
		menu.refresh();
		commandBar.clear();
	}
}
