/*
 * Wraps an object so that its string form is shortened for display. Arrays and collections are cut
 * to an element limit, marked with "...", and prefixed with their full size as "(#n) ". The
 * resulting text is then cut to a length limit and "[...]" is appended. The static of and maxTxt
 * methods wrap directly, while Bldr collects both limits before its of creates the wrapper.
 * MapContainer limits only the values of chosen keys. All shortening happens lazily in toString.
 */
package de.dfki.commons.util;

import de.dfki.commons.array.ArrayToStringStyle;
import de.dfki.commons.array.Easy;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Truncated
{

	public static final int DEFAULT_SIZE_LIMIT = 250;
	public static final int DEFAULT_ELT_LIMIT = 50;

	public static class Bldr
	{

		private int maxLenToDisplay = DEFAULT_SIZE_LIMIT;
		private int maxEltsToDisplay = DEFAULT_ELT_LIMIT;

		public Bldr maxElts( int maxEltsToDisplay )
		{
			this.maxEltsToDisplay = maxEltsToDisplay;
			
			if( maxEltsToDisplay == DEFAULT_SIZE_LIMIT )
				maxLenToDisplay = -1;
			
			return this;
		}

		public Bldr allElts()
		{
			this.maxEltsToDisplay = -1;
			return this;
		}

		public Bldr maxTxt( int maxLenToDisplay )
		{
			this.maxLenToDisplay = maxLenToDisplay;

			return this;
		}

		public Object of( Object o )
		{
			return Truncated.of( o, maxLenToDisplay, maxEltsToDisplay );
		}

		@Override
		public String toString()
		{
			// A builder has no display form, so printing it instead of the result of of throws.
			throw new IllegalStateException( "call of(Object) to create a valid Truncated" );
		}
	}

	public int getMaxLenToDisplay()
	{
		return maxLenToDisplay;
	}

	public int getMaxEltsToDisplay()
	{
		return maxEltsToDisplay;
	}

	private final Object obj;
	private final int maxLenToDisplay;
	private final int maxEltsToDisplay;

	public static Object of( Object obj )
	{
		return of( obj, DEFAULT_SIZE_LIMIT, DEFAULT_ELT_LIMIT );
	}

	public static Object of( Object obj, int maxLenToDisplay )
	{
		return of( obj, maxLenToDisplay, DEFAULT_ELT_LIMIT );
	}

	protected static Object of( Object obj, int maxLenToDisplay, int maxEltsToDisplay )
	{
		// Existing Truncated wrappers and Throwables are returned unchanged, so this never wraps a
		// Truncated twice and exceptions keep their own type.
		if( !( obj instanceof Truncated ) && !( obj instanceof Throwable ) )
			obj = new Truncated( obj, maxLenToDisplay, maxEltsToDisplay );
		return obj;
	}
	
	public static Bldr maxElts( int maxEltsToDisplay )
	{
		return new Bldr().maxElts( maxEltsToDisplay );
	}

	public static Bldr maxTxt( int maxLenToDisplay )
	{
		return new Bldr().maxTxt( maxLenToDisplay );
	}

	public static Bldr allElts()
	{
		return new Bldr().allElts();
	}

	public static Object maxTxt( Object obj, int maxLenToDisplay )
	{
		if( obj instanceof Truncated )
		{
			Truncated t = (Truncated) obj;
			// The existing wrapper itself becomes the wrapped object, so it first renders with its
			// own limits, and the new wrapper then cuts that text to the new length.
			obj = new Truncated( obj, maxLenToDisplay, t.getMaxEltsToDisplay() );
		}
		else
			obj = of( obj, maxLenToDisplay, DEFAULT_ELT_LIMIT );

		return obj;
	}

	private static class MapContainer
	{
		private final Map<String, ?> map;
		private final int maxLen;
		private final Collection<String> truncatedKeys;

		/**
		 * @param map:
		 * @param maxLen:
		 * @param trucatedKeys: keys whose values are truncated
		 */
		public MapContainer( Map<String, ?> map, int maxLen, String... trucatedKeys )
		{
			this.map = map;
			this.maxLen = maxLen;
			this.truncatedKeys = Easy.arrayListOrNull( trucatedKeys );
		}

		@Override
		public String toString()
		{
			Iterator<? extends Map.Entry<String, ?>> entryIt = map.entrySet().iterator();
			if( !entryIt.hasNext() )
				return "{}";
			StringBuilder sb = new StringBuilder();
			sb.append( '{' );
			for( ;;)
			{
				Map.Entry<String, ?> e = entryIt.next();
				String key = e.getKey();
				Object value = e.getValue();
				sb.append( key );
				sb.append( '=' );
				// Only values of listed keys are wrapped, using the default element limit; other
				// values print in full.
				if( truncatedKeys.contains( key ) )
					value = of( value, maxLen );

				// A map holding itself as a value prints "(this Map)" instead of recursing.
				sb.append( value == map ? "(this Map)" : value );
				if( !entryIt.hasNext() )
					return sb.append( '}' ).toString();
				sb.append( ',' ).append( ' ' );
			}
		}
	}

	protected Truncated( Object obj, int maxLenToDisplay, int maxEltsToDisplay )
	{
		this.obj = obj;
		this.maxLenToDisplay = maxLenToDisplay;
		this.maxEltsToDisplay = maxEltsToDisplay;
	}

	public static String truncate( String txt, int maxLenToDisplay )
	{
		if( txt == null )
			return null;

		// A non-positive limit keeps the text whole; for example, "abcdef" with limit 4 becomes
		// "abcd[...]".
		if( maxLenToDisplay > 0 && txt.length() > maxLenToDisplay )
			txt = txt.substring( 0, maxLenToDisplay ) + "[...]";

		return txt;
	}

	/**
	 * @param source:
	 * @param maxLen:
	 * @param truncKeys: keys whose values are truncated
	 * @return a thin map-container, that uses a truncated display on selectable entries
	 */
	public static Object byMapKeys( Map<String, String> source, int maxLen, String... truncKeys )
	{
		return new MapContainer( source, maxLen, truncKeys );
	}

	@Override
	public String toString()
	{
		String s = null;
		Object target = obj;

		boolean isContainer = false;
		int arrLen = 0;
		int prefixLength = 0;

		int maxEltToProcess = maxEltsToDisplay;

		if( maxLenToDisplay > 0 )
		{
			// The element cap also follows from the length limit, at about one element per three
			// characters. A length of 250 gives 84, so the default element limit of 50 wins, while
			// a negative element limit uses 84 alone.
			int autoLimit = maxLenToDisplay / 3 + 1;

			maxEltToProcess = maxEltsToDisplay < 0 ? autoLimit : Math.min( maxEltsToDisplay, autoLimit );
		}

		if( target != null && target.getClass().isArray() )
		{
			arrLen = Array.getLength( target );
			isContainer = true;
			// Reduction needs a positive cap, so with no length limit and a non-positive element
			// limit every element is kept. For example, 100 elements with cap 50 become 50
			// elements plus "..." as the 51st.
			if( arrLen > maxEltToProcess && maxEltToProcess > 0 )
			{
				Object[] reduced = new Object[maxEltToProcess + 1];
				for( int i=0; i<maxEltToProcess; i++ )
					reduced[i] = Array.get( target, i );
				reduced[maxEltToProcess] = "...";
				target = reduced;
			}
		} 
		else if( target instanceof Collection )
		{
			Collection<?> coll = ( (Collection<?>) target );
			arrLen = coll.size();
			isContainer = true;
			if( arrLen > maxEltToProcess && maxEltToProcess > 0 )
			{
				Iterator<?> iterator = coll.iterator();
				Collection<Object> reduced = new ArrayList<Object>();
				for( int i=0; i<maxEltToProcess; i++ )
					reduced.add( iterator.next() );
				reduced.add( "..." );
				target = reduced;
			}
		}

		if( isContainer )
		{
			s = new ToStringBuilder( target, ArrayToStringStyle.STYLE ).append( target ).toString();
			// The prefix shows the original count, such as "(#100) ", and its 7 characters are
			// added to the length limit below so the prefix does not eat into the shown content.
			String prefix = "(#" + arrLen + ") ";
			prefixLength = prefix.length();
			s = prefix + s;
		}
		else
			s = String.valueOf( target );

		// a non-positive length means no limit
		return truncate( s, maxLenToDisplay > 0 ? prefixLength + maxLenToDisplay : maxLenToDisplay );
	}

}
