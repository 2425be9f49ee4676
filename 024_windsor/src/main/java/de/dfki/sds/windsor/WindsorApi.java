package de.dfki.sds.windsor;

import java.awt.image.BufferedImage;

public interface WindsorApi {

    public DesktopWindow getForegroundWindow();
    
    /** takes a screenshot of a window */
    public BufferedImage capture(DesktopWindow window);

    /**
     * Returns a root DesktopWindow whose children hold the desktop's windows.
     */
    public DesktopWindow getWindowTree();

}
