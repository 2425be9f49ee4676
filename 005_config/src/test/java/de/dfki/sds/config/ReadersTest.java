/*
 * Exercises the Readers builders and the ConfigApi they yield. Properties, YAML, environment and
 * system-property readers are built, then combined in two ways. An assembled composite routes keys
 * to readers by module prefix. A stack asks its layers in order, and the first non-null value
 * wins. Beans from getAs come from a lower layer when the top layer is a plain Properties layer. A
 * DemoDefaults module supplies defaults that getAutoConfig places beneath a main reader.
 */
package de.dfki.sds.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.config.decoder.Decoder;
import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.EnvConfigReader;
import de.dfki.sds.config.reader.PropertiesConfigReader;
import de.dfki.sds.config.reader.SystemPropertiesConfigReader;
import de.dfki.sds.config.reader.builder.Readers;
import de.dfki.sds.config.reader.yaml.YamlConfigReader;
import de.dfki.sds.config.source.ClasspathConfigSource;
import de.dfki.sds.config.source.ConfigSourceStream;
import de.dfki.sds.config.source.FileConfigSource;
import de.dfki.sds.config.spi.AutoConfigModule;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadersTest
{
    /**
     * Target type for getAs: the YAML tree server.host and server.port binds onto these public
     * fields by name.
     */
    public static class Svc
    {
        public Server server;
    }

    public static class Server
    {
        public String host;
        public int port;
    }

    /** Registered in META-INF/services, as a module jar would. */
    public static class DemoDefaults implements AutoConfigModule
    {
        /**
         * Keys from this module's defaults reader sit under the "app." prefix.
         */
        @Override
        public String getId()
        {
            return "app";
        }

        @Override
        public ConfigReader getReaderForModuleDefaults()
        {
            return Readers.properties().readingFrom(new ClasspathConfigSource()).asModule("app").build();
        }
    }

    /**
     * Builds a one-entry Properties, used both as a stack's top layer and as an expected bean.
     */
    static Properties props(String key, String value)
    {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    @AfterEach
    void reset()
    {
        ConfigSetup.reset();
    }

    @Test
    void propertiesFromFileOrClasspathWithTypedAndMissingValues() throws Exception
    {
        // Both sources run the same assertions, so the file and classpath sources must resolve the
        // same module data.
        for (ConfigSourceStream src : List.of(new FileConfigSource(Paths.get("src/test/resources/de/dfki/sds/config")),
                new ClasspathConfigSource()))
        {
            ConfigApi app = Readers.properties().readingFrom(src).asModule("app").build().getConfig().getModule("app");
            assertEquals("demo", app.getString("name"));
            assertEquals(8080, app.getInt("port"));
            assertEquals(5_000_000_000L, app.getLong("big"));
            assertEquals(Optional.of(true), app.getOptBool("debug"));
            assertEquals(0.5, app.getDouble("ratio"));
            // A missing key yields null from plain getters and an empty Optional from the getOpt
            // variants, not an exception.
            assertNull(app.getInt("missing"));
            assertEquals(Optional.empty(), app.getOptLong("missing"));
        }
        // a reader without a source finds nothing
        assertNull(Readers.properties().build().getConfig().getString("name"));
    }

    @Test
    void environmentAndSystemPropertiesAlsoAsDefaultFallback() throws Exception
    {
        assertEquals(System.getenv("PATH"), Readers.create(EnvConfigReader.class).build().getConfig().getString("PATH"));
        // also as its reported bean type, Properties
        assertEquals(System.getenv("PATH"), Readers.create(EnvConfigReader.class).build().getConfig().getAs(Properties.class).getProperty("PATH"));
        // Read once through a reader module, where the "readers.test." prefix is stripped to
        // "port", and once by full key through ConfigSetup's default config.
        System.setProperty("readers.test.port", "42");
        assertEquals(42, new SystemPropertiesConfigReader().getConfig().getModule("readers.test").getInt("port"));
        assertEquals(42L, ConfigSetup.getConfig().getLong("readers.test.port"));
    }

    @Test
    void yamlByModuleFileOrFolderWithPathsAndBean() throws Exception
    {
        // asModule("svc") puts every YAML key under "svc.", so full paths start with that id.
        ConfigApi svc = Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource()).asModule("svc")
                .build().getConfig();
        assertEquals("localhost", svc.getString("svc.server.host"));
        assertEquals(8081, svc.getInt("svc.server.port"));
        // YAML numbers and quoted numbers convert for every typed getter, as properties values do
        assertEquals(9000L, svc.getLong("svc.server.timeout"));
        assertEquals(9000.0, svc.getDouble("svc.server.timeout"));
        assertEquals(4, svc.getInt("svc.server.workers"));
        assertNull(svc.getString("svc.server.missing"));

        ConfigApi web = Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource()).asModule("web")
                .build().getConfig();
        // getModule("web") strips the prefix, whereas getAs binds the whole tree of the web module
        // onto Svc.
        assertEquals("web.local", web.getModule("web").getString("server.host"));
        assertEquals(9090, web.getAs(Svc.class).server.port);
        // without a module id, by default file name: a module of the map view reads map keys
        ConfigApi byName = Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource("svc.yml")).build().getConfig();
        assertEquals(8081, byName.getModule("server").getInt("port"));
    }

    @Test
    void compositeByModulePrefixAndStackFirstNonNullLayerWins() throws Exception
    {
        ConfigReader appReader = Readers.properties().readingFrom(new ClasspathConfigSource()).asModule("app").build();
        // The reader added without an id is the default module and answers keys that no other
        // module prefix claims.
        ConfigApi composite = Readers.assemble()
                .module(Readers.create(EnvConfigReader.class).build()) // the default module takes the other keys
                .module(appReader)
                .module("svc", Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource()))
                .build().getConfig();
        assertEquals("demo", composite.getString("app.name"));
        assertEquals("localhost", composite.getModule("svc").getString("server.host"));
        // Chained getModule calls reach the same value as the dotted key "pool.size.max".
        assertEquals(4, composite.getModule("app").getModule("pool").getModule("size").getInt("max"));
        // No module is registered for "other", and the environment has no such key, so the result
        // is null.
        assertNull(composite.getString("other.name"));
        assertEquals(System.getenv("PATH"), composite.getString("PATH"));
        // a reader class that cannot be created fails the assembly, instead of adding no reader
        assertThrows(IllegalStateException.class, () -> Readers.assemble().module("bad", Readers.create(ConfigReader.class)));

        // Layers are asked in order: "app.name" comes from the top Properties, and port and pool
        // size fall through to appReader.
        ConfigApi stacked = Readers.stack().of(PropertiesConfigReader.reading(props("app.name", "top")), appReader)
                .build().getConfig();
        assertEquals("top", stacked.getModule("app").getString("name"));
        assertEquals(4, stacked.getModule("app").getModule("pool").getInt("size.max"));
        assertEquals(8080, stacked.getInt("app.port"));
    }

    @Test
    void moduleOfAStackGivesThatModuleAsBean() throws Exception
    {
        ConfigApi stacked = Readers.stack().of(PropertiesConfigReader.reading(props("app.name", "top")),
                Readers.properties().readingFrom(new ClasspathConfigSource()).asModule("app").build()).build().getConfig();
        // The bean has only the top layer's entry with the prefix stripped; lower layers are not
        // merged into it.
        assertEquals(props("name", "top"), stacked.getModule("app").getAs(Properties.class));
    }

    @Test
    void stackWithAPropertiesLayerOnTopGivesTheBeanOfALowerLayer() throws Exception
    {
        ConfigApi stacked = Readers.stack().of(PropertiesConfigReader.reading(props("web.server.host", "top")),
                Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource()).asModule("web").build()).build().getConfig();
        // The string value comes from the top Properties layer, but the Svc bean is taken from the
        // YAML layer below it.
        assertEquals("top", stacked.getString("web.server.host"));
        assertEquals(9090, stacked.getModule("web").getAs(Svc.class).server.port);
    }

    @Test
    void stackedReaderGivesTheBeanOfALayerFromGetConfigAs() throws Exception
    {
        ConfigReader stack = Readers.stack().of(PropertiesConfigReader.reading(props("name", "top")),
                Readers.create(YamlConfigReader.class).readingFrom(new ClasspathConfigSource()).asModule("web").build()).build();
        // getConfigAs on the stacked reader itself also skips the Properties top layer and binds
        // the YAML layer's data.
        assertEquals(9090, stack.getConfigAs(Svc.class).server.port);
    }

    @Test
    void decodedValue() throws Exception
    {
        ConfigApi app = Readers.properties().readingFrom(new ClasspathConfigSource()).asModule("app").build().getConfig();
        // getDecoded passes the raw value through the given decoder before returning it.
        assertEquals("hello world", app.getDecoded("app.secret", Decoder.BASE46));
    }

    @Test
    void autoConfigStacksMainReaderOverModuleDefaults() throws Exception
    {
        // The main reader is stacked over the defaults of DemoDefaults: name comes from main,
        // while port and debug come from the defaults.
        ConfigApi config = ConfigSetup.getAutoConfig(PropertiesConfigReader.reading(props("app.name", "main"))).getConfig();
        assertEquals("main", config.getString("app.name"));
        assertEquals(8080, config.getInt("app.port"));
        assertTrue(config.getBool("app.debug"));
    }
}
