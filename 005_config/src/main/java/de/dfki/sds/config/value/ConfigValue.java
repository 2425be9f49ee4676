package de.dfki.sds.config.value;

import java.util.Optional;

public interface ConfigValue {

	/**
	 * Shared empty value: isNull is true, and as() returns null for any target type.
	 */
	static final ConfigValue NULL = new StdConfigValue(null);
	
	// ----------------------------------------------------------------------------------
	// static
	// ----------------------------------------------------------------------------------
	// factory method
	public static ConfigValue getValueFor(final Object value){
		// Only an exact String gets parsing into numbers and booleans. Null and all other objects
		// are wrapped unparsed.
		if(value!=null && String.class.equals(value.getClass())){
			return new StringConfigValue((String)value);
		}else{
			return new StdConfigValue(value);
		}
	}
	
	// null value
	public default boolean isNull(){
		// Holds only when the raw value is null, since a cast to Object never fails.
		return ! asOptional(Object.class).isPresent();
	}
	
	// ----------------------------------------------------------------------------------
	// abstract types
	// ----------------------------------------------------------------------------------

	// cast to cls - null value will be changed to null of ret-type so this is save
	<NEWTYPE> NEWTYPE as(Class<NEWTYPE> newType);

	// try cast to cls:
	<NEWTYPE> Optional<NEWTYPE> asOptional(Class<NEWTYPE> newType);
	
	<NEWTYPE> TypedConfigValue<NEWTYPE> castTo(Class<NEWTYPE> newType);
}
