/*
 * Declares a logger and an unset DummyStorage field, and its main method does nothing.
 */
package de.dfki.sds.servicia.examples.simple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineExampleMulti {
  private static final Logger logger = LoggerFactory.getLogger(PipelineExampleMulti.class);

  private DummyStorage storage;
  
  public static void main(String[] args) throws Exception {
  }
}
