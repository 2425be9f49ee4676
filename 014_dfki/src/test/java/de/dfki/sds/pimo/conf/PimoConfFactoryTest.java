/*
 * Checks the configuration round trip of PimoConfFactory for a class annotated
 * @PimoConf("testconf"). When no file exists, loading creates testconf.yml in the config directory
 * and fills in the default values. Saving writes the changed object with the given comment on top
 * and keeps the previous file as testconf.yml.bak.
 */
package de.dfki.sds.pimo.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.pimo.conf.api.PimoConf;
import de.dfki.sds.pimo.conf.api.PimoServerPaths;
import de.dfki.sds.pimo.conf.api.factory.PimoConfFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * pimo.home is set by the build (target/pimo-home).
 */
class PimoConfFactoryTest {

	@PimoConf("testconf")
	public static class TestConf {
		public String name;
		public int retries;
	}

	@Test
	void loadUnpacksDefaultAndSaveWritesBackWithBackup() throws Exception {
		PimoConfFactory factory = PimoConfFactory.getInstance();
		Path file = PimoServerPaths.getInstance().getConfigDir().resolve("testconf.yml");
		// Removing the file first makes load take the default path, whatever an earlier run left
		// behind.
		Files.deleteIfExists(file);

		TestConf conf = factory.load(TestConf.class);
		assertTrue(Files.exists(file));
		assertEquals("default", conf.name);
		assertEquals(3, conf.retries);

		conf.name = "changed";
		factory.save(conf, "saved by the test");
		assertTrue(Files.readString(file).startsWith("# saved by the test"));
		assertTrue(Files.readString(file.resolveSibling("testconf.yml.bak")).contains("name: default"));
		// A fresh load must read the saved value back from the file.
		assertEquals("changed", factory.load(TestConf.class).name);
	}
}
