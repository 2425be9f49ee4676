/*
 * Declares a decoder that reports the type it handles and maps a value to its decoded value of
 * that same type.
 */
package de.dfki.sds.config.decoder;

public interface Decoder<T> {

  static final Decoder<String> BASE46 = new Base64Decoder();
    
  public Class<T> getType();

  public T decode(T value);



}
