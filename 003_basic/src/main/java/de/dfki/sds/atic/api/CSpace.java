/*
 * A mutable cspace entity. Its URI, path and native entity setters return the cspace, so they can
 * be chained. The four list getters return the cspace's own lists, so callers change children,
 * contents, topics and merged folders directly. setParent and the children list are not linked to
 * each other, so code that moves a cspace has to update both.
 */
package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticEntity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A context space: a labelled place in a tree that holds child cspaces, native things it
 * contains, what it is about, and folders it is merged with. A cspace with a native entity is a
 * folder shown as a cspace.
 */
public class CSpace extends AticEntity {

    /** Names are the local names of the PKA flavor resources. */
    public enum Flavor {
        /**
         * Changing a name here changes which PKA flavor resource it refers to.
         */
        Collection, Event, Task
    }

    private String label;
    private String path;
    private String note;
    private Flavor flavor;
    private CSpace parent;
    private LocalDateTime created;
    private LocalDateTime lastSelected;
    private NativeEntity nativeEntity;
    /**
     * Created empty and never replaced, so these lists are never null.
     */
    private final List<CSpace> children = new ArrayList<>();
    private final List<AticEntity> isAbout = new ArrayList<>();
    private final List<NativeEntity> contains = new ArrayList<>();
    private final List<NativeEntity> mergedWith = new ArrayList<>();

    public CSpace(String label) {
        this.label = label;
    }

    /**
     * The return type is narrowed to CSpace so a chain such as setURI(...).setPath(...) keeps
     * CSpace's own setters.
     */
    @Override
    public CSpace setURI(String uri) {
        super.setURI(uri);
        return this;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public CSpace setPath(String path) {
        this.path = path;
        return this;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Flavor getFlavor() {
        return flavor;
    }

    public void setFlavor(Flavor flavor) {
        this.flavor = flavor;
    }

    public CSpace getParent() {
        return parent;
    }

    public void setParent(CSpace parent) {
        this.parent = parent;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public void setCreated(LocalDateTime created) {
        this.created = created;
    }

    public LocalDateTime getLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(LocalDateTime lastSelected) {
        this.lastSelected = lastSelected;
    }

    public NativeEntity getNativeEntity() {
        return nativeEntity;
    }

    public CSpace setNativeEntity(NativeEntity nativeEntity) {
        this.nativeEntity = nativeEntity;
        return this;
    }

    /**
     * False for a plain cspace. True for a folder shown as a cspace.
     */
    public boolean hasNativeEntity() {
        return nativeEntity != null;
    }

    /**
     * The live list, not a copy: additions through it become children of this cspace.
     */
    public List<CSpace> getChildren() {
        return children;
    }

    public List<AticEntity> getIsAbout() {
        return isAbout;
    }

    public List<NativeEntity> getContains() {
        return contains;
    }

    public List<NativeEntity> getMergedWith() {
        return mergedWith;
    }
}
