/*
 * Prints the pid of the front macOS process, then lists window info for windows owned by Firefox
 * or Eclipse. It first resolves the front process serial number and its pid through the nested
 * AppKit binding. It then asks the nested CoreGraphics binding for the window info array and reads
 * each entry as a dictionary keyed by CFString names. Each matching window is printed as one line
 * with its number, owner, pid, layer, bounds and name.
 */
package de.dfki.sds.windsor.mac.experiments;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.awt.Rectangle;

public class MacExperiments {

	public static void main(String[] args) throws Exception{
		LongByReference psn = new LongByReference();
		IntByReference pid = new IntByReference();
		
		AppKit.INSTANCE.GetFrontProcess(psn);
		// GetProcessPID reads the serial number filled in by GetFrontProcess, so the two calls
		// must stay in this order.
		AppKit.INSTANCE.GetProcessPID(psn, pid);
		
		System.out.println("Front process pid: " + pid.getValue());
		
		// These CFStrings are the dictionary keys for each window entry; the last four look up
		// fields inside the bounds dictionary.
		CoreFoundation.CFStringRef kCGWindowNumber      = CoreFoundation.CFStringRef.createCFString("kCGWindowNumber");
		CoreFoundation.CFStringRef kCGWindowOwnerPID      = CoreFoundation.CFStringRef.createCFString("kCGWindowOwnerPID");
		CoreFoundation.CFStringRef kCGWindowLayer      = CoreFoundation.CFStringRef.createCFString("kCGWindowLayer");
		CoreFoundation.CFStringRef kCGWindowName        = CoreFoundation.CFStringRef.createCFString("kCGWindowName");
		CoreFoundation.CFStringRef kCGWindowOwnerName   = CoreFoundation.CFStringRef.createCFString("kCGWindowOwnerName");
		CoreFoundation.CFStringRef kCGWindowBounds   = CoreFoundation.CFStringRef.createCFString("kCGWindowBounds");
		CoreFoundation.CFStringRef X = CoreFoundation.CFStringRef.createCFString("X");
		CoreFoundation.CFStringRef Y = CoreFoundation.CFStringRef.createCFString("Y");
		CoreFoundation.CFStringRef WIDTH = CoreFoundation.CFStringRef.createCFString("Width");
		CoreFoundation.CFStringRef HEIGHT = CoreFoundation.CFStringRef.createCFString("Height");
	
		// Each array element is a dictionary describing one window, and the loop walks them in
		// array order.
		CoreFoundation.CFArrayRef windowInfo = CoreGraphics.INSTANCE.CGWindowListCopyWindowInfo(17, 0);
		int numWindows = windowInfo.getCount();
		for(int i = 0 ; i < numWindows ; i++){
			Pointer result = windowInfo.getValueAtIndex(i);
			CoreFoundation.CFDictionaryRef windowRef = new CoreFoundation.CFDictionaryRef(result);
			
			result = windowRef.getValue(kCGWindowNumber);
			CoreFoundation.CFNumberRef windowNumberRef = new CoreFoundation.CFNumberRef(result);
			long windowNumber = windowNumberRef == null ? -1 : windowNumberRef.longValue();
			
			result = windowRef.getValue(kCGWindowOwnerPID);
			CoreFoundation.CFNumberRef windowOwnerPID = new CoreFoundation.CFNumberRef(result);
			
			result = windowRef.getValue(kCGWindowName);
			// A missing name or owner name becomes an empty string. An empty owner name fails the
			// filter below, so that window is skipped.
			String windowName = result == null ? "" : new CoreFoundation.CFStringRef(result).stringValue();
			
			result = windowRef.getValue(kCGWindowOwnerName);
			String windowOwnerName = result == null ? "" : new CoreFoundation.CFStringRef(result).stringValue();
			
			// Only windows whose owner name equals Firefox or Eclipse, ignoring case, get past
			// this check.
			if(!"Firefox".equalsIgnoreCase(windowOwnerName) && !"Eclipse".equalsIgnoreCase(windowOwnerName))
				continue;
			
			result = windowRef.getValue(kCGWindowBounds);
			Rectangle rect = null;
			// Bounds arrive as a nested dictionary holding X, Y, Width and Height numbers, each
			// read as an int. A missing bounds entry prints rect as null.
			CoreFoundation.CFDictionaryRef dict = result == null ? null : new CoreFoundation.CFDictionaryRef(result);
			if(dict != null) {
				int x = new CoreFoundation.CFNumberRef(dict.getValue(X)).intValue();
				int y = new CoreFoundation.CFNumberRef(dict.getValue(Y)).intValue();
				int width = new CoreFoundation.CFNumberRef(dict.getValue(WIDTH)).intValue();
				int height = new CoreFoundation.CFNumberRef(dict.getValue(HEIGHT)).intValue();
				rect = new Rectangle(x, y, width, height);
			}
			
			result = windowRef.getValue(kCGWindowLayer);
			// A missing layer entry prints as -1.
			int layer = result == null ? -1 : new CoreFoundation.CFNumberRef(result).intValue();
			
			System.out.println(windowNumber + " (" + windowOwnerName + ", pid=" + windowOwnerPID.longValue() + ", layer=" + layer + ", rect=" + rect + "): " + windowName );
			
		}
		
	}
	
	
	
	/**
	 * main resolves CoreGraphics and AppKit to these nested interfaces, which repeat the bindings
	 * of the same names in package de.dfki.sds.windsor.mac.
	 */
	public interface CoreGraphics extends Library{

		CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);
		public CoreFoundation.CFArrayRef CGWindowListCopyWindowInfo(int option, int relativeToWindow);
		public int CFDictionaryGetCount(CoreFoundation.CFDictionaryRef dict) ;
		public void CFRelease(CoreFoundation.CFDictionaryRef ref);
		
	}
	
	public interface AppKit extends Library {

		AppKit INSTANCE = Native.load("AppKit", AppKit.class);
		
		public int GetFrontProcess(LongByReference processSN);
		public int GetProcessPID(LongByReference psn, IntByReference pid);
		
	}
	
	
	
}
