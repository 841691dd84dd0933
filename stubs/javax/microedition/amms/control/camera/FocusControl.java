/*
 * Stand-in for JSR-234's FocusControl, which no served package has.
 */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FocusControl extends Control {
    int AUTO = -1000;

    boolean isAutoFocusSupported();

    int setFocus(int distance) throws MediaException;
}
