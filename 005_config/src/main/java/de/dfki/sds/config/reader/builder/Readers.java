/*
 * Static entry points for config reader builders. create, and properties, fromClasspath and
 * fromFile, which call it, wrap their builders in AutoCompositeReaderBuilder, so a reader given a
 * module id comes back inside a composite.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.PropertiesConfigReader;
import de.dfki.sds.config.source.ClasspathConfigSource;
import de.dfki.sds.config.source.FileConfigSource;

import java.nio.file.Paths;

public class Readers {

   public static ReaderBuilder create(Class<? extends ConfigReader> readerClass) {
      ReaderBuilder rb = new ReaderBuilder(readerClass);
      return new AutoCompositeReaderBuilder(rb);
   }

   /**
    * Short-hand notation; builder of a properties reader
    */
   public static ReaderBuilder properties() {
      return create(PropertiesConfigReader.class);
   }

   /**
    * Reader for stacking other readers in layers
    */
   public static LayeredReaderBuilder stack() {
      return new LayeredReaderBuilder();
   }

   /**
    * Reader for joining other readers in modules
    */
   public static CompositeConfigReaderBuilder assemble() {
      return new CompositeConfigReaderBuilder();
   }

   public static ReaderBuilder fromClasspath(Class<? extends ConfigReader> readerCls, String resourceName) {
      // No base class is given, so the classpath source resolves the name with ConfigSetup as its
      // base class.
      return create(readerCls)
            .readingFrom(new ClasspathConfigSource(resourceName));
   }

   public static ReaderBuilder fromFile(Class<? extends ConfigReader> readerCls, String baseFolder, String... defaultResources) {
      return create(readerCls)
            .readingFrom(new FileConfigSource(Paths.get(baseFolder), defaultResources));
   }

}
