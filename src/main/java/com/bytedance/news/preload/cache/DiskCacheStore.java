/*
 * The default CacheStore: each entry is three files in one folder, named by the hex SHA-256 of its
 * key, holding the header JSON, the request user agent and the body, written through SourceData.
 * Sizes are kept in memory in least-recently-used order; once the total passes the cap, the least
 * recently used entries are deleted. Entries already on disk are picked up at construction, oldest
 * first.
 */
package com.bytedance.news.preload.cache;

import com.bytedance.news.preload.cache.api.Key;
import com.bytedance.news.preload.cache.io.FileSystem;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

class DiskCacheStore implements CacheStore {
  private static final String META = ".meta";
  private static final String AGENT = ".ua";
  private static final String BODY = ".body";

  private final FileSystem fileSystem = FileSystem.DEFAULT;
  private final File directory;
  private final long maxSize;
  /**
   * Entry name to its bytes on disk, in access order: the first is the least recently used.
   */
  private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Running total of the sizes held in entries, in bytes, adjusted on every put and remove so the
   * eviction loop never has to read the disk.
   */
  private long size;

  DiskCacheStore(File directory, long maxSize) {
    this.directory = directory;
    this.maxSize = maxSize;
    // Only .body files mark entries. listFiles returns null when the folder is missing or
    // unreadable, and the store then starts empty.
    File[] bodies = directory.listFiles((dir, name) -> name.endsWith(BODY));
    if (bodies != null) {
      // Inserting oldest first puts the oldest file at the least recently used end, so it is
      // evicted first.
      Arrays.sort(bodies, Comparator.comparingLong(File::lastModified));
      for (File body : bodies) {
        // Strips the suffix, so "ab12.body" gives "ab12", the name its .meta and .ua files share.
        String name = body.getName().substring(0, body.getName().length() - BODY.length());
        long entrySize = sizeOf(name);
        entries.put(name, entrySize);
        size += entrySize;
      }
    }
  }

  @Override
  public synchronized SourceData getData(Key key) {
    String name = nameOf(key);
    // This lookup also marks the entry most recently used in the access-ordered map; an unknown
    // name returns without touching the disk.
    if (entries.get(name) == null) {
      return null;
    }
    try {
      String headersText = readText(file(name, META));
      String userAgent = readText(file(name, AGENT));
      // The body stays an open source on its file inside the SourceData; RequestEquality closes
      // the SourceData once it is done with it.
      return new SourceData(headersText, fileSystem.source(file(name, BODY)), key, userAgent);
    } catch (IOException e) {
      // An entry whose text files cannot be read is dropped with its files, so later reads do not
      // keep failing on it.
      remove(name);
      return null;
    }
  }

  @Override
  public synchronized void putData(Key key, SourceData data) {
    String name = nameOf(key);
    // Replacing an entry first drops the old files and subtracts their size, so the total never
    // counts both versions.
    remove(name);
    boolean written;
    try {
      // The writes short-circuit: once one returns false, the rest are skipped and all three files
      // are deleted below.
      written = data.writeMeta(fileSystem.sink(file(name, META)))
          && data.writeUserAgent(fileSystem.sink(file(name, AGENT)))
          && data.writeBody(fileSystem.sink(file(name, BODY)));
    } catch (IOException e) {
      written = false;
    }
    if (!written) {
      deleteFiles(name);
      return;
    }
    // The size is measured from the files as written.
    long entrySize = sizeOf(name);
    entries.put(name, entrySize);
    size += entrySize;
    // Iteration starts at the least recently used entry. The new entry is last, so it goes only
    // after everything older, and only if it alone is over the cap. With a 100-byte cap, entries
    // of 60 and 30 bytes and a new 40-byte entry, the total of 130 drops to 70 once the 60-byte
    // entry is evicted.
    Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
    while (size > maxSize && eldest.hasNext()) {
      Map.Entry<String, Long> evicted = eldest.next();
      size -= evicted.getValue();
      eldest.remove();
      deleteFiles(evicted.getKey());
    }
  }

  @Override
  public synchronized void removeData(Key key) {
    remove(nameOf(key));
  }

  @Override
  public synchronized void clearAll() {
    entries.clear();
    size = 0;
    // The in-memory state is reset even when the folder does not exist; only an existing folder
    // has its contents deleted.
    if (directory.isDirectory()) {
      fileSystem.deleteContents(directory);
    }
  }

  @Override
  public synchronized long getTotalSize() {
    return size;
  }

  private void remove(String name) {
    Long entrySize = entries.remove(name);
    if (entrySize != null) {
      size -= entrySize;
    }
    // The files are deleted even when the name is not in entries, which also clears what a failed
    // write left behind.
    deleteFiles(name);
  }

  private void deleteFiles(String name) {
    fileSystem.delete(file(name, META));
    fileSystem.delete(file(name, AGENT));
    fileSystem.delete(file(name, BODY));
  }

  private long sizeOf(String name) {
    return fileSystem.size(file(name, META)) + fileSystem.size(file(name, AGENT))
        + fileSystem.size(file(name, BODY));
  }

  private File file(String name, String part) {
    return new File(directory, name + part);
  }

  private String readText(File file) throws IOException {
    BufferedSource source = Okio.buffer(fileSystem.source(file));
    try {
      return source.readUtf8();
    } finally {
      CacheUtils.closeQuietly(source);
    }
  }

  /**
   * Equal keys feed equal bytes to the digest and so share one set of files. Every Java platform
   * must provide SHA-256, so the exception path means a broken runtime.
   */
  private static String nameOf(Key key) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      key.updateDiskCacheKey(digest);
      return CacheUtils.bytesToHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
