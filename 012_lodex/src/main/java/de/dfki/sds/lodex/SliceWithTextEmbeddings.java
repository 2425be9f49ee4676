/*
 * Bundles a window slice with its window text and a map from field name to a float embedding
 * vector.
 */
package de.dfki.sds.lodex;

import de.dfki.sds.lodex.util.WindowSlicer;

import java.util.HashMap;
import java.util.List;

record SliceWithTextEmbeddings(WindowSlicer.WindowSlice windowSlice, String strWindowText, HashMap<String, List<Float>> hsField2Embedding) {

}
