/*
 * Describes resource name candidates for messages: the list's own text, or "default resources"
 * when the list is empty.
 */
package de.dfki.sds.config.source;

import java.util.List;

public class StringHelper {

   public static String resourceCandidateDescr(List<String> resourceCandidates) {
      return resourceCandidates.size() > 0 ?
             resourceCandidates.toString() :
             "default resources";
   }

}
