/*
 * Orders FileEntry items by modification time for fields 0 and 1, by size for 2 and 3, and by name
 * otherwise. The result is multiplied by direction, so 1 sorts ascending and -1 descending.
 */
package lorvetia.httpfileserver;

import java.util.Comparator;

public final class FileSortComparator implements Comparator<FileEntry> {
    public final int sortField;
    public final int direction;

    /**
     * Arguments come in the order direction, then sortField.
     */
    public FileSortComparator(int direction, int sortField) {
        this.sortField = sortField;
        this.direction = direction;
    }

    @Override
    public int compare(FileEntry f0, FileEntry f1) {
        switch (sortField) {
            case 0:
            case 1:
                return Long.compare(f0.lastModified, f1.lastModified) * direction;
            case 2:
            case 3:
                return Long.compare(f0.size, f1.size) * direction;
            default:
                return f0.name.compareTo(f1.name) * direction;
        }
    }
}
