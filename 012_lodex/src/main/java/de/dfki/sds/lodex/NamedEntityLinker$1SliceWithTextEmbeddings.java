/*
 * Bundles a window slice, its text, its surrounding context text and its per-field embedding
 * vectors.
 */
package de.dfki.sds.lodex;

import de.dfki.sds.lodex.util.WindowSlicer;

import java.util.HashMap;
import java.util.List;

record SliceWithTextEmbeddings(WindowSlicer.WindowSlice windowSlice, String strWindowText, String strWindowContextText, HashMap<String, List<Float>> hsField2Embedding)
{}
