/*
 * Dialog drawn over its parent window with a text field, a send button (41), a check box (18) and
 * a second button (44) that starts a search. setPosition stores a setting and a result that a
 * later send passes to Twitter2.showView and the navigator's reload. Command 44 starts a search on
 * connectionTask and sets connecting. tick then waits until that task's isLoading reports true and
 * it is not current, stops the waiting indicator, and shows the task, or notice 103 when it has no
 * items.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class StatusWindow extends BaseScreen implements ResultListener {
	private BorderedTextField textInput;
	private MenuItem sendButton;
	private MenuItem cancelButton;
	private CheckBox checkBox;
	private int savedSetting;
	private int savedResult;
	private SearchHistoryScreen connectionTask;
	private boolean connecting = false;

	public StatusWindow(Display display, BaseWindow parent) {
		super(display, parent);
		this.textInput = new BorderedTextField(this, 0, 5, 40, LanguageResources.fontSmall, false);
		this.sendButton = new MenuItem(this, 41, 134, -1, LanguageResources.fontMedium, null);
		this.sendButton.setPosition(5, 80);
		this.sendButton.setSize(220, 35);
		this.checkBox = new CheckBox(this, 18);
		this.checkBox.textId = 252;
		this.checkBox.setPosition(10, 125);
		this.checkBox.uncheck();
		this.cancelButton = new MenuItem(this, 44, 253, -1, LanguageResources.fontMedium, null);
		this.cancelButton.setPosition(5, 155);
		this.cancelButton.setSize(220, 35);
		this.connectionTask = new SearchHistoryScreen(display, this);
		this.screenHeight = 320;
		this.textInput.markDirty();
	}

	public final void setSize(int w, int h) {
		super.setSize(w, h);
		this.textInput.onInit();
	}

	public final void show() {
		this.active = true;
		this.restart();
		((Navigator)this.display).setSoftKey(0, -1);
		((Navigator)this.display).setSoftKey(1, 39);
		((Navigator)this.display).setSoftKey(2, 13);
	}

	public final void paint(Graphics g) {
		// slide the dialog towards its resting position
		if (this.offsetY > 33) {
			// Each frame moves a quarter of the remaining distance to 33; from 97 it goes to 81,
			// then 69, and integer division stops the motion once offsetY is 36 or less.
			this.offsetY -= (this.offsetY - 33) / 4;
		}
		// The parent is painted first and a polygon from polyX/polyY is filled over it before the
		// dialog frame is drawn.
		this.parent.paint(g);
		DirectUtils.getDirectGraphics(g).fillPolygon(this.polyX, 0, this.polyY, 0, 4, -1073741824);
		// Resets the clip to the full 240x320 screen before the dialog is drawn.
		g.setClip(0, 0, 240, 320);
		this.drawFrame(g, this.offsetX, this.offsetY);
		g.setFont(LanguageResources.fontMedium);
		g.setColor(0);
		g.drawString(LanguageResources.getEntry(134), 120, this.offsetY + 10, Graphics.TOP | Graphics.HCENTER);
		this.textInput.place(this.offsetX, this.offsetY);
		this.textInput.paint(g, this.offsetX, this.offsetY);
		this.sendButton.place(this.offsetX, this.offsetY);
		this.sendButton.paint(g, this.offsetX, this.offsetY);
		this.checkBox.place(this.offsetX, this.offsetY);
		this.checkBox.paint(g, this.offsetX, this.offsetY);
		this.cancelButton.place(this.offsetX, this.offsetY);
		this.cancelButton.paint(g, this.offsetX, this.offsetY);
	}

	public final void selectPrevious() {
		super.selectPrevious();
		if (this.textInput.hasFocus()) {
			((Navigator)this.display).setSoftKey(1, 39);
		}
	}

	public final void selectNext() {
		// Any downward move sets the middle soft key to 11; moving up restores 39 only when the
		// text field has focus.
		super.selectNext();
		((Navigator)this.display).setSoftKey(1, 11);
	}

	public final boolean handleKey(int keyCode) {
		if (this.textInput.hasFocus()) {
			// With the field focused, key -5 opens the editor through command 39 and keys -3/-4 go
			// to the field; other keys fall through to the base handling.
			if (keyCode == -5) {
				this.handleCommand(39, -1);
				return true;
			}
			if (keyCode == -3 || keyCode == -4) {
				return this.textInput.handleKey(keyCode);
			}
		}
		return super.handleKey(keyCode);
	}

	public final boolean handleKeyAction(int keyCode) {
		if (this.textInput.hasFocus()) {
			return this.textInput.handleKeyAction(keyCode);
		}
		return false;
	}

	public final void tick(long time) {
		if (this.textInput.hasFocus()) {
			this.textInput.tick(time);
		}
		// The switch happens once per search, because connecting is cleared after showing the task
		// or the notice.
		if (this.connecting &&
				this.connectionTask.isLoading() && Display.getCurrent() != this.connectionTask) {
			((Navigator)this.display).stopWaiting();
			if (this.connectionTask.hasItems()) {
				Display.setCurrent(this.connectionTask);
			} else {
				Twitter2.getController().showNotice(this, 103);
			}
			this.connecting = false;
		}
	}

	public final void handleCommand(int commandId, int itemIndex) {
		String tempTxt;
		switch (commandId) {
			case 13:
				Display.setCurrent(this.parent);
				break;
			case 39:
				((Navigator)this.display).editText(this.textInput);
				return;
			case 41:
				// Text that is blank after trimming restarts the dialog and restores the edit soft
				// key without sending anything.
				if (this.textInput.getText().trim().length() == 0) {
					this.restart();
					((Navigator)this.display).setSoftKey(1, 39);
					return;
				}
				tempTxt = Twitter2.getSettings().lastLocation;
				Twitter2.getSettings().lastLocation = this.textInput.getText().trim();
				// When the new trimmed text differs from the previous lastLocation and both are
				// non-null, savedResult becomes -1 before being passed to reload.
				if (Twitter2.getSettings().lastLocation != null && tempTxt != null && Twitter2.getSettings().lastLocation.compareTo(tempTxt) != 0) {
					this.savedResult = -1;
				}
				if (this.parent != null) {
					Display.setCurrent(this.parent);
				}
				Twitter2.showView(this.savedSetting);
				((Navigator)this.display).reload(this.savedResult);
				// A checked box is unchecked and the trimmed text is posted via postLocation with
				// this window as listener; onResult does nothing with the reply.
				if (this.checkBox.isChecked()) {
					this.checkBox.uncheck();
					Twitter2.getClient().postLocation(this.textInput.getText().trim(), this);
				}
				break;
			case 44:
				// The dialog stays open here; tick completes the switch once the search is
				// loading.
				this.connectionTask.startSearch(3, this.savedResult);
				this.connecting = true;
				return;
		}
	}

	public final void cancel() {
	}

	public final void onResult(int i, String s) {
	}

	public final void setPosition(int setting, int result) {
		this.savedSetting = setting;
		this.savedResult = result;
	}

	public final void reset() {
		this.sendButton.reset2();
	}

}
