package ru.ixlelia.money;

import unnamed.ResourceStrings;

/**
 * Contains all the application's UI strings.
 */
public final class Messages extends ResourceStrings {

}
