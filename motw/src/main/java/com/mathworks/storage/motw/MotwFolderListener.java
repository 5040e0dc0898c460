/*
 * Receives folder creation and removal events as local File paths.
 */
package com.mathworks.storage.motw;

import java.io.File;
import java.util.EventListener;

public interface MotwFolderListener extends EventListener {
    void folderCreated(File f);
    void folderRemoved(File f);
}
