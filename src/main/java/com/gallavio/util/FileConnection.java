package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the device storage, named by a path or a "file://" url. Operations that
 * touch the storage report failures as IOException.
 */
public class FileConnection {

    private static final String FILE_SCHEME = "file://";
    private static final char SEPARATOR = '/';

    private final File file;
    /** A url ending in the separator names a directory (e.g. the log folder). */
    private boolean directory;

    public FileConnection(String url) {
        this(new File(url.startsWith(FILE_SCHEME) ? url.substring(FILE_SCHEME.length()) : url));
        directory = url.endsWith("/");
    }

    public FileConnection(File file) {
        this.file = file;
    }

    public static char getSeparator() {
        return SEPARATOR;
    }

    public static char getFileSeparator() {
        return SEPARATOR;
    }

    public static char separator() {
        return SEPARATOR;
    }

    public boolean exists() {
        return file.exists();
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public long fileSize() {
        return file.length();
    }

    /**
     * Creates an empty file, or the directory that a url ending in the separator names; parent
     * directories are created first.
     */
    public void create() throws IOException {
        if (directory) {
            mkdirs();
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        if (!file.createNewFile() && !file.exists()) {
            throw new IOException("Cannot create file " + file);
        }
    }

    public void mkdir() throws IOException {
        if (!file.mkdir() && !file.isDirectory()) {
            throw new IOException("Cannot create directory " + file);
        }
    }

    public void mkdirs() throws IOException {
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Cannot create directories " + file);
        }
    }

    public void delete() throws IOException {
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Renames to the given path or url, which may name another directory. This connection keeps
     * naming the old path.
     */
    public void rename(String newUrl) throws IOException {
        if (!file.renameTo(new FileConnection(newUrl).file)) {
            throw new IOException("Cannot rename " + file + " to " + newUrl);
        }
    }

    /**
     * Names of the entries of this directory; hidden ones (name starting with a dot) only when
     * asked for.
     */
    public Enumeration<String> list(boolean includeHidden) throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("Cannot list " + file);
        }
        Vector<String> result = new Vector<>();
        for (String name : names) {
            if (includeHidden || !name.startsWith(".")) {
                result.add(name);
            }
        }
        return Collections.enumeration(result);
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(false);
    }

    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }

    public OutputStream createOutputStream(boolean append) throws IOException {
        if (!exists()) {
            create();
        }
        return openOutputStream(append);
    }

    /**
     * Writes the file from its start, creating it when missing.
     */
    public OutputStream openNewOutputStream() throws IOException {
        return createOutputStream(false);
    }

    public void copyTo(String targetUrl) throws IOException {
        try (InputStream in = openInputStream();
             OutputStream out = new FileConnection(targetUrl).createOutputStream(false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Streams are closed by whoever opened them; the connection holds nothing else.
     */
    public void close() {
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
