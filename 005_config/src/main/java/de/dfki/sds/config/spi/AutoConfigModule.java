/*
 * Module contract: an id plus a reader for its default configuration.
 */
package de.dfki.sds.config.spi;

import de.dfki.sds.config.reader.ConfigReader;

public interface AutoConfigModule {
	String getId();
	ConfigReader getReaderForModuleDefaults();
}
