/*
 * Linux backend over Xlib through JNA, where each public call installs an error handler that
 * swallows X errors, opens its own display connection and closes it before returning. The
 * foreground window starts from the input focus and moves up through XQueryTree parents to a
 * top-level window. The tree is a depth-first XQueryTree walk from the default root window. Both
 * paths build DesktopWindow values through toDesktopWindow, which fills handle, title, bounds, PID
 * and process name and leaves a field unset when its lookup fails.
 */
package de.dfki.sds.windsor.linux;

import com.sun.jna.Native;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.dfki.sds.windsor.DesktopWindow;
import de.dfki.sds.windsor.WindsorApi;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WindsorLinux implements WindsorApi {
    
    public static WindsorLinux instance() {
        if(instance == null) {
            instance = new WindsorLinux();
        }
        return instance;
    }
    
    /**
     * When true, toDesktopWindow adds a URI derived from the SHA-1 of the window title.
     */
    private boolean generateURIs = false;
    
    private static WindsorLinux instance;
    
    /** Held in a field, as JNA frees the native callback of a collected handler. */
    private static final X11.XErrorHandler IGNORE_ERRORS = new X11.XErrorHandler() {
        @Override
        public int apply(X11.Display dpy, X11.XErrorEvent ev) {
            // ignore error! when e.g. we cannot access the title/pid of the window
            return 0;
        }
    };
    
    /**
     * XOpenDisplay(null) connects to the display named by the DISPLAY environment variable; a null
     * result becomes an exception whose message carries that value, so callers never receive a
     * null display.
     */
    private static X11.Display openDisplay(X11 x11) {
        X11.Display display = x11.XOpenDisplay(null);
        if(display == null) {
            throw new IllegalStateException("cannot open X display " + System.getenv("DISPLAY"));
        }
        return display;
    }
    
    public interface X11Extended extends X11 {       
        /**
         * Binds libX11 to this extended interface so XGetInputFocus can be called alongside the
         * inherited X11 functions.
         */
        X11Extended INSTANCE = Native.load(
                "X11", X11Extended.class);
        void XGetInputFocus(Display display, WindowByReference windowReturn, IntByReference revertToReturn);
    }

    @Override
    public DesktopWindow getForegroundWindow() {
        X11Extended x11 = X11Extended.INSTANCE;
        // the focus can be PointerRoot or None, which are no windows to read from
        x11.XSetErrorHandler(IGNORE_ERRORS);
        X11.Display display = openDisplay(x11);
        X11.WindowByReference current_ref = new X11.WindowByReference();
        IntByReference revert_to_return = new IntByReference();
        x11.XGetInputFocus(display, current_ref, revert_to_return);
        X11.Window current = current_ref.getValue();
        if(current == null) { // JNA hands None out as null
            current = new X11.Window(0);
        }
        // The focus can sit on a child of the top-level window (AWT's and GTK's focus proxies do):
        // walk up to the window the window manager marks with WM_STATE, else to the root's child.
        X.Display xDisplay = new X.Display(display);
        X11.WindowByReference rootRef = new X11.WindowByReference();
        X11.WindowByReference parentRef = new X11.WindowByReference();
        PointerByReference childrenRef = new PointerByReference();
        IntByReference childCountRef = new IntByReference();
        // The managed check runs first, so a focus window that already qualifies is returned
        // without a query; a failing XQueryTree, such as on window 0 after a None focus, also ends
        // the walk.
        while(!new X.Window(xDisplay, current).isManaged()
                && x11.XQueryTree(display, current, rootRef, parentRef, childrenRef, childCountRef) != 0) {
            // The child list is not used here, but Xlib allocates it on every query, so it is
            // freed on each pass.
            if(childrenRef.getValue() != null) {
                x11.XFree(childrenRef.getValue());
            }
            // Reaching the root's child stops the climb: with focus on a proxy P inside frame F
            // under root R, an unmanaged P moves to F, and if F is also unmanaged its parent
            // equals R, so F is returned.
            if(parentRef.getValue() == null || parentRef.getValue().equals(rootRef.getValue())) {
                break;
            }
            current = parentRef.getValue();
        }
        // The display must stay open while toDesktopWindow reads properties through it, so it is
        // closed only afterwards.
        DesktopWindow dw = toDesktopWindow(current, display);
        x11.XCloseDisplay(display);
        return dw;
    }

    @Override
    public BufferedImage capture(DesktopWindow window) {
        throw new RuntimeException("not implemented yet");
    }

    
    @Override
    public DesktopWindow getWindowTree() {
        X11 x11 = X11.INSTANCE;
        
        x11.XSetErrorHandler(IGNORE_ERRORS);
        
        X11.Display display = openDisplay(x11);
        
        X11.Window rootX11 = x11.XDefaultRootWindow(display);
        
        // The root node carries only its handle and gets no title, bounds or PID.
        DesktopWindow root = new DesktopWindow();
        root.setHandle(rootX11.longValue());
        
        recurse(x11, display, rootX11, root, 0);
        x11.XCloseDisplay(display);
        return root;
    }
    
    /**
     * Appends each child's node and descends into it before moving to the next sibling, giving a
     * depth-first pre-order tree with siblings in XQueryTree order.
     */
    private void recurse(X11 x11, X11.Display display, X11.Window parentX11, DesktopWindow parent, int depth) {
        
        X11.WindowByReference windowRef = new X11.WindowByReference();
        
        X11.WindowByReference parentRef = new X11.WindowByReference();
        
        PointerByReference childrenRef = new PointerByReference();
        IntByReference childCountRef = new IntByReference();
        
        x11.XQueryTree(display, parentX11, windowRef, parentRef, childrenRef, childCountRef);
        
        // A null child pointer means there are no children or the query failed, and either way the
        // node stays a leaf.
        if(childrenRef.getValue() == null) {
            return;
        }
        
        // The ids are copied into a Java array, so the native array can be freed afterwards.
        long[] ids;
        // X window ids are C unsigned longs, so the element width follows the native long size: 8
        // bytes on LP64 systems, 4 on 32-bit ones.
        if (Native.LONG_SIZE == 8) {
            ids = childrenRef.getValue().getLongArray(0, childCountRef.getValue());
        }
        else if (Native.LONG_SIZE == 4) {
            int[] intIds = childrenRef.getValue().getIntArray(0, childCountRef.getValue());
            ids = new long[intIds.length];
            for (int i = 0; i < intIds.length; i++) {
                ids[i] = intIds[i];
            }
        }
        else {
            throw new IllegalStateException("Unexpected size for Native.LONG_SIZE" 
                + Native.LONG_SIZE);
        }
        x11.XFree(childrenRef.getValue());
        for(long id : ids) {
            // Id 0 is None and is not a real window.
            if(id == 0L) {
                continue;
            }
            X11.Window windowX11 = new X11.Window(id);
            DesktopWindow childWindow = toDesktopWindow(windowX11, display);
            
            parent.getChildren().add(childWindow);
            
            recurse(x11, display, windowX11, childWindow, depth + 1);
        }
    }

    private DesktopWindow toDesktopWindow(X11.Window windowX11, X11.Display display) {
        DesktopWindow desktopWindow = new DesktopWindow();
        
        de.dfki.sds.windsor.linux.X.Window w
            = new X.Window(new de.dfki.sds.windsor.linux.X.Display(display), windowX11);
        // The handle is set before any lookup that can fail, so every node keeps its id.
        desktopWindow.setHandle(w.getID());
        
        // X11Exception or an Error during the title lookup leaves the title and URI unset, but the
        // node is still returned.
        try {
            String title = w.getTitle();
            desktopWindow.setTitle(title);
            
            if(generateURIs && title != null) {
                MessageDigest crypt;
                crypt = MessageDigest.getInstance("SHA-1");
                crypt.reset();
                crypt.update(title.getBytes("UTF-8"));
                // Signum 1 keeps the digest positive, and toString(16) drops leading zero digits,
                // so the hex string can be shorter than 40 characters.
                String hex = new BigInteger(1, crypt.digest()).toString(16);
                desktopWindow.setUri("urn:window:" + hex);
            }
        } catch (X.X11Exception | java.lang.Error e) {
            //ignored
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        
        // Bounds are read outside any try block, so a failure here propagates to the caller.
        desktopWindow.setRect(w.getBounds());
        
        // -1 marks an unknown PID; setPid runs only when the lookup succeeds.
        int pid = -1;
        try {
            pid = w.getPID();
            desktopWindow.setPid(pid);
        } catch (Exception e) {
            //ignored
        }
        if(pid != -1) {
            try {
                // ProcessHandle.of is empty once the process has exited, and command() is empty
                // when the OS does not report it; either get() throws, is caught, and leaves the
                // process name unset.
                String processName = ProcessHandle.of(pid).get()
                    .info().command().get();
                desktopWindow.setProcessName(processName);
            } catch (Exception e) {
                // ignored
            }
        }
        
        return desktopWindow;
    }


}
