/*
 * Holds a mail folder's display name, account name and path in plain settable fields, all null
 * until set.
 */
package de.dfki.sds.atic.api;

/**
 * A folder of a mail account, e.g. account "me" and path "/Inbox/Work".
 */
public class MailFolderEntity extends NativeEntity {

    private String name;
    private String accountName;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The label is the name alone, so two folders with the same name under different paths or
     * accounts show the same label.
     */
    @Override
    protected String getLabel() {
        return name;
    }
}
