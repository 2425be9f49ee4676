/*
 * Builds a StackingConfigReader from layers that are given either as ready readers or as builders.
 * When readers were set with of(ConfigReader...), they are used and any builders are ignored.
 * Otherwise each builder is built in order.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.StackingConfigReader;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LayeredReaderBuilder {

   private List<ReaderBuilder> readerBuilders;
   private List<ConfigReader> readerLayers;

   public LayeredReaderBuilder() {

   }

   public LayeredReaderBuilder of(ReaderBuilder... builders) {
      readerBuilders = Arrays.asList(builders);
      return this;
   }

   public LayeredReaderBuilder of(ConfigReader... readers) {
      readerLayers = Arrays.asList(readers);
      return this;
   }

   public List<ReaderBuilder> getReaderBuilders() {
      return readerBuilders;
   }

   public List<ConfigReader> getReaderLayers() {
      return readerLayers;
   }

   public ConfigReader build() throws Exception {
      List<ConfigReader> readerLayers = getReaderLayers();

      if (readerLayers == null) {
         readerLayers = new LinkedList<>();

         for (ReaderBuilder rb: getReaderBuilders()) {
            ConfigReader r = rb.build();
            // A builder that yields null adds no layer, so there can be fewer layers than
            // builders.
            if (r != null) {
               readerLayers.add(r);
            }
         }
      }

      StackingConfigReader r = new StackingConfigReader(readerLayers);
      // The stacking reader is initialized before it is returned, and a failure there propagates
      // out of build.
      r.initalize();
      return r;
   }


}
