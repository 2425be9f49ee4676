package de.dfki.sds.atic.api;

import java.util.List;

public interface WebsiteDock extends Dock<WebsiteEntity> {

    String toURI(WebsiteEntity website);

    /** Registers the websites and sets their URIs. */
    void registerWebsites(List<WebsiteEntity> websites);

    default void registerWebsite(WebsiteEntity website) {
        registerWebsites(List.of(website));
    }
}
