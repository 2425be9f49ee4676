/*
 * ConfigValue that knows its value type, exposing it as Optional or decoded.
 */
package de.dfki.sds.config.value;

import de.dfki.sds.config.decoder.Decoder;

import java.util.Optional;

public interface TypedConfigValue<VT> extends ConfigValue {

	// typed value
	Optional<VT> asOptional();

	VT decodeWith(Decoder<VT> decoder) throws Exception;
	
}
