/*
 * Chains several sources and answers a lookup from the first source that has any of the names.
 */
package de.dfki.sds.config.source;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class CompositeConfigSource implements ConfigSourceStream {

   private List<ConfigSourceStream> sources;

   public CompositeConfigSource(List<ConfigSourceStream> sources) {
      // Copying the list stops later changes to the caller's list from altering the chain.
      this.sources = new ArrayList<>(sources);
   }

   public List<ConfigSourceStream> getSources() {
      return sources;
   }

   @Override
   public List<String> getDefaultResourceNameCandidates() {
      return Collections.emptyList();
   }

   @Override
   public Supplier<InputStream> getStreamHandle(List<String> resourceNameCandidates) {
      for (ConfigSourceStream s: getSources()) {
         // Sources that keep the interface's default getStreamHandle also try their own default
         // names after these. Example: with a file source followed by a classpath source, the
         // classpath is asked only when the file source returns null.
         Supplier<InputStream> streamSupplier = s.getStreamHandle(resourceNameCandidates);
         if (streamSupplier != null) {
            return streamSupplier;
         }
      }
      return null;
   }

   @Override
   public Supplier<InputStream> getStreamHandleForResource(String resourceName) {
      return getStreamHandle( Arrays.asList(resourceName) );
   }

   @Override
   public String toString() {
      return "CompositeConfigSource [sources=" + sources + "]";
   }
}
