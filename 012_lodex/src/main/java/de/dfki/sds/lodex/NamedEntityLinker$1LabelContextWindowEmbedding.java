/*
 * Pairs a context window text with its embedding vectors keyed by name.
 */
package de.dfki.sds.lodex;

import java.util.HashMap;
import java.util.List;

record LabelContextWindowEmbedding(String strContextWindow, HashMap<String, List<Float>> hsEmbedding)
	{}
