/*
 * JNA binding to AppKit's process functions, which write the front process serial number and its
 * PID through by-reference arguments.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public interface AppKit extends Library {

    AppKit INSTANCE = Native.load("AppKit", AppKit.class);
    
    int GetFrontProcess(LongByReference psn);
    int GetProcessPID(LongByReference psn, IntByReference pid);

}
