package ru.ixlelia.money;

import unnamed.ResourceStrings;

/**
 * Contains all the application's UI strings.
 */
public final class Messages extends ResourceStrings {

    /**
     * Returns the UI string with the given id.
     */
    public static String get(int id) {
        return getString(id);
    }
}
