/*
 * Passes each line that LogOutputStream splits from the written output to a String consumer,
 * ignoring the log level.
 */
package de.dfki.commons.logging;

import java.util.function.Consumer;

import org.apache.commons.exec.LogOutputStream;

public class ConsumedOutputStream
extends      LogOutputStream
{
  private Consumer<String> loggerCall;

  public ConsumedOutputStream( Consumer<String> loggerCall )
  {
    this.loggerCall = loggerCall;
  }

  public Consumer<String> getLoggerCall()
  {
    return loggerCall;
  }

  @Override
 protected void processLine( String line, int logLevel )
 {
   getLoggerCall().accept( line );
 }
};
