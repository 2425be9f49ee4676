/*
 * Finds config resources on the classpath through a base class and hands out lazy stream suppliers
 * for them. A missing resource gives null, so the candidate search in ConfigSourceStream moves on
 * to the next name. A found resource gives a supplier that opens it only when called.
 */
package de.dfki.sds.config.source;

import de.dfki.sds.config.ConfigSetup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class ClasspathConfigSource implements ConfigSourceStream {

   private final Class<?> baseClass;
   private List<String> defaultResourceNames;

   public ClasspathConfigSource(Class<?> baseClass, List<String> defaultResourceNames) {
      if (baseClass == null) {
         baseClass = ConfigSetup.class; // fall back on SDS Config standard package
      }
      this.baseClass = baseClass;
      this.defaultResourceNames = defaultResourceNames;
   }

   public ClasspathConfigSource(Class<?> baseClass, String defaultResourceName) {
      // Single-name constructors wrap the name in a one-element list. Constructors without a name
      // use an empty list, which leaves only the names a caller passes.
      this(baseClass, Arrays.asList(defaultResourceName));
   }

   public ClasspathConfigSource(String defaultResourceName) {
      this(null, Arrays.asList(defaultResourceName));
   }

   public ClasspathConfigSource(Class<?> baseClass) {
      this(baseClass, Collections.emptyList());
   }

   public ClasspathConfigSource() {
      this((Class<?>) null);
   }

   public Class<?> getBaseClass() {
      return baseClass;
   }

   @Override
   public List<String> getDefaultResourceNameCandidates() {
      return defaultResourceNames;
   }

   @Override
   public Supplier<InputStream> getStreamHandleForResource(String resourceName) {
      // Class.getResource resolves a name relative to the base class's package, or from the
      // classpath root when the name starts with a slash.
      URL resourceUrl = getBaseClass().getResource(resourceName);
      if (resourceUrl == null) {
         ConfigSetup.Diagnostics.loadtime("Not found: Could not resolve resource '{}' with {}.", resourceName, this);
         return null;
      } else {
         ConfigSetup.Diagnostics.loadtime("Found: Resource '{}' using {}.", resourceName, this);
         return () -> {
            try {
               return resourceUrl.openStream();
            } catch (IOException e) {
               return null;
            }
         };
      }
   }


   @Override
   public String toString() {
      return "ClasspathConfigSource [basePkg=" + baseClass.getPackage() + ", defaultResourceNames=" + defaultResourceNames + "]";
   }
}
