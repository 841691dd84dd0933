/*
 * Login screen with a user field, a masked password field, a remember-login check box and a submit
 * button, driven by currentIndex. Indexes 0 and 1 route keys and command 39 (edit) to the two
 * fields, 2 toggles the check box, 3 submits and 4 calls Navigator.openSignup, all through command
 * 11. Submitting calls the client's login with this window as listener and starts the progress
 * display. onResult then either shows a message on that display or calls the navigator's
 * onLoggedIn.
 */
package unnamed;

import com.sonyericsson.twitter.GradientImages;
import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class LoginWindow extends BaseWindow implements ResultListener {
	private BorderedTextField userField = new BorderedTextField(this, 0, 14, 86, LanguageResources.fontSmall, true);
	private BorderedTextField passwordField;
	private TextLabel header;
	private MenuItem submitButton;
	private CheckBox checkBox;

	public LoginWindow(Display display, BaseWindow parent) {
		super(display, null);
		this.passwordField = new BorderedTextField(this, 0, 14, 122, LanguageResources.fontSmall, true);
		this.userField.lock(false);
		this.passwordField.lock(false);
		// Each hint is the resource text with one trailing colon removed, so a label ending in ':'
		// loses just that last character.
		String str = LanguageResources.getEntry(195);
		if (str.endsWith(":")) {
			str = str.substring(0, str.length() - 1);
		}
		this.userField.setHint(str);
		str = LanguageResources.getEntry(110);
		if (str.endsWith(":")) {
			str = str.substring(0, str.length() - 1);
		}
		this.passwordField.setHint(str);
		this.checkBox = new CheckBox(this, 37);
		this.submitButton = new MenuItem(this, 15, 73, -1, LanguageResources.fontMedium, null);
		this.header = new TextLabel(this, 209, LanguageResources.fontSmall, 14, 234);
		this.header.setColor(9353926, 0);
		this.header.wrapText(212);
		this.currentIndex = 0;
		this.submitButton.setPosition(0, 195);
		this.submitButton.setSize(120, 0);
		this.submitButton.centerAlign(0);
		this.submitButton.place(this.offsetX, this.offsetY);
		this.checkBox.textId = 125;
		// Centred on the 240-pixel width: x = (240 - preferred width) / 2.
		this.checkBox.setPosition((240 - this.checkBox.getPreferredWidth()) / 2, 163);
		this.checkBox.place(this.offsetX, this.offsetY);
		// Starts checked here; show() later sets it from the saved rememberLogin setting.
		this.checkBox.check();
		this.userField.setText("");
		this.passwordField.setMasked(true);
		this.passwordField.setText("");
		this.restart();
	}

	public final boolean handleKeyAction(int keyCode) {
		// Key actions go only to the focused text field; at other positions nothing is consumed.
		if (this.currentIndex == 0) {
			return this.userField.handleKeyAction(keyCode);
		}
		if (this.currentIndex == 1) {
			return this.passwordField.handleKeyAction(keyCode);
		}
		return false;
	}

	public final void paint(Graphics g) {
		((Navigator)this.display).setSoftKey(0, -1);
		// Middle soft key shows 39 (edit) on the two text fields and 11 on the other items.
		if (this.currentIndex < 2) {
			((Navigator)this.display).setSoftKey(1, 39);
		} else {
			((Navigator)this.display).setSoftKey(1, 11);
		}
		((Navigator)this.display).setSoftKey(2, 27);
		GradientImages.drawStretched(7, 31, 225, 260, 4, g);
		Twitter2.drawBorder(g, 7, 31, 226, 260, false);
		g.drawImage(Twitter2.getSettings().logo, 43, 37, 0);
		super.paint(g);
	}

	public final void paintAnimated(Graphics g, int alpha) {
		// Field and check-box previews are drawn only at alpha 200, while the submit button slides
		// with alpha: alpha 100 puts it at y -13, alpha 200 at 147.
		if (alpha == 200) {
			this.userField.drawPreview(g, 13, 40, true);
			this.passwordField.drawPreview(g, 13, 75, true);
			this.checkBox.paintPreview(g, 0, 110);
		}
		this.submitButton.drawAt(g, -15, (int) (1.6 * alpha) - 173);
	}

	public final void handleCommand(int commandId, int itemIndex) {
		switch (commandId) {
			case 11:
				if (this.currentIndex == 2) {
					// Toggling the box saves rememberLogin right away.
					this.checkBox.toggle();
					Twitter2.getSettings().rememberLogin = this.checkBox.isChecked();
					Twitter2.saveSettings();
					return;
				}
				if (this.currentIndex == 3) {
					// No login request is sent while either field is empty.
					if (this.userField.getText().length() <= 0 || this.passwordField.getText().length() <= 0) {
						return;
					}
					// The returned request id is given to the progress display so it follows this
					// request, then its state is set to 0.
					int requestId = Twitter2.getClient().login(this.userField.getText(), this.passwordField.getText(), this.checkBox.isChecked(), this);
					Twitter2.getInstance().progress.setRequest(requestId);
					Twitter2.getInstance().progress.setState(0);
				} else if (this.currentIndex == 4) {
					Navigator.openSignup();
				}
				break;
			case 15:
				break;
			case 27:
				Twitter2.getInstance().exit();
				break;
			case 39:
				if (this.currentIndex == 0) {
					((Navigator)this.display).editText(this.userField);
					return;
				}
				if (this.currentIndex == 1) {
					((Navigator)this.display).editText(this.passwordField);
					return;
				}
				break;
			default:
				super.handleCommand(commandId, itemIndex);
				break;
		}
	}

	public final void cancel() {
	}

	public final void selectPrevious() {
		super.selectPrevious();
		switch (this.currentIndex) {
			case 0:
			case 1:
				((Navigator)this.display).setSoftKey(1, 39);
				break;
			case 2:
				((Navigator)this.display).setSoftKey(1, 11);
				break;
		}
	}

	public final void selectNext() {
		super.selectNext();
		switch (this.currentIndex) {
			case 0:
			case 1:
				((Navigator)this.display).setSoftKey(1, 39);
				break;
			case 2:
				((Navigator)this.display).setSoftKey(1, 11);
				break;
		}
	}

	public final synchronized void onResult(int i, String s) {
		// Replies starting with "90" show message 147, except those starting with "902", which
		// leave the progress display unchanged.
		if (s.startsWith("90")) {
			if (!s.startsWith("902")) {
				Twitter2.getInstance().progress.setMessage(147);
				Twitter2.getInstance().progress.setState(1);
			}
		} else if (s.indexOf("<error>") != -1) {
			Twitter2.getInstance().progress.setMessage(60);
			Twitter2.getInstance().progress.setState(1);
		} else {
			// The current screen is cleared first when no home screen exists yet.
			if (Twitter2.getInstance().homeScreen == null) {
				Display.setCurrent(null);
			}
			((Navigator)this.display).onLoggedIn();
		}
	}

	public final void show() {
		this.active = true;
		((Navigator)this.display).setSoftKey(0, -1);
		if (this.currentIndex < 2) {
			((Navigator)this.display).setSoftKey(1, 39);
		} else {
			((Navigator)this.display).setSoftKey(1, 11);
		}
		((Navigator)this.display).setSoftKey(2, 27);
		// The check box mirrors the stored rememberLogin each time the window is shown.
		if (Twitter2.getSettings().rememberLogin) {
			this.checkBox.check();
		} else {
			this.checkBox.uncheck();
		}
	}
	
	public final void setUserText(String newText) {
		this.userField.setText(newText);
	}

	/**
	 * Empties both fields, restores their hints and calls restart.
	 */
	public final void clearFields() {
		this.userField.setText("");
		this.passwordField.setText("");
		String str = LanguageResources.getEntry(195);
		if (str.endsWith(":")) {
			str = str.substring(0, str.length() - 1);
		}
		this.userField.setHint(str);
		str = LanguageResources.getEntry(110);
		if (str.endsWith(":")) {
			str = str.substring(0, str.length() - 1);
		}
		this.passwordField.setHint(str);
		this.restart();
	}

	public final void reset() {
		// Hints are refreshed only for fields whose isChanged reports true; the check box y
		// becomes 173 here, against 163 in the constructor.
		if (this.userField.isChanged()) {
			String str = LanguageResources.getEntry(195);
			if (str.endsWith(":")) {
				str = str.substring(0, str.length() - 1);
			}
			this.userField.setHint(str);
		}
		if (this.passwordField.isChanged()) {
			String str = LanguageResources.getEntry(110);
			if (str.endsWith(":")) {
				str = str.substring(0, str.length() - 1);
			}
			this.passwordField.setHint(str);
		}
		this.checkBox.setPosition((240 - this.checkBox.getPreferredWidth()) / 2, 173);
		this.header.rewrap();
		this.submitButton.reset2();
	}

}
