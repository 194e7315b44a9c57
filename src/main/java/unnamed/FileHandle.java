package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// A JSR-75 file; paths look like "/E:/dir/file", without the "file://" scheme
public class FileHandle {
    private FileConnection fc;

    private FileHandle(FileConnection fc) {
        this.fc = fc;
    }

    // mode is a Connector mode (3 = READ_WRITE); open(null, -1) gives an unconnected handle
    // that can only list the roots
    public static FileHandle open(String path, int mode) {
        if (path == null) {
            return new FileHandle(null);
        }
        try {
            // Only IOException is wrapped. Other exceptions from Connector.open, such as
            // SecurityException, pass through unchanged.
            return new FileHandle((FileConnection) Connector.open("file://" + path, mode));
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // Several callers use these methods outside a try block, so an IOException goes up
    // unchecked; every caller that handles failures catches Exception
    private static RuntimeException fail(IOException e) {
        // Only the message survives. Callers cannot tell the kind of IOException or see its stack
        // trace.
        return new RuntimeException(e.toString());
    }

    // Deletes the file at path; false when it could not
    public static boolean delete(String path) {
        FileHandle fh = null;
        try {
            fh = open(path, Connector.READ_WRITE);
            // A missing file gives false, as does any exception from opening or deleting.
            if (fh.exists()) {
                fh.delete();
                return true;
            }
        } catch (Exception e) {
        } finally {
            Closer.close(fh);
        }
        return false;
    }

    // folder, or the first file system root while folder is "/" (none chosen yet)
    public static String folderOrFirstRoot(String folder) {
        if (!"/".equals(folder)) {
            return folder;
        }
        Enumeration roots = FileSystemRegistry.listRoots();
        // Roots look like "E:/", so the result is "/E:/". With no roots at all, "/" is returned.
        return roots.hasMoreElements() ? "/" + roots.nextElement() : folder;
    }

    // ".ext" of the last name in path, or "" when there is none
    public static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder, so "/a.b/c" gives "". A name ending in
        // '.' gives ".".
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    // A legal name for wanted that no file in dir uses yet: "a.txt" may become "a(1).txt".
    // Without a usable name, or when dir cannot be searched, the result starts "unknow_file_".
    // With an item, the handle of the chosen file is kept in item.file.
    public static String resolveName(String dir, String wanted, boolean newDownload,
                                     boolean rename, ResourceItem item) {
        String name = legalName(wanted);
        String ext = extensionOf(name);
        // "a.txt" splits into base "a" and ext ".txt". A bare ".txt" leaves base empty and takes
        // the generated name.
        String base = name.substring(0, name.length() - ext.length());
        if (base.length() == 0) {
            name = "unknow_file_" + System.currentTimeMillis() + ext;
            base = name.substring(0, name.length() - ext.length());
        }
        if (dir == null) {
            // With no dir, candidates are opened exactly as named.
            dir = "";
        }
        // Tries name, then base(1) up to base(999).
        for (int n = 0; n < 1000; n++) {
            String candidate = n == 0 ? name : base + "(" + n + ")" + ext;
            FileHandle fh = null;
            try {
                fh = open(dir + candidate, Connector.READ_WRITE);
                if (!fh.exists()) {
                    if (item != null) {
                        // The open connection passes to item.file, and fh is cleared so the
                        // finally block does not close it. Whoever holds item then owns that
                        // connection.
                        item.file = fh;
                        fh = null;
                    }
                    return candidate;
                }
            } catch (Exception e) {
                // Any failure, such as a folder that cannot be opened, ends the whole search.
                break;
            } finally {
                Closer.close(fh);
            }
        }
        // This generated name is not checked against dir, and item.file is left as it was.
        return "unknow_file_" + System.currentTimeMillis() + ext;
    }

    // The last path part of s without the characters a file name may not hold
    private static String legalName(String s) {
        if (s == null) {
            return "";
        }
        // Keeps the text after the last '/' or '\\'. With neither present, -1 + 1 = 0 keeps
        // everything: "C:\\x\\a.txt" gives "a.txt".
        s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops control characters below space and any of : * ? " < > |.
            if (c >= ' ' && ":*?\"<>|".indexOf(c) == -1) {
                sb.append(c);
            }
        }
        // Trimmed after filtering, so " a.txt " gives "a.txt" and a name of only spaces gives "".
        return sb.toString().trim();
    }

    // Entry names of this folder; folder names end in "/"
    public String[] list() {
        try {
            return toArray(fc.list());
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // The file system roots, for example "E:/"
    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public boolean exists() {
        return fc.exists();
    }

    public boolean isDirectory() {
        return fc.isDirectory();
    }

    public boolean canRead() {
        return fc.canRead();
    }

    public boolean canWrite() {
        return fc.canWrite();
    }

    public boolean isHidden() {
        return fc.isHidden();
    }

    public boolean isClosed() {
        // An unconnected handle reports closed.
        return fc == null || !fc.isOpen();
    }

    public long fileSize() {
        try {
            return fc.fileSize();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public long lastModified() {
        return fc.lastModified();
    }

    public void create() {
        try {
            fc.create();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public void delete() {
        try {
            fc.delete();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // newName is a name in the same folder, not a path
    public void rename(String newName) {
        try {
            String url = fc.getURL();
            String dir = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
            // JSR-75 refuses a name in use; the emulator's rename would replace that file
            FileConnection other = (FileConnection) Connector.open(dir + newName, Connector.READ);
            // This second connection is only for the existence check and is closed before the
            // rename.
            boolean taken = other.exists();
            other.close();
            if (taken) {
                throw new IOException("name in use: " + newName);
            }
            fc.rename(newName);
            // The emulator's connection keeps pointing at the old name: reopen it at the new one
            fc.close();
            // The new connection is READ_WRITE whatever mode the handle was opened with.
            fc = (FileConnection) Connector.open(dir + newName, Connector.READ_WRITE);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public InputStream openInputStream() {
        try {
            return fc.openInputStream();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    public OutputStream openOutputStream() {
        try {
            return fc.openOutputStream();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // Writes from byte offset on, so a resumed download appends to its file
    public OutputStream openOutputStream(long offset) {
        try {
            return fc.openOutputStream(offset);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    // Quiet: a failed close is ignored
    public void close() {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception e) {
            }
        }
    }
}
