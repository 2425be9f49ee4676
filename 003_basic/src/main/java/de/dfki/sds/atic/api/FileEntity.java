/*
 * Wraps a java.io.File as a native entity whose label is the file name and whose JSON adds the
 * absolute path plus directory and virtual flags to the base uri, label and type.
 */
package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticModel;

import java.io.File;

import org.json.JSONObject;

/**
 * A local file or folder. A virtual file entity is listed from a folder rather than stated.
 */
public class FileEntity extends NativeEntity {

    private File file;
    private boolean virtual;

    /**
     * Leaves URI and file unset; setFile must run before isDirectory, getName, getLabel or
     * asJSONObject, since each reads the file and throws NullPointerException without it.
     */
    public FileEntity() {
    }

    public FileEntity(String uri, AticModel model) {
        super(uri, model);
    }

    /**
     * Returns this, so it can be chained right after a constructor.
     */
    public FileEntity setFile(File file) {
        this.file = file;
        return this;
    }

    public File asFile() {
        return file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    @Override
    protected String getLabel() {
        return getName();
    }

    @Override
    public JSONObject asJSONObject() {
        JSONObject json = super.asJSONObject();
        // Always the absolute path, so a relative File still gives a full path in the JSON.
        json.put("path", file.getAbsolutePath());
        json.put("directory", isDirectory());
        json.put("virtual", virtual);
        return json;
    }
}
