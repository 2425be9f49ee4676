/*
 * JNA binding to CoreGraphics' window list call; the returned array follows the Copy rule, so the
 * caller owns and releases it.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.CoreFoundation;

public interface CoreGraphics extends Library {

    CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);

    public CoreFoundation.CFArrayRef CGWindowListCopyWindowInfo(int option, int relativeToWindow);

    public int CFDictionaryGetCount(CoreFoundation.CFDictionaryRef dict);
    public void CFRelease(CoreFoundation.CFDictionaryRef dict);

}
