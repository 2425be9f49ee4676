/*
 * Resolves the server home directory once and derives the etc, data and tmp directories from it.
 * The home comes from the pimo.home system property or, when that is unset, from user.dir. A
 * static block then writes the chosen home back into pimo.home, so later readers of the property
 * see the same directory.
 */
package de.dfki.sds.pimo.conf.api;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PimoServerPaths
{
  private static final Logger logger = LoggerFactory.getLogger(PimoServerPaths.class);
  
  private static final String PIMO_HOME_PROPERTY = "pimo.home";
  private static final String CONFIG_DIR = "etc";
  private static final String DATA_DIR = "data";
  private static final String TMP_DIR = "tmp";
  
 
  private static PimoServerPaths instance;
  public static PimoServerPaths getInstance()
  {
    if (instance == null)
    {
      instance = new PimoServerPaths();
    }
    return instance;
  }
  
  // set pimo.home property if not set
  static
  {
    // Runs after the static fields above are set, so instance is still null here and the singleton
    // is created now.
    PimoServerPaths paths = getInstance();
    if (System.getProperty(PIMO_HOME_PROPERTY) == null)
    {
      System.setProperty(PIMO_HOME_PROPERTY, paths.getPimoHome().toString());
    }
  }

  private Path pimoHome;

  private PimoServerPaths()
  {
    String pimoHomeString = System.getProperty(PIMO_HOME_PROPERTY);
    if (pimoHomeString != null)
    {
      pimoHome = Paths.get(pimoHomeString);
    }
    else
    {
      // Fallback to the working directory. For example, with user.dir /opt/app, getConfigDir
      // returns /opt/app/etc.
      pimoHome = Paths.get(System.getProperty("user.dir"));
    }
    
    if (pimoHome == null)
    {
      logger.error("Could not get pimoHome path");
      return;
    }
  }
  
  public Path getPimoHome()
  {
    return pimoHome;
  }
  
  public Path getConfigDir()
  {
    return pimoHome.resolve(CONFIG_DIR);
  }
 
  public Path getDataDir()
  {
    return pimoHome.resolve(DATA_DIR);
  }
  
  public Path getTmpDir()
  {
    return pimoHome.resolve(TMP_DIR);
  }
}
