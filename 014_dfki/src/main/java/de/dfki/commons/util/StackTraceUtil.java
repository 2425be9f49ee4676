package de.dfki.commons.util;

import de.dfki.commons.array.Easy;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
public class StackTraceUtil
{
	/**
	 * Returns the stack trace of the current Thread as array
	 * @return elements
	 */
	public static StackTraceElement[] getCurrentThreadStackTrace()
	{
		// The array starts with the innermost frames, so the JDK's own frame and this method come
		// first.
		return Thread.currentThread().getStackTrace();
	}
	
	/**
	 * Returns the stack trace of the current Thread as String (similar to Exception.printStackTrace());
	 * @return stack trace as String
	 */
	public static String getCurrentThreadStackTraceToString()
	{
		return toString( getCurrentThreadStackTrace() );
	}
	
	/**
	 * Converts the given stack trace to a readable String similar (but not identical) to Exception.toString()
	 * @param trace
	 * @return stack trace as String
	 */
	public static String toString( StackTraceElement[] trace )
	{
		// Each element is followed by a line break; an empty trace gives an empty
		// string.
		String s = "";
		for( StackTraceElement traceElement : trace)
            s += "\tat " + traceElement + "\n";		
		return s;
	}
	
    /**
     * Get a stack trace as a string from the given exception, limited to a maximum number
     * of stack trace elements.
     * <p/>
     * Note that the trace is cut off at the first element that came from a reflective
     * invocation, once at least one element has been taken.
     *
     * @param skipFirstN how many stack trace elements to skip.
     * @param size How many stack trace elements to return (0: all, negative: all but that many).
     * @param exception   causing exception
     * 
     * @return trace section as block of lines separated by "\n"
     */
    public static String getStackTrace(int skipFirstN, int size, Throwable exception )
    {
        List<StackTraceElement> stackTraceElements = getStackTraceElements(skipFirstN, size, exception);
        StringBuffer trace = new StringBuffer();
        for ( StackTraceElement elt : stackTraceElements )
        {
            String te = elt.toString();
            trace.append("\tat " + te + "\n");
        }
        return trace.toString();
    }

    /**
     * Get a stack trace elements from the given throwable, limited to a maximum number
     * of stack trace elements.<br/>
     * <br/>
     * Note that the trace is cut off at the first element that came from a reflective
     * invocation, once at least one element has been taken.
     *
     * @param skipFirstN how many stack trace elements to skip.
     * @param size How many stack trace elements to return (0: all, negative: all but that many).
     * @param throwable   causing exception
     * 
     * @return stack trace elements as List
     */
    public static List<StackTraceElement> getStackTraceElements(int skipFirstN, int size, Throwable throwable)
    {
        List<StackTraceElement> elements = new ArrayList<>();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        
		// A negative size counts back from the end of the trace. With length 10, skip 2 and size
		// -3, this gives 5, which is indices 2..6.
		if (size < 0)
        	size = stackTrace.length +  size - skipFirstN;
        
		// Zero means everything after the skipped part. With length 10 and skip 2, this gives 8.
		else if (size == 0)
            size = stackTrace.length - skipFirstN;

        // Clamped to the trace length, so an oversized size cannot index past the end. If
        // skipFirstN is at least the length, the loop never runs and the list is empty.
        int endIndex = Math.min(stackTrace.length, skipFirstN + size) - 1;
        int eltsWritten = 0;
        for ( int i=skipFirstN; i<=endIndex; i++ ) {
            StackTraceElement te = stackTrace[i];
            // A reflective frame at the start position is still taken. Only a later one ends the
            // collection.
            if ( te.getClassName().startsWith("sun.reflect") && eltsWritten > 0 )
                break;
            elements.add(te);
            eltsWritten+=1;
        }
        return elements;
    }

    /**
     * Get a stack trace as a string from the current throwable, skipping the first two elements.
     *
     * @param size How many stack trace elements to return.
     * @see #getStackTrace(int, int, Throwable)
     * 
     * @return trace section as block of lines separated by "\n"
     */
    public static String getStackTrace(int size) {
        // The Throwable is created here, so its element 0 is this method. Skipping two also drops
        // the direct caller's frame.
        return getStackTrace(2,size,new Throwable());
    }

    /**
     * Gets the name of the calling method or null if not available.
     *
     * @return the method name
     */
    public static String getMethodName()
    {
    	// Element 0 is this method and element 1 is whoever called it.
    	List<StackTraceElement> elements = getStackTraceElements( 1, 1, new Throwable() );
    	// The list is empty when the VM leaves out frames and the trace is too short.
    	if( Easy.isEmpty( elements ) ) return null;
    	return elements.get( 0 ).getMethodName();
    }
    
    /**
     * Gets the name of the method that called the method that called this method or null if not available.
     *
     * @return the method name
     */
    public static String getCallerMethodName()
    {
    	// Element 2 is the caller of this method's caller.
    	List<StackTraceElement> elements = getStackTraceElements( 2, 1, new Throwable() );
    	if( Easy.isEmpty( elements ) ) return null;
    	return elements.get( 0 ).getMethodName();
    }
}
