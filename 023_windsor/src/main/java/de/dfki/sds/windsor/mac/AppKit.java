/*
 * Declares a JNA binding to AppKit's GetFrontProcess and GetProcessPID, which are called in
 * sequence to find the frontmost process's pid.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public interface AppKit extends Library {

	AppKit INSTANCE = Native.load("AppKit", AppKit.class);
	
	public int GetFrontProcess(LongByReference processSN);
	public int GetProcessPID(LongByReference psn, IntByReference pid);
	
}
