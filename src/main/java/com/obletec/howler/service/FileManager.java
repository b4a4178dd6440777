/*
 * File access by path: a lookup, and a copy that reports success as a boolean.
 */
package com.obletec.howler.service;

import java.io.File;

public interface FileManager {
    File getFile(String path);

    boolean copyFile(String src, String dest);
}
