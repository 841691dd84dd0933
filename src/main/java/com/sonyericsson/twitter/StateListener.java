/*
 * Handles a yes/no answer: yes shows the busy state, requests a repaint and starts the app's
 * mainUpdateTask on a new thread; no just hides the dialog.
 */
package com.sonyericsson.twitter;

import javax.microedition.lcdui.Canvas;

import unnamed.BooleanListener;

final class StateListener implements BooleanListener
{
    private Twitter2 app;
    
    StateListener(final Twitter2 app) {
        this.app = app;
    }
    
    @Override
    public final void onStateChanged(final boolean accepted) {
        if (accepted) {
            Twitter2.getScreen().showBusy();
            ((Canvas)Twitter2.getScreen()).repaint();
            final Thread thread;
            (thread = new Thread(this.app.mainUpdateTask)).start();
        }
        else {
            Twitter2.getScreen().hideDialog();
        }
    }
}
