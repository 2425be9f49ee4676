/*
 * Collects readers as named modules and joins them into one CompositeConfigReader. A builder added
 * with a module id is built at once under that id. A composite handed in directly is unpacked, so
 * the module list stays one level deep.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.CompositeConfigReader;
import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.ReaderParams;

import java.util.LinkedList;
import java.util.List;

public class CompositeConfigReaderBuilder extends ReaderBuilder {

   private List<ConfigReader> readers;

   public CompositeConfigReaderBuilder() {
      readers = new LinkedList<>();
   }

   protected List<ConfigReader> getReaders() {
      return readers;
   }

   public CompositeConfigReaderBuilder module(String moduleId, ReaderBuilder rb) {
      if (rb instanceof AutoCompositeReaderBuilder) {
         // Unwrapping stops the auto-composite wrapper from turning this module into a composite
         // of its own. asModule then sets the id on the shared source builder.
         rb = ((AutoCompositeReaderBuilder) rb).getSourceBuilder();
      }

      rb.asModule(moduleId);
      ConfigReader reader = rb.build();
      readers.add(reader);
      return this;
   }

   public CompositeConfigReaderBuilder module(ConfigReader r) {
      // Because this method calls itself, deeper composites are unpacked too, and their members
      // keep their order.
      if (r instanceof CompositeConfigReader && r.hasDefaultId()) { // we do not want nested composites
         ((CompositeConfigReader) r).getReaders().forEach(reader -> module(reader));
      } else {
         readers.add(r);
      }
      return this;
   }

   @Override
   public String getModuleId() {
      // A composite has an empty module id, and asModule below refuses to change it.
      return "";
   }

   @Override
   public ReaderBuilder asModule(String moduleId) {
      throw new UnsupportedOperationException("Cannot set a module name for a composite reader");
   }

   @Override
   public ConfigReader build() {
      ReaderParams params = new ReaderParams(null, null);

      CompositeConfigReader r = new CompositeConfigReader(params, getReaders());
      try {
         // An exception from initialization is passed on to the caller.
         r.initalize();
      } catch (Exception e) {
         throw new IllegalStateException("Could not initialize composite reader", e);
      }
      return r;
   }

}
