/*
 * Holds a value together with its declared class. Every conversion path (as, asOptional, castTo)
 * goes through castValue, which here is a plain Class.cast, so nothing is parsed.
 * StringConfigValue overrides castValue to add parsing.
 */
package de.dfki.sds.config.value;

import de.dfki.sds.config.decoder.Decoder;

import java.util.Optional;

public class StdTypedConfigValue<VT> implements TypedConfigValue<VT> {
	
	// type
	private Class<VT> valueType;
	
	// value
	private VT value;
	
	// ctor
	public StdTypedConfigValue(Class<VT> valueType, VT value) {
		this.valueType = valueType;
		this.value = value;
	}
	
	// type of config value
	public Class<VT> getValueType() { return valueType; }

	// drpp down
	protected VT getRawValue(){ return value; }

	/**
	 * Class.cast passes null through and throws ClassCastException for a non-instance: an Integer
	 * 5 asked for as Long fails instead of converting.
	 */
	protected <T> T castValue(final Object originalValue, Class<T> newType){
		return newType.cast(originalValue);
	}

	@Override
	public <NEWTYPE> Optional<NEWTYPE> asOptional(Class<NEWTYPE> newType){
		NEWTYPE castValue = castValue(getRawValue(), newType);
		return Optional.ofNullable(castValue);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <NEWTYPE> TypedConfigValue<NEWTYPE> castTo(Class<NEWTYPE> newType){
		// A request for the same class returns this very object, not a copy.
		if(newType.equals(getValueType())){
			return (TypedConfigValue<NEWTYPE>) this;
		}else{
			// A different target casts the value now, so a mismatch throws here rather than on
			// later reads.
			return new StdTypedConfigValue<NEWTYPE>(newType, castValue(this.value, newType));
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <NEWTYPE> NEWTYPE as(Class<NEWTYPE> typeCls) {
		return castValue(getRawValue(), typeCls);
	}
	
	@Override
	public Optional<VT> asOptional(){
		// Returns the stored value without any conversion; empty when it is null.
		return Optional.ofNullable(getRawValue());
	}
	
	@Override
	public VT decodeWith(final Decoder<VT> d) throws Exception {
		return d.decode(getRawValue());
	}
	
	@Override
	public String toString() {
		return "StdTypedConfigValue [value=("+valueType+")" + value + "]";
	}
}
