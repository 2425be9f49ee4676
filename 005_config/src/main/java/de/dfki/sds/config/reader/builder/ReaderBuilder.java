/*
 * Collects the settings for one config reader (its class, module id, source and load interceptor)
 * and creates that reader by reflection. Each fluent setter only stores a value. build packs the
 * current values into a fresh ReaderParams and hands it to the reader's constructor. Subclasses
 * change the result by overriding the protected getters, which getParams and createInstance read.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.LoadInterceptor;
import de.dfki.sds.config.reader.ReaderParams;
import de.dfki.sds.config.source.CompositeConfigSource;
import de.dfki.sds.config.source.ConfigSourceStream;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

public class ReaderBuilder {

   private Class<? extends ConfigReader> readerClass;
   private String moduleId;
   private ConfigSourceStream configSource;
   private LoadInterceptor<?> loadInterceptor;

   protected ReaderBuilder() {
      this.moduleId = null;
      // NONE answers every lookup with null, so a reader built without readingFrom finds no
      // resource.
      this.configSource = ConfigSourceStream.NONE;
   }

   /**
    * Leaves moduleId null; like the no-arg constructor, the source is NONE until readingFrom.
    */
   protected ReaderBuilder(Class<? extends ConfigReader> readerClass) {
      this.readerClass = readerClass;
      this.configSource = ConfigSourceStream.NONE;
   }

   protected Class<? extends ConfigReader> getReaderClass() {
      return readerClass;
   }

   protected String getModuleId() {
      return moduleId;
   }

   protected ConfigSourceStream getConfigSource() {
      return configSource;
   }

   protected LoadInterceptor<?> getLoadInterceptor() {
      return loadInterceptor;
   }

   public ReaderParams getParams() {
      // A new ReaderParams is made on each call, so it reflects any settings changed since an
      // earlier call.
      return new ReaderParams(getModuleId(), getConfigSource(), getLoadInterceptor());
   }

   public ReaderBuilder readingFrom(ConfigSourceStream configSource) {
      this.configSource = configSource;
      return this;
   }

   public ReaderBuilder readingFrom(List<ConfigSourceStream> configSources) {
      // CompositeConfigSource copies the list, tries the sources in list order and takes the first
      // one that yields a stream.
      this.configSource = new CompositeConfigSource(configSources);
      return this;
   }

   public ReaderBuilder fromSources(ConfigSourceStream... configSources) {
      return readingFrom(Arrays.asList(configSources));
   }

   public <T> ReaderBuilder modifyReadWith(LoadInterceptor<T> interceptor) {
      loadInterceptor = interceptor;
      return this;
   }

   public ReaderBuilder asModule(String moduleId) {
      this.moduleId = moduleId;
      return this;
   }

   /**
    * Prefers a public ReaderParams constructor. If that fails for any reason, including an
    * exception thrown inside it, a public no-arg constructor is used, which receives no params. If
    * both fail, an IllegalStateException carries both failures.
    */
   public ConfigReader createInstance(Class<? extends ConfigReader> readerClass, ReaderParams readerParams) {
      Constructor<? extends ConfigReader> ctor = null;
      ConfigReader newInstance = null;
      Exception exception = null;

      try {
         ctor = readerClass.getConstructor(ReaderParams.class);
         newInstance = ctor.newInstance(readerParams);

      } catch (Exception e) {
         exception = e;
         // fall back on the no-arg constructor
         try {
            ctor = readerClass.getConstructor();
            newInstance = ctor.newInstance();
         } catch (Exception e1) {
            // The no-arg failure becomes the cause, and the ReaderParams failure is attached to it
            // as a suppressed exception.
            e1.addSuppressed(exception);
            throw new IllegalStateException("Cannot create a reader of " + readerClass.getName(), e1);
         }
      }

      return newInstance;
   }

   protected ConfigReader createInstance() {
      // Reads through the getters rather than the fields, so getters overridden in a subclass
      // decide the class and the params.
      return createInstance(getReaderClass(), getParams());
   }

   public ConfigReader build() {
      return createInstance();
   }

}
