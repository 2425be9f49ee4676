/*
 * Static facade that chooses a platform backend on first use by checking macOS, then Windows, then
 * Linux, caches it, and forwards each call to that backend.
 */
package de.dfki.sds.windsor;

import de.dfki.sds.windsor.linux.WindsorLinux;
import de.dfki.sds.windsor.mac.WindsorMac;
import de.dfki.sds.windsor.util.OS;
import de.dfki.sds.windsor.win.WindsorWin;

import java.awt.image.BufferedImage;

public class Windsor {
        
    private static WindsorApi instance;
    
    public static WindsorApi instance() {
        // Lazy and unsynchronized, so concurrent first calls may each run the checks; if no check
        // matches, instance stays null and the checks run again on the next call.
        if(instance == null) {
            if(OS.isMacintosh()) {
                instance = WindsorMac.instance();
            }
            else if(OS.isWindows()) {
                instance = WindsorWin.instance();
            }
            else if(OS.isLinux()) {
                instance = WindsorLinux.instance();
            }
        }
        return instance;
    }

    public static DesktopWindow getForegroundWindow() {
        return instance().getForegroundWindow();
    }

    public static BufferedImage capture(DesktopWindow window) {
        return instance().capture(window);
    }

    public static DesktopWindow getWindowTree() {
        return instance().getWindowTree();
    }

}
