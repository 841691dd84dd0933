package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Listens for commands and returns to the previous screen
 */
final class ScreenCommandListener implements CommandListener {
  private final LicenseScreen screen;
  
  ScreenCommandListener(LicenseScreen screen) {
    this.screen = screen;
  }

  public final void commandAction(Command com, Displayable dis) {
    // Any command returns to the previous screen
    
    if (LicenseScreen.getPrevious(screen) != null)
    {
      // Nothing happens unless a previous screen is set. The previous screen is shown before
      // clearReferences runs on this screen.
      Display.getDisplay(LicenseScreen.getMidlet(screen)).setCurrent(LicenseScreen.getPrevious(screen));
      LicenseScreen.clearReferences(screen);
    }
  }
}
