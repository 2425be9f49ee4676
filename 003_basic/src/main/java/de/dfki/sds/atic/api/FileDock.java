/*
 * Dock for file entities that maps them to URIs and walks folders by path, children and parent.
 */
package de.dfki.sds.atic.api;

import java.util.List;

public interface FileDock extends Dock<FileEntity> {

    String toURI(FileEntity file);

    FileEntity getFile(String path);

    List<FileEntity> listChildren(FileEntity file);

    FileEntity getParent(FileEntity file);
}
