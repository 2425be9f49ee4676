/*
 * Two-way mapping between objects of type T and URI strings.
 */
package de.dfki.sds.atic.api;

public interface UriMapper<T> {

    T toObject(String uri);

    String toURI(T obj);
}
