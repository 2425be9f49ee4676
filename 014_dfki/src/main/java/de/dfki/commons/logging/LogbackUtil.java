package de.dfki.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Utility class which attach a standard console appender to slf4j
 */
public class LogbackUtil
{
  /**
   * Helper class to set logback logger configurations within a fluent style
   *
   * @Example: \code
   * new LogbackConfig().logger( "console"       , Level.INFO  )
   *                    .logger( "de.dfki.comem", Level.DEBUG )
   *                    .rootLoggerLevel( Level.ERROR )
   * \endcode
   *
   */
  public static class LogbackConfig
  {
    /**
     * Logger names mapped to levels. Setting the same name again replaces the earlier level.
     */
    private Map<String,Level> loggerSettings    = new HashMap<>();
    /**
     * Pads and truncates the logger name to 50 characters and pads the thread to 30, so columns
     * line up.
     */
    private String            consolePattern    = "%d{HH:mm:ss}   %-50.50logger{50}   %-30([%thread])   %-5level   %msg%n";
    private Level             rootLoggerLevel   = Level.INFO;

    /**
     * Add a logger with the given name and the given log level to this config
     * \arg name The logger name. Either a name of a class or a real logger name.
     *
     * E.g: "de.dfki.comem" or se.net.utils.Slf4jUtil
     */
    public LogbackConfig logger( String name, Level lvl )
    {
      loggerSettings.put( name, lvl );
      return this;
    }

    /**
     * Add a logger. This convenience method does not use the full class name for the logger name.
     * Instead it uses the package name. E.g. logger( GraphAccessor.class, Level.ERROR ) will
     * set the log level for all classes in that package to ERROR.
     *
     * \arg cls The name of this class without the class name will be used as logger name.
     * \arg lvl The log level for the given logger name.
     */
    public LogbackConfig logger( Class<?> cls, Level lvl )
    {
      loggerSettings.put( cls.getPackageName(), lvl );
      return this;
    }

    public LogbackConfig pattern( String pattern )
    {
      this.consolePattern = pattern;
      return this;
    }

    public LogbackConfig rootLoggerLevel( Level l )
    {
      this.rootLoggerLevel = l;
      return this;
    }

    public String getConsolePattern()
    {
      return consolePattern;
    }

    public Map<String,Level> getLoggerSettings()
    {
      return loggerSettings;
    }

    public Level getRootLoggerLevel()
    {
      return rootLoggerLevel;
    }

    @Override
    public String toString()
    {
      return "LogbackConfig [consolePattern=" + this.consolePattern + ", loggerSettings=" + this.loggerSettings + "]";
    }
  }

  /**
   * Set the log level of the root logger to ERROR.
   */
  public static void setRootLoggerLevelToError()
  {
    // "ROOT" is the name Logger.ROOT_LOGGER_NAME holds, so this sets the root logger.
    setLoggerLevel( "ROOT", Level.ERROR );
  }

  /**
   * Set the log level of the root logger to INFO.
   */
  public static void setRootLoggerLevelToInfo()
  {
    setLoggerLevel( "ROOT", Level.INFO );
  }

  /**
   * Set the log level of a logger to either TRACE, DEBUG, INFO, WARN or ERROR.
   * \arg loggerName This can be a name of a logger (e.g. "console") or a class name.
   * \arg levelName Either of TRACE, DEBUG, INFO, WARN, or ERROR.
   */
  public static void setLoggerLevel( String loggerName, String levelName )
  {
    // Logback's Level.valueOf does not throw on an unknown name. It falls back to DEBUG.
    Level  level  = Level.valueOf( levelName );
    Logger logger = getLogger( loggerName );

    logger.setLevel( level );
  }

  /**
   * Set the log level of a logger to either TRACE, DEBUG, INFO, WARN or ERROR.
   * \arg loggerName This can be a name of a logger (e.g. "console") or a class name.
   * \arg level The log level
   */
  public static void setLoggerLevel( String loggerName, Level level )
  {
    Logger logger = getLogger( loggerName );

    logger.setLevel( level );
  }

  /**
   * Get the root logger
   * \return The root logger
   */
  public static Logger getRootLogger()
  {
    return getLogger( Logger.ROOT_LOGGER_NAME );
  }

  /**
   * Get a logger identified by its name.
   *
   * \arg loggerName Name of the logger
   *
   * \return The logger with the given name or a new logger with the given name
   */
  public static Logger getLogger( String loggerName )
  {
    // The cast works only when SLF4J is bound to logback. Otherwise it throws ClassCastException.
    return (Logger)LoggerFactory.getLogger( loggerName );
  }

  /**
   * Setup up the console logging appender
   *
   * \arg cfg The logger settings
   */
  public static void setupLogback( LogbackConfig cfg )
  {
    // assume SLF4J is bound to logback in the current environment
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    Logger        rootLogger    = loggerContext.getLogger( Logger.ROOT_LOGGER_NAME );

    // Stop the default appender first
    Appender<ILoggingEvent> defaultAppender = rootLogger.getAppender( "console" );

    if ( defaultAppender != null )
       defaultAppender.stop();

    // Create Pattern
    PatternLayout pattern = new PatternLayout();

    // Each component gets the shared context and is started before the next one is built on it.
    // The layout must be started before the encoder wraps it.
    pattern.setContext( loggerContext );
    pattern.setPattern( cfg.getConsolePattern() );
    pattern.start();

    // Create Encoder
    LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
    encoder.setContext( loggerContext );
    encoder.setCharset( StandardCharsets.UTF_8 );
    encoder.setLayout( pattern );

    // Create Appender
    ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
    consoleAppender.setContext( loggerContext );
    consoleAppender.setName( "console" );
    consoleAppender.setEncoder( encoder );
    consoleAppender.start();

    // set the loggers of interest different from the root log level
    cfg.getLoggerSettings().forEach( ( name, lvl ) -> LogbackUtil.setLoggerLevel( name, lvl ) );

    rootLogger.setAdditive( false );
    rootLogger.setLevel( cfg.getRootLoggerLevel() );
    // Attached to root, so events from every logger reach the console unless that logger's
    // additivity is turned off.
    rootLogger.addAppender( consoleAppender );
  }

  /**
   * Demo of the level rules: logger "console" follows the root level until it is given its own
   * DEBUG level at the end.
   */
  public static void main( String[] args )
  {
    org.slf4j.Logger logger  = LoggerFactory.getLogger( LogbackUtil.class );
    org.slf4j.Logger logger2 = LoggerFactory.getLogger( "console" );

    logger.debug(  " \t... some debug" );
    logger.info(   " \t... some info"  );
    logger.error(  " \t... some error" );

    logger2.debug( " \t\t*** console debug" );
    logger2.info(  " \t\t*** console info"  );
    logger2.error( " \t\t*** console error" );

    System.out.println( "--------------------" );

    setRootLoggerLevelToInfo();

    logger.debug(  " \t... some debug" );
    logger.info(   " \t... some info"  );
    logger.error(  " \t... some error" );

    logger2.debug( " \t\t*** console debug" );
    logger2.info(  " \t\t*** console info"  );
    logger2.error( " \t\t*** console error" );

    System.out.println( "--------------------" );


    setRootLoggerLevelToError();

    logger.debug(  " \t... some debug" );
    logger.info(   " \t... some info"  );
    logger.error(  " \t... some error" );

    logger2.debug( " \t\t*** console debug" );
    logger2.info(  " \t\t*** console info"  );
    logger2.error( " \t\t*** console error" );

    System.out.println( "--------------------" );


    setLoggerLevel( "console", "DEBUG" );

    logger.debug(  " \t... some debug" );
    logger.info(   " \t... some info"  );
    logger.error(  " \t... some error" );

    logger2.debug( " \t\t*** console debug" );
    logger2.info(  " \t\t*** console info"  );
    logger2.error( " \t\t*** console error" );

  }
}
