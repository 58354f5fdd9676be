package com.wakdev.libs.api.models;

/**
 * Answer of the version service: the latest version number, and whether it is newer than this app.
 */
public class UpdateObject {

    public String version;

    /**
     * When false, the GUI shows only a status line and no version.
     */
    public boolean haveUpdate;
}
