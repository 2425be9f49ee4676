/*
 * Decides which ConfigReader backs the process-wide configuration and hands out ConfigApi views
 * over it. When a default reader is set, getConfig returns that reader's config. Otherwise it
 * returns a deferred wrapper whose reads search for a reader at use time: first a Groovy script,
 * then a reader class named in system properties, else SystemPropertiesConfigReader. getAutoConfig
 * stacks a main reader over the defaults of SPI-registered AutoConfigModules. The default reader
 * lives in one volatile static field shared by all threads. Settings and Diagnostics take their
 * own switches from system properties under the config prefix.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.SystemPropertiesConfigReader;
import de.dfki.sds.config.reader.builder.CompositeConfigReaderBuilder;
import de.dfki.sds.config.reader.builder.ReaderBuilder;
import de.dfki.sds.config.reader.builder.Readers;
import de.dfki.sds.config.source.CompositeConfigSource;
import de.dfki.sds.config.source.ConfigSourceStream;
import de.dfki.sds.config.source.Sources;
import de.dfki.sds.config.spi.AutoConfigModule;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSetup
{
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ConfigSetup.class);

    /**
     * CONFIG_SETTINGS is built before DIAGNOSTICS is assigned. Any diagnostics raised while
     * Settings or Diagnostics is being constructed therefore see getDiagnostics() return null, and
     * the logging methods check for that and stay silent.
     */
    private static final Settings CONFIG_SETTINGS = new Settings();
    private static final Diagnostics DIAGNOSTICS = new Diagnostics();
    private static final String CONFIG_GROOVY_RESOURCE = "config.groovy";

    public static Settings getSettings()
    {
        return CONFIG_SETTINGS;
    }

    public static Diagnostics getDiagnostics()
    {
        return DIAGNOSTICS;
    }
    
    /**
     * Holds the reader class name and config file name used by the fallback search, both captured
     * once when the instance is built.
     */
    public static class Settings
    {
        private static final String MODULE_ID = "config";
        private static final ConfigApi CONFIG;
        private Optional<String> defaultReaderClassName;
        private Optional<String> configFilename;

        /**
         * The static block runs once per class load, so later changes to system properties are not
         * seen. The file key corresponds to the property config.file, as the diagnostic in
         * tryToLoadFromGroovyConfig names it.
         */
        static
        {
            // Read defaults from system properties:
            CONFIG = new SystemPropertiesConfigReader().getConfig().getModule(MODULE_ID);
        }
        
        protected Settings()
        {
            this.defaultReaderClassName = CONFIG.getOptString(Keys.READER);
            this.configFilename = CONFIG.getOptString(Keys.FILE);
        }

        protected ConfigApi getSettingsConfig()
        {
            return CONFIG;
        }

        public Optional<String> getDefaultReaderClassName()
        {
            return defaultReaderClassName;
        }

        public Optional<String> getConfigFilename()
        {
            return configFilename;
        }

        public void setConfigFilename(String configFilename)
        {
            // Overrides the captured file name; Optional.of throws NullPointerException on a null
            // name.
            this.configFilename = Optional.of(configFilename);
        }
        
        private interface Keys
        {
            public static final String READER = "reader";
            public static final String FILE = "file";
        }
    }
    
    /**
     * Gates the diagnostic log output of the config setup behind the enable switch read at
     * construction or set later with setEnabled.
     */
    public static class Diagnostics
    {
        private static final String MODULE_ID = "diagnostics";
        private static final org.slf4j.Logger LOGGER;
        private static final ConfigApi CONFIG;

        private static final String ENABLE_KEY = "enable";

        static
        {
            LOGGER = org.slf4j.LoggerFactory.getLogger("config." + MODULE_ID);
            // Nested twice, so the switch is read from the enable key under config.diagnostics in
            // system properties.
            CONFIG = new SystemPropertiesConfigReader().getConfig()
                    .getModule(ConfigSetup.Settings.MODULE_ID)
                    .getModule(MODULE_ID);
        }

        /**
         * Static, so setLogger on any Diagnostics instance redirects diagnostics output for all
         * callers.
         */
        private static Logger DIAGNOSTICS_LOGGER = LOGGER;

        private boolean enabled;

        protected Diagnostics()
        {
            // Diagnostics are off when the property is absent.
            this.enabled = CONFIG.getOptBool(ENABLE_KEY).orElse(false);
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        protected static String buildPreamble(StackTraceElement[] callStack, boolean classOnly)
        {
            // Skip Thread.getStackTrace and the logging method that captured the stack
            final int checkNthFromTop = 2;
            return buildPreamble(callStack, checkNthFromTop, classOnly);
        }

        protected static String buildPreamble(StackTraceElement[] callStack, int nthFromTop, boolean classOnly)
        {
            // Starting at nthFromTop, skip frames of the config API itself
            // and use the first frame of an outside caller.
            if (nthFromTop >= callStack.length)
            {
                // Guards the array access below when the stack has no frame at the starting depth.
                return "[n/a]";
            }
            // If every frame from the start belongs to the config API, the loop never breaks and
            // the frame at the original starting depth is used.
            for (int i = nthFromTop; i < callStack.length; i++)
            {
                String className = callStack[i].getClassName();
                if (className.endsWith("ConfigSetup")
                        || className.endsWith("ConfigApi")
                        || className.endsWith("ConfigBeanApi")
                        || className.startsWith("de.dfki.sds.config.provider"))
                {
                    continue;
                }
                else
                {
                    nthFromTop = i;
                    break;
                }
            }
            StackTraceElement elt = callStack[nthFromTop];
            String callerClass = elt.getClassName();
            String callerMethod = elt.getMethodName();
            int lineNr = elt.getLineNumber();
            return classOnly
                    ? "[" + callerClass + "]"
                    : "[" + callerClass + "." + callerMethod + ":" + lineNr + "]";
        }

        private static Logger getLogger()
        {
            return DIAGNOSTICS_LOGGER;
        }

        public void setLogger(Logger loggerForDiagnostics)
        {
            DIAGNOSTICS_LOGGER = loggerForDiagnostics;
        }

        /**
         * Setup messages carry caller class, method and line, while loadtime messages carry only
         * the class.
         */
        public static void setup(String message, Object... args)
        {
            if (getDiagnostics() != null && getDiagnostics().isEnabled())
            {
                String preamble = buildPreamble(Thread.currentThread().getStackTrace(), false);
                // The message is handed to SLF4J as a format string, so '{}' placeholders are
                // filled from args. A trailing Throwable in args is logged as the exception.
                getLogger().info(preamble + " " + message, args);
            }
        }

        public static void loadtime(String message, Object... args)
        {
            if (getDiagnostics() != null && getDiagnostics().isEnabled())
            {
                String preamble = buildPreamble(Thread.currentThread().getStackTrace(), true);
                getLogger().info(preamble + " " + message, args);
            }
        }
    }

    // Default Reader:
    private static volatile ConfigReader DEFAULT_READER_INSTANCE = null;

    /**
     * Deferred configs handed out earlier re-run their lookup on each read, so they pick up a
     * reader set here from their next access on.
     */
    public static void setDefaultReader(ConfigReader reader)
    {
        Diagnostics.setup("Setting default reader to: {}", reader);
        DEFAULT_READER_INSTANCE = reader;
    }

    /**
     * Afterwards getConfig returns deferred wrappers again, and each deferred read repeats the
     * fallback search until a new default is set.
     */
    public static void reset()
    {
        Diagnostics.setup("Unsetting default reader");
        DEFAULT_READER_INSTANCE = null;
    }

    /**
     * A null main reader is replaced by the current default or, failing that, the result of the
     * fallback search.
     */
    public static ConfigReader getAutoConfig(ConfigReader mainConfigReader) throws Exception
    {
        if (mainConfigReader == null)
        {
            mainConfigReader = getDefaultReaderOrFallback();
        }

        // Find AutoConfigModules via SPI and compose their default readers:
        final CompositeConfigReaderBuilder compositeBuilder = Readers.assemble();
        // ServiceLoader.load finds AutoConfigModule implementations registered as services through
        // the thread context class loader.
        final ServiceLoader<AutoConfigModule> loader = ServiceLoader.load(AutoConfigModule.class);
        final List<AutoConfigModule> defaultModules = new LinkedList<>();
        {
            
            for (AutoConfigModule module : loader)
            {
                if (module != null)
                {
                    Diagnostics.setup("Found SPI de.dfki.sds.config.spi.AutoConfigModule: {}", module.getId());
                    defaultModules.add(module);
                    ConfigReader defaultReader = module.getReaderForModuleDefaults();
                    // Each module contributes its defaults reader to one composite, built even
                    // when no module is found.
                    compositeBuilder.module(defaultReader);
                }
            }
        }

        ConfigReader compositeReader = compositeBuilder.build();

        // The main reader is given first, ahead of the composite of module defaults.
        ConfigReader stackedReader = Readers.stack()
                .of(mainConfigReader, compositeReader)
                .build();

        Diagnostics.setup("Created from SPI de.dfki.sds.config.spi.AutoConfigModule: {}", stackedReader);
        return stackedReader;
    }

    /**
     * Returns empty when the GroovyExec class is not on the classpath, or when neither the
     * configured file nor the searched locations yield a builder. The searched locations are tried
     * only if the configured file gave no reader.
     */
    protected static Optional<ConfigReader> tryToLoadFromGroovyConfig()
    {
        ConfigReader reader = null;

        try
        {
            // Probing by name keeps Groovy optional; only ClassNotFoundException is caught and
            // means no Groovy support.
            final Class<?> groovyExecCls = Class.forName("de.dfki.sds.config.GroovyExec");
            Diagnostics.setup("Groovy support enabled ...");

            final GroovyExecAdapter groovyExec = new GroovyExecAdapter(groovyExecCls);

            final Optional<String> optConfigFilename = getSettings().getConfigFilename();
            if (optConfigFilename.isPresent())
            {
                final File f = new File(optConfigFilename.get());
                Diagnostics.setup("Trying to read from config file '{}'", f);

                final ReaderBuilder rb = groovyExec.createReaderBuilderFromFile(f);
                // The adapter returns null when the file is missing or unreadable or the
                // reflective call fails, leaving reader null for the search below.
                if (rb != null)
                {
                    reader = rb.build();
                }
            }
            else
            {
                Diagnostics.setup("No file set in system properties 'config.file'");
            }

            if (reader == null)
            {
                // Locations are listed as working directory, home directory, then classpath root;
                // a null stream handle from the composite is treated as no source found.
                ConfigSourceStream cfgSource = new CompositeConfigSource(
                        Arrays.asList(
                                Sources.filesInWorkingDir(CONFIG_GROOVY_RESOURCE),
                                Sources.filesInHomeDir(CONFIG_GROOVY_RESOURCE),
                                Sources.classpathResource("/" + CONFIG_GROOVY_RESOURCE)
                        )
                );
                final Supplier<InputStream> handle = cfgSource.getStreamHandle();
                if (handle != null)
                {
                    // The stream is closed after reading. Any exception from opening it or from
                    // the Groovy call is logged and leaves reader null.
                    try (InputStream cfgStream = handle.get())
                    {
                        ReaderBuilder rb = groovyExec.createReaderBuilderFromStream(cfgStream);
                        if (rb != null)
                        {
                            reader = rb.build();
                        }
                    }
                    catch (Exception e)
                    {
                        Diagnostics.setup("Problem reading configuration: ", e);
                        LOGGER.warn("Problem reading configuration from {}", cfgSource, e);
                    }
                }
                else
                {
                    Diagnostics.setup("No config source found in {}", cfgSource);
                }
            }

            return Optional.ofNullable(reader);

        }
        catch (ClassNotFoundException e)
        {
            Diagnostics.setup("Groovy support not enabled. Include de.dfki.sds.config:config-provider-groovy to enable");
            return Optional.empty();
        }

    }

    /**
     * Uses the reader class named in the settings, or SystemPropertiesConfigReader if none is
     * named. Only ClassNotFoundException is handled, and in that case SystemPropertiesConfigReader
     * is used.
     */
    protected static ConfigReader fromConfigReaderClassnameOrSysProps()
    {
        Diagnostics.setup("Checking configuration setup to determine default reader ...");

        ConfigReader reader = null;

        String readerClsName = CONFIG_SETTINGS.getDefaultReaderClassName()
                .orElse(SystemPropertiesConfigReader.class.getName());
        Class<? extends ConfigReader> readerCls = SystemPropertiesConfigReader.class;
        try
        {
            // On success the named class is built through Readers.create.
            readerCls = (Class<? extends ConfigReader>) Class.forName(readerClsName);
            reader = Readers.create(readerCls).build();
        }
        catch (ClassNotFoundException e)
        {
            Diagnostics.setup("Could not find {}", readerClsName);
            LOGGER.warn("Could not load configured reader {}", readerClsName, e);
            reader = new SystemPropertiesConfigReader();
        }

        return reader;
    }

    private static ConfigReader getCurrentDefaultReader()
    {
        return DEFAULT_READER_INSTANCE;
    }

    /**
     * Checks for a reader in this order:
     * <pre>
     * 1. set reader
     * 2. look for config.groovy
     * 3. classname in sys props (default: sys props)
     * </pre>
     *
     * For the 2nd this will be {@link ConfigReader#setAsDefault()}
     */
    private static ConfigReader getDefaultReaderOrFallback()
    {
        if (getCurrentDefaultReader() != null)
        {
            return getCurrentDefaultReader();
        }

        Diagnostics.setup("No default reader found");

        Optional<ConfigReader> configReader = tryToLoadFromGroovyConfig();
        if (configReader.isPresent())
        {
            Diagnostics.setup("Found default groovy reader setup.");
            configReader.get().setAsDefault();
        }
        // orElseGet runs the class-name lookup only when no Groovy reader was found.
        ConfigReader r = configReader.orElseGet(ConfigSetup::fromConfigReaderClassnameOrSysProps);
        Diagnostics.setup("Default or fallback reader is: {}", r);
        return r;
    }

    /**
     * Runs the full fallback search on every call while no default reader is set.
     */
    private static <T> ConfigBeanApi<T> getConfigFromDefault(Class<T> cfgType) throws Exception
    {
        ConfigReader defaultReader = getDefaultReaderOrFallback();
        return defaultReader.getConfigByType(cfgType);
    }

    private static <T> ConfigBeanApi<T> getDefaultConfigOrWrapper(Class<T> cfgType) throws Exception
    {
        ConfigReader currentDefaultReader = getCurrentDefaultReader();
        if (currentDefaultReader != null)
        {
            // if present, we just want to get the *actual* config bean instance
            return currentDefaultReader.getConfigByType(cfgType);
        }
        else
        {
            // if not, we want to defer until default is set
            DeferredAccessConfigBeanApi<T> daConfig = new DeferredAccessConfigBeanApi<>(() ->
            {
                try
                {
                    return getConfigFromDefault(cfgType);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            
            // Depth 3 skips getStackTrace and this method, and ConfigSetup frames are skipped
            // anyway, so the preamble names the code that called getConfig.
            String caller = Diagnostics.buildPreamble(Thread.currentThread().getStackTrace(), 3, false);
            Diagnostics.loadtime("Requested config with no default reader set yet from {}. Enabling deferred access.", caller);
            
            return daConfig;
        }
    }

    /**
     * Gives you a pre-initialized config api.
     * It will check the system properties, depending on the configuration setup.
     */
    public static ConfigApi getConfig()
    {
        try
        {
            // Object.class asks for an untyped bean view.
            return ConfigSetup.getDefaultConfigOrWrapper(Object.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static ConfigApi getConfig(String moduleId)
    {
        try
        {
            // On a deferred wrapper getModule stays deferred, so module views can be taken before
            // any reader is set.
            return ConfigSetup.getConfig().getModule(moduleId);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

}
