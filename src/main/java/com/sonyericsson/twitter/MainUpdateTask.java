/*
 * Runs after the user accepts an update. After a 100 ms pause, if updateAvailable is set, it asks
 * ApplicationManager to install from the updater's URL. It then always hides the dialog and
 * resumes the screen, since every failure is caught and printed.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.ApplicationManager;

final class MainUpdateTask implements Runnable
{
    private Twitter2 app;
    
    MainUpdateTask(final Twitter2 app) {
        this.app = app;
    }
    
    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.app.updateAvailable) {
            try {
                final String url;
                if ((url = this.app.updater.getUpdateUrl()) == null) {
                    throw new Exception("No URL for Main update");
                }
                System.out.println("UPDATING MAIN");
                // The second argument is the URL with its last character replaced by r, so "a.jad"
                // gives "a.jar".
                ApplicationManager.getApplicationManager().installApplication(url, String.valueOf(url.substring(0, url.length() - 1)) + "r", true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Twitter2.getScreen().hideDialog();
        Twitter2.getScreen().resume();
    }
}
