/*
 * Writes a zip archive of the requested files and folders into the given ZipOutputStream when run.
 * Each path is resolved under FileServer.rootPath plus basePath and skipped unless the server
 * allows it. Directories are walked recursively, with entry names kept relative to basePath. One
 * 1024-byte buffer is shared by all entries, so one instance must not be run twice at the same
 * time.
 */
package lorvetia.httpfileserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logging.AppLogger;

/**
 * Writes the selected paths into the given zip stream and closes it, also when an entry fails.
 */
public final class ZipArchiveTask implements Runnable {
    public final FileServer server;
    public final String[] paths;
    public final String basePath;
    public final ZipOutputStream zipStream;
    public final byte[] buffer = new byte[1024];

    public ZipArchiveTask(FileServer server, String[] paths, String basePath, ZipOutputStream zipStream) {
        this.server = server;
        this.paths = paths;
        this.basePath = basePath;
        this.zipStream = zipStream;
    }

    public final void zipDirectory(String path, File dir) throws IOException {
        File[] files = dir.listFiles();
        for (File f : files) {
            String curPath = path + "/" + f.getName();
            if (f.isDirectory()) zipDirectory(curPath, f);
            else zipFile(curPath, f);
        }
        // A name ending in "/" marks a directory entry, so empty folders still appear in the
        // archive; a folder that has files gets no entry of its own.
        if (files.length == 0) { //create empty directory
            ZipEntry entry = new ZipEntry(path + "/");
            zipStream.putNextEntry(entry);
        }
    }

    public final void zipFile(String path, File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(f.lastModified());
            zipStream.putNextEntry(entry);
            int len;
            while ((len = in.read(buffer)) > 0) {
                zipStream.write(buffer, 0, len);
            }
            zipStream.closeEntry();
        }
    }

    @Override
    public void run() {
        // Closing the existing stream at the end of the try finishes the archive; an exception
        // from any entry also stops all remaining paths.
        try (zipStream) {
            for (String fname : paths) {
                // Entry names are relative to basePath. With basePath /docs and fname a.txt,
                // rootPath + /docs/a.txt is read and stored as a.txt.
                File cur = new File(FileServer.rootPath + basePath, fname);
                // Disallowed paths are left out without any error.
                if (!server.isAllowedPath(cur)) continue;
                if (cur.isDirectory()) zipDirectory(fname, cur);
                else zipFile(fname, cur);
            }
        } catch (Exception e) {
            AppLogger.error("HTTP", "Failed to create zip. Ex: " + e.getMessage(), e);
        }
    }
}
