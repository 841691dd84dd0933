package unnamed;

import com.sonyericsson.twitter.MenuScreen;
import com.sonyericsson.twitter.Twitter;

import javax.microedition.lcdui.Graphics;

/**
 * First screen
 *
 * @see MenuScreen
 * @see LocationDialog
 * @see Controller
 */
public final class MainScreen extends Screen
{

  private ScrollList menu = null;
  private TitleBar title = null;
  private Controller controller;
  private LocationDialog popup = null;
  private int pendingAction = -1;

  // Constructor
  public MainScreen(BaseCanvas tCanvas, Screen tParent)
  {
    super(tCanvas, null);

    // Create items for menu
    menu = new ScrollList(this, 5, 6, 70, 227);
    menu.freeze();

    // Item actions are the timeline ids
    ActionItem c1 = new ActionItem(null, 0, com.sonyericsson.twitter.ResourceKeys.MAIN_PUBLIC_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_PUBLIC_INFO, Resources.font, Resources.anchor);
    menu.add(c1);

    // The place item exists only when location is enabled, which shifts every later item's index
    // down by one when it is absent.
    if (Twitter.useLocation)
    {
      ActionItem c2 = new ActionItem(null, 1, com.sonyericsson.twitter.ResourceKeys.MAIN_PLACE_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_PLACE_INFO, Resources.font, Resources.anchor);
      menu.add(c2);
    }

    ActionItem c3 = new ActionItem(null, 2, com.sonyericsson.twitter.ResourceKeys.MAIN_FRIENDS_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_FRIENDS_INFO, Resources.font, Resources.anchor);
    menu.add(c3);

    ActionItem c4 = new ActionItem(null, 4, com.sonyericsson.twitter.ResourceKeys.MAIN_MYSELF_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_MYSELF_INFO, Resources.font, Resources.anchor);
    menu.add(c4);

    // Selects index 0 first so the menu has a selection before the mapped index is applied.
    menu.select(0);
    // updateSelection maps the timeline to its index in both the four-item and three-item layouts.
    updateSelection();

    menu.refresh();

    // Create titlebar
    title = new TitleBar(null, com.sonyericsson.twitter.ResourceKeys.MAIN_TITLE, Resources.font, 0, 40);
    title.setCentered(0);

    // Create controller to be the default visible screen after the menu
    controller = new Controller(tCanvas, this);

    // Initialize screen
    init();
  }

  /**
   * Handle commands from the keyboard.
   *
   * @param tKeyCode keycode to handle
   * @return true if handled, else false
   */
  public final boolean onKey(int tKeyCode)
  {
    return menu.handleKey(tKeyCode);
  }

  /**
   * Is this screen highlighted ?
   *
   * @param tId the highlighted
   * @return true if the menu has the focus
   */
  public final boolean isHighlighted(int tId)
  {
    if (menu.hasFocus())
    {
      return true;
    }
    return false;
  }

  public final void onTick(long tTime)
  {
    menu.tick(tTime);

    // Only action 2 needs deferred handling. Each tick waits until the controller reports ready
    // and is not already the current screen, then shows it and sets pendingAction to 0.
    switch (pendingAction)
    {
      case 2:
        if (!controller.isReady())
        {
          return;
        }
        if (canvas.getScreen() == controller)
        {
          return;
        }
        // Controller is ready: dismiss the menu and show the controller
        ((MenuScreen) parent).dismiss();
        canvas.setCurrent(controller);
        pendingAction = 0;
        break;
    }
  }

  /**
   * Draw method, includes the connection list and menu icon overlay
   *
   * @param g the Graphics object to be used for rendering
   */
  public final void paint(Graphics g)
  {
    super.paint(g); // for overlays and widgets

    // Do a layout if required.
    title.layout(screenWidth, screenHeight);

    // Draw titlebar
    title.paint(g, screenWidth, 0);
  }

  /**
   * Triggered by Menu. Handle main menu actions.
   *
   * @param tAction action to be taken.
   * @param tData misc data, if req.
   */
  public synchronized final void onCommand(int tAction, int tData)
  {
    // Read before applyMenuAction runs, so the type in effect before this command is what gets
    // passed on.
    int timelineType = Twitter.timelineType;
    // Stored before the switch, so any command, including -7, replaces a pending action 2.
    pendingAction = tAction;

    switch (tAction)
    {
      case -7:
        return;

      case 0:
      case 4:
        Twitter.applyMenuAction(tAction);
        ((MenuScreen) parent).setTimelineType(timelineType);
        break;

      case 1:
        // Get location and ask for distance.
        if (popup == null)
        {
          // Created once and reused for later commands. The second resize overrides the first.
          popup = new LocationDialog(parent, this);
          popup.resize(220, Resources.displayHeight);
          popup.resize(Resources.displayWidth - 10, Resources.displayHeight - 50);
          // The y position equals the display height, placing the dialog at the bottom edge.
          popup.setPosition(5, Resources.displayHeight);
        }
        popup.setState(pendingAction, timelineType);
        canvas.setCurrent(popup);
        break;

      case 2:
        controller.handleAction(pendingAction, timelineType);
        // Continues processing in onTick() once the controller is ready.
        break;

      default:
      // Handover to composed screen.
      super.onCommand(tAction, tData);
      break;
    }
  }

  /**
   * Receives events when this screen is displayed (POP).
   */
  public final void onShow()
  {
    menu.show();
  }

  public final void onCancel()
  {
  }

  public final void onEnter()
  {
    entered = true;
    ((MenuScreen) parent).setItem(0, 12);
    ((MenuScreen) parent).setItem(1, 11);
    ((MenuScreen) parent).setItem(2, 27);
    menu.activate();
  }

  /**
   * Selects the menu item that matches the current timeline type.
   */
  public final void updateSelection()
  {
    // Maps timeline ids to menu indexes. With location on, 0, 1, 2, 4 map to 0, 1, 2, 3. With
    // location off, 0, 2, 4 map to 0, 1, 2.
    if (Twitter.useLocation)
    {
      if (Twitter.timelineType == 4)
      {
        menu.select(3);
      }
      else
      {
        menu.select(Twitter.timelineType);
      }
    }
    else
    {
      if (Twitter.timelineType == 4)
      {
        menu.select(2);
      }
      else if (Twitter.timelineType == 2)
      {
        menu.select(1);
      }
      else
      {
        menu.select(Twitter.timelineType);
      }
    }
  }

  /**
   * Rebuild the menu after removing some items.
   */
  public final void rebuildMenu()
  {
    // This index refers to the layout before the rebuild, which may have had a different item
    // count.
    int previousIndex = menu.getSelected();
    menu.clear();

    // The old items are released before collection so their memory is available before the new
    // items are built.
    System.gc();
    ActionItem c1 = new ActionItem(null, 0, com.sonyericsson.twitter.ResourceKeys.MAIN_PUBLIC_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_PUBLIC_INFO, Resources.font, Resources.anchor);
    menu.add(c1);

    if (Twitter.useLocation)
    {
      ActionItem c2 = new ActionItem(null, 1, com.sonyericsson.twitter.ResourceKeys.MAIN_PLACE_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_PLACE_INFO, Resources.font, Resources.anchor);
      menu.add(c2);
    }

    ActionItem c3 = new ActionItem(null, 2, com.sonyericsson.twitter.ResourceKeys.MAIN_FRIENDS_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_FRIENDS_INFO, Resources.font, Resources.anchor);
    menu.add(c3);

    ActionItem c4 = new ActionItem(null, 4, com.sonyericsson.twitter.ResourceKeys.MAIN_MYSELF_TITLE, com.sonyericsson.twitter.ResourceKeys.MAIN_MYSELF_INFO, Resources.font, Resources.anchor);
    menu.add(c4);

    // Gives a starting selection before the current timeline's item is selected.
    menu.select(0);
    updateSelection();

    // update title
    title.update();
    if (popup != null)
    {
      popup.rebuildList();
    }
  }
}
