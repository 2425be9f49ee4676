package de.dfki.commons.util;

import de.dfki.commons.string.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * usage:<br>
 * <br>
 * Stats&lt;Integer&gt; st = new Stats&lt;&gt;("{min} ≤ {mean} ≤ {max}");<br>
 * st.<b>put</b>(1);<br>
 * st.<b>put</b>(5);<br>
 * st.<b>put</b>(3);<br>
 * System.out.println(st);<br>
 * 
 * // easy output for durations:<br>
 * Stats.Durations st = new Stats.Durations("{min} ≤ {mean} ≤ {max}");<br>
 * st.<b>put</b>(123456L);<br>
 * st.<b>put</b>(654321L);<br>
 * System.out.println(st);<br>
 * 
 * // for arbitrary amounts (numbers in thousands or millions):<br>
 * Stats.Amounts st = new Stats.Amounts("{min} ≤ {mean} ≤ {max}");<br>
 * st.<b>put</b>(123456);<br>
 * st.<b>put</b>(654321);<br>
 * System.out.println(st);<br>
 * <br>
 * Stats&lt;Double&gt; stat = new Stats&lt;&gt;();<br>
		stat.setFormatString("{min} ≤ {mean} ≤ {max}");<br>
		stat.<b>put</b>(1.234567);<br>
		System.out.println(stat);<br>
		stat.<b>put</b>(2.222222);<br>
		System.out.println(stat);<br>		
		stat.<b>format</b>("{min} ≤ {avg} ≤ {max} ({count} Values)");<br><br>

Available fields:
<ul> 
<li/>{min}
<li/>{mean}
<li/>{avg}
<li/>{max}
<li/>{count}
</ul>
 */
public class Stats<T extends Number>
{
	/**
	 * Kept sorted ascending after every put, so min, max and mean are plain index lookups.
	 */
	private List<T> values = new ArrayList<>();
	/**
	 * This is a running total for avg(), so the list is never summed again.
	 */
	private double sum;
	/**
	 * Holds the largest fraction digit count of any value put so far. It drives the decimals used
	 * for avg.
	 */
	private int fracDigits = 0;
	private String formatString = "{min} <-- {mean} --> {max}";
	/**
	 * With null, values are shown with plain toString or fixed decimals and no T/A conversion.
	 */
	private String defaultFormatType = null;
	
	public static class Durations extends Stats<Long>
	{
		public Durations(){setDefaultFormatType( "T" ); }
		public Durations( String formatString){super( formatString ); setDefaultFormatType( "T" );}
	}
	
	public static class Amounts extends Stats<Long>
	{
		public Amounts(){setDefaultFormatType( "A" ); }
		public Amounts( String formatString){super( formatString ); setDefaultFormatType( "A" );}
	}

	public Stats()
	{
	}

	public Stats( String formatString )
	{
		setFormatString( formatString );
	}
	
	public Stats<T> setFormatString( String formatString )
	{
		this.formatString = formatString;
		return this;
	}
	
	public Stats<T> setDefaultFormatType( String defaultFormatType )
	{
		this.defaultFormatType = defaultFormatType;
		return this;
	}
	
	@Override
	public String toString()
	{
		return format( formatString );
	}

	/**
	 * @param formatString: <pre>example: "{min} ≤ {mean} ≤ {max} ({count} Values)"</pre>
	 * Available fields: {min}, {mean}, {avg}, {max}, {count}<br>
	 * T-formatting is possible by adding ":T" to the key<br>
	 * A-formatting is possible by adding ":A" to the key<br>
	 * <br>usage:<br> 
	 * System.out.println(stats.format("{min} ≤ {mean} ≤ {max}"));<br> 
	 * System.out.println(stats.format("{min:T} ≤ {mean:T} ≤ {max:T}")); with durations of milliseconds<br> 
	 * System.out.println(stats.format("{min:A} ≤ {mean:A} ≤ {max:A}")); with amounts in thousands|millions|...
	 */ 
	public String format( String formatString )
	{
		// A key may carry a ":type" suffix, so "mean:T" means key "mean" with type "T". Without a
		// suffix the default type applies. Unknown keys become "???", and count ignores any type.
		return StringUtil.format( (f, o) -> {String[] split = f.split( ":" ); f = split.length > 1 ? split[0] : f;
												  							  String type = split.length > 1 ? split[1] : defaultFormatType;
                                                                              String s; switch( f )
                                                                              {
                                                                              case "min": s = formatWithType( min(), type); break;
                                                                              case "max": s = formatWithType( max(), type); break;
                                                                              // mean() is the middle element of the sorted values,
                                                                              // not the arithmetic average. Use avg for that.
                                                                              case "mean": s = formatWithType( mean(), type); break;
                                                                              case "avg": s = formatWithType( avg(), type); break;
                                                                              case "count": s = ""+count(); break;
                                                                              default: s="???";
                                                                              } return s;}, formatString, this );
	}

	private String formatWithType( T value, String type )
	{		
		// The type is matched case-insensitively, and an unknown type renders as "???".
		if( type == null ) return value.toString();
		String s; switch( type.toUpperCase() )
		          {
					case "T": s = DurationFormat.formatMillis( value.longValue() ); break;
					case "A": s = MetricAmount.format( value.longValue() ); break;
					default: s = "???";
		          } return s;
		          
	}
	
	private String formatWithType( double value, String type )
	{		
		// Only the avg key reaches this overload, so avg() equals value here.
		if( type == null ) return String.format( "%."+fracDigits+"f", avg() );
		// The value is rounded to whole units before conversion, so 2.5 becomes 3.
		long longValue = Math.round( value );
		String s; switch( type.toUpperCase() )
		          {
					case "T": s = DurationFormat.formatMillis( longValue ); break;
					case "A": s = MetricAmount.format( longValue ); break;
					default: s = "???";
		          } return s;
		          
	}

	public void put( T val )
	{
		this.values.add( val );
		sum += val.doubleValue();
		
		// The whole list is sorted again on every put, comparing by doubleValue.
		values.sort( new Comparator<T>()
		{

			@Override
			public int compare( T o1, T o2 )
			{
				Double d1 = o1.doubleValue();
				Double d2 = o2.doubleValue();
				return d1.compareTo( d2 );
			}
		} );

		// set frac digits digits if any value sets fraction
		if ( val.longValue() != val.doubleValue() )
		{
			// Only values with a fractional part get here. For example, 1.25 gives 2.
			int digitsHere = fracDigits( val.doubleValue() );
			fracDigits = Math.max( fracDigits, digitsHere );
		}
	}

	public static int fracDigits( double d )
	{
		// %f always prints six fraction digits, and the separator depends on the default locale.
		// That is why "." or "," is searched for.
		String s = String.format( "%f", d );
		if (s.toLowerCase().contains( "e" ))
			return 0;
		
		int foundDot = StringUtil.findPart( s, 0, ".", "," ).fromIndex();
		if ( foundDot < 0 )
			return 0;
		String fracString = s.substring( foundDot + 1 );

		// Trailing zeros are stripped, so "1.250000" leaves "25".
		while( fracString.endsWith( "0" ) )
			fracString = fracString.substring( 0, fracString.length() - 1 );
		
		if ( fracString.isEmpty() )
			return 0;
		
		double frac = Double.parseDouble( fracString );
		if ( frac == 0 )
			return 0;
		
		// The digit count is the length of the stripped fraction, leading zeros included, so "25"
		// gives 2 and "005" gives 3. The cap of 6 matches the six digits that %f prints.
		double digits = fracString.length();
		digits = Math.min( 6, digits );
		return (int) digits;
	}

	public T min()
	{
		// An empty Stats throws here, and so do max, avg and mean. toString() on an empty instance
		// therefore throws too.
		if ( values.size() <= 0 )
			throw new RuntimeException( "no values" );
		return values.get( 0 );
	}

	public T max()
	{
		if ( values.size() <= 0 )
			throw new RuntimeException( "no values" );
		return values.get( values.size() - 1 );
	}

	public double avg()
	{
		if ( values.size() <= 0 )
			throw new RuntimeException( "no values" );
		return sum / values.size();
	}

	public String avgAsString()
	{
		// After put(1.5) and put(2), fracDigits is 1, so 1.75 prints as "1.8".
		return String.format( "%."+fracDigits+"f", avg() );
	}

	public T mean()
	{
		if ( values.size() <= 0 )
			throw new RuntimeException( "no values" );
		// With an even count this takes the upper middle: for 4 values it returns index 2, and the
		// two middle values are not averaged.
		int i = values.size() / 2;
		return values.get( i );
	}

	public int count()
	{
		return values.size();
	}

	public static void main( String[] args )
	{
		Stats<Integer> st = new Stats<>();
		st.put( 3 );
		System.out.println( st );
		st.put( 8 );
		System.out.println( st );
		st.put( 2 );
		System.out.println( st );

		System.out.println( st.format( "count: {count}   avg: {avg}") );
		System.out.println();
		
		st.put( 3000 );
		st.put( 4000 );
		st.put( 5000 );
		st.put( 6000 );
		st.put( 123456 );
		
		System.out.println( st.format( "{min} <-- {mean} --> {max}") );
		System.out.println( st.format( "{min:T} <-- {mean:T} --> {max:T}") );
		System.out.println( st.format( "{min:A} <-- {mean:A} --> {max:A}") );
	}

}
