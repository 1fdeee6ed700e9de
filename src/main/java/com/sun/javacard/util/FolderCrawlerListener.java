/*
 * Callback that FolderCrawler invokes for each file and folder it finds.
 */
package com.sun.javacard.util;

import java.io.File;

public interface FolderCrawlerListener {

    void fileFound(File f);
}
