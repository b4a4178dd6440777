/*
 * Implements FileManager on java.io: getFile wraps a path in a File without touching the disk, and
 * copyFile replaces the destination with a channel copy of the source, reporting failure as false
 * plus a log entry instead of throwing.
 */
package com.obletec.howler.service;

import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileManagerImpl implements FileManager {
    @Override
    public File getFile(String path) {
        return new File(path);
    }

    @Override
    public boolean copyFile(String src, String dest) {

        File sourceFile = new File(src);
        File destFile = new File(dest);
        // The existing destination is deleted before the source is opened, so a missing source
        // still leaves no destination file behind.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                Log.severe(this, "Fail to delete destination file "+dest);
                return false;
            }
        }
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outStream = new FileOutputStream(destFile)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.severe(this, "IOException when copying files from "+src+" to "+dest);
            return false;
        }
    }
}
