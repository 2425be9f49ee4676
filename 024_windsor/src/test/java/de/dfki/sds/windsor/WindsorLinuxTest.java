/*
 * Drives Windsor on a real X display. Tests run in @Order sequence because the first needs no
 * window manager, while openDesktop starts openbox and creates two windows once and later tests
 * reuse them. The windows are made with raw X11 calls and given WM_NAME, optionally _NET_WM_NAME,
 * and _NET_WM_PID with this JVM's pid, so what Windsor reports can be compared with known values.
 * Some tests start separate JVMs with this process's command and classpath.
 */
package de.dfki.sds.windsor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;

import de.dfki.sds.windsor.mac.WindsorMac;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs on an X display (xvfb-run -a); the first test runs without a window manager, then openbox
 * is started. The test opens plain X windows that carry this JVM's pid.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WindsorLinuxTest {

    private static final X11 x11 = X11.INSTANCE;
    /**
     * Has a character outside Latin-1, so it checks UTF-8 decoding of _NET_WM_NAME.
     */
    private static final String UTF8_TITLE = "Fenster \u2713 windsor";
    /**
     * Fits Latin-1, for the window that has only WM_NAME.
     */
    private static final String LATIN1_TITLE = "Fen\u00eatre windsor";
    private static final Rectangle RECT = new Rectangle(300, 200, 320, 180);

    /**
     * Minimal JNA binding to libX11 for XSetInputFocus.
     */
    interface Focus extends Library {
        Focus INSTANCE = Native.load("X11", Focus.class);
        int XSetInputFocus(X11.Display display, X11.Window focus, int revertTo, NativeLong time);
    }

    private static Process openbox;
    private static X11.Display display;
    private static X11.Window window;
    private static X11.Window latin1Window;

    @BeforeAll
    static void openDisplay() {
        assertNotNull(System.getenv("DISPLAY"), "needs an X display: run under xvfb-run -a");
        // A null name makes XOpenDisplay use DISPLAY.
        display = x11.XOpenDisplay(null);
    }

    /** Starts openbox (it exits by itself when another window manager runs) and opens the windows. */
    private static void openDesktop() throws Exception {
        // Several tests call this; only the first starts openbox and creates the windows.
        if(openbox != null) {
            return;
        }
        openbox = new ProcessBuilder("openbox").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Gives openbox a second to take over before the windows are mapped.
        Thread.sleep(1000);
        latin1Window = openWindow(new Rectangle(40, 40, 120, 80), LATIN1_TITLE, null);
        // Mapped last; tests then wait for this window as the foreground window.
        window = openWindow(RECT, "windsor", UTF8_TITLE);
    }

    @AfterAll
    static void closeDesktop() throws Exception {
        // Windows exist only if openDesktop ran.
        if(openbox != null) {
            x11.XDestroyWindow(display, window);
            x11.XDestroyWindow(display, latin1Window);
            openbox.destroy();
            openbox.waitFor();
        }
        x11.XCloseDisplay(display);
    }

    /** A managed top-level window at rect (static gravity: the client itself sits there). */
    private static X11.Window openWindow(Rectangle rect, String wmName, String netWmName) {
        X11.Window root = x11.XDefaultRootWindow(display);
        X11.Window w = x11.XCreateSimpleWindow(display, root, rect.x, rect.y, rect.width, rect.height, 0, 0, 0xffffff);
        X11.XSizeHints hints = new X11.XSizeHints();
        hints.flags = new NativeLong(1 | 2 | (1 << 9)); // USPosition | USSize | PWinGravity
        hints.x = rect.x;
        hints.y = rect.y;
        hints.width = rect.width;
        hints.height = rect.height;
        hints.win_gravity = 10; // StaticGravity
        x11.XSetWMProperties(display, w, null, null, null, 0, hints, null, null);
        // For the UTF-8 window WM_NAME is just "windsor", so the reported title must come from
        // _NET_WM_NAME.
        byte[] latin1 = wmName.getBytes(StandardCharsets.ISO_8859_1);
        setProperty(w, "WM_NAME", X11.XA_STRING, 8, latin1, latin1.length);
        if(netWmName != null) {
            byte[] utf8 = netWmName.getBytes(StandardCharsets.UTF_8);
            setProperty(w, "_NET_WM_NAME", x11.XInternAtom(display, "UTF8_STRING", false), 8, utf8, utf8.length);
        }
        // Format 32 items are C longs, so the pid is written as one native long.
        Memory pid = new Memory(NativeLong.SIZE);
        pid.setNativeLong(0, new NativeLong(ProcessHandle.current().pid()));
        setProperty(w, "_NET_WM_PID", X11.XA_CARDINAL, 32, pid.getByteArray(0, NativeLong.SIZE), 1);
        x11.XMapWindow(display, w);
        // Flushes all requests so the window exists on the server before returning.
        x11.XSync(display, false);
        return w;
    }

    private static void setProperty(X11.Window w, String name, X11.Atom type, int format, byte[] data, int items) {
        // The buffer holds the data plus one byte; items counts format units, not bytes, so the
        // pid passes 1.
        Memory m = new Memory(data.length + 1);
        m.write(0, data, 0, data.length);
        x11.XChangeProperty(display, w, x11.XInternAtom(display, name, false), type, format, 0, m, items);
    }

    private static DesktopWindow awaitForeground(String title) throws InterruptedException {
        DesktopWindow w = null;
        // Up to 100 polls at 50 ms; returns the last window seen even if the title never matched,
        // so the caller's assert shows it.
        for(int i = 0; i < 100 && (w == null || !title.equals(w.getTitle())); i++) {
            Thread.sleep(50);
            w = Windsor.getForegroundWindow();
        }
        return w;
    }

    private static void find(DesktopWindow node, String title, List<DesktopWindow> found) {
        if(title.equals(node.getTitle())) {
            found.add(node);
        }
        for(DesktopWindow child : node.getChildren()) {
            find(child, title, found);
        }
    }

    /** The shown Sider window whose left edge touches the right edge of target, or null. */
    private static DesktopWindow siderBeside(Rectangle target) {
        List<DesktopWindow> found = new ArrayList<>();
        find(Windsor.getWindowTree(), "Sider", found);
        for(DesktopWindow w : found) {
            Rectangle r = w.getRect();
            X11.XWindowAttributes attributes = new X11.XWindowAttributes();
            // Map state is read from X directly, since DesktopWindow carries no visibility.
            x11.XGetWindowAttributes(display, new X11.Window(w.getHandle()), attributes);
            // the frame (or its client window inside the decorations) starts at the right edge
            if(attributes.map_state == X11.IsViewable && Math.abs(r.x - (target.x + target.width)) <= 10
                    && Math.abs(r.y - target.y) <= 40) {
                return w;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void foregroundWithFocusOnPointerRootOrNoneDoesNotEndTheProcess() {
        // before any window manager: reading the focus "window" 0x1 raises BadWindow errors
        Focus.INSTANCE.XSetInputFocus(display, new X11.Window(1), 1, new NativeLong(0));
        x11.XSync(display, false);
        // Windsor must return a window with null fields rather than fail.
        DesktopWindow w = Windsor.getForegroundWindow();
        assertNull(w.getTitle());
        assertNull(w.getProcessName());
        Focus.INSTANCE.XSetInputFocus(display, null, 0, new NativeLong(0)); // None
        x11.XSync(display, false);
        assertNull(Windsor.getForegroundWindow().getTitle());
    }

    @Test
    @Order(2)
    void foregroundWindowHasTitleRectPidAndProcess() throws Exception {
        openDesktop();
        DesktopWindow w = awaitForeground(UTF8_TITLE);
        assertEquals(UTF8_TITLE, w.getTitle());
        // Exact equality relies on the static gravity set in openWindow.
        assertEquals(RECT, w.getRect());
        assertEquals(ProcessHandle.current().pid(), w.getPid());
        assertEquals(ProcessHandle.current().info().command().get(), w.getProcessName());
    }

    @Test
    @Order(6)
    void swingFrameAsForegroundWindow() throws Exception {
        JFrame frame = new JFrame("windsor swing");
        frame.setBounds(500, 300, 240, 160);
        frame.setVisible(true);
        try {
            DesktopWindow w = awaitForeground("windsor swing");
            assertEquals("windsor swing", w.getTitle());
            // The expected rect is the root pane's screen position and size, the client area
            // without frame.
            assertEquals(new Rectangle(frame.getRootPane().getLocationOnScreen(), frame.getRootPane().getSize()), w.getRect());
            assertEquals(ProcessHandle.current().pid(), w.getPid());
        } finally {
            frame.dispose();
        }
    }

    @Test
    @Order(3)
    void windsorMacMainPrintsTheWindowTree() throws Exception {
        openDesktop();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures stdout as UTF-8 so the non-ASCII title compares; restored in finally.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            WindsorMac.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String tree = out.toString(StandardCharsets.UTF_8);
        // Same format as DesktopWindow.toStringTree.
        assertTrue(tree.contains("\"" + UTF8_TITLE + "\" [300,200,320,180] pid=" + ProcessHandle.current().pid()), tree);
        // without _NET_WM_NAME the title comes from WM_NAME
        assertTrue(tree.contains("\"" + LATIN1_TITLE + "\" [40,40,120,80]"), tree);
    }

    @Test
    @Order(4)
    void attachingSidebarStaysDockedBesideTheFocusedWindow() throws Exception {
        openDesktop();
        // The sidebar runs in a child JVM; its output goes to target/sidebar.log.
        Process sidebar = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), "de.dfki.sds.windsor.trial.AttachingSidebarMinimal")
            .redirectErrorStream(true).redirectOutput(new File("target/sidebar.log")).start();
        try {
            Rectangle target = awaitForeground(UTF8_TITLE).getRect();
            DesktopWindow sider = null;
            // Up to 200 polls at 50 ms for the Sider window.
            for(int i = 0; i < 200 && sider == null; i++) {
                Thread.sleep(50);
                sider = siderBeside(target);
            }
            assertNotNull(sider, "no Sider frame beside " + target);
            // it neither takes the focus nor hides over a few seconds
            for(int i = 0; i < 40; i++) {
                Thread.sleep(50);
                assertEquals(UTF8_TITLE, Windsor.getForegroundWindow().getTitle(), "sample " + i);
                assertNotNull(siderBeside(target), "sample " + i);
            }
            // focused itself, it does not dock to itself
            Focus.INSTANCE.XSetInputFocus(display, new X11.Window(sider.getHandle()), 1, new NativeLong(0));
            x11.XSync(display, false);
            Thread.sleep(500);
            assertNotNull(siderBeside(target));
        } finally {
            sidebar.destroy();
        }
    }

    @Test
    @Order(5)
    void withoutDisplayTheTreeFailsWithAnException() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().get(),
            "-cp", System.getProperty("java.class.path"), WindsorMac.class.getName()).redirectErrorStream(true);
        // Without DISPLAY the child cannot connect and must exit with code 1 and that message.
        builder.environment().remove("DISPLAY");
        Process main = builder.start();
        String out = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, main.waitFor(), out);
        assertTrue(out.contains("cannot open X display"), out);
    }

}
