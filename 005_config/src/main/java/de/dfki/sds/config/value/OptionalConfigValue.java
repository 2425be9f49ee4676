package de.dfki.sds.config.value;

import java.util.Optional;

/**
 * Variant whose cast returns an Optional instead of a possibly null value.
 */
public interface OptionalConfigValue{

	// try cast to cls:
	<NEWTYPE> Optional<NEWTYPE> as(Class<NEWTYPE> newType);
	
}
