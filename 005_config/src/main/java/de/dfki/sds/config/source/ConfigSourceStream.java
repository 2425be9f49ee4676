/*
 * Looks up a config resource by trying a list of names in turn and returns a supplier for the
 * first one found, or null. Implementations only resolve a single name; the name order and the
 * defaults come from the default methods here.
 */
package de.dfki.sds.config.source;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

public interface ConfigSourceStream {

   ConfigSourceStream NONE = new ConfigSourceStream() {
      @Override
      public Supplier<InputStream> getStreamHandleForResource(String resourceName) {
         return null;
      }

      @Override
      public String toString() {
         return "ConfigSourceStream.NONE";
      }
   };

   default List<String> getDefaultResourceNameCandidates() {
      return Collections.emptyList();
   }

   default Supplier<InputStream> getStreamHandle() {
      return getStreamHandle(getDefaultResourceNameCandidates());
   }

   default Supplier<InputStream> getStreamHandle(List<String> resourceNameCandidates) {
      List<String> allFileNameCandidates = new LinkedList<>();
      allFileNameCandidates.addAll(resourceNameCandidates);
      // Caller names come first. Example: candidates [a] and defaults [b, c] give the order a, b,
      // c, and the search stops at the first non-null handle. Two empty lists give null.
      allFileNameCandidates.addAll(getDefaultResourceNameCandidates());
      Supplier<InputStream> handle = null;

      // go through all resource name candidates while not finding a suitable InputStream
      for (String fn: allFileNameCandidates) {
         handle = getStreamHandleForResource(fn);
         if (handle != null) {
            break;
         }
      }
      return handle;
   }

   Supplier<InputStream> getStreamHandleForResource(String resourceName);


}
