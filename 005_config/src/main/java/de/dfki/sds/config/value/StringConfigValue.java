/*
 * Wraps a String value and parses it on request into boxed or primitive numbers and booleans,
 * using a table of parsers keyed by target class. Targets missing from the table fall back to the
 * parent's Class.cast.
 */
package de.dfki.sds.config.value;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class StringConfigValue extends StdTypedConfigValue<String> {

	// parsers from the string value to the supported target types
	private static final Map<Class<?>, Function<String, ?>> STRING_CONVERSIONS = new HashMap<Class<?>, Function<String,?>>(){
		
		private static final long serialVersionUID = -3869739925713965218L;
	{
		// Numeric parsers throw NumberFormatException on text like "abc" or out-of-range numbers,
		// and nothing here catches it.
		put(Integer.class, 	str -> Integer.valueOf(str));
		put(int.class, 	str -> Integer.parseInt(str));

		put(Long.class, 	str -> Long.valueOf(str));
		put(long.class, 	str -> Long.parseLong(str));

		// Boolean parsing never throws: any text other than "true" in any case gives false.
		put(Boolean.class, 	str -> Boolean.valueOf(str));
		put(boolean.class, str -> Boolean.parseBoolean(str));
		
		put(Float.class, 	str -> Float.valueOf(str));
		put(float.class, str -> Float.parseFloat(str));

		put(Double.class, 	str -> Double.valueOf(str));
		put(double.class, str -> Double.parseDouble(str));
	}};		

	public StringConfigValue(String value) {
		super(String.class, value);
	}
	
	@Override
	protected <T> T castValue(final Object originalValue, Class<T> newType){
		// A String target returns the stored value and ignores originalValue.
		if(String.class.equals(newType)){
			return newType.cast(getRawValue());
		}
		String source = String.class.cast(originalValue);
		if(source == null){
			return null;
		}
		
		Function<String, ?> conversionFn = STRING_CONVERSIONS.get(newType);
		if(conversionFn != null){
			// A primitive key still yields a boxed result, e.g. int.class turns "42" into Integer
			// 42.
			return (T) conversionFn.apply(source);
		}else{
			// Unmapped types fall back to Class.cast.
			return super.castValue(originalValue, newType);
		}
	}
}
