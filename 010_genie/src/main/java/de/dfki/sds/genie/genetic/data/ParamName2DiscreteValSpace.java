/*
 * Pairs a parameter name with the list of string values it may take.
 */
package de.dfki.sds.genie.genetic.data;

import java.util.List;

public record ParamName2DiscreteValSpace(String paramName, List<String> discreteValSpace)
{}
