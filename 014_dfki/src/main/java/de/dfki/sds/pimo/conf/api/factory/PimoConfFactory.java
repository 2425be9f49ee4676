/*
 * Loads, saves and watches YAML configuration objects whose classes carry PimoConf, each stored as
 * {pimo.home}/etc/{value}.yml and unpacked from a same-named classpath resource when absent. save
 * writes the object with a commented header and a .bak copy, records the time and notifies
 * listeners. Listeners are kept per class name in a concurrent map. A daemon thread started by the
 * constructor polls those classes and compares each file's modification time with the last
 * recorded load or save. When the file is newer, the thread reloads it and calls every listener.
 */
package de.dfki.sds.pimo.conf.api.factory;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.dfki.sds.pimo.conf.api.PimoConf;
import de.dfki.sds.pimo.conf.api.PimoConfListener;
import de.dfki.sds.pimo.conf.api.PimoServerPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PimoConfFactory
{
  INSTANCE;
  
  private static final Logger logger = LoggerFactory.getLogger(PimoConfFactory.class);

  public static PimoConfFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * The directory gets owner and group rwx, while config and backup files get owner and group rw.
   * These sets are only added to existing permissions and never remove any.
   */
  private static final List<PosixFilePermission> U_RW = Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
  private static final List<PosixFilePermission> U_RWX = Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);
  private static final List<PosixFilePermission> G_RW = Arrays.asList(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE);
  private static final List<PosixFilePermission> G_RWX = Arrays.asList(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE);

  private Path configPath()
  {
    // This is the same directory as PimoServerPaths.getConfigDir.
    return PimoServerPaths.getInstance().getPimoHome().resolve("etc");
  }

  private ObjectMapper mapper;

  /**
   * Holds the wall-clock time of the last load or save per class name. configFileChanged compares
   * it with the file's modification time.
   */
  private Map<String, Long> confClassName2lastLoadedMillis;

  /**
   * Its key set is exactly the set of classes the watcher thread polls.
   */
  private Map<String, List<PimoConfListener<?>>> confClassName2listeners;
  
  private long reloadIntervalSeconds;
  
  PimoConfFactory()
  {
    // With Nulls.AS_EMPTY, an explicit null in YAML becomes an empty collection, map or string for
    // the property rather than null.
    mapper = new ObjectMapper(new YAMLFactory()).setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.AS_EMPTY));
    confClassName2lastLoadedMillis = new ConcurrentHashMap<>();
    confClassName2listeners = new ConcurrentHashMap<>();
    reloadIntervalSeconds = 10;
    
    // Starts the polling thread as soon as the enum constant is created.
    new CheckConfigs();
  }
  
  /**
   * Returns the same path as configFile without checking whether the file exists.
   */
  public <T> Path getPathFor(Class<T> type)
  {
    PimoConf annotation = type.getAnnotation(PimoConf.class);
    if (annotation == null)
    {
      throw new IllegalArgumentException("Cannot load conf with type " + type.getName());
    }
    String conf = annotation.value();
    String yml = conf + ".yml";

    Path configPath = configPath();
    Path confFile = configPath.resolve(yml);
    
    return confFile;
  }
  
  /**
   * copies default config from the resource {package path of type}/{name}.yml to
   * {pimo.home}/etc/{name}.yml if not exists and loads it
   *
   * @param <T> some conf
   * @param type some conf class, annotated with PimoConf
   * @return loaded conf, or an empty instance of the conf on errors
   */
  public <T> T load(Class<T> type)
  {
    // Locking on the Class object serializes loads of one type between callers and the watcher
    // thread.
    synchronized (type)
    {
      PimoConf annotation = type.getAnnotation(PimoConf.class);
      if (annotation == null)
      {
        throw new IllegalArgumentException("Cannot load conf with type " + type.getName());
      }
      String conf = annotation.value();
      String yml = conf + ".yml";

      T emptyConfig = null;
      try
      {
        Constructor<T> constructor = type.getConstructor();
        // A public no-arg constructor is required. If it is missing, the exception is caught below
        // and null is returned instead of an empty instance.
        emptyConfig = constructor.newInstance();
        Path configPath = configPath();
        Path confFile = configPath.resolve(yml);
        if (!Files.exists(confFile))
        {
          Package pack = type.getPackage();
          // For a class in package a.b with value server, this builds the resource a/b/server.yml,
          // which is copied to {home}/etc/server.yml.
          String resDir = pack.getName().replace(".", "/");

          try (InputStream is = type.getClassLoader().getResourceAsStream(resDir + "/" + yml))
          {
            if (is == null)
            {
              // No load time is recorded here, and the missing file reports modification time 0,
              // so the watcher will not treat it as changed.
              logger.error("Resource " + resDir + "/" + yml + " not found in " + type.getClassLoader().toString());
              return emptyConfig;
            }

            Files.createDirectories(configPath);
            addPermissions(configPath, U_RWX);
            addPermissions(configPath, G_RWX);

            Files.copy(is, confFile);
            addPermissions(confFile, U_RW);
            addPermissions(confFile, G_RW);
            logger.info("Unpacking default conf '" + yml + "'");
          }
          catch (IOException e)
          {
            logger.error("Error unpacking default conf '" + yml + "'", e);
            return emptyConfig;
          }
        }
        // The time is stored before parsing, so a file that fails to parse is not retried until it
        // is modified again.
        confClassName2lastLoadedMillis.put(type.getName(), System.currentTimeMillis());
        return load(type, confFile.toFile());
      }
      catch (Exception ex)
      {
        logger.warn("Exception while reading " + yml, ex);
      }
      return emptyConfig;
    }
  }
  
  public <T> T load(Class<T> type, File confFile) throws Exception
  {
    T config = mapper.readValue(confFile, type);
    // Jackson's result is returned either way.
    return config != null ? config : null;
  }

  /**
   * writes conf to {pimo.home}/etc/{name}.yml, keeping a .bak copy of the
   * previous file, and notifies the registered listeners
   *
   * @param <T>
   * @param conf
   * @param header
   */
  public <T> void save(T conf, String header)
  {
    Class<? extends Object> type = conf.getClass();
    // Throws IllegalArgumentException before anything is written if the class lacks PimoConf.
    Path confFile = configFile(type);
    save(conf, confFile, header);
    // Because the time is recorded after the write, the watcher normally sees no change for the
    // file just written and does not reload it a second time.
    confClassName2lastLoadedMillis.put(type.getName(), System.currentTimeMillis());
    callConfigLoadedListeners(type, conf);
  }

  /**
   * writes conf to confFile, keeping a .bak copy of the previous file
   *
   * @param <T>
   * @param conf
   * @param confFile
   * @param header
   */
  public <T> void save(T conf, Path confFile, String header)
  {
    String yml = null;

    try
    {
      // The whole text is built first so that a serialization failure returns before the file or
      // its backup is touched.
      String ymlHeader = createYmlHeader(header);
      String ymlConf = mapper.writeValueAsString(conf);
      yml = ymlHeader + ymlConf;
    }
    catch (Exception ex)
    {
      logger.warn("Exception while creating yml (header + config)", ex);
      return;
    }

    //backup
    if (confFile.toFile().exists())
    {
      // Example: etc/server.yml is copied to etc/server.yml.bak, replacing any older backup.
      Path confFileBak = confFile.resolveSibling(confFile.getFileName().toString() + ".bak");
      try
      {
        Files.copy(confFile, confFileBak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        addPermissions(confFileBak, U_RW);
        addPermissions(confFileBak, G_RW);
      }
      catch (Exception ex)
      {
        // A failed backup is only logged, and the new content is still written.
        logger.warn("Exception while writing bak-file " + confFileBak, ex);
      }
    }

    try
    {
      FileUtils.write(confFile.toFile(), yml, "UTF-8");
    }
    catch (Exception ex)
    {
      logger.warn("Exception while writing " + confFile, ex);
    }
  }

  public <T> long configFileLastLoaded(Class<T> type)
  {
    return confClassName2lastLoadedMillis.getOrDefault(type.getName(), 0L);
  }
  
  public <T> long configFileLastModified(Class<T> type)
  {
    Path confFile = configFile(type);
    File file = confFile.toFile();
    if (file.exists())
    {
      return file.lastModified();
    }
    else
    {
      // A missing file yields 0, so configFileChanged is false for it whatever the load time.
      return 0;
    }
  }

  public <T> boolean configFileChanged(Class<T> type)
  {
    // A class that was never loaded has load time 0, so any existing file counts as changed.
    return configFileLastModified(type) > configFileLastLoaded(type);
  }

  private <T> Path configFile(Class<T> type)
  {
    PimoConf annotation = type.getAnnotation(PimoConf.class);
    if (annotation == null)
    {
      throw new IllegalArgumentException("no annotation found for config type " + type.getName());
    }

    String conf = annotation.value();
    String yml = conf + ".yml";
    
    Path configPath = configPath();
    Path confFile = configPath.resolve(yml);
    
    return confFile;
  }

  /**
   * SimpleDateFormat is not thread-safe, which is why createYmlHeader is synchronized.
   */
  private SimpleDateFormat YYYYMMDD_HHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Turns each header line into a YAML comment. For header A, the text A, blank, Written on TIME
   * becomes "# A", "# " and "# Written on TIME". A null or empty header yields only the timestamp
   * line.
   */
  private synchronized String createYmlHeader(String header)
  {
    if (header == null)
    {
      header = "";
    }
    if (!header.isEmpty())
    {
      header = header + "\n\n";
    }
    header += "Written on " + YYYYMMDD_HHMMSS.format(new Date());

    String[] lines = header.split("\n");
    return "# " + String.join("\n# ", lines) + "\n";
  }
  
  /**
   * Reads the current POSIX permissions, adds the given ones and writes the union back.
   */
  private void addPermissions(Path path, Collection<PosixFilePermission> permissionsToAdd)
  {
    try
    {
      Set<PosixFilePermission> dirPermissions = new HashSet<>(Files.getPosixFilePermissions(path));
      dirPermissions.addAll(permissionsToAdd);
      Files.setPosixFilePermissions(path, dirPermissions);
    }
    catch (UnsupportedOperationException e)
    {
      // not available on Windows systems, don't warn
    }
    catch (Exception e)
    {
      logger.warn("Adding file permissions {} for {}:", permissionsToAdd, path, e);
    }
  }

  /**
   * Registers the listener before calling it with the first config, so later changes found by the
   * watcher also reach it.
   */
  public <T> void load(Class<T> type, PimoConfListener<T> listener)
  {
    T config = load(type);
    activateReload(type, listener);
    listener.configReloaded(config);
  }

  public <T> void activateReload(Class<T> type, PimoConfListener<T> listener)
  {
    List<PimoConfListener<?>> listeners = confClassName2listeners.computeIfAbsent(type.getName(), name -> new CopyOnWriteArrayList<>());
    // The same listener can be added twice and is then called twice.
    listeners.add(listener);
  }

  public <T> void deactivateReload(Class<T> type, PimoConfListener<T> listener)
  {
    List<PimoConfListener<?>> listeners = confClassName2listeners.get(type.getName());
    if (listeners != null)
    {
      // Only one occurrence is removed. The class key stays in the map, so the watcher keeps
      // polling that file even with no listeners left.
      listeners.remove(listener);
    }
  }

  private void callConfigLoadedListeners(Class<?> type, Object config)
  {
    String configClassName = type.getName();
    List<PimoConfListener<?>> listeners = confClassName2listeners.get(configClassName);
    if (listeners != null)
    {
      for (PimoConfListener<?> listener : confClassName2listeners.get(configClassName))
      {
        logger.debug("config for " + configClassName + " loaded => calling listener " + listener.getClass().getName());
        try
        {
          // Called reflectively with the erased signature configReloaded(Object), since the
          // wildcard type cannot be called with config directly. A listener's exception arrives
          // wrapped and is logged per listener, so the remaining listeners still run.
          Method m = PimoConfListener.class.getMethod("configReloaded", Object.class);
          m.invoke(listener, type.cast(config));
        }
        catch (Exception el)
        {
          logger.error("Failed to call configReloaded() for listener " + listener.getClass().getName(), el);
        }
      }
    }
  }

  class CheckConfigs implements Runnable
  {
    private Thread thread;

    CheckConfigs()
    {
      thread = new Thread(this, "CheckConfigs");
      thread.setDaemon(true);
      thread.start();
    }

    public Thread getThread()
    {
      return thread;
    }

    @Override
    public void run()
    {
      while (!Thread.currentThread().isInterrupted())
      {
        logger.trace("checking configs...");

        for (String configClassName : confClassName2listeners.keySet())
        {
          try
          {
            // Resolved through the class loader of this code. A class that loader cannot see fails
            // here and is logged on every pass.
            Class<?> type = Class.forName(configClassName);
            if (configFileChanged(type))
            {
              logger.info("config for " + configClassName + " has changed => loading");
              // This goes through load(type), which records the new load time, so the same
              // modification triggers only one reload.
              Object config = load(type);
              callConfigLoadedListeners(type, config);
            }
          }
          catch (Exception e)
          {
            logger.error("Failed to check/reload config " + configClassName, e);
          }
        }

        try
        {
          // The interval is read on every pass, so setReloadIntervalSeconds takes effect after the
          // current sleep ends.
          Thread.sleep(reloadIntervalSeconds * 1000);
        }
        catch (InterruptedException e)
        {
          // Restoring the interrupt flag makes the while condition end the thread.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  public void setReloadIntervalSeconds(long reloadIntervalSeconds)
  {
    // The default is 10 seconds, and the value is multiplied by 1000 for Thread.sleep.
    this.reloadIntervalSeconds = reloadIntervalSeconds;
  }

}
