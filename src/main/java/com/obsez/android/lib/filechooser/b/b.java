package com.obsez.android.lib.filechooser.b;

import java.io.File;

/**
 * <p>A fake file to display a String in file list like section header
 */
public final class b extends File {
    private String sectionName;

    /**
     * Shows sectionName in place of a file name. The path is used only to build the File.
     */
    public b(String path, String sectionName) {
        super(path);
        this.sectionName = sectionName;
    }

    @Override
    public final String getName() {
        return sectionName;
    }

    /**
     * Reporting a directory with time 0 makes the adapter show the folder icon with no size and no
     * date.
     */
    @Override
    public final boolean isDirectory() {
        return true;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final long lastModified() {
        return 0;
    }
}
