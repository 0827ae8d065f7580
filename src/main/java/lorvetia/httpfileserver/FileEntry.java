/*
 * Holds one row of a file listing: path, name, label, size, modification time and directory flag.
 */
package lorvetia.httpfileserver;

public final class FileEntry {
    public String path;
    public String name;
    public String label;
    public long size;
    public long lastModified;
    public boolean isDirectory;
}
