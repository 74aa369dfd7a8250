package files;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Lists the files of a folder, newest first. */
public class FileScanner {

    final File dir;
    String error = "";

    public FileScanner(File dir) {
        this.dir = dir;
    }

    /** The file names, newest first; null when the folder can't be read (getError tells why). */
    public String[] scan() {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            error = "Cannot read folder " + dir;
            return null;
        }
        files = Arrays.stream(files).filter(File::isFile).toArray(File[]::new);
        if (files.length == 0) error = "No files in " + dir.getName();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }

    public String getError() {
        return error;
    }
}
