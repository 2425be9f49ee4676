package de.dfki.sds.config.value;

import java.util.Optional;

public class StdConfigValue implements ConfigValue {
	
	private Object value;
	
	public StdConfigValue(Object value){
		this.value = value;
	}
	
	public Object getRawValue(){
		return value;
	}
	
	/**
	 * Null stays null for every target type. A String target goes through String.valueOf, so 42
	 * becomes "42". A number or string of another type is parsed from its text, as a
	 * StringConfigValue does. Any other target is an unchecked cast, so a type mismatch only
	 * throws where the caller assigns the result.
	 */
	protected <T> T castValue(final Object originalValue, Class<T> newType){
		if(originalValue == null){
			return null;
		}
		if(String.class.equals(newType)){
			return (T) String.valueOf(originalValue);
		}
		if(!newType.isInstance(originalValue) && (originalValue instanceof Number || originalValue instanceof String)){
			return new StringConfigValue(String.valueOf(originalValue)).as(newType);
		}
		// c/c from caller - no cast check possible for unknown T
		return (T) originalValue;
	}

	@Override
	public <NEWTYPE> Optional<NEWTYPE> asOptional(Class<NEWTYPE> newType){
		NEWTYPE castedValue = castValue(getRawValue(), newType);
		return Optional.ofNullable(castedValue);
	}
	
	@Override
	public <NEWTYPE> TypedConfigValue<NEWTYPE> castTo(Class<NEWTYPE> newType){
		NEWTYPE castedValue = castValue(getRawValue(), newType);
		return new StdTypedConfigValue<NEWTYPE>(newType, castedValue);
	}
	
	@Override
	public <NEWTYPE> NEWTYPE as(Class<NEWTYPE> newType){
		return castValue(getRawValue(), newType);
	}
	
	@Override
	public String toString() {
		return "StdConfigValue [value=" + value + "]";
	}

}
