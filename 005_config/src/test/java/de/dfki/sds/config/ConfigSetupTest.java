/*
 * Checks the order in which ConfigSetup looks for its configuration, with one test that resets and
 * rebuilds the setup several times. The static block names a Groovy file and a reader class before
 * ConfigSetup is first used, so the first lookup reads that file. The test then points the
 * filename at a missing file and writes a config.groovy and an app.cfg into a temporary working
 * directory, and the working-directory script wins. Once that script is deleted, only the named
 * reader class is left, and values come from the environment.
 */
package de.dfki.sds.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dfki.sds.config.reader.EnvConfigReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSetupTest
{
    static
    {
        // read once when ConfigSetup loads; every test class runs in a JVM of its own
        System.setProperty("config.file", "src/test/resources/app.groovy");
        System.setProperty("config.reader", EnvConfigReader.class.getName());
    }

    @TempDir
    Path workDir;

    @AfterEach
    void reset()
    {
        // Clears what ConfigSetup has built or cached, so each test starts the lookup from the
        // beginning.
        ConfigSetup.reset();
    }

    @Test
    void defaultChainTakesGroovyFileThenWorkingDirConfigThenReaderClass() throws Exception
    {
        ConfigApi config = ConfigSetup.getConfig();
        assertEquals("demo", config.getString("app.name"));
        // a module of a module of the view handed out before the reader was found
        assertEquals(4, config.getModule("app").getModule("pool").getInt("size.max"));
        assertEquals("4", config.getModule("app").getModule("pool").getAs(Properties.class).getProperty("size.max"));
        assertEquals(8080, ConfigSetup.getConfig("app").getInt("port"));

        // Resetting first lets the new filename and working-directory files take effect; an absent
        // Groovy file sends the lookup on to the working directory.
        ConfigSetup.reset();
        ConfigSetup.getSettings().setConfigFilename(workDir.resolve("absent.groovy").toString());
        Files.writeString(workDir.resolve("config.groovy"),
                "def createDefault() { properties().readingFrom(filesInWorkingDir()).asModule('app') }");
        Files.writeString(workDir.resolve("app.cfg"), "name=local");
        String userDir = System.getProperty("user.dir");
        // filesInWorkingDir in the script follows user.dir, so it finds app.cfg in the temporary
        // directory; the finally block restores user.dir for later tests in this JVM.
        System.setProperty("user.dir", workDir.toString());
        try
        {
            assertEquals("local", ConfigSetup.getConfig().getString("app.name"));

            ConfigSetup.reset();
            Files.delete(workDir.resolve("config.groovy"));
            // With neither Groovy file present, the chain ends at EnvConfigReader from
            // config.reader, so PATH comes from the process environment.
            assertEquals(System.getenv("PATH"), ConfigSetup.getConfig().getString("PATH"));
        }
        finally
        {
            System.setProperty("user.dir", userDir);
        }
    }
}
