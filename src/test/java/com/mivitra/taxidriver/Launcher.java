package com.mivitra.taxidriver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the app from the manifest, then its launcher activity,
 * and prints each screen reached until nothing changes for a while (-Dlaunch.quiet seconds, 15 by
 * default). Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        long quietMs = Long.getLong("launch.quiet", 15) * 1000;
        Host host = new Host();
        host.launch();
        String last = null;
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < quietMs) {
            host.step();
            String screen = host.describe();
            if (!screen.equals(last)) {
                System.out.println("screen: " + screen);
                last = screen;
                lastChange = System.currentTimeMillis();
            }
        }
        host.stop();
    }
}
