/*
 * Stand-in for the Sony Ericsson application-management API's Application, which no served
 * package has. The emulator runs one MIDlet, so no other application is ever started here.
 */
package com.sonyericsson.ams;

public class Application {
    private boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
