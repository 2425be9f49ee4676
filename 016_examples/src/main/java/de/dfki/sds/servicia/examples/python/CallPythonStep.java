/*
 * Holds only a class-named logger and has no other behaviour.
 */
package de.dfki.sds.servicia.examples.python;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPythonStep {
  private static final Logger logger = LoggerFactory.getLogger(CallPythonStep.class);
}
