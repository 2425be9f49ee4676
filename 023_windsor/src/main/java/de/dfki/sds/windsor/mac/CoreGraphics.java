/*
 * Declares a JNA binding to CoreGraphics for copying the window info list, counting a dictionary's
 * entries and releasing a dictionary reference.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.CoreFoundation;

public interface CoreGraphics extends Library{

	CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);
	public CoreFoundation.CFArrayRef CGWindowListCopyWindowInfo(int option, int relativeToWindow);
	public int CFDictionaryGetCount(CoreFoundation.CFDictionaryRef dict) ;
	public void CFRelease(CoreFoundation.CFDictionaryRef ref);
	
}
