/*
 * Shows the user's saved searches as a list of buttons and lets them open or delete one. refresh
 * clears the screen and asks the API for the saved searches. twitterEvent accepts only the
 * response whose ID matches the last request, parses each id/query pair into searches and builds
 * up to 10 buttons. Selecting a button copies its query into the shared search text and switches
 * to the search panel. Deleting sends the delete request and removes the entry from both the
 * vector and the menu.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

public final class SavedSearchesScreen extends TwitterScreen implements TwitterListener {

    /**
     * Each entry is a NameValuePair whose name is the query text and whose value is the
     * saved-search id; the vector may hold more entries than the menu shows.
     */
    private Vector searches = new Vector(10, 10);
    private ScrollableMenu searchList;
    private boolean loaded = false;
    /**
     * Tab index passed to selectTab when a search is opened; it is reset to -1 when the chosen
     * query differs from the previous one.
     */
    private int selectedIndex;
    private int standbyId;
    /**
     * Stays -1 until refresh issues a request, so twitterEvent ignores any earlier response.
     */
    private int requestId = -1;

    public final boolean isLoaded() {
        return this.loaded;
    }

	    public final boolean hasSearches(){
	    	if(!searches.isEmpty()) return true;
	    	else return false;
	    }
    public SavedSearchesScreen(GameLoopCanvas timeline, Screen parentScreen) {
        super(timeline, parentScreen);
        this.labelId = 253;
        this.searchList = new ScrollableMenu(this, 0, 10, 40, 210);
        this.searchList.setCentered(0);
        this.searchList.setClipping(true);
        this.searchList.setOffsetX(2);
        this.searchList.lockScrolling();
    }

    public final boolean handleKey(int keyCode) {
        // Key code -8 deletes the selected search, as the delete soft key does.
        if (keyCode == -8) {
            handleCommand(48, 48);
            return true;
        }
        if (searchList.handleKey(keyCode)) {
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    public final boolean handleKeyRelease(int keyCode) {
        // refocus the selected search
        if (searchList != null && searchList.getItemCount() > 0) {
            this.searchList.refocusSelected();
        }
        return super.handleKeyRelease(keyCode);
    }

    public final boolean handleKeyRepeat(int keyCode) {
        if (searchList != null) {
            return this.searchList.handleKeyHold(keyCode);
        }
        return false;
    }

    public final void update(long pointerInputTime) {
        this.searchList.tick(pointerInputTime);
    }

    public final void handleCommand(int command, int id) {
        switch (command) {
        case 30:
        	
            // The old query is kept only to detect a change; if either string is null the tab
            // index is left alone.
            String oldQuery = Twitter2.getStaticData().searchText;
            
            Twitter2.getStaticData().searchText = ((NameValuePair) searches.elementAt(searchList.getSelectedIndex())).name;
            if (Twitter2.getStaticData().searchText != null && oldQuery != null && Twitter2.getStaticData().searchText.compareTo(oldQuery) != 0) {
               this.selectedIndex = -1;
            }
            GameLoopCanvas.showScreen(Twitter2.getCanvas().searchPanel);
            Twitter2.setStandbyID(this.standbyId);
            ((TwitterCanvas) canvas).selectTab(this.selectedIndex);
            
            break;
        case 48:
            // The id is read before removeElementAt, because after removal the selected index
            // points at a different entry.
            Twitter2.getAPI().deleteSavedSearch(((NameValuePair) searches.elementAt(searchList.getSelectedIndex())).value, this);
            searches.removeElementAt(searchList.getSelectedIndex());
            searchList.removeItemAt(searchList.getSelectedIndex());

            // With 12 searches the menu shows 10; after one delete 11 remain and the menu holds 9,
            // so entry 9 (formerly hidden at index 10) is appended to refill it to 10.
            if (searches.isEmpty()) {
                GameLoopCanvas.showScreen(parent);
            } else if (searches.size() >= 10) {
                ButtonItem button = new ButtonItem(null, 30, ((NameValuePair) searches.elementAt(9)).name, null, LanguageManager.mediumFont, null);
                searchList.addItem(button);

            }
            break;
        default:
            super.handleCommand(command, id);
            break;
        }
    }

    public final void refresh(int trendingId, int selectedIndex) {
    	
        // Standby id 3 is handed to Twitter2 when a search is opened from this screen.
        this.standbyId = 3;
        this.selectedIndex = selectedIndex;
        this.loaded = false;
        searchList.clear();
        SavedSearchesScreen self = this;
        // The old entries are dropped before the request, so a late response never mixes with
        // stale data.
        self.searches.removeAllElements();

        this.requestId = Twitter2.getAPI().requestSavedSearches(this);
        ((TwitterCanvas) canvas).showPopupMenu(parent, this.requestId);
        
    }

    public final void twitterEvent(int requestID, String xml) {
    	
        if (requestID != this.requestId) {
            return;
        }

        // A body starting with "90" is the error form; any other body that is not XML is reported
        // with message 147.
        if (xml.startsWith("90")) {
            // the request had an error, return to the parent screen and show the error
                GameLoopCanvas.showScreen(parent);
                ((TwitterCanvas) canvas).showError(parent, xml);
        } else {
        	
            SavedSearchesScreen self = this;
            if (!xml.startsWith("<?xml")) {
                ((TwitterCanvas) self.canvas).showMessageBox(self, 147);
                GameLoopCanvas.showScreen(self.parent);
                return;
            }
            try {
                int index = 0;
                while (true) {
                    int idStart = xml.indexOf("<id>", index);
                    int idEnd = xml.indexOf("</id>", idStart);
                    if (idStart == -1 || idEnd == -1) {
                        break;
                    }
                    String id = xml.substring(idStart + 4, idEnd);

                    // The query is searched from idStart, so each query is paired with the id just
                    // before it.
                    int searchStart = xml.indexOf("<query>", idStart);
                    int searchEnd = xml.indexOf("</query>", searchStart);
                    if (searchStart == -1 || searchEnd == -1) {
                        break;
                    }
                    String search = xml.substring(searchStart + 7, searchEnd);
                    // Inserting at 0 reverses the order, so the last pair in the response becomes
                    // the first button.
                    self.searches.insertElementAt(new NameValuePair(search, id), 0);

                    // Resuming at the query start moves the next <id> search past the pair just
                    // read.
                    index = searchStart;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure keeps the pairs read so far; they are still turned into buttons
                // below.
                self.loaded = true;
            }
            // At most 10 buttons are built even when more searches were parsed.
            int count = Math.min(self.searches.size(), 10);
            for (int i = 0; i < count; ++i) {
                NameValuePair search = (NameValuePair) self.searches.elementAt(i);
                ButtonItem button = new ButtonItem(null, 30, search.name, null, LanguageManager.mediumFont, null);
                self.searchList.addItem(button);
              
            }
            self.loaded = true;
            self.onOpen();
            self.searchList.focusFirst();
        }
    }

    public final void activate() {
        this.active = true;
        ((TwitterCanvas) canvas).setSoftKeyItem(0, 48); // SoftKey_Delete
        ((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
        ((TwitterCanvas) canvas).setSoftKeyItem(2, 13); // SoftKey_Back
    }

    public final void refreshTexts() {
    }

    public final void popupFinished() {
    }
}
