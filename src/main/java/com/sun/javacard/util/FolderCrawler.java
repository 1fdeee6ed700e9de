package com.sun.javacard.util;

import java.io.File;

/**
 * Walks a folder tree and tells the listener of each file and folder below the root.
 */
public class FolderCrawler {

    private File root;
    private FolderCrawlerListener listener;

    public FolderCrawler(File root, FolderCrawlerListener listener) {
        this.root = root;
        this.listener = listener;
    }

    public void crawl() {
        crawl(root);
    }

    private void crawl(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            listener.fileFound(f);
            if (f.isDirectory()) {
                crawl(f);
            }
        }
    }
}
