/*
 * A folder always sorts before a file, and two entries of the same kind compare by name without
 * case, so "b" comes before "C".
 */
package com.cyratia.share.activity;

import java.io.File;
import java.util.Comparator;

// folders first, then by name, ignoring case
final class FileSortComparator implements Comparator<File>
{
    public int compare(File a, File b)
    {
        if (a.isDirectory() != b.isDirectory())
            return a.isDirectory() ? -1 : 1;
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
