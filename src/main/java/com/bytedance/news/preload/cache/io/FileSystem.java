/*
 * Abstracts file reading, writing, deletion, renaming and recursive directory clearing behind Okio
 * sources and sinks, so callers can swap in another implementation. The DEFAULT instance works on
 * the local disk. Its sink methods retry once after creating missing parent directories. Its
 * delete, rename and deleteContents raise IOException on failure, rethrown through sneakyThrow so
 * those three declare no checked exceptions. rename calls delete on the target first, so an
 * existing destination is removed before the move.
 */
package com.bytedance.news.preload.cache.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * 对文件读写、删除和重命名操作的抽象。默认实现直接操作本地文件系统。
 */
public interface FileSystem {

    /**
     * Local-disk implementation with no fields of its own, so one instance serves every caller.
     */
    FileSystem DEFAULT =
            new FileSystem() {
                @Override public Source source(File file) throws FileNotFoundException {
                    return Okio.source(file);
                }

                // Okio.sink throws FileNotFoundException when the file cannot be opened, for
                // example when its parent directory is missing; the catch creates the parents and
                // tries exactly once more, letting a second failure propagate.
                @Override public Sink sink(File file) throws FileNotFoundException {
                    try {
                        return Okio.sink(file);
                    } catch (FileNotFoundException e) {
                        // Maybe the parent directory doesn't exist? Try creating it first.
                        file.getParentFile().mkdirs();
                        return Okio.sink(file);
                    }
                }

                @Override public Sink appendingSink(File file) throws FileNotFoundException {
                    try {
                        return Okio.appendingSink(file);
                    } catch (FileNotFoundException e) {
                        // Maybe the parent directory doesn't exist? Try creating it first.
                        file.getParentFile().mkdirs();
                        return Okio.appendingSink(file);
                    }
                }

                // Success means the file is absent afterwards: a false return from delete for a
                // file that is no longer present, or never existed, is not an error.
                @Override public void delete(File file) {
                    try {
                        // If delete() fails, make sure it's because the file didn't exist!
                        if (!file.delete() && file.exists()) {
                            throw new IOException("failed to delete " + file);
                        }
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }

                @Override public boolean exists(File file) {
                    return file.exists();
                }

                @Override public long size(File file) {
                    return file.length();
                }

                // If from is missing, to has already been deleted by the time renameTo fails and
                // the IOException is thrown.
                @Override public void rename(File from, File to) {
                    try {
                        delete(to);
                        if (!from.renameTo(to)) {
                            throw new IOException("failed to rename " + from + " to " + to);
                        }
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }

                // listFiles returns null for a non-directory or unreadable path. Subdirectories
                // are emptied before their own delete because File.delete removes only empty
                // directories. The directory itself is kept, and the first failure stops the loop,
                // leaving later entries in place.
                @Override public void deleteContents(File directory) {
                    try {
                        File[] files = directory.listFiles();
                        if (files == null) {
                            throw new IOException("not a readable directory: " + directory);
                        }
                        for (File file : files) {
                            if (file.isDirectory()) {
                                deleteContents(file);
                            }
                            if (!file.delete()) {
                                throw new IOException("failed to delete " + file);
                            }
                        }
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }

                // Rethrows a checked exception without declaring it.
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    // The cast to T is erased, so a checked exception escapes undeclared; the
                    // method never returns, and its RuntimeException return type only lets callers
                    // write throw sneakyThrow(...).
                    throw (T) thrown;
                }
            };

    /** Reads from {@code file}. */
    Source source(File file) throws FileNotFoundException;

    /**
     * Writes to {@code file}, discarding any data already present. Creates parent directories if
     * necessary.
     */
    Sink sink(File file) throws FileNotFoundException;

    /**
     * Writes to {@code file}, appending if data is already present. Creates parent directories if
     * necessary.
     */
    Sink appendingSink(File file) throws FileNotFoundException;

    /** Deletes {@code file} if it exists. Throws if the file exists and cannot be deleted. */
    void delete(File file);

    /** Returns true if {@code file} exists on the file system. */
    boolean exists(File file);

    /** Returns the number of bytes stored in {@code file}, or 0 if it does not exist. */
    long size(File file);

    /** Renames {@code from} to {@code to}. Throws if the file cannot be renamed. */
    void rename(File from, File to);

    /** Recursively delete the contents of {@code directory}. Throws if any file cannot be deleted. */
    void deleteContents(File directory);
}
