package de.dfki.sds.config.decoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes a Base64-encoded config value into its UTF-8 text; null stays null.
 */
public class Base64Decoder implements Decoder<String> {

  @Override
  public Class<String> getType() {
    return String.class;
  }

  @Override
  public String decode(String value) {
    return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }

}
