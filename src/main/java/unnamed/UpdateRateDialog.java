/*
 * Dialog listing refresh intervals, where each menu item's id is the interval itself: 5, 15, 60,
 * 1440 and 100. Choosing one stores it with Twitter2.setUpdateRate and returns to the parent
 * screen, while activate focuses the item matching the stored refreshMinutes. Labels come from
 * language strings with "$NBR" replaced by a number, and refreshTexts rebuilds them in the same
 * order.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

public final class UpdateRateDialog extends TwitterScreen
{

	private ScrollableMenu rateList;

	public UpdateRateDialog(GameLoopCanvas g, Screen owner)
	{
		super(g, owner);

		labelId = 123;
		rateList = new ScrollableMenu(this, 0, 10, 40, 210);
		rateList.setCentered(0);
		rateList.freeze();
		String s8 = LanguageManager.getString(32);
		// Splits the template at its first "$NBR", so a template "a$NBRb" becomes "a5b" and "a15b"
		// for the first two items.
		String s4 = s8.substring(s8.indexOf("$NBR") + 4);
		String s6 = s8.substring(0, s8.indexOf("$NBR"));
		rateList.addItem(new ButtonItem(null, 5, (new StringBuffer()).append(s6).append(5).append(s4).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 15, (new StringBuffer()).append(s6).append(15).append(s4).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 60, 29, -1, LanguageManager.mediumFont, null));
		String s9 = LanguageManager.getString(31);
		String s5 = s9.substring(s9.indexOf("$NBR") + 4);
		String s7 = s9.substring(0, s9.indexOf("$NBR"));
		// This item's id is 1440 while its label shows 24, taken from template 31.
		rateList.addItem(new ButtonItem(null, 1440, (new StringBuffer()).append(s7).append(24).append(s5).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 100, LanguageManager.getString(75), null, LanguageManager.mediumFont, null));
		rateList.setClipping(true);
		onOpen();
	}

	public final boolean handleKey(int keycode)
	{
		// Keys -7, -4 and -3 are swallowed here and never reach the list.
		switch (keycode)
		{
		case -7:
		case -4:
		case -3:
			return true;
		}
		return rateList.handleKey(keycode);
	}

	public final boolean handleKeyRelease(int keycode)
	{
		return rateList.refocusSelected();
	}

	public final void handleCommand(int id, int sourceId)
	{
		if (id == 24)
		{
			if (parent != null)
				GameLoopCanvas.showScreen(parent);
		} else
		if (id == 5 || id == 15 || id == 60 || id == 1440 || id == 100)
		{
			// Item ids double as the rate, so the chosen id is stored directly.
			Twitter2.setUpdateRate(id);
			GameLoopCanvas.showScreen(parent);
		}
	}

	public final void activate()
	{
		active = true;
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
		((TwitterCanvas)canvas).setSoftKeyItem(2, 24);
		// A refreshMinutes value outside these five leaves the focus where it was.
		switch (Twitter2.getStaticData().refreshMinutes)
		{
		case 5:
			rateList.focusItem(0);
			break;

		case 15:
			rateList.focusItem(1);
			break;

		case 60:
			rateList.focusItem(2);
			break;

		case 1440: 
			rateList.focusItem(3);
			break;

		case 100: 
			rateList.focusItem(4);
			break;
		}
	}

	public final void popupFinished()
	{
		System.out.println("TwitterUpdateRateDialog.cancel");
	}

	public final void update(long gameTime)
	{
		rateList.tick(gameTime);
	}

	public final void refreshTexts()
	{
		// Selection is kept by index, which holds because the items are re-added in the same
		// order.
		int picked = rateList.getSelectedIndex();
		rateList.clear();
		String s8 = LanguageManager.getString(32);
		String s4 = s8.substring(s8.indexOf("$NBR") + 4);
		String s6 = s8.substring(0, s8.indexOf("$NBR"));
		rateList.addItem(new ButtonItem(null, 5, (new StringBuffer()).append(s6).append(5).append(s4).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 15, (new StringBuffer()).append(s6).append(15).append(s4).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 60, 29, -1, LanguageManager.mediumFont, null));
		String s9 = LanguageManager.getString(31);
		String s5 = s9.substring(s9.indexOf("$NBR") + 4);
		String s7 = s9.substring(0, s9.indexOf("$NBR"));
		rateList.addItem(new ButtonItem(null, 1440, (new StringBuffer()).append(s7).append(24).append(s5).toString(), null, LanguageManager.mediumFont, null));
		rateList.addItem(new ButtonItem(null, 100, LanguageManager.getString(75), null, LanguageManager.mediumFont, null));
		rateList.focusItem(0);
		rateList.focusItem(picked);
	}
}
