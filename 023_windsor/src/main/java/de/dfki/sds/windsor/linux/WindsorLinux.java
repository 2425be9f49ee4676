/*
 * Reads X11 window information through JNA into DesktopWindow objects: either the window holding
 * input focus, or the full window hierarchy under the default root. Each public query opens its
 * own display connection, builds its nodes through toDesktopWindow, and closes the connection
 * before returning. getWindowTree walks the hierarchy depth-first via recurse, which queries each
 * window's children and attaches them to the matching DesktopWindow. One shared object is handed
 * out by instance(), and capture throws for every window.
 */
package de.dfki.sds.windsor.linux;

import com.sun.jna.Native;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.dfki.sds.windsor.DesktopWindow;
import de.dfki.sds.windsor.WindsorApi;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WindsorLinux implements WindsorApi{

	/**
	 * Lazily creates the shared instance on the first call and returns that same object on every
	 * later call.
	 */
	public static WindsorLinux instance(){
		if(instance == null)
			instance = new WindsorLinux();
		return instance;
	}
	
	private boolean generateURIs = false;
	private static WindsorLinux instance;
	/**
	 * Held in a static field so the JNA callback object stays reachable for as long as Xlib may
	 * call it after XSetErrorHandler.
	 */
	private static X11.XErrorHandler errorHandler;
	
	/**
	 * Extends the JNA X11 binding with XGetInputFocus, loaded from the same X11 library.
	 */
	public interface X11Extended extends X11{
		X11Extended INSTANCE = (X11Extended)Native.load("X11", X11Extended.class);
		//Function XGetInputFocus
		void XGetInputFocus(Display display, WindowByReference w, IntByReference revert_to_return);
	}
	
	@Override
	public DesktopWindow getForegroundWindow() {
		
		
		X11Extended x11 = X11Extended.INSTANCE;
		X11.Display display = x11.XOpenDisplay(null);
		X11.WindowByReference current_ref = new X11.WindowByReference();
		IntByReference revert_to_return = new IntByReference();
		// Fills current_ref with the focused window. The window is converted before XCloseDisplay
		// because toDesktopWindow reads the title and attributes over this display. Id 0 is
		// passed, so the returned window's handle is 0 rather than the focused window's id.
		x11.XGetInputFocus(display, current_ref, revert_to_return);
		X11.Window current = current_ref.getValue();
		DesktopWindow dw = toDesktopWindow(0, current, display);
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
		// The handler returns 0 for every error and replaces Xlib's default handler, which exits
		// the process, so an X error raised during the walk does not end the program.
		x11.XSetErrorHandler(errorHandler = new X11.XErrorHandler() {
			@Override
			public int apply(X11.Display display, X11.XErrorEvent errorEvent) {
				return 0;
			}});
		//when is this null?
		X11.Display display = x11.XOpenDisplay(null);
		X11.Window rootX11 = x11.XDefaultRootWindow(display);
		DesktopWindow root = new DesktopWindow();
		root.setHandle(rootX11.longValue());
		recurse(x11, display, rootX11, root, 0);
		x11.XCloseDisplay(display);
		return root;
	}
	
	private void recurse(X11 x11, X11.Display display, X11.Window parentX11, DesktopWindow parent, int depth){
		X11.WindowByReference windowRef = new X11.WindowByReference();
		X11.WindowByReference parentRef = new X11.WindowByReference();
				
		PointerByReference childrenRef = new PointerByReference();
		IntByReference childCountRef = new IntByReference();
		x11.XQueryTree(display, parentX11, windowRef, parentRef, childrenRef, childCountRef);
		// A window without a child list ends this branch of the recursion.
		if(childrenRef.getValue() == null) return;
		long[] ids;
		// XQueryTree returns window ids as C longs, whose width follows the platform: with 8 bytes
		// they are read directly, and with 4 bytes they are read as ints and widened.
		if (Native.LONG_SIZE == 8) {
			ids = childrenRef.getValue().getLongArray(0, childCountRef.getValue());
		}
		else if (Native.LONG_SIZE == 4) {
			int[] intIds = childrenRef.getValue().getIntArray(0, childCountRef.getValue());
			ids = new long[intIds.length];
			for (int i = 0 ; i < intIds.length ; i++) {
				ids[i] = intIds[i];
			}
		}
		else {
			throw new IllegalStateException("Unexpected size for Native.LONG_SIZE" + Native.LONG_SIZE);			
		}

		// The native list is freed once it has been copied into ids, and it must not be read after
		// this call.
		x11.XFree(childrenRef.getValue());
		for(long id : ids){
			// Zero ids are skipped, so none of them becomes a child node.
			if(id == 0) continue;
			X11.Window windowX11 = new X11.Window(id);
			DesktopWindow childWindow = toDesktopWindow(id, windowX11, display);
			
			parent.getChildren().add(childWindow);
			// The walk is depth-first: each child's subtree is complete before its next sibling is
			// visited.
			recurse(x11, display, windowX11, childWindow, depth + 1);
		}
	}
	
	/**
	 * Builds one node with the given handle, title, optional URI and geometry. Failures while
	 * reading the title are contained, so the geometry is still read.
	 */
	private DesktopWindow toDesktopWindow(long id, X11.Window windowX11, X11.Display display){
		DesktopWindow desktopWindow = new DesktopWindow();
		desktopWindow.setHandle(id);
		
		X.Window w = new X.Window(new X.Display(display), windowX11);
		try {
			String title = w.getTitle();
			desktopWindow.setTitle(title);
			
			// When generateURIs is on, the URI is urn:window: followed by the SHA-1 of the UTF-8
			// title in hex. BigInteger drops leading zeros, so a digest starting with 0x0a yields
			// hex starting with a.
			if(generateURIs && title != null) {
				MessageDigest crypt;
				crypt = MessageDigest.getInstance("SHA-1");
				crypt.reset();
				crypt.update(title.getBytes("UTF-8"));
				String hex = new BigInteger(1, crypt.digest()).toString(16);
				
				desktopWindow.setUri("urn:window:" + hex);
			}
			
		} catch (X.X11Exception | Error e) {
			//pass
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		
		X11 x11 = X11.INSTANCE;
		X11.XWindowAttributes xwa = new X11.XWindowAttributes();
		// XGetWindowAttributes reports x and y relative to the parent window, so nested windows
		// carry positions relative to their parent, not the screen.
		x11.XGetWindowAttributes(display, windowX11, xwa);
		Rectangle rect = new Rectangle(xwa.x, xwa.y, xwa.width, xwa.height);
		
		desktopWindow.setRect(rect);
		return desktopWindow;
	}

}
