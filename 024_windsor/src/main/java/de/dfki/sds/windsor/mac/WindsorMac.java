/*
 * macOS backend that reads CoreGraphics window-info dictionaries and turns each one into a
 * DesktopWindow with owner name, PID, title and bounds. The foreground window is the first
 * on-screen, non-desktop entry owned by the PID AppKit reports for the front process. The tree
 * lists every window, grouped by owner name under a synthetic root. Screenshots capture the screen
 * area of a window's bounds with an AWT Robot. The dictionary keys are created once per instance
 * and released in finalize.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import de.dfki.sds.windsor.DesktopWindow;
import de.dfki.sds.windsor.Windsor;
import de.dfki.sds.windsor.WindsorApi;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * uses CoreGraphics
 */
public class WindsorMac implements WindsorApi {
    
    /**
     * These two flags are ORed together in getForegroundWindow, giving 1 | 16 = 17.
     */
    private static final int kCGWindowListOptionOnScreenOnly = 1;
    private static final int kCGWindowListExcludeDesktopElements = 16;
    
    private static WindsorMac instance;
    
    public static WindsorMac instance() {
        if(instance == null) {
            instance = new WindsorMac();
        }
        return instance;
    }
    

    /**
     * Keys for looking up entries in each per-window dictionary.
     */
    private CoreFoundation.CFStringRef kCGWindowNumber = CoreFoundation.CFStringRef.createCFString("kCGWindowNumber");
    private CoreFoundation.CFStringRef kCGWindowOwnerPID = CoreFoundation.CFStringRef.createCFString("kCGWindowOwnerPID");
    private CoreFoundation.CFStringRef kCGWindowLayer = CoreFoundation.CFStringRef.createCFString("kCGWindowLayer");
    private CoreFoundation.CFStringRef kCGWindowName = CoreFoundation.CFStringRef.createCFString("kCGWindowName");
    private CoreFoundation.CFStringRef kCGWindowOwnerName = CoreFoundation.CFStringRef.createCFString("kCGWindowOwnerName");
    private CoreFoundation.CFStringRef kCGWindowBounds = CoreFoundation.CFStringRef.createCFString("kCGWindowBounds");
    
    private CFUtils cf = CFUtils.instance();
    
    @Override
    protected void finalize() throws Throwable {
        kCGWindowNumber.release();
        kCGWindowOwnerPID.release();
        kCGWindowLayer.release();
        kCGWindowName.release();
        kCGWindowOwnerName.release();
        kCGWindowBounds.release();
        super.finalize();
    }
    
    private Robot robot;

    /**
     * If Robot creation throws AWTException, the error is printed and robot stays null; the window
     * queries do not use it.
     */
    private WindsorMac() {
        try {
            this.robot = new Robot();
        } catch (AWTException e) {
            System.err.println("Failed to initialize Robot (for taking screenshots): (" + e.getClass().getName() + ") " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public DesktopWindow getForegroundWindow() {
        // The foreground PID is fetched once, before the list is copied, and each entry's owner
        // PID is compared against it.
        int foregroundPID = getForegroundPID();
        
                
        int flags = kCGWindowListOptionOnScreenOnly | kCGWindowListExcludeDesktopElements;
        
        CoreFoundation.CFArrayRef windowInfo = CoreGraphics.INSTANCE.CGWindowListCopyWindowInfo(flags, 0);
        // The first entry owned by the foreground PID in array order is returned; if none matches,
        // the result is null.
        for(int i = 0; i < windowInfo.getCount(); i++) {
            Pointer windowPtr = windowInfo.getValueAtIndex(i);
            
            CoreFoundation.CFDictionaryRef windowRef = new CoreFoundation.CFDictionaryRef(windowPtr);
            
            // A missing owner PID reads as -1, which matches no real foreground PID.
            long pid = CFUtils.instance().getLongValue(windowRef.getValue(kCGWindowOwnerPID));
            
            if(pid != foregroundPID) {
                continue;
            }
            
            // CG Window ID in windows
            cf.getLongValue(windowRef.getValue(kCGWindowNumber));
            String title = cf.getStringValue(windowRef.getValue(kCGWindowName));
            String appName = cf.getStringValue(windowRef.getValue(kCGWindowOwnerName));
            cf.getIntValue(windowRef.getValue(kCGWindowLayer));
            java.awt.Rectangle rect = cf.getRectValue(windowRef.getValue(kCGWindowBounds));
            
            DesktopWindow window = new DesktopWindow(appName, (int)pid, title, rect);
            
            // The array is released on both return paths because this call owns it; the
            // dictionaries inside are borrowed from it and are not released one by one.
            windowInfo.release();
            return window;
        }
        windowInfo.release();
        return null;
    }

    /**
     * GetFrontProcess fills the serial number, which is then passed to GetProcessPID to get the
     * PID; both status codes are ignored.
     */
    public int getForegroundPID() {
        LongByReference psn = new LongByReference();
        IntByReference pid = new IntByReference();
        
        AppKit.INSTANCE.GetFrontProcess(psn);
        AppKit.INSTANCE.GetProcessPID(psn, pid);
        
        return pid.getValue();
    }

    @Override
    public BufferedImage capture(DesktopWindow window) {
        // Robot copies screen pixels inside the rectangle, so anything overlapping the window on
        // screen appears in the image.
        return this.robot.createScreenCapture(window.getRect());
    }

    /**
     * Goes through the Windsor facade, which on macOS resolves to this class.
     */
    public static void main(String[] args) {
        DesktopWindow windowTree = Windsor.getWindowTree();
        System.out.println(windowTree.toStringTree());
    }

    @Override
    public DesktopWindow getWindowTree() {
        return getWindowTree_AppGrouped();
    }

    public DesktopWindow getWindowTree_Flat() {
        // With no option bits the list is not limited to on-screen, non-desktop windows as in
        // getForegroundWindow, and every entry becomes a direct child of the root.
        int flags = 0;
        CoreFoundation.CFArrayRef windowInfo = CoreGraphics.INSTANCE.CGWindowListCopyWindowInfo(flags, 0);

        DesktopWindow root = new DesktopWindow();
        // PID 0 marks the synthetic root that holds the windows.
        root.setPid(0);
        
        for(int i = 0; i < windowInfo.getCount(); i++) {
            Pointer windowPtr = windowInfo.getValueAtIndex(i);
            
            CoreFoundation.CFDictionaryRef windowRef = new CoreFoundation.CFDictionaryRef(windowPtr);
            
            long pid = CFUtils.instance().getLongValue(windowRef.getValue(kCGWindowOwnerPID));
            // CG Window ID in windows
            cf.getLongValue(windowRef.getValue(kCGWindowNumber));
            String title = cf.getStringValue(windowRef.getValue(kCGWindowName));
            String appName = cf.getStringValue(windowRef.getValue(kCGWindowOwnerName));
            cf.getIntValue(windowRef.getValue(kCGWindowLayer));
            
            java.awt.Rectangle rect = cf.getRectValue(windowRef.getValue(kCGWindowBounds));
            
            DesktopWindow window = new DesktopWindow(appName, (int)pid, title, rect);
            
            root.getChildren().add(window);
        }
        windowInfo.release();
        
        return root;
    }

    public DesktopWindow getWindowTree_AppGrouped() {
        // build up flat window tree at first
        
        int flags = 0;
        CoreFoundation.CFArrayRef windowInfo = CoreGraphics.INSTANCE.CGWindowListCopyWindowInfo(flags, 0);

        // Windows are keyed by owner name, so separate processes that share a name end up in one
        // group.
        Map<String,List<DesktopWindow>> appName2windows = new HashMap<>();
        
        for(int i = 0; i < windowInfo.getCount(); i++) {
            Pointer windowPtr = windowInfo.getValueAtIndex(i);
            
            CoreFoundation.CFDictionaryRef windowRef = new CoreFoundation.CFDictionaryRef(windowPtr);
            
            long pid = CFUtils.instance().getLongValue(windowRef.getValue(kCGWindowOwnerPID));
            // CG Window ID in windows
            cf.getLongValue(windowRef.getValue(kCGWindowNumber));
            String title = cf.getStringValue(windowRef.getValue(kCGWindowName));
            String appName = cf.getStringValue(windowRef.getValue(kCGWindowOwnerName));
            cf.getIntValue(windowRef.getValue(kCGWindowLayer));
            
            java.awt.Rectangle rect = cf.getRectValue(windowRef.getValue(kCGWindowBounds));
            
            DesktopWindow window = new DesktopWindow(appName, (int)pid, title, rect);
            
            // A list is created only when its first window is added, so every list holds at least
            // one window and stays in array order.
            appName2windows.computeIfAbsent(appName, (name) -> new ArrayList<>()).add(window);
        }
        windowInfo.release();
        
        DesktopWindow root = new DesktopWindow();
        root.setPid(0);
        
        // HashMap iteration order is unspecified, so the order of app nodes can vary between
        // calls.
        for(String appName : appName2windows.keySet()) {
            List<DesktopWindow> windows = appName2windows.get(appName);
            // Each app node takes the PID of its first window and has no title or bounds; for
            // example, two windows owned by "Finder" with PID 300 become one node "Finder"/300
            // with both windows as children.
            DesktopWindow first = windows.get(0);
            DesktopWindow appRootWindow = new DesktopWindow(appName, first.getPid(), null, null);
            
            root.getChildren().add(appRootWindow);
            appRootWindow.getChildren().addAll(windows);
        }
        
        return root;
    }

}
