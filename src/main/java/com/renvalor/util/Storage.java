/*
 * Storage choices, with the current one read from the session's "storage" attribute to test for
 * S3.
 */
package com.renvalor.util;

import javax.servlet.http.HttpSession;

public enum Storage {

    S3, LOCAL_DISK;

    public static final String STORAGE = "storage";

    public static boolean isStorageS3(HttpSession session) {

        Storage storage = (Storage) session.getAttribute(STORAGE);
        return storage != null ? storage.equals(S3) : Boolean.FALSE;
    }
}
