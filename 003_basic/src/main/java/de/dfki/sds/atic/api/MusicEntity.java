/*
 * Audio file with title, album and artist tags, all null until set.
 */
package de.dfki.sds.atic.api;

import java.io.File;

public class MusicEntity extends NativeEntity {

    private File file;
    private String title;
    private String album;
    private String artist;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Falls back from title to file name to the empty string, so the label is never null; for
     * example, a null title and a file named song.mp3 give song.mp3.
     */
    @Override
    protected String getLabel() {
        if (title != null) {
            return title;
        }
        return file != null ? file.getName() : "";
    }
}
