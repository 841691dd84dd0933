/*
 * Stand-in for the Sony Ericsson application-management API's ApplicationManager, which no
 * served package has. The emulator cannot install a MIDlet suite: installApplication records
 * the request (see getInstallRequests) and prints it.
 */
package com.sonyericsson.ams;

import java.util.Vector;

public class ApplicationManager {
    private static final ApplicationManager INSTANCE = new ApplicationManager();
    private final Vector installRequests = new Vector();

    public static ApplicationManager getApplicationManager() {
        return INSTANCE;
    }

    /** No other application is installed on the emulator. */
    public Application getApplication(String name, String vendor) {
        return null;
    }

    public void installApplication(String jadUrl, String jarUrl, boolean silent) {
        installRequests.addElement(new String[] {jadUrl, jarUrl});
        System.out.println("ApplicationManager: install requested " + jadUrl + " " + jarUrl);
    }

    /** Each request as {jadUrl, jarUrl}, oldest first. */
    public Vector getInstallRequests() {
        return installRequests;
    }
}
