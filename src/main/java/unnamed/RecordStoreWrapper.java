package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// One RMS store holding many blobs, each under a byte key. A record is [key][payload].
// put and remove only stage a change; commit writes the staged changes to the store.
public class RecordStoreWrapper {
    // Open wrappers by store name
    private static final Hashtable cache = new Hashtable();
    // Marks a staged removal
    private static final byte[] REMOVED = new byte[0];

    private final String name;
    private RecordStore store;
    // Byte key -> Integer record id
    private final Hashtable ids = new Hashtable();
    // Byte key -> staged payload, or REMOVED
    private final Hashtable staged = new Hashtable();

    /**
     * Records whose first byte repeats replace the earlier id in the index, so only the last one
     * enumerated is reachable; empty records are skipped.
     */
    private RecordStoreWrapper(String name) throws Exception {
        this.name = name;
        store = RecordStore.openRecordStore(name, true);
        // Index the records by the key in their first byte
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] r = store.getRecord(id);
                if (r != null && r.length > 0) {
                    ids.put(new Byte(r[0]), new Integer(id));
                }
            }
        } finally {
            e.destroy();
        }
    }

    // The wrapper of store name, opened (and created) on first use; may throw
    public static synchronized RecordStoreWrapper open(String name) throws Exception {
        // A second open of the same name returns the same wrapper, with its staged changes still
        // pending.
        RecordStoreWrapper w = (RecordStoreWrapper) cache.get(name);
        if (w == null) {
            w = new RecordStoreWrapper(name);
            cache.put(name, w);
        }
        return w;
    }

    public synchronized boolean isMissing(byte key) {
        Byte k = new Byte(key);
        Object s = staged.get(k);
        // A staged entry decides; only without one does the stored index answer.
        return s != null ? s == REMOVED : !ids.containsKey(k);
    }

    // The payload under key, staged changes included; null when absent
    public synchronized byte[] get(byte key) {
        Byte k = new Byte(key);
        Object s = staged.get(k);
        if (s != null) {
            return s == REMOVED ? null : (byte[]) s;
        }
        Integer id = (Integer) ids.get(k);
        if (id == null) {
            return null;
        }
        try {
            byte[] r = store.getRecord(id.intValue());
            // The stored record carries the key byte first, so the payload is one byte shorter.
            // Indexed records are never empty, so the length is at least 0.
            byte[] data = new byte[r.length - 1];
            System.arraycopy(r, 1, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // A null payload stages a removal
    public synchronized boolean put(byte key, byte[] data) {
        // REMOVED is matched by identity, so a zero-length payload is written as a one-byte record
        // and reads back as an empty array, not as absent.
        staged.put(new Byte(key), data == null ? REMOVED : data);
        return true;
    }

    // True when there was something under key to remove
    public synchronized boolean remove(byte key) {
        boolean present = !isMissing(key);
        // The removal is staged even when nothing is stored; commit then only drops it from the
        // staged table.
        staged.put(new Byte(key), REMOVED);
        return present;
    }

    // Writes every staged change; false on any error (the failed changes stay staged)
    public synchronized boolean commit() {
        boolean ok = true;
        // Keys are copied first, since written changes leave the table during the loop
        Vector keys = new Vector(staged.size());
        for (Enumeration e = staged.keys(); e.hasMoreElements();) {
            keys.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            Byte k = (Byte) keys.elementAt(i);
            byte[] data = (byte[]) staged.get(k);
            Integer id = (Integer) ids.get(k);
            try {
                if (data == REMOVED) {
                    if (id != null) {
                        store.deleteRecord(id.intValue());
                        ids.remove(k);
                    }
                } else {
                    byte[] r = new byte[data.length + 1];
                    r[0] = k.byteValue();
                    System.arraycopy(data, 0, r, 1, data.length);
                    if (id != null) {
                        store.setRecord(id.intValue(), r, 0, r.length);
                    } else {
                        ids.put(k, new Integer(store.addRecord(r, 0, r.length)));
                    }
                }
                // Reached only after the store call succeeded, so a failed key stays staged for
                // the next commit.
                staged.remove(k);
            } catch (Exception ex) {
                ok = false;
            }
        }
        return ok;
    }

    // Bytes the store can still grow by, or 0 when unknown
    public synchronized int freeSpace() {
        try {
            return store.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    // Closes the store and forgets this wrapper; staged changes are dropped
    public void release() {
        // The class lock and the instance lock are taken one after the other, never nested.
        synchronized (RecordStoreWrapper.class) {
            cache.remove(name);
        }
        synchronized (this) {
            staged.clear();
            Config.closeRecordStore(store);
        }
    }
}
