/*
 * Factory methods for common config sources, returned as single sources or as lists for
 * ReaderBuilder.readingFrom.
 */
package de.dfki.sds.config.source;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class Sources {

   public static List<ConfigSourceStream> resource(String resourceName) {
      // When the list is wrapped in a composite, its order sets the lookup order: the
      // working-directory file first, then the classpath resource.
      return Arrays.asList(
            new FileConfigSource(resourceName),
            new ClasspathConfigSource(resourceName)
      );
   }

   public static List<ConfigSourceStream> classpathResources(String resourceName) {
      return Arrays.asList(classpathResource(resourceName));
   }

   public static ConfigSourceStream classpathResource(String resourceName) {
      return new ClasspathConfigSource(resourceName);
   }

   public static ConfigSourceStream filesInWorkingDir(String... resourceNames) {
      // user.dir is read on each call here, unlike FileConfigSource.DEFAULT_WORKING_DIR.
      return new FileConfigSource(Paths.get(System.getProperty("user.dir")), resourceNames);
   }

   public static ConfigSourceStream filesInHomeDir(String... resourceNames) {
      return new FileConfigSource(Paths.get(System.getProperty("user.home")), resourceNames);
   }

}
