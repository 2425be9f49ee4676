package de.dfki.sds.atic.api;

/**
 * Options for reading cspaces; none are defined, null is allowed wherever options are taken.
 */
public class CSpaceStoreOptions {
}
