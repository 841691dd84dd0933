/*
 * Shows trend queries as a scrolling list of buttons and hands the chosen query back to the search
 * screen. loadTrends records the standby id and tab mode, clears the list and sends the request
 * with this screen as listener. twitterEvent then handles error replies, parses the response into
 * Trend objects and adds one ButtonItem per trend. Choosing a button sends command 30 to
 * handleCommand. It looks up the trend at the list's selected index, puts its query into the
 * shared searchText, returns to the parent screen and selects the saved tab. List positions match
 * trends indices because the items are added in trends order.
 */
package unnamed;

import com.sonyericsson.twitter.SavedSearchParser;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

public final class TrendsScreen
        extends TwitterScreen
        implements TwitterListener {
    private ScrollableMenu list;
    private Vector trends;
    private boolean loaded;
    private int standbyId;
    private int mode;
    private SavedSearchParser parser;

    public TrendsScreen(final GameLoopCanvas timeline, final Screen previousScreen) {
        super(timeline, previousScreen);
        trends = new Vector();
        loaded = false;
        parser = new SavedSearchParser();
        labelId = 166;
        list = new ScrollableMenu(this, 0, 10, 40, 210);
        list.setCentered(0);
        list.setClipping(true);
        list.setOffsetX(2);
        list.lockScrolling();
    }

    @Override
    public final boolean handleKey(final int keyCode) {
        // The list gets each key first, and only keys it ignores reach the base screen.
        if (list.handleKey(keyCode)) {
            return true;
        }
        return super.handleKey(keyCode);
    }

    @Override
    public final boolean handleKeyRelease(final int keyCode) {
        if (list != null && list.getItemCount() > 0) {
            list.refocusSelected();
        }
        return super.handleKeyRelease(keyCode);
    }

    @Override
    public final boolean handleKeyRepeat(final int keyCode) {
        if (list != null) {
            return list.handleKeyHold(keyCode);
        }
        return false;
    }

    @Override
    public final void update(final long time) {
        list.tick(time);
    }

    @Override
    public final void handleCommand(final int command, final int arg) {
        switch (command) {
            case 30: {
                final String query = Twitter2.getStaticData().searchText;
                // The selected list index is also the index in trends, because twitterEvent adds
                // the buttons in the same order.
                Twitter2.getStaticData().searchText = ((Trend) trends.elementAt(list.getSelectedIndex())).query;
                // A different query invalidates the selected tab
                if (Twitter2.getStaticData().searchText != null && query != null && Twitter2.getStaticData().searchText.compareTo(query) != 0) {
                    mode = -1;
                }
                if (parent != null) {
                    GameLoopCanvas.showScreen(parent);
                }
                // The standby id saved by loadTrends is restored before the tab is selected.
                Twitter2.setStandbyID(standbyId);
                ((TwitterCanvas) canvas).selectTab(mode);
                break;
            }
            default: {
                super.handleCommand(command, arg);
                break;
            }
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void loadTrends(final int standbyId, final int mode) {
        this.standbyId = standbyId;
        this.mode = mode;
        // loaded stays false until twitterEvent has parsed a response.
        loaded = false;
        list.clear();
        // The request id is passed to the popup so that the popup tracks this pending request.
        final int requestTrends = Twitter2.getAPI().requestTrends(false, this);
        ((TwitterCanvas) canvas).showPopupMenu(parent, requestTrends);
    }

    @Override
    public final void twitterEvent(final int requestId, final String response) {
        // A response starting with "90" is treated as an error code. The parent screen is shown
        // again and displays the error.
        if (response.startsWith("90")) {
            GameLoopCanvas.showScreen(parent);
            ((TwitterCanvas) canvas).showError(parent, response);
            return;
        }
        // Any other response that does not open with "{" gets message 147 instead of parsing.
        if (!response.startsWith("{")) {
            ((TwitterCanvas) canvas).showMessageBox(this, 147);
            GameLoopCanvas.showScreen(null);
            return;
        }
        // If parsing throws, trends is emptied and message 147 is shown; nothing gets listed.
        try {
            trends = parser.parseQueries(response);
        } catch (Exception ex) {
            ex.printStackTrace();
            trends = new Vector();
            ((TwitterCanvas) canvas).showMessageBox(this, 147);
            GameLoopCanvas.showScreen(null);
            return;
        }
        for (int i = 0; i < trends.size(); ++i) {
            final Trend trend = (Trend) trends.elementAt(i);
            // Command id 30 is the case handleCommand acts on. Each button shows the trend's name,
            // while its query is looked up on selection.
            final ButtonItem buttonItem = new ButtonItem(null, 30, trend.name, null, LanguageManager.mediumFont, null);
            list.addItem(buttonItem);
        }
        // The screen is opened and the first trend gets focus only after every button has been
        // added.
        loaded = true;
        onOpen();
        list.focusFirst();
    }

    @Override
    public final void activate() {
        super.active = true;
        ((TwitterCanvas) canvas).setSoftKeyItem(0, -1);
        ((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
        ((TwitterCanvas) canvas).setSoftKeyItem(2, 13);
    }

    @Override
    public final void popupFinished() {
        System.out.println("TrendsScreen.cancel");
    }

    @Override
    public final void refreshTexts() {
    }
}
