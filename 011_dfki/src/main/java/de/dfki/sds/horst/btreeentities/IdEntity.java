package de.dfki.sds.horst.btreeentities;

import de.dfki.sds.horst.graph.Entity;

/**
 * An entity with a string id.
 */
public interface IdEntity extends Entity {

	String getId();
}
