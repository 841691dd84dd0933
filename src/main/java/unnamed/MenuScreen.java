/*
 * Shows a vertical menu of four or five buttons and turns each button's command id into an action.
 * The constructor and refreshTexts build the same list; a location button exists only when the
 * stored data enables location. handleCommand records the chosen id in pendingAction and either
 * opens a child screen at once or, for id 2, starts loading trends. update then shows that screen
 * on a later tick once it has loaded. updateSelection maps the stored timeline type to the list
 * index of the matching button, which depends on whether the location button is present.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The MenuScreen provides the menu displayed from the start screen.<br>
 */
public final class MenuScreen extends Screen {
    /** Contains the Item menu list. */
    private ScrollableMenu itemList = null;
    /**
     * Drawn on top of the list in paint, at the screen's origin.
     */
    private StatusBar header = null;
    /**
     * Loaded by command 2 and shown from update only once isLoaded reports true.
     */
    private TrendsScreen accountScreen;
    /**
     * Opened by command 1; it is null-checked in refreshTexts.
     */
    public LocationDialog timelineScreen = null;
    private ProfileEditScreen composeScreen;
    /** stores the item on which the action was performed. Used to perform delayed action. */
    private int pendingAction = -1;

    public MenuScreen(GameLoopCanvas timeline, Screen currentScreen) {
        super(timeline, null);

        itemList = new ScrollableMenu(this, 5, 6, 70, 227);
        itemList.freeze();
		
		// The ids 4, 0, 1, 2 and 3 given to the buttons are the cases handleCommand handles.
		ButtonItem composeButton = new ButtonItem(null, 4, 49, 50, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(composeButton);		

		ButtonItem favoritesButton = new ButtonItem(null, 0, 45, 66, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(favoritesButton);

        // The nearby button exists only when location is used, so without it every later button
        // sits one index lower.
        if (Twitter2.getStaticData().useLocation) {            
            ButtonItem searchButton = new ButtonItem(null, 1, 92, 93, LanguageManager.mediumFont, LanguageManager.smallFont);
    		itemList.addItem(searchButton);
        }

		ButtonItem trendsButton = new ButtonItem(null, 2, 166, 167, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(trendsButton);		

		ButtonItem userButton = new ButtonItem(null, 3, 134, 253, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(userButton);

		// Focus index 0 first, then the button that matches the stored type, mapped by
		// updateSelection for the buttons present.
		itemList.focusItem(0);
        // Runs after the buttons are added, because the index it picks depends on how many buttons
        // exist.
        updateSelection();
        itemList.cancelAvatarLoads();        

		header = new StatusBar(null, 173, LanguageManager.mediumFont, 0, 40);
        header.setCentered(0);
        accountScreen = new TrendsScreen(timeline, this);
        timelineScreen = new LocationDialog(canvas, this);
        timelineScreen.setSize(220, 320);
        timelineScreen.setSize(230, 270);
        timelineScreen.setLocation(5, 320);

        composeScreen = new ProfileEditScreen(timeline, this);
        composeScreen.setSize(230, 280);
        composeScreen.setLocation(5, 320);

        onOpen();
    }

	/**
	 * The released key is ignored; the list only re-focuses its selected item.
	 */
	public final boolean handleKeyRelease(int key) {
		return itemList.refocusSelected();
	}

    public final boolean handleKey(int key) {
    	return itemList.handleKey(key);
    }

    /**
     * Updates the screen.
     *
     * @param ticks the time elapsed since the start of the last update
     */
    public final void update(long ticks) {
		itemList.tick(ticks);
        // Completes command 2 on a later tick. It waits until the trends screen has loaded and is
        // not already the current screen.
        if ((pendingAction == 2)
        && accountScreen.isLoaded()
        && (GameLoopCanvas.getCurrentScreen() != accountScreen)) {
            ((TwitterCanvas) canvas).restoreCurrentPanel();
            GameLoopCanvas.showScreen(accountScreen);
            pendingAction = 0;
        }
    }

	/**
	 * Paints the screen. 
	 * @param g - the Graphics.
	 */
      @Override
	public final void paint(Graphics g) {
		// The header is drawn after the base content, so it sits above the list.
		super.paint(g);
		header.place(originX, originY);
		header.draw(g, originX, 0);
    }

    /**
     * pendingAction is stored before the switch so update can see id 2. Id -7 is absorbed here and
     * never reaches the base class.
     */
    public final void handleCommand(int id, int id2) {    	
        int search = Twitter2.getStaticData().timelineType;
        pendingAction = id;

        switch (id) {
            case -7:
                break;

            case 1:
                // Receives pendingAction, which is 1 in this branch, together with the stored
                // timeline type.
                timelineScreen.setStandby(pendingAction, search, false);
                GameLoopCanvas.showScreen(timelineScreen);
                break;

            case 0:
            case 4:
                // Ids 0 and 4 share this branch: the id is stored and the tab for the current
                // timeline type is selected.
                Twitter2.setStandbyID(id);            
                ((TwitterCanvas) canvas).selectTab(search);
                break;

            case 2:
                accountScreen.loadTrends(pendingAction, search);
                break;

            case 3:
                composeScreen.setStandby(pendingAction, search);
                // The position is reset on every open to the same place the constructor used.
                composeScreen.setLocation(5, 320);
                GameLoopCanvas.showScreen(composeScreen);
                break;

            default:
                super.handleCommand(id, id2);
                break;
        }
    }

    public final void clearMenu() {
        itemList.loseFocus();
    }

    /**
     * Sets the three soft keys for this menu before the list takes focus.
     */
    public final void activate() {
        active = true;
        ((TwitterCanvas) canvas).setSoftKeyItem( 0, 12);
        ((TwitterCanvas) canvas).setSoftKeyItem( 1, 11);
        ((TwitterCanvas) canvas).setSoftKeyItem(2, 27);
        itemList.gainFocus();
    }

	/**
	 * Set the correct search mode
	 */
	public final void updateSelection() {
		// Example with location: five buttons ordered by id as 4, 0, 1, 2, 3. A type t maps to
		// index (t+1)%5, so t=3 gives 4 and t=4 gives 0. Without location the four ids 4, 0, 2, 3
		// sit at indexes 0 to 3. Type 4 maps to 0, types 1 to 3 map to index t, and type 0 or
		// lower maps to 1.
		itemList.focusFirst();
        if (Twitter2.getStaticData().useLocation) {
            itemList.focusItem((Twitter2.getStaticData().timelineType + 1) % 5);
        } else if (Twitter2.getStaticData().timelineType > 0) {
			if(Twitter2.getStaticData().timelineType == 4) {
				itemList.focusItem(0);
			}
			else {
                itemList.focusItem(Twitter2.getStaticData().timelineType);
			}
		}
		else {
			itemList.focusItem(1);
		}
	}

  @Override
	public final void popupFinished() {
	}

      @Override
	public final void refreshTexts() {
        // The index is read before clear so the same position can be focused again after the
        // rebuild.
        int selected = itemList.getSelectedIndex();
        itemList.clear();        		
		ButtonItem composeButton = new ButtonItem(null, 4, 49, 50, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(composeButton);		
		ButtonItem favoritesButton = new ButtonItem(null, 0, 45, 66, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(favoritesButton);

        if (Twitter2.getStaticData().useLocation) {            
            ButtonItem searchButton = new ButtonItem(null, 1, 92, 93, LanguageManager.mediumFont, LanguageManager.smallFont);
    		itemList.addItem(searchButton);
        }

		ButtonItem trendsButton = new ButtonItem(null, 2, 166, 167, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(trendsButton);		

		ButtonItem userButton = new ButtonItem(null, 3, 134, 253, LanguageManager.mediumFont, LanguageManager.smallFont);
		itemList.addItem(userButton);

		// Focuses index 0 first, as the constructor does, then moves to the saved index.
		itemList.focusItem(0);
		itemList.focusItem(selected);
        header.release();
        if (timelineScreen != null) {
            timelineScreen.refreshTexts();
        }
        // Child screens rebuild their own texts; the timeline screen is checked for null first.
        composeScreen.refreshTexts();
    }
}
