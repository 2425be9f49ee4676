package de.dfki.commons.util;

import de.dfki.commons.throwing.ThrowingConsumer;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy-loading implementation that can maintain a time-to-live, after which the value will be re-obtained.
 * 
 * Obtains the value lazily upon first call to {@link ThrowingLazy#get()}.
 * 
 * Uses a synchronized mechanism to ensure a single 
 * <pre>
 * obtain</pre> 
 * operation that returns the same result for all threads and functions calls.
 * In addition, an optional <pre>initialization</pre> is allowed, which will be 
 * triggered for every new instance obtained.
 * 
 * Implements functional interface {@link Callable} to enable functional programming (Supplier alternative)
 * 
 * If the value is {@link AutoCloseable}, a replaced or invalidated value is cleaned-up by invoking close.  
 * 
 * IMPORTANT:<br/> 
 * 1.) {@link ThrowingLazy#get()} throws the exceptions of the obtain and initialization functions; 
 * use {@link ThrowingLazy#getOrDefault(Object)} or {@link ThrowingLazy#getOrRuntimeException()} otherwise.<br/>
 * 2.) By default this lazy has no time-to-live, thereby values are cached until {@link ThrowingLazy#invalidate()} is called upon it.<br/>
 * Use {@link ThrowingLazy#expireAfter(long)} or {@link ThrowingLazy#expireAfter(Duration)} to apply TTL.<br/>
 * 3.) The initialization function is optional and is applied to every newly obtained non-null value. 
 * @param <T>: type of the Lazy 
 */ 
public class ThrowingLazy<T> implements Callable<T> 
{
    private static final Logger logger = LoggerFactory.getLogger( ThrowingLazy.class ); 
			 
    /**
     * Only exactly -1 disables expiry. With 0 a value expires once a millisecond has passed, and
     * any other negative ttl forces a re-obtain on every get.
     */
    public static final long TTL_DEFAULT = -1l; 
    
    private final Callable<T> obtainFn;
    private final ThrowingConsumer<T> initFn;
    private T value;
    private final long ttl;
    /**
     * The time of the last renewal in milliseconds. It is irrelevant while value is null, since
     * null alone triggers renewal.
     */
    private long time;

    /**
     * creates new lazy without initialization
     * @param obtainFn supplier of the value
     */
    public ThrowingLazy(Callable<T> obtainFn)
    {
    	this(obtainFn, null);
    }
    
    /**
     * creates new lazy with 1 initialization function
     * @param obtainFn supplier of the value
     * @param initFn initialization of each newly obtained value
     */
    public ThrowingLazy(Callable<T> obtainFn, ThrowingConsumer<T> initFn)
    {
    	this(obtainFn, initFn, TTL_DEFAULT);
    }
    
    /**
     * creates new lazy with 1 initialization function and ttl given directly in milliseconds
     * @param obtainFn supplier of the value
     * @param initFn initialization of each newly obtained value
     * @param ttl time-to-live in milliseconds
     */
    protected ThrowingLazy(Callable<T> obtainFn, ThrowingConsumer<T> initFn, long ttl)
    {
        Objects.requireNonNull(obtainFn, "get function must not be null");
        this.obtainFn = obtainFn;
        this.initFn = initFn;
        this.ttl = ttl;
    }   
    

    public ThrowingLazy<T> expireAfter(Duration duration)
    {
    	return expireAfter( duration.toMillis() );
    }

    public ThrowingLazy<T> expireAfter(long millis)
    {
    	// Returns a new lazy that shares both functions. This instance and its cached value stay
    	// unchanged.
    	return new ThrowingLazy<T>( obtainFn, initFn, millis );
    }
    
    public long getTtl()
    {
    	return ttl;
    }
    
    /**
     * Initializes or gets the existing value 
     * @return value of type T
     * @throws Exception 
     */
    public synchronized T get() throws Exception
    {
        //cache is expired?
    	boolean isExpired = ttl != TTL_DEFAULT
    			&& ( (System.currentTimeMillis()-time) > ttl );

    	// A null value always triggers a renewal, so an obtainFn that returns null is called on
    	// every get.
    	if( value == null || isExpired ) 
        {
            renewValue();
        }

        return value;
    }
    

    @Override
	public T call() throws Exception 
	{
		return get();
	}

    
    public T getOrDefault(T defaultVal) 
    {
    	// A null result also falls back to the default.
    	T v = defaultVal;
    	try
		{
			T obtained = get();
			if( obtained != null ) v = obtained;
		}
		catch(Exception e)
		{
			v = defaultVal;
		}
		return v;    	
    }
    
    public T getOrRuntimeException() 
    {
    	try
		{
			return get();
		}
		catch(Exception e)
		{
			throw new RuntimeException( "Could not get value: ", e);
		}    	
    }
    
    /**
     * A failing close is logged and not rethrown. The value is cleared either way.
     */
    protected synchronized void cleanupCurrentValue() 
    {
		// try to close (in case object is AutoCloseable)
		if (value != null && value instanceof AutoCloseable)
			try
			{
				((AutoCloseable) value).close();
			}
			catch (Exception e)
			{
				value = null;
				logger.warn("Could not close lazy: ", e);
			}

		value = null;
    }
    
    protected synchronized void renewValue() throws Exception
    {
    	// Obtaining comes first, so if obtainFn or initFn throws, the current value stays cached
    	// and is not closed.
    	T newvalue = obtainFn.call(); 
        // in case of identical object don't close it
        boolean sameObtainedObjectAsBefore = (newvalue == value);
        // The time is captured before initFn runs, so time spent in initialization counts toward
        // the TTL.
        long currentTime = System.currentTimeMillis();
        
        if( initFn != null && newvalue != null ) 
        {
    		try
    		{
    			initFn.apply( newvalue ); 
    		}
    		catch(Exception e)
    		{
    			if( !sameObtainedObjectAsBefore && newvalue instanceof AutoCloseable )
    			{
    				try
    				{
    					((AutoCloseable) newvalue).close();
    				}
    				catch(Exception closeEx)
    				{
    					e.addSuppressed( closeEx );
    				}
    			}
    			throw e;
    		}
        }

        if( !sameObtainedObjectAsBefore )
        {
            cleanupCurrentValue();
        }
        time = currentTime;
        value = newvalue;
    }

    
    public void invalidate()
    {
    	// Closes and clears the value, so the next get obtains a new one.
    	cleanupCurrentValue();
    }
}
