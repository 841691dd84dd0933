/*
 * Shows the bundled /LICENSE.txt resource in a Form that has a single OK command. show records the
 * screen that was current before the form is displayed. The static accessors then let
 * ScreenCommandListener read that screen and the MIDlet to go back, and release the form
 * afterwards. The accessors return the previous screen only after show has run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class LicenseScreen {
    private static final Logger log = Logger.getLogger(LicenseScreen.class);

    private MIDlet midlet;
    private Displayable previous;
    private Form form;
    private Command closeCommand;
    private CommandListener listener;

    public LicenseScreen(final MIDlet midlet) {
        listener = new ScreenCommandListener(this);
        this.midlet = midlet;
    }

    public final void show() {
        log.logDebug("display");
        // The current screen must be captured before setCurrent, or getCurrent would return the
        // license form itself.
        previous = Display.getDisplay(midlet).getCurrent();
        try {
            form = new Form("License");
            // If reading the resource fails, loadLicenseText logs the error and returns null
            // instead of throwing.
            final String licenseText = loadLicenseText();
            form.append(licenseText);
            closeCommand = new Command(LanguageManager.getString(104), Command.OK, 1);
            form.addCommand(closeCommand);
            form.setCommandListener(listener);
            Display.getDisplay(midlet).setCurrent(form);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private String loadLicenseText() throws IOException {
        log.logDebug("loadTextFromJar");
        final InputStream resourceAsStream = getClass().getResourceAsStream("/LICENSE.txt");
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] b = new byte[4096];
        try {
            while (true) {
                // The resource is read in 4096-byte chunks until read returns -1, so a license of
                // any length is collected whole.
                final int read = resourceAsStream.read(b);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(b, 0, read);
            }
            // The bytes are decoded with the platform's default character encoding.
            return new String(byteArrayOutputStream.toByteArray());
        } catch (IOException ex) {
            log.logException("Failed to load text from jar", ex);
            return null;
        } finally {
            try {
                resourceAsStream.close();
                byteArrayOutputStream.close();
            } catch (IOException ex2) {
                log.logException(ex2);
            }
        }
    }

    static Displayable getPrevious(LicenseScreen self) {
        return self.previous;
    }

    static MIDlet getMidlet(LicenseScreen self) {
        return self.midlet;
    }

    /**
     * The form, command and previous screen are dropped so they can be garbage-collected. The
     * MIDlet and listener are kept, so show can run again.
     */
    static void clearReferences(LicenseScreen self) {
        self.form = null;
        self.closeCommand = null;
        self.previous = null;
    }
}
