/*
 * Stores application state in the MIDP record management system: a one-byte record id is mapped to
 * the name of a shared record store, and that id's byte array is read, written or removed through
 * a store wrapper. Settings go into record 3, and tags and templates go into record 5. Each is
 * serialized with a DataOutputStream and parsed back field by field, so reader and writer must
 * keep exactly the same field order and types. The static vectors, flags and sync interval are
 * shared state: readSettings, readTags and reset fill them, and writeSettings, writeTags and
 * buildList read them. Exceptions are caught, so loads return null, saves return false, and the
 * read and write methods stop quietly.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
  /**
   * Maps Byte record ids to store names; every id listed here goes to the same store, and an id
   * absent from the table has no store, so openStore returns null for it.
   */
  private static final Hashtable storeNames = new Hashtable();
  static {
    SaveManager.storeNames.put(new Byte((byte)0), "coreA");
    SaveManager.storeNames.put(new Byte((byte)3), "coreA");
    SaveManager.storeNames.put(new Byte((byte)5), "coreA");
    SaveManager.storeNames.put(new Byte((byte)9), "coreA");
    SaveManager.storeNames.put(new Byte((byte)20), "coreA");
  }
  /**
   * When false, load skips copying a missing record in from its separate store.
   */
  public static boolean enabled = true;
  public static long lastSave = 0L;
  /**
   * Written as a counted list in the settings record; reset restores these same six defaults.
   */
  public static boolean[] flags = new boolean[] { true, true, true, false, false, false };
  /**
   * Kept within 30 to 999 when read; a stored value outside that range, such as 10, falls back to
   * 30.
   */
  private static short syncInterval = 30;
  /**
   * Holds PageEntry objects; writeSettings may persist only the newest five.
   */
  public static Vector records = new Vector(8);
  public static Vector tags = new Vector(10);
  public static Vector templates = new Vector(10);
  public static Vector history = new Vector(6);
  
  public static byte[] load(final byte b) {
    return load(b, false);
  }
  
  /**
   * Returns the record's bytes from the shared store, or null when the id has no mapped store or
   * the store cannot be opened. If the shared store lacks the record, the separate store named by
   * Config.recordNames[b] is read first. That store is discarded only after both put and commit
   * succeed; otherwise it is just closed, so its data survives a failed copy. When release is true
   * the wrapper is released after the read.
   */
  public static byte[] load(final byte b, final boolean release) {
    final RecordStoreWrapper openStore;
    if ((openStore = openStore(b)) == null) {
      return null;
    }
    // Breaking out of this labelled block on an Exception abandons the copy and falls through to
    // the normal read; any other Throwable is rethrown after the store is closed.
    migrate: {
      // Copy the record from its own record store when the shared store lacks it.
      if (openStore.isMissing(b)) {
        if (enabled) {
          final String s = Config.recordNames[b];
          RecordStore open = null;
          byte[] array;
          try {
            // Opening with createIfNecessary false makes a nonexistent old store throw rather than
            // be created, which ends the copy.
            array = Config.readRecord(open = RecordStore.openRecordStore(s, false));
          }
          catch (Exception ex) {
            Config.closeRecordStore(open);
            break migrate;
          }
          catch (Throwable t) {
            Config.closeRecordStore(open);
            throw t;
          }
          if (array != null && openStore.put(b, array) && openStore.commit()) {
            Config.discardRecordStore(open);
          }
          else {
            Config.closeRecordStore(open);
          }
        }
      }
    }
    byte[] data;
    if (openStore != null) {
      data = openStore.get(b);
    }
    else {
      data = null;
    }
    if (release) {
      openStore.release();
    }
    return data;
  }
  
  /**
   * Returns true only when both put and commit succeed, and false when no store maps to the id;
   * the store is not released here.
   */
  public static boolean save(final byte b, final byte[] array) {
    final RecordStoreWrapper openStore;
    if ((openStore = openStore(b)) == null) {
      return false;
    }
    boolean saved;
    if (saved = openStore.put(b, array)) {
      // Commit runs only after a successful put.
      saved &= openStore.commit();
    }
    return saved;
  }
  
  /**
   * Synchronized so callers open stores one at a time; any exception while opening yields null,
   * the same result as an unmapped id.
   */
  public static synchronized RecordStoreWrapper openStore(final byte b) {
    RecordStoreWrapper wrapper = null;
    final String storeName;
    if ((storeName = getStoreName(b)) != null) {
      try {
        wrapper = RecordStoreWrapper.open(storeName);
      }
      catch (Exception ex) {}
    }
    return wrapper;
  }
  
  public static String getStoreName(final byte b) {
    return (String)SaveManager.storeNames.get(new Byte(b));
  }
  
  /**
   * The non-short-circuit & makes commit run even when remove fails; the result is true only if
   * both succeed.
   */
  public static boolean remove(final byte b, final boolean release) {
    final RecordStoreWrapper openStore;
    if ((openStore = openStore(b)) == null) {
      return false;
    }
    final boolean removed = openStore.remove(b) & openStore.commit();
    if (release) {
      openStore.release();
    }
    return removed;
  }
  
  public static boolean remove(final byte b) {
    return remove(b, false);
  }
  
  /**
   * Parses record 3 in exactly the order writeSettings emits it. The discarded reads (the leading
   * byte, the int, the third long and the short) consume fields the writer fills with fixed
   * values. An exception stops parsing where it occurs: fields read so far stay applied and later
   * ones keep their previous values.
   */
  public static final void readSettings() {
    final App app = App.getInstance();
    DataInputStream dataInputStream = null;
    ByteArrayInputStream byteArrayInputStream = null;
    try {
      byte[] load;
      if ((load = load((byte)3, false)) != null) {
        byteArrayInputStream = new ByteArrayInputStream(load);
        (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
        dataInputStream.readInt();
        SaveManager.lastSave = dataInputStream.readLong();
        Config.updatePeriod = dataInputStream.readLong();
        dataInputStream.readLong();
        FileBrowser.lastPath = dataInputStream.readUTF();
        DownloadManager.separator = dataInputStream.readUTF();
        // The stored count sets how many flags are read into the existing array.
        for (byte count = dataInputStream.readByte(), i = 0; i < count; ++i) {
          SaveManager.flags[i] = dataInputStream.readBoolean();
        }
        SaveManager.syncInterval = dataInputStream.readShort();
        if (SaveManager.syncInterval < 30 || SaveManager.syncInterval > 999) {
          SaveManager.syncInterval = 30;
        }
        // Each vector is cleared before it is refilled, so repeated reads do not append
        // duplicates.
        SaveManager.records.removeAllElements();
        for (byte count = dataInputStream.readByte(), i = 0; i < count; ++i) {
          final PageEntry pageEntry;
          (pageEntry = new PageEntry()).type = dataInputStream.readByte();
          pageEntry.label = dataInputStream.readUTF();
          pageEntry.url = dataInputStream.readUTF();
          SaveManager.records.addElement(pageEntry);
        }
        SaveManager.history.removeAllElements();
        for (byte count = dataInputStream.readByte(), i = 0; i < count; ++i) {
          SaveManager.history.addElement(dataInputStream.readUTF());
        }
        SlotTable.persist(dataInputStream, 0, 1);
        app.prefs.persistState(dataInputStream);
        UserData.label = dataInputStream.readUTF();
        App.primaryText = dataInputStream.readUTF();
        App.optionEnabled = dataInputStream.readBoolean();
        dataInputStream.readShort();
        SlotTable.persist(dataInputStream, 2, 3);
        DownloadManager.rootDir = dataInputStream.readUTF();
        UserData.persist(dataInputStream);
        SlotTable.persist(dataInputStream, 4, 4);
        app.prefs.persistExtras(dataInputStream);
        int length;
        // A length of zero, which the writer stores when there is no snapshot, skips the restore.
        if ((length = dataInputStream.readInt()) > 0) {
          final byte[] blob = new byte[length];
          dataInputStream.read(blob);
          BlobStore.restore(blob);
        }
        app.session().stage = dataInputStream.readByte();
        app.session().token = dataInputStream.readUTF();
        // The writer emits counters 0, 1 and 2 here, in that order; counter 5 comes after the
        // note.
        UserData.setCounters(dataInputStream.readLong(), dataInputStream.readLong(), dataInputStream.readLong());
        UserData.note = dataInputStream.readUTF();
        UserData.counters[5] = dataInputStream.readLong();
        short count;
        // The entry count is a signed short, matching writeShort in the writer.
        UserData.entries = new String[count = dataInputStream.readShort()];
        for (int n = 0; n < count; ++n) {
          UserData.entries[n] = dataInputStream.readUTF();
        }
        App.secondaryText = dataInputStream.readUTF();
      }
    }
    catch (Exception ex) {}
    finally {
      Closer.close(dataInputStream);
      Closer.close(byteArrayInputStream);
    }
  }
  
  /**
   * Builds the settings bytes in memory and saves them as record 3. The leading 1 and the zero
   * int, long and short are fixed values that readSettings reads and discards. Any exception
   * abandons the save before the record is written.
   */
  public static final void writeSettings() {
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    final App app = App.getInstance();
    try {
      dataOutputStream.writeByte(1);
      dataOutputStream.writeInt(0);
      dataOutputStream.writeLong(SaveManager.lastSave);
      dataOutputStream.writeLong(Config.updatePeriod);
      dataOutputStream.writeLong(0L);
      dataOutputStream.writeUTF(FileBrowser.lastPath);
      dataOutputStream.writeUTF(DownloadManager.separator);
      dataOutputStream.writeByte(SaveManager.flags.length);
      for (int n = 0; n < SaveManager.flags.length; ++n) {
        dataOutputStream.writeBoolean(SaveManager.flags[n]);
      }
      dataOutputStream.writeShort(SaveManager.syncInterval);
      final int size;
      int count = size = SaveManager.records.size();
      // Free space in record 3's store decides how many records are kept. With 8 records and
      // 100000 bytes free, count becomes 5; with 200000 bytes free, all 8 are written.
      final int space = openStore((byte)3).freeSpace();
      // With little room left in the store only the last five records are kept.
      if (count >= 5 && 131072 > space) {
        count = 5;
      }
      // Written as one byte, and readSettings reads it back as a signed byte.
      dataOutputStream.writeByte(count);
      // Starts at size - count so the newest entries at the end of the vector are the ones
      // written, e.g. with 8 records and a cap of 5 it writes indexes 3 to 7.
      for (int n = size - count; n < size; ++n) {
        final PageEntry pageEntry = (PageEntry)SaveManager.records.elementAt(n);
        dataOutputStream.writeByte(pageEntry.type);
        dataOutputStream.writeUTF(pageEntry.label);
        dataOutputStream.writeUTF(pageEntry.url);
      }
      dataOutputStream.writeByte(SaveManager.history.size());
      for (int n = 0; n < SaveManager.history.size(); ++n) {
        dataOutputStream.writeUTF((String)SaveManager.history.elementAt(n));
      }
      SlotTable.persist(dataOutputStream, 0, 1);
      app.prefs.persistState(dataOutputStream);
      dataOutputStream.writeUTF(UserData.label);
      dataOutputStream.writeUTF(App.primaryText);
      dataOutputStream.writeBoolean(App.optionEnabled);
      dataOutputStream.writeShort(0);
      SlotTable.persist(dataOutputStream, 2, 3);
      dataOutputStream.writeUTF(DownloadManager.rootDir);
      UserData.persist(dataOutputStream);
      SlotTable.persist(dataOutputStream, 4, 4);
      app.prefs.persistExtras(dataOutputStream);
      final byte[] blob;
      // A null snapshot is stored as length 0 with no bytes after it.
      final int blobLength = ((blob = BlobStore.snapshot()) == null) ? 0 : blob.length;
      dataOutputStream.writeInt(blobLength);
      if (blobLength > 0) {
        dataOutputStream.write(blob);
      }
      dataOutputStream.writeByte(app.session().stage);
      // nullToEmpty keeps a null token or note away from writeUTF, which cannot encode null.
      dataOutputStream.writeUTF(StringUtil.nullToEmpty(app.session().token));
      dataOutputStream.writeLong(UserData.counters[0]);
      dataOutputStream.writeLong(UserData.counters[1]);
      dataOutputStream.writeLong(UserData.counters[2]);
      dataOutputStream.writeUTF(StringUtil.nullToEmpty(UserData.note));
      dataOutputStream.writeLong(UserData.counters[5]);
      dataOutputStream.writeShort(UserData.entries.length);
      for (int n = 0; n < UserData.entries.length; ++n) {
        dataOutputStream.writeUTF(UserData.entries[n]);
      }
      dataOutputStream.writeUTF(App.secondaryText);
      save((byte)3, byteArrayOutputStream.toByteArray());
    }
    catch (Exception ex) {}
    finally {
      Closer.close(dataOutputStream);
      Closer.close(byteArrayOutputStream);
    }
  }
  
  /**
   * Writes tags and then templates into record 5 as two lists, each prefixed by a one-byte count
   * that readTags reads back unsigned.
   */
  public static final void writeTags() {
    ByteArrayOutputStream byteArrayOutputStream = null;
    DataOutputStream dataOutputStream = null;
    try {
      dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
      int size;
      dataOutputStream.writeByte(size = SaveManager.tags.size());
      for (int n = 0; n < size; ++n) {
        dataOutputStream.writeUTF((String)SaveManager.tags.elementAt(n));
      }
      dataOutputStream.writeByte(size = SaveManager.templates.size());
      for (int n = 0; n < size; ++n) {
        dataOutputStream.writeUTF((String)SaveManager.templates.elementAt(n));
      }
      save((byte)5, byteArrayOutputStream.toByteArray());
    }
    catch (Exception ex) {}
    finally {
      Closer.close(dataOutputStream);
      Closer.close(byteArrayOutputStream);
    }
  }
  
  /**
   * Loads record 5, releases its store, then replaces tags and templates. Templates are cleared
   * only after their count is read, so a record that ends after the tag list leaves the templates
   * unchanged.
   */
  public static final void readTags() {
    DataInputStream dataInputStream = null;
    ByteArrayInputStream byteArrayInputStream = null;
    try {
      final byte[] load;
      if ((load = load((byte)5, true)) != null) {
        byteArrayInputStream = new ByteArrayInputStream(load);
        dataInputStream = new DataInputStream(byteArrayInputStream);
        SaveManager.tags.removeAllElements();
        // Counts are unsigned bytes.
        for (int count = dataInputStream.readUnsignedByte(), i = 0; i < count; ++i) {
          SaveManager.tags.addElement(dataInputStream.readUTF());
        }
        final int count = dataInputStream.readUnsignedByte();
        SaveManager.templates.removeAllElements();
        for (int i = 0; i < count; ++i) {
          SaveManager.templates.addElement(dataInputStream.readUTF());
        }
      }
    }
    catch (Exception ex) {}
    finally {
      Closer.close(dataInputStream);
      Closer.close(byteArrayInputStream);
    }
  }
  
  /**
   * The list is titled with message 441, and each history string is cut to its first 100
   * characters; a 150-character entry shows characters 0 to 99.
   */
  public static TextList buildList() {
    final TextList list = new TextList(Messages.get(441));
    for (int i = 0; i < SaveManager.history.size(); ++i) {
      String s;
      if ((s = (String)SaveManager.history.elementAt(i)).length() > 100) {
        s = s.substring(0, 100);
      }
      list.append(s, null);
    }
    return list;
  }
  
  /**
   * Empties history and templates and trims their capacity; records and tags are left as they are.
   */
  public static final void clearLists() {
    SaveManager.history.removeAllElements();
    SaveManager.history.trimToSize();
    SaveManager.templates.removeAllElements();
    SaveManager.templates.trimToSize();
  }
  
  /**
   * Restores in-memory defaults only; nothing reaches storage until writeSettings or writeTags
   * runs.
   */
  public static void reset() {
    final App app;
    (app = App.getInstance()).session().token = null;
    app.session().stage = 0;
    SaveManager.lastSave = 0L;
    Config.updatePeriod = 86400000L;
    FileBrowser.lastPath = "/";
    DownloadManager.separator = "/";
    SaveManager.records.removeAllElements();
    SaveManager.history.removeAllElements();
    SaveManager.tags.removeAllElements();
    SaveManager.templates.removeAllElements();
    SaveManager.flags = new boolean[] { true, true, true, false, false, false };
    SaveManager.syncInterval = 30;
    DownloadManager.rootDir = "/";
  }
}
