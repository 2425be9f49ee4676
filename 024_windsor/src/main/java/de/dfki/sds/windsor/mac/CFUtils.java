/*
 * Converts borrowed CoreFoundation values from window-info dictionaries into Java values: numbers,
 * strings and a Rectangle built from a bounds dictionary. A null pointer yields a fallback instead
 * of an exception: -1 for numbers, an empty string for strings and null for rectangles. One shared
 * instance owns the four CFString keys used for bounds lookups and releases them in finalize.
 */
package de.dfki.sds.windsor.mac;

import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;

import java.awt.Rectangle;

/**
 * The getters read values borrowed from a dictionary (CFDictionaryGetValue), so they release
 * nothing; the owner of the dictionary releases it.
 */
public class CFUtils {
    
    private static CFUtils instance;
    
    public static CFUtils instance() {
        if(instance == null) {
            instance = new CFUtils();
        }
        return instance;
    }
    
    /**
     * Created once per instance and reused for every bounds lookup instead of allocating a
     * CFString per call.
     */
    private CoreFoundation.CFStringRef DICT_X = CoreFoundation.CFStringRef.createCFString("X");
    private CoreFoundation.CFStringRef DICT_Y = CoreFoundation.CFStringRef.createCFString("Y");
    private CoreFoundation.CFStringRef DICT_WIDTH = CoreFoundation.CFStringRef.createCFString("Width");
    private CoreFoundation.CFStringRef DICT_HEIGHT = CoreFoundation.CFStringRef.createCFString("Height");
    
    @Override
    protected void finalize() throws Throwable {
        DICT_X.release();
        DICT_Y.release();
        DICT_WIDTH.release();
        DICT_HEIGHT.release();
        super.finalize();
    }

    private CFUtils() {
    }
    
    /**
     * The -1 fallback cannot be told apart from a stored value of -1.
     */
    public int getIntValue(Pointer ptr) {
        if(ptr == null) {
            return -1;
        }

        CoreFoundation.CFNumberRef cfNumberRef = new CoreFoundation.CFNumberRef(ptr);
        return cfNumberRef.intValue();
    }
    
    public long getLongValue(Pointer ptr) {
        if(ptr == null) {
            return -1;
        }

        CoreFoundation.CFNumberRef cfNumberRef = new CoreFoundation.CFNumberRef(ptr);
        return cfNumberRef.longValue();
    }
    
    /**
     * Callers such as WindsorMac get "" for a missing window name or owner name, so grouping by
     * owner name puts all unnamed windows under the same key.
     */
    public String getStringValue(Pointer ptr) {
        if(ptr == null) {
            return "";
        }
        CoreFoundation.CFStringRef cfStringRef = new CoreFoundation.CFStringRef(ptr);
        return cfStringRef.stringValue();
    }

    /**
     * Reads the four numeric entries of a bounds dictionary; for example X=10, Y=20, Width=800,
     * Height=600 gives Rectangle(10, 20, 800, 600).
     */
    public java.awt.Rectangle getRectValue(Pointer ptr) {
        if (ptr == null) {
            return null;
        }
        
        CoreFoundation.CFDictionaryRef dict = new CoreFoundation.CFDictionaryRef(ptr);
        
        int x = new CoreFoundation.CFNumberRef(dict.getValue(DICT_X)).intValue();
        int y = new CoreFoundation.CFNumberRef(dict.getValue(DICT_Y)).intValue();
        int width = new CoreFoundation.CFNumberRef(dict.getValue(DICT_WIDTH)).intValue();
        int height = new CoreFoundation.CFNumberRef(dict.getValue(DICT_HEIGHT)).intValue();
        
        return new Rectangle(x, y, width, height);
    }

}
