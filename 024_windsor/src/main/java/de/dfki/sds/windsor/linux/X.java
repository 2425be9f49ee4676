package de.dfki.sds.windsor.linux;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Thin object layer over JNA's X11 binding: a display connection and the windows read through it.
 */
public class X {

    public static class X11Exception extends Exception {
        private static final long serialVersionUID = 1L;

        public X11Exception(String message) {
            super(message);
        }
    }

    /**
     * Wraps an already opened display connection; opening and closing it stays with the caller.
     */
    public static class Display {

        private final X11.Display x11Display;

        public Display(X11.Display x11Display) {
            this.x11Display = x11Display;
        }

        X11.Atom getAtom(String name) {
            return X11.INSTANCE.XInternAtom(x11Display, name, false);
        }
    }

    public static class Window {

        private final Display display;
        private final X11.Window x11Window;

        public Window(Display display, X11.Window x11Window) {
            this.display = display;
            this.x11Window = x11Window;
        }

        public long getID() {
            return x11Window.longValue();
        }

        /**
         * The title from _NET_WM_NAME (UTF-8), else from WM_NAME (Latin-1); null if the window has
         * neither.
         */
        public String getTitle() throws X11Exception {
            byte[] name = getProperty(display.getAtom("UTF8_STRING"), "_NET_WM_NAME");
            if(name != null) {
                return new String(name, StandardCharsets.UTF_8);
            }
            name = getProperty(X11.XA_STRING, "WM_NAME");
            return name == null ? null : new String(name, StandardCharsets.ISO_8859_1);
        }

        /**
         * The process id from _NET_WM_PID.
         */
        public int getPID() throws X11Exception {
            byte[] pid = getProperty(X11.XA_CARDINAL, "_NET_WM_PID");
            if(pid == null || pid.length < NativeLong.SIZE) {
                throw new X11Exception("no _NET_WM_PID on window 0x" + Long.toHexString(getID()));
            }
            ByteBuffer buffer = ByteBuffer.wrap(pid).order(ByteOrder.nativeOrder());
            // format 32 items come as C longs
            return NativeLong.SIZE == 8 ? (int) buffer.getLong() : buffer.getInt();
        }

        /**
         * True if a window manager manages the window: it puts WM_STATE on each top-level window.
         */
        public boolean isManaged() {
            try {
                return getProperty(display.getAtom("WM_STATE"), "WM_STATE") != null;
            } catch(X11Exception e) {
                return false;
            }
        }

        /**
         * Position on the root window (absolute), and the window's own width and height.
         */
        public Rectangle getBounds() {
            X11 x11 = X11.INSTANCE;
            X11.WindowByReference rootRef = new X11.WindowByReference();
            IntByReference x = new IntByReference();
            IntByReference y = new IntByReference();
            IntByReference width = new IntByReference();
            IntByReference height = new IntByReference();
            IntByReference border = new IntByReference();
            IntByReference depth = new IntByReference();
            x11.XGetGeometry(display.x11Display, x11Window, rootRef, x, y, width, height, border, depth);
            if(rootRef.getValue() != null) {
                x11.XTranslateCoordinates(display.x11Display, x11Window, rootRef.getValue(), 0, 0,
                    x, y, new X11.WindowByReference());
            }
            return new Rectangle(x.getValue(), y.getValue(), width.getValue(), height.getValue());
        }

        /**
         * The raw bytes of a property of the given type, or null if the window lacks it.
         */
        private byte[] getProperty(X11.Atom type, String name) throws X11Exception {
            X11.AtomByReference actualType = new X11.AtomByReference();
            IntByReference actualFormat = new IntByReference();
            NativeLongByReference nItems = new NativeLongByReference();
            NativeLongByReference bytesAfter = new NativeLongByReference();
            PointerByReference prop = new PointerByReference();
            int status = X11.INSTANCE.XGetWindowProperty(display.x11Display, x11Window, display.getAtom(name),
                new NativeLong(0), new NativeLong(Integer.MAX_VALUE / 4), false, type,
                actualType, actualFormat, nItems, bytesAfter, prop);
            if(status != X11.Success) {
                throw new X11Exception("cannot read " + name + " of window 0x" + Long.toHexString(getID()));
            }
            Pointer p = prop.getValue();
            if(p == null) {
                return null;
            }
            try {
                if(actualType.getValue() == null || actualType.getValue().longValue() != type.longValue()) {
                    return null;
                }
                int format = actualFormat.getValue();
                // format 32 data is stored in C longs
                int itemSize = format == 32 ? NativeLong.SIZE : format / 8;
                return p.getByteArray(0, (int) nItems.getValue().longValue() * itemSize);
            } finally {
                X11.INSTANCE.XFree(p);
            }
        }
    }

}
