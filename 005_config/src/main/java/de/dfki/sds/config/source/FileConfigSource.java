/*
 * Looks up config files under a base folder and returns lazy suppliers that open them. Existence
 * is checked at lookup time, but a file is opened only when its supplier is called.
 */
package de.dfki.sds.config.source;

import de.dfki.sds.config.ConfigSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class FileConfigSource implements ConfigSourceStream {

   /**
    * Read once when the class loads, so later changes to user.dir do not affect it.
    */
   public static final Path DEFAULT_WORKING_DIR = Paths.get(System.getProperty("user.dir"));
   private Path baseFolder;
   private List<String> defaultFilenames;

   public FileConfigSource(String... defaultFilenames) {
      this(DEFAULT_WORKING_DIR, defaultFilenames);
   }

   public FileConfigSource(Path baseFolder, String... defaultFilenames) {
      this.baseFolder = baseFolder;
      this.defaultFilenames = Arrays.asList(defaultFilenames);
   }

   public Path getBaseFolder() {
      return baseFolder;
   }

   @Override
   public List<String> getDefaultResourceNameCandidates() {
      return defaultFilenames;
   }

   @Override
   public Supplier<InputStream> getStreamHandleForResource(String fileName) {
      // A relative name resolves under the base folder, and an absolute name is used as it is.
      Path path = getBaseFolder().resolve(fileName);
      File f = path.toFile();
      if (!f.exists()) {
         ConfigSetup.Diagnostics.loadtime("File {} not found in folder {}", fileName, getBaseFolder());
         return null;
      }

      // Each call opens a new stream. If the file cannot be opened at that point, the supplier
      // returns null instead of throwing.
      return () -> {
         try {
            return new FileInputStream(f);
         } catch (FileNotFoundException e) {
            return null;
         }
      };
   }

   @Override
   public String toString() {
      return "FileConfigSource [baseFolder=" + baseFolder + ", defaultFilenames=" + defaultFilenames + "]";
   }

}
