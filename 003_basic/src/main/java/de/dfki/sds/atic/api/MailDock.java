/*
 * Dock for mails, which turns a mail entity into its URI.
 */
package de.dfki.sds.atic.api;

public interface MailDock extends Dock<NativeEntity> {

    String toURI(MailEntity mail);
}
