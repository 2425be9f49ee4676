package de.dfki.sds.atic.ac;

/**
 * Ordered from least to most: each permission includes the ones before it.
 */
public enum Permission {
    READ, EDIT, ADMIN
}
