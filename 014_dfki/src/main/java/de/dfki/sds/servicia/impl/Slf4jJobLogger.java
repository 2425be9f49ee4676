/*
 * Job logger that forwards each message both to the JobLogger base class and to an SLF4J logger,
 * prefixing the SLF4J copy with the job id from the job info. Each level method is gated by the
 * SLF4J level, so a disabled level also skips the base class record.
 */
package de.dfki.sds.servicia.impl;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;

import org.slf4j.Logger;

public class Slf4jJobLogger extends JobLogger {
  
  private Logger logger;
  
  public Slf4jJobLogger(Logger logger, MutableServiciaJobInfo jobInfo) {
    super(jobInfo);
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }
  
  @Override
  public void info(String singleLine, Object... args) {
    if(getLogger().isInfoEnabled()) {
      // The base class gets the message without the job id prefix; only the SLF4J line is
      // prefixed.
      super.info(singleLine, args);
      singleLine = withJobId(singleLine);
      getLogger().info(singleLine, args);
    }
  }

  private String withJobId(String singleLine) {
    // For job id 42 and "Copied {} files" this gives "42: Copied {} files". The placeholders are
    // still filled by SLF4J from args.
    return getJobInfo().getJobId()+": "+singleLine;
  }
  
  @Override
  public void debug(String singleLine, Object... args) {
    if(getLogger().isDebugEnabled()) {
      super.debug(singleLine, args);
      singleLine = withJobId(singleLine);
      getLogger().debug(singleLine, args);
    }
  }
  
  @Override
  public void trace(String singleLine, Object... args) {
    if(getLogger().isTraceEnabled()) {
      super.trace(singleLine, args);
      singleLine = withJobId(singleLine);
      getLogger().trace(singleLine, args);
    }
  }

  @Override
  public void warn(String singleLine, Object... args) {
    if(getLogger().isWarnEnabled()) {
      super.warn(singleLine, args);
      singleLine = withJobId(singleLine);
      getLogger().warn(singleLine, args);
    }
  }

  @Override
  public void error(String singleLine, Object... args) {
    if(getLogger().isErrorEnabled()) {
      super.error(singleLine, args);
      singleLine = withJobId(singleLine);
      getLogger().error(singleLine, args);
    }
  }
  
  @Override
  public void error(Throwable ex) {
    // Goes through error(String, ...), so it passes the same error-level gate and is recorded by
    // the base class too.
    error("{}", ErrorUtil.toStringShortest(ex));
  }
  
  @Override
  public void logJobStopped() {
    // Unlike the level methods, stop and finish reach the base class regardless of the SLF4J info
    // level.
    super.logJobStopped();
    getLogger().info("Job {}  has been stopped", getJobInfo().getJobId());
  }
  
  @Override
  public void logJobFinished() {
    super.logJobFinished();
    getLogger().info("Job {} has finished", getJobInfo().getJobId());
  }

}
