/*
 * Access-management type that declares no methods.
 */
package de.dfki.sds.atic.api;

public interface UserAccessManagement {
}
