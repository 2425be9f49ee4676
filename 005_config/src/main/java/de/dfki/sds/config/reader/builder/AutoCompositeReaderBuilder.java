/*
 * Wraps another ReaderBuilder and passes every setting and lookup on to it, while the fluent
 * methods return the wrapper itself so that chained calls stay on it. Only build differs: the
 * wrapped builder's reader is either returned as it is or placed alone into a composite reader,
 * depending on the module id that reader reports.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.LoadInterceptor;
import de.dfki.sds.config.reader.ReaderParams;
import de.dfki.sds.config.source.ConfigSourceStream;

import java.util.List;

public class AutoCompositeReaderBuilder extends ReaderBuilder {

   /**
    * Holds all of the builder state; the wrapper keeps none of its own.
    */
   private ReaderBuilder sourceBuilder;

   public AutoCompositeReaderBuilder(ReaderBuilder sourceBuilder) {
      this.sourceBuilder = sourceBuilder;
   }

   public ReaderBuilder getSourceBuilder() {
      return sourceBuilder;
   }

   @Override
   protected Class<? extends ConfigReader> getReaderClass() {
      return sourceBuilder.getReaderClass();
   }

   @Override
   protected String getModuleId() {
      return sourceBuilder.getModuleId();
   }

   @Override
   protected ConfigSourceStream getConfigSource() {
      return sourceBuilder.getConfigSource();
   }

   @Override
   public ReaderParams getParams() {
      return sourceBuilder.getParams();
   }

   @Override
   public ReaderBuilder readingFrom(ConfigSourceStream configSource) {
      sourceBuilder.readingFrom(configSource);
      // Returning this rather than the wrapped builder keeps later chained calls, and the final
      // build, on the wrapper.
      return this;
   }

   @Override
   public ReaderBuilder readingFrom(List<ConfigSourceStream> configSources) {
      sourceBuilder.readingFrom(configSources);
      return this;
   }

   @Override
   public ReaderBuilder fromSources(ConfigSourceStream... configSources) {
      sourceBuilder.fromSources(configSources);
      return this;
   }

   @Override
   public ReaderBuilder asModule(String moduleId) {
      sourceBuilder.asModule(moduleId);
      return this;
   }

   @Override
   public <T> ReaderBuilder modifyReadWith(LoadInterceptor<T> interceptor) {
      sourceBuilder.modifyReadWith(interceptor);
      return this;
   }

   @Override
   public ConfigReader build() {
      ConfigReader reader = sourceBuilder.build();

      // Example: a reader that reports module id "db" becomes the only module of a new composite,
      // while one that reports "" is returned unwrapped.
      if (!reader.getModuleId().equals("")) {
         return Readers.assemble()
                 .module(reader)
                 .build();
      } else {
         return reader;
      }
   }

}
