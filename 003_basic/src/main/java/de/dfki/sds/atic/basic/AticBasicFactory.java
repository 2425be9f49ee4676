/*
 * Creates the basic Atic implementation, whose constructor is package-private, from the given
 * settings.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.AticSettings;

/**
 * Factory for the basic implementation.
 *
 */
public class AticBasicFactory {

    public static Atic create(AticSettings aticSettings) {
        return new AticBasicImpl(aticSettings);
    }
}
