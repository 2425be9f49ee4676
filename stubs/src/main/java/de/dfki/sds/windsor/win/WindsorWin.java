package de.dfki.sds.windsor.win;

import de.dfki.sds.windsor.DesktopWindow;
import de.dfki.sds.windsor.WindsorApi;

import java.awt.image.BufferedImage;

/**
 * STAND-IN, not the real Windows implementation: Windows is a host this build does not rebuild.
 * Windsor picks it only when os.name names Windows; every call then throws
 * UnsupportedOperationException.
 */
public class WindsorWin implements WindsorApi {

    private static WindsorWin instance;

    public static WindsorWin instance() {
        if(instance == null) {
            instance = new WindsorWin();
        }
        return instance;
    }

    @Override
    public DesktopWindow getForegroundWindow() {
        throw new UnsupportedOperationException("Windows is not supported by this build");
    }

    @Override
    public BufferedImage capture(DesktopWindow window) {
        throw new UnsupportedOperationException("Windows is not supported by this build");
    }

    @Override
    public DesktopWindow getWindowTree() {
        throw new UnsupportedOperationException("Windows is not supported by this build");
    }

}
