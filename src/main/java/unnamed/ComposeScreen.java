/*
 * Form with a text field, a send button, two radio items and one or two check boxes; sending
 * builds a request from the entered text and gives a SearchDialog the results. handleCommand is
 * the hub. Commands 2 and 3 each uncheck the other radio item and enable or disable the check
 * boxes. Command 1 chooses between a search, a query fetch or a reply-timeline fetch, then shows
 * progress. tick watches pendingAction and, once the dialog reports loading, hides the popup and
 * makes the dialog current. setReplyId, show and cancel adjust which controls are usable and which
 * screen is current.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class ComposeScreen extends BaseWindow implements ResultListener {

	private HeadlineBox infoBar = null;
	/**
	 * -1 means no reply target. Any other value makes send fetch a timeline from that id and keeps
	 * the refresh box disabled.
	 */
	private int replyId = -1;
	/**
	 * Holds the command whose request is in flight (only 1, the send command, is ever stored) or
	 * -1. tick reads it to decide when to switch to the dialog.
	 */
	private int pendingAction = -1;
	public SearchDialog session;
	private BorderedTextField searchField;
	private MenuItem sendButton;
	private RadioItem timelineTab;
	private RadioItem searchTab;
	private CheckBox homeTab;
	private CheckBox refreshTab;

	public ComposeScreen(Display display2, BaseWindow parent) {
		// Passes null rather than the given parent, so commands not handled here go straight to
		// the Display.
		super(display2, null);

		session = new SearchDialog(display2, this);
		session.setSize(230, 320);
		session.setOrigin(5, 320);
		searchField = new BorderedTextField(this,  0, 5, 72, LanguageResources.fontSmall, false);
		sendButton = new MenuItem(this,  1, 134,  -1, LanguageResources.fontMedium, null);
		sendButton.setPosition(0, 112);
		sendButton.setSize(230, 0);
		sendButton.setStyle(0);
		sendButton.place(offsetX, offsetY);
		
		searchTab = new RadioItem(this, 3);
		searchTab.textId = 137;
		searchTab.setPosition(10, 157);
		searchTab.uncheck();

		timelineTab = new RadioItem(this, 2);
		timelineTab.textId = 136;
		timelineTab.setPosition(10, 187);
		timelineTab.check();

		// The home box exists only when homeEnabled is set. The radio commands and setReplyId
		// check the same flag before touching it.
		if ( Twitter2.getConfig().homeEnabled ) {
			
			homeTab = new CheckBox(this, 4);
			homeTab.textId = 92;
			homeTab.setPosition(25, 217);
			homeTab.uncheck();
			
		}

		refreshTab = new CheckBox(this, 5);
		refreshTab.textId = 252;
		// Without a home box, the refresh box takes its slot at y 217.
		refreshTab.setPosition(25, Twitter2.getConfig().homeEnabled ? 247 : 217);
		refreshTab.uncheck();

		infoBar = new HeadlineBox(null, 134,
				LanguageResources.fontMedium, 0, 40);
		infoBar.setStyle(0);
		restart();
	}

	public void onResult(int _id, String result) {
	}

	public final void tick(long delta) {
		if (searchField.isFocused()) {
			searchField.tick(delta);
		}
		
		// The switch happens once, after the dialog is loading and not yet current; clearing
		// pendingAction stops further switches.
		if (pendingAction == 1) {
			if (session.isLoading() && Display.getCurrentScreen() != session) {
				System.out.println("Done, turning off popup");
				((Navigator) display).hidePopup();
				Display.setCurrentScreen(session);
				pendingAction = -1;
			}
		}
	}

	public final boolean handleKey(int _key) {
		if (searchField.isFocused()) {
			// Key -5 on the focused field opens the text editor through command 39, the same path
			// as command 0.
			if (_key == -5) {
				handleCommand(39, -1);
				return true;
			}

			// While the field is editing, keys -3 and -4 return false so they count as unhandled
			// here.
			if (searchField.isEditing()
					&& (_key == -3 || _key == -4)) {
				return false;
			}
		}
		return super.handleKey(_key);
	}

	public final boolean handleKeyAction(int _action) {
		if (searchField.isFocused()) {
			return searchField.handleKeyAction(_action);
		}
		return false;
	}

	public final void paint(Graphics _g) {
		super.paint(_g);

		infoBar.place(offsetX, offsetY);
		// The headline is painted at y 0, not offsetY, so it stays at the top.
		infoBar.paint(_g, offsetX, 0);
	}

	public final void handleCommand(int command, int checkedIndex) {
		switch (command) {
		case 2:
			searchTab.uncheck();
			if (Twitter2.getConfig().homeEnabled) {
				homeTab.enable();
				homeTab.makeFocusable();
			}
			refreshTab.enable();
			refreshTab.makeFocusable();
			break;

		case 3:
			timelineTab.uncheck();
			if (Twitter2.getConfig().homeEnabled) {
				homeTab.disable();
				homeTab.makeUnfocusable();
			}
			refreshTab.disable();
			refreshTab.makeUnfocusable();
			break;

		case 4:
			// A checked home box opens the home window; unchecking clears the reply target and
			// makes refresh usable again.
			if (homeTab.isChecked()) {
				Twitter2.getUi().homeView.window.open(0, 0, true);
				Display.setCurrentScreen(Twitter2.getUi().homeView.window);
			} else {
				replyId = -1;
				refreshTab.enable();
				refreshTab.makeFocusable();
			}
			break;

		case 0:
		case 39:
			((Navigator) display).editText(searchField);
			break;

		case 1: // send button
			int _id = 0;
			// With empty text only a reply-timeline fetch applies. With no reply target, or with
			// search chosen, the selection just moves up.
			if (searchField.getText().trim().length() == 0) {
				if (replyId == -1
						|| searchTab.isChecked()) {
					selectPrevious();
					break;
				}
				session.setSearch(null,
						replyId, true);
				_id = Twitter2.getClient().fetchTimeline(replyId, Twitter2.getConfig().currentUser, true, 20, 1, session, session.jsonParser);
			} else {
				// Search ignores replyId and parses with the dialog's xmlParser; the other fetches
				// use jsonParser.
				if (searchTab.isChecked()) {
					session.setSearch(searchField.getText().trim(), -1,
							false);
						_id = Twitter2.getClient().search(searchField.getText().trim(), 20, 1, session, session.xmlParser);
				} else {
					session.setSearch(searchField.getText().trim(),
							replyId, true);
					// Without a reply target the query is fetched directly. If refresh is checked
					// and enabled, the query is also saved and the box is unchecked, so one send
					// saves it once.
					if (replyId == -1) {
						if (refreshTab.isChecked()) {
							if (refreshTab.isEnabled()) {
								Twitter2.getClient()
										.saveQuery(searchField.getText().trim(), this);
								refreshTab.uncheck();
							}
						}
						_id = Twitter2.getClient().fetchByQuery(searchField.getText().trim(), 
								20, 1, session, session.jsonParser);
					} else {
						_id = Twitter2.getClient().fetchTimelineByQuery(searchField.getText().trim(), replyId, Twitter2.getConfig().currentUser, true, 20, 1, session, session.jsonParser);
					}
				}
			}
			// A negative id means no request started, so neither progress nor pendingAction is
			// set.
			if (_id < 0) {
				break;
			}
			
			pendingAction  = command;

			// Old results are cleared before the progress popup appears.
			session.clear();
			((Navigator) display).showProgress(this, _id);
			break;

		case 24:
			cancel();
			break;

		default:
			super.handleCommand(command, checkedIndex);
			break;
		}
	}

	public final void setReplyId(int _replyId) {
		replyId = _replyId;

		// Clearing the reply target unchecks home and re-enables refresh, unless search is chosen,
		// which keeps refresh disabled.
		if (replyId == -1) {
			if (Twitter2.getConfig().homeEnabled) {
				homeTab.uncheck();
			}
			if (!searchTab.isChecked()) {
				refreshTab.enable();
				refreshTab.makeFocusable();
			}
		} else {
			refreshTab.disable();
			refreshTab.makeUnfocusable();
		}
		Display.setCurrentScreen(this);
	}

	public final void cancel() {
		// Both parsers are stopped because the request may have used either one.
		session.jsonParser.stop();
		session.xmlParser.cancel();
		Display.setCurrentScreen(this);
		pendingAction = -1;
	}

	public final void selectNext() {
		super.selectNext();

		// The middle soft key shows command 39 while the field is focused, and 11 otherwise.
		if (searchField.isFocused()) {
			((Navigator) display).setSoftKey(1, 39);
		} else {
			((Navigator) display).setSoftKey(1,
					11);
		}
	}

	public final void selectPrevious() {
		super.selectPrevious();

		if (searchField.isFocused()) {
			((Navigator) display).setSoftKey(1, 39);
		} else {
			((Navigator) display).setSoftKey(1,
					11);
		}

	}

	public final void show() {
		active = true;
		// restart reselects from the top. selectNext then moves on unless the field is mid-edit.
		restart();
		if (!searchField.isEditing()) {
			selectNext();
		}

		((Navigator) display).setSoftKey(0,
				12);
		((Navigator) display).setSoftKey(1, 
				11);
		((Navigator) display).setSoftKey(2, 27);
	}
	
	@Override
	public final void reset() {
		infoBar.resetText();
		sendButton.clearState();
		session.reset();
	}
}
