/*
 * Contract for mapping a literal string to its normalized form.
 */
package de.dfki.sds.tfkw.lucious;

public interface LuciousNormalizer {
    
    public String normalize(String literal);
    
}
