package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Screen {
    private Command2 renameCommand = null;
    private Command2 attributesCommand = null;
    private Object pendingRename = null;
    private String sourcePath = null;
    private String fileName = null;
    public static String lastPath = "/";
    private byte mode = 0;
    private byte storageType = 0;
    private Vector roots;

    public FileBrowser(App app, ComponentPainter parent, int mode, int storageType) {
        super(app, parent);
        this.mode = (byte) mode;
        this.storageType = (byte) storageType;
        path = "/";
        if (this.mode == 0) {
            if (this.storageType == 0) {
                path = lastPath;
            } else if (this.storageType == 1) {
                path = DownloadManager.rootDir;
            }
            backCommand = new Command2(Messages.get(422), (short) -1);
            closeCommand = new Command2(Messages.get(428), (short) -1);
            renameCommand = new Command2(Messages.get(427), (short) -1);
            attributesCommand = new Command2(Messages.get(423), (short) -1);
            menu = new Menu(10, -121, app);
            if (Platform.isUploadSupported() || this.storageType == 1) {
                menu.addItem(Messages.get(617), (byte) 104, null);
            }
            menu.addItem(Messages.get(618), (byte) 21, null);
            menu.addItem(Messages.get(619), (byte) 23, null);
            menu.addItem(Messages.get(621), (byte) 24, null);
            menu.addItem(Messages.get(623), (byte) 25, null);
            menu.addItem(Messages.get(620), (byte) 3, null);
            menu.addItem(Messages.get(634), (byte) 101, null);

            setSoftKeys(backCommand, closeCommand);
        } else if (this.mode == 1) {
            if (this.storageType == 0) {
                path = DownloadManager.separator;
            } else if (this.storageType == 1) {
                path = DownloadManager.rootDir;
            }
            backCommand = new Command2(Messages.get(422), (short) -1);
            closeCommand = new Command2(Messages.get(428), (short) -1);
            buildMenu(1);
            setSoftKeys(backCommand, closeCommand);
        } else if (this.mode == 2) {
            path = DownloadManager.separator;
            backCommand = new Command2(Messages.get(422), (short) -1);
            closeCommand = new Command2(Messages.get(428), (short) -1);
            buildMenu(2);
            setSoftKeys(backCommand, closeCommand);
        }

        roots = loadRoots();
    }

    public final void setSoftKeys(Command2 left, Command2 right) {
        if (isRoot()) {
            listView.setCommands(null, right);
        } else {
            listView.setCommands(left, right);
        }
    }

    public final void showListing(HtmlWriter content) {
        populateAsync(content, path);
    }

    private final boolean isRoot() {
        return "/".equals(path);
    }

    private void populateAsync(HtmlWriter content, String nextPath) {
        if (content == null) {
            content = HtmlWriter.create();
        }
        Worker w = new Worker(20, new Object[]{this, content, nextPath});
        w.start();
        listView.show(content);
    }

    public final void populate(HtmlWriter content, String nextPath) {
        FileHandle fh = null;
        String[] dirItems = null;
        try {
            // Try open the next path
            if (!"/".equals(nextPath)) {
                try {
                    if ((fh = FileHandle.open(nextPath, 3)) != null) {
                        dirItems = fh.list();
                    }
                } catch (Exception e) {
                    app.showError();
                    nextPath = "/";
                }

                // If open failed, go to filesystem roots
                if (dirItems == null) {
                    nextPath = "/";
                }
            }

            // Filesystem roots listing
            if ("/".equals(nextPath)) {
                FileHandle rootsHandle = FileHandle.open(null, -1);
                dirItems = rootsHandle != null ? rootsHandle.listRoots() : null;
            }

            if (dirItems == null) {
                // nothing could be listed
                if (!Platform.isFileApiAvailable()) {
                    app.showMessage(Messages.get(101) + Messages.get(648));
                } else {
                    app.showError();
                }
                commitPath();
                return;
            }
            path = nextPath;
            if (content == null) {
                content = HtmlWriter.create();
            }
            content.reset(1);
            content.setUrl("ext:fls");
            content.writeTag(10);
            content.writeTag(9);
            content.writeTag(15);
            content.flags |= 8;
            content.setLayout(2);
            content.beginDocument();
            content.openBlock();

            // Populate with file names
            int rowWidth = (App.screenWidth - (content.margin << 1));
            int rowHeight = TextUtil.getFontLineHeight(TextUtil.fontSlot) + 4;
            int style = 57;
            content.rowCount = 0;
            if (!isRoot()) {
                byte[] parentFlags = new byte[2];
                parentFlags[0] = 1;
                parentFlags[1] = 3;
                ComponentPainter.addRow(content, style, rowWidth, rowHeight, new Object[]{"...", "...", parentFlags});
            } else {
                for (int i = 0; i < roots.size(); i++) {
                    ComponentPainter.addRow(content, style, rowWidth, rowHeight, roots.elementAt(i));
                }
            }
            if (storageType == 1) {
                // folders and .uhtml files only
                for (int i = 0; dirItems != null && i < dirItems.length; i++) {
                    String name = dirItems[i];
                    int isFile = !name.endsWith("/") ? 1 : 0;
                    int imageSlash;
                    if ((isFile == 0 || name.endsWith(".uhtml"))
                            && ((imageSlash = name.indexOf('/', 0)) < 0 || imageSlash >= name.length() - 1)) {
                        if (isFile == 0) {
                            name = name.substring(0, name.length() - 1);
                        }
                        ComponentPainter.addRow(content, style, rowWidth, rowHeight,
                                new Object[]{name, name,
                                new byte[]{isFile != 0 ? (byte) 0 : (byte) 1, isFile != 0 ? (byte) 0 : (byte) 1}});
                    }
                }
            } else {
                // first pass lists folders, second pass lists files
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; dirItems != null && i < dirItems.length; i++) {
                        String name = dirItems[i];
                        int isFile = !name.endsWith("/") ? 1 : 0;
                        int imageSlash;
                        if ((isFile == 0 || pass != 0) && (isFile != 0 || pass != 1)
                                && ((imageSlash = name.indexOf('/', 0)) < 0 || imageSlash >= name.length() - 1)) {
                            if (isFile == 0) {
                                name = name.substring(0, name.length() - 1);
                            }
                            ComponentPainter.addRow(content, style, rowWidth, rowHeight,
                                    new Object[]{name, name,
                                    new byte[]{isFile != 0 ? (byte) 0 : (byte) 1, isFile != 0 ? (byte) 0 : (byte) 1}});
                        }
                    }
                }
            }
            content.closeList();
            content.endDocument();
            content.commit(true, -1);

            setSoftKeys(backCommand, closeCommand);
        } catch (Exception loadEx) {
            commitPath();
            if (loadEx.toString().toLowerCase().indexOf("securityexception") != -1) {
                app.showMessage(Messages.get(101) + Messages.get(648));
            } else {
                app.showError();
            }
        } finally {
            content.revision++;
            listView.repaint();
            Closer.close(fh);
        }
    }

    public final void handleCommand(Command2 c) {
        if (c == null) {
            return;
        }
        if (c == backCommand) {
            listView.popup.open(listView);
            listView.repaint();
            return;
        }
        if (c == closeCommand) {
            if ((listView.popup != null) && (listView.popup.state == 1)) {
                listView.popup.close();
                listView.repaint();
                return;
            }
            if (!isRoot()) {
                enterFolder(null);
                return;
            }
            commitPath();
            app.goBack();
            return;
        }

        if (c == attributesCommand) {
            setSoftKeys(backCommand, closeCommand);
            listView.goHistory((byte) -1);
            return;
        }
        if (c == renameCommand) {
            HtmlWriter param = listView.currentPage();
            String[][] parameters = param.form.getValues();
            // the rename form holds the new name ("n") and the hidden full path ("h")
            if (param.url.equals("ext:fls-rename") && parameters != null && parameters[0][0] != null && parameters[0][0].equals("n") && parameters[0][1] != null
                    && parameters[0][1].equals("h") && parameters[1][0] != null && parameters[1][1] != null) {
                String nameNew = parameters[1][0];
                String nameOld = parameters[1][1];
                pendingRename = new String[] {nameNew, nameOld};
                new Worker(6, this).start();
            }
            return;
        }
        if ((c != null) && (listView != null)) {
            listView.handleCommand(c);
        }
    }

    public final void commitPath() {
        FileBrowser.lastPath = path;
        listView.closeScreen();
    }

    private boolean hasSelection() {
        HtmlWriter listing = listView.currentPage();
        if (listing.layout == null) {
            return false;
        }
        if (listing.index == -1) {
            return false;
        }
        return true;
    }

    private String currentFullPath() {
        return new StringBuffer().append(path).append(selectedName()).toString();
    }

    private String selectedName() {
        byte[] key = selectedFileBytes();
        Object[] entry = (Object[]) lookupEntry(key);
        return (String) entry[0];
    }

    public final void handleKey(byte key) {
        switch (key) {
            case 100: {
                if (mode == 1) {
                    listView.previous.currentPage().setFocusedValue(path.toCharArray());
                    commitPath();
                    if (storageType == 0) {
                        DownloadManager.separator = path;
                    } else if (storageType == 1) {
                        DownloadManager.rootDir = path;
                    }
                }
                app.goBack();
                return;
            }
            case 101:
                commitPath();
                app.goBack();
                return;
            case 1:
                this.handleKeyCode(8, new int[1]);
                return;
            case 102: {
                // Pick the selected file for the form
                if (!hasSelection()) {
                    return;
                }
                if (!canWrite()) {
                    return;
                }
                if (!canDelete()) {
                    return;
                }
                if (mode == 2) {
                    if (app == null) {
                        commitPath();
                    } else {
                        HtmlWriter formPage = listView.previous.currentPage();
                        String allowedTypes = formPage.getAcceptTypes();
                        int maxSize = formPage.getMaxSize();
                        String myPath = currentFullPath();
                        if ((maxSize != -1) && (maxSize < fileSize(myPath))) {
                            String msg = StringUtil.concat(Messages.get(176), TextUtil.formatSize((long) maxSize));
                            listView.showAlert(new String[]{msg});
                        } else if (StringUtil.notEmpty(allowedTypes)
                                && (StringUtil.findToken(allowedTypes, (FileHandle.extensionOf(myPath) + " ").substring(1).trim(), 0) == -1)) {
                            listView.showAlert(new String[]{Messages.get(177)});
                        } else {
                            formPage.setFocusedValue(myPath.toCharArray());
                            DownloadManager.separator = path;
                            commitPath();
                        }
                    }
                }
                app.goBack();
                return;
            }
            case 103:
                if (app != null) {
                    app.getActiveInput().setText("");
                    commitPath();
                } else {
                    commitPath();
                }
                return;
            case 3:
                if (!hasNewName()) {
                    app.showMessage(Messages.get(632));
                    return;
                } else {
                    new Worker(5, this).start();
                    return;
                }

            case 21:
                if (!hasSelection()) {
                    return;
                }
                if (!canWrite()) {
                    return;
                }
                if (!listView.confirm((byte) -121, key, (Object) null)) {
                    new Worker(7, this).start();
                    return;
                }
                break;
            case 23: {
                boolean result = false;
                int flags = selectedFlags();
                if (flags == -1) {
                    result = false;
                }
                boolean isFolder = BitUtil.hasBit(flags, 1);
                if (!isFolder) {
                    result = true;
                }
                if (result) {
                    sourcePath = currentFullPath();
                    fileName = selectedName();
                    app.showMessage(Messages.get(631));
                } else {
                    app.showError();
                }
                return;
            }
            case 24: {
                if (!hasSelection()) {
                    return;
                }
                if (!canWrite()) {
                    return;
                }
                String full = currentFullPath();
                ComponentPainter view = this.listView;
                HtmlWriter content = HtmlWriter.create();
                String oldPath = selectedName();
                Command2 left = renameCommand;
                Command2 right = attributesCommand;
                try {
                    content.setUrl(new StringBuffer().append("ext:fls").append("-rename").toString());
                    content.reset(1);
                    content.beginDocument();
                    content.openBlock();
                    content.setTitle(Messages.get(621));
                    content.addText(full);
                    content.lineBreak();
                    content.addInput(0, "n", null, oldPath, null, TextUtil.fontSlot, 4, 512, -1, 2, 1, false);
                    content.addHidden("h".toCharArray(), null, full.toCharArray(), 0);
                    content.commit(true, -1);
                    content.closeTag();
                    content.endDocument();
                    view.show(content);
                    view.setCommands(left, right);
                } catch (Exception e) {
                    return;
                } finally {
                    view.repaint();
                }
                return;
            }

            case 25:
                if (!hasSelection()) {
                    return;
                }
                if (!canWrite()) {
                    return;
                }
                showFileInfo(HtmlWriter.create(), path, selectedName(), attributesCommand);
                return;
            case 104:
                handleSelect();
                return;
            default:
        }
    }

    public final void pasteClipboard() {
        if (copyFile()) {
            enterFolder("");
            app.showMessage(Messages.get(637));
        } else {
            enterFolder("");
            app.showError();
        }
    }

    public final boolean hasNewName() {
        if (fileName == null || fileName != null && fileName.length() <= 0) {
            return false;
        }
        return true;
    }

    public static final void copyStream(String url, OutputStream out, ProgressListener progress, HtmlWriter content, int currentItem, int maxItem, int vault) throws IOException {
        FileHandle reader_fh = null;
        InputStream dis = null;
        ByteArrayInputStream bais = null;
        int total = 0;
        byte[] bAll = null;
        try {
            if (vault == 1) {
                if ((content != null) && (content.photos != null)) {
                    int index = Integer.parseInt(url.substring("photo://UC_Photo_".length(), url.indexOf(".png")));
                    bAll = (byte[]) content.photos.elementAt(index);
                }
                if (bAll != null) {
                    bais = new ByteArrayInputStream(bAll);
                    dis = new DataInputStream(bais);
                }
            } else {
                reader_fh = FileHandle.open(url, 3);
                if (!reader_fh.isDirectory() && reader_fh.exists()) {
                    dis = reader_fh.openInputStream();
                }
            }

            if (dis != null) {
                byte[] b = new byte[10240];
                StringBuffer msg = new StringBuffer(Messages.get(694));
                long bAllLen = vault == 1 ? (long) bAll.length : reader_fh.fileSize();

                int length;
                while ((length = dis.read(b)) != -1 && progress.isRunning()) {
                    out.write(b, 0, length);
                    total += length;

                    msg.setLength(Messages.get(694).length());
                    if (maxItem > 1) {
                        msg.append(" [").append(currentItem + 1).append('/').append(maxItem).append("] ");
                    }
                    msg.append(TextUtil.formatSize((long) total)).append('/').append(TextUtil.formatSize(bAllLen));
                    String bdata = msg.toString();
                    if (progress.isRunning()) {
                        progress.setMessage(bdata);
                    }
                }

                Platform.collectGarbage();
            }
        } finally {
            Closer.close(dis);
            Closer.close(bais);
            Closer.close(reader_fh);
        }

    }

    private final boolean copyFile() {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        if (isRoot()) {
            return false;
        }
        OutputStream fos;
        FileHandle dst_fc = null;
        FileHandle src_fc = null;
        fos = null;
        InputStream dis = null;
        try {
            String tp = new StringBuffer().append(path).append(fileName).toString();
            dst_fc = FileHandle.open(tp, 3);
            src_fc = FileHandle.open(sourcePath, 3);

            if (!dst_fc.exists()) {
                dst_fc.create();
            }

            dis = src_fc.openInputStream();
            fos = dst_fc.openOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = dis.read(buffer, 0, buffer.length)) > 0) {
                fos.write(buffer, 0, len);
            }
            dis.close();
            fos.close();
        } catch (Exception ex) {
            return false;
        } finally {
            Closer.close(dis);
            Closer.close(fos);
            Closer.close(src_fc);
            Closer.close(dst_fc);
        }
        return true;
    }

    public static final void showFileInfo(HtmlWriter content, String dirPath, String entryName, Command2 command) {
        ComponentPainter listView = App.getInstance().getBrowser();
        FileHandle fcCurrent = null;
        content.reset(1);
        try {
            content.setUrl(new StringBuffer().append("ext:fls").append("-attribute").toString());
            content.beginDocument();
            content.openBlock();
            content.setTitle(Messages.get(623));
            content.setStyle("background-color:#1874CD;");
            content.openSpan();
            content.addText(StringUtil.concat(Messages.get(630), ":"));
            content.closeTag();
            content.addText(entryName);
            content.lineBreak();
            content.setStyle("background-color:#1874CD;");
            content.openSpan();
            content.addText(StringUtil.concat(Messages.get(624), ":"));
            content.closeTag();
            content.addText(dirPath);
            content.lineBreak();
            fcCurrent = FileHandle.open(new StringBuffer().append(dirPath).append(entryName).toString(), 3);
            if (!fcCurrent.isDirectory()) {
                content.setStyle("background-color:#63B8FF;");
                content.openSpan();
                content.addText(StringUtil.concat(Messages.get(625), ":"));
                content.closeTag();
                content.addText(TextUtil.formatSize(fcCurrent.fileSize()));
            }

            String modified = Formatter.formatTime(-1, fcCurrent.lastModified());
            content.setStyle("width:100%");
            content.openRow();
            content.addText(StringUtil.concat(Messages.get(626), ":"));
            content.addText(modified);

            boolean isRead = fcCurrent.canRead();
            String strRead;
            content.setStyle("width:100%");
            content.openRow();
            content.addText(StringUtil.concat(Messages.get(627), ":"));
            if (isRead) {
                strRead = Messages.get(166);
            } else {
                strRead = Messages.get(167);
            }
            content.addText(strRead);
            content.lineBreak();

            boolean isWrite = fcCurrent.canWrite();
            String strWrite;
            content.addText(StringUtil.concat(Messages.get(628), ":"));
            if (isWrite) {
                strWrite = Messages.get(166);
            } else {
                strWrite = Messages.get(167);
            }
            content.addText(strWrite);
            content.lineBreak();

            boolean isHidden = fcCurrent.isHidden();
            String strHidden;
            content.addText(StringUtil.concat(Messages.get(629), ":"));
            if (isHidden) {
                strHidden = Messages.get(166);
            } else {
                strHidden = Messages.get(167);
            }
            content.addText(strHidden);

            content.lineBreak();
            content.closeTag();
            content.endDocument();
            listView.show(content);
            listView.setCommands(null, command);
        } catch (Exception e) {
            App.getInstance().showError();
        } finally {
            Closer.close(fcCurrent);
            listView.repaint();
        }
    }

    public final void applyRename() {
        String[] source = (String[]) pendingRename;
        String renameTo = source[0];
        String from = source[1];

        if (renameFile(from, renameTo)) {
            DownloadManager.instance.renameByName(source[1], source[0]);
            enterFolder("");
            app.showDone();
        } else {
            enterFolder("");
            app.showError();
        }
    }

    public static boolean renameFile(String current, String newName) {
        FileHandle fc = null;
        boolean success = false;
        try {
            if (!StringUtil.notEmpty(current) || !StringUtil.notEmpty(newName)) {
                return false;
            }

            if (newName.length() > 200) {
                newName = newName.substring(0, 200);
            }

            fc = FileHandle.open(current, 3);

            fc.rename(newName);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            Closer.close(fc);
        }

        return success;
    }

    public final void deleteSelected() {
        String path = currentFullPath();
        if (deleteFile(currentFullPath())) {
            DownloadManager.instance.removeByName(path);
            enterFolder("");
            app.showDone();
        } else {
            enterFolder("");
            app.showError();
        }
    }

    public static boolean deleteFile(String filePath) {
        FileHandle fc = null;
        boolean deleted = true;
        try {
            fc = FileHandle.open(filePath, 3);
            fc.delete();
        } catch (Exception e) {
            deleted = false;
        } finally {
            Closer.close(fc);
        }
        return deleted;
    }

    public final void handleKeyCode(int keyCode, int[] itemId) {
        if ((listView.popup != null) && (listView.popup.state == 1)) {
            listView.popup.handleKey(keyCode);
            return;
        }

        if ((listView.dialog != null) && (listView.dialog.state == 1)) {
            listView.dialog.handleKey(keyCode);
            return;
        }
        switch (keyCode) {
            case -2035:
            case 8:
                if (!handleSelect()) {
                    break;
                }
                return;
            case -8:
                this.handleKey((byte) 21);
                app.goBack();
                return;
            case -7:
                handleCommand(listView.rightCommand());
                return;
            case -6:
                handleCommand(listView.leftCommand());
                return;
            default:
                break;
        }
        listView.handleKey(keyCode, itemId);
    }

    public final boolean canWrite() {
        int flags = selectedFlags();
        if (flags == -1) {
            return false;
        }

        boolean result = false;
        boolean isParent = BitUtil.hasBit(flags, 2);
        if (!isParent) {
            result = true;
        }

        return result;
    }

    public final boolean canDelete() {
        int flags = selectedFlags();
        if (flags == -1) {
            return false;
        }
        boolean result = false;
        boolean isFolder = BitUtil.hasBit(flags, 1);
        if (!isFolder) {
            result = true;
        }
        return result;
    }

    private final int selectedFlags() {
        byte[] bytes = selectedFileBytes();
        // No focused row: the callers test for -1.
        if (bytes == null) {
            return -1;
        }
        Object item = lookupEntry(bytes);
        Object[] obj = (Object[]) item;
        byte[] flags = (byte[]) obj[2];
        return flags[1];
    }

    private byte[] selectedFileBytes() {
        HtmlWriter listing = listView.currentPage();
        Widget parent = listing.layout;
        int targetIdx = listing.index;

        if ((parent != null) && (targetIdx >= 0) && (targetIdx < parent.childCount) && listing.isTargetable(parent, targetIdx)) {
            byte[] bytes = null;
            if (parent != null && targetIdx != -1) {
                // a row is stored either as raw bytes or as a widget carrying them
                bytes = parent.children[targetIdx] instanceof byte[]
                        ? (byte[]) parent.children[targetIdx]
                        : ((Widget) parent.children[targetIdx]).data;
            }
            return bytes;
        }

        return null;
    }

    private Object lookupEntry(byte[] rowBytes) {
        HtmlWriter listing = listView.currentPage();
        int rowIndex = Widget.readArg(rowBytes, ComponentPainter.rowIndexOffset, 0);
        return listing.rows.elementAt(rowIndex);
    }

    private boolean handleSelect() {
        byte[] bytes = selectedFileBytes();
        if (bytes == null) {
            return true;
        }
        if (bytes[0] != 57) {
            return false;
        }
        Object[] entry = (Object[]) lookupEntry(bytes);
        byte[] flags = (byte[]) entry[2];

        if (flags[0] == 1) {
            // go up for the parent entry, else open the selected folder
            if (BitUtil.hasBit(flags[1], 2)) {
                enterFolder(null);
            } else {
                enterFolder((String) entry[1]);
            }
        } else if (flags[0] == 0) {
            if (this.mode == 1) {
                handleKey((byte) 100);
            } else if (this.mode == 2) {
                handleKey((byte) 102);
            } else if (this.mode == 0 && (Platform.isUploadSupported() || storageType == 1)) {
                new DownloadManager(app).openUrl(currentFullPath(), this);
            }
        }
        return true;
    }

    private void enterFolder(String folder) {
        StringBuffer nextPath = new StringBuffer(30);
        if (folder == null) {
            if (isRoot()) {
                return;
            }
            nextPath.append(parentPath(path));
        } else {
            nextPath.append(path).append(folder);
            if (!"".equals(folder) && !folder.endsWith("/")) {
                nextPath.append('/');
            }
        }
        populateAsync(null, nextPath.toString());
    }

    private static String parentPath(String mpath) {
        String result = mpath;
        // counts slashes from the end until the second one, then holds its index
        int endIdx = 0;

        for (int idx = mpath.length() - 1; idx >= 0; --idx) {
            if (mpath.charAt(idx) == '/') {
                if (endIdx == 1) {
                    endIdx = idx;
                    break;
                }
                endIdx++;
            }
        }

        if (endIdx >= 0) {
            result = result.substring(0, endIdx + 1);
        }

        return result;
    }

    public static boolean paintItem(Graphics2 g, HtmlWriter h, int[] bounds, Object entry) {
        int x = bounds[0];
        int y = bounds[1] + 2;
        int width = bounds[2];
        int height = bounds[3];
        int iconY = y + ((height - 15) >> 1);
        Object[] info = (Object[]) entry;
        String display = (String) info[0];
        byte[] attributes = (byte[]) info[2];
        Image icon = null;
        if (attributes[0] == 1) {
            if (BitUtil.hasBit(attributes[1], 2)) {
                icon = Config.getIcon(27);
            } else {
                icon = Config.getIcon(26);
            }
        } else if (attributes[0] == 0) {
            icon = Config.getIcon(28);
        }

        if (icon != null) {
            g.drawImage(icon, App.getInstance().iconSet(), x, iconY, Graphics.TOP | Graphics.LEFT, true);
        }
        g.setFont(Config.fonts[250]);
        g.setColor(h.textColor);
        g.drawEllipsis(display, (x + 13) + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
        return true;
    }

    private final void buildMenu(int depth) {
        menu = new Menu(10, -121, app);
        if (depth == 1) {
            menu.addItem(Messages.get(633), (byte) 100, null);
            menu.addItem(Messages.get(634), (byte) 101, null);
            return;
        }
        if (depth == 2) {
            menu.addItem(Messages.get(635), (byte) 102, null);
            menu.addItem(Messages.get(661), (byte) 103, null);
            menu.addItem(Messages.get(634), (byte) 101, null);
        }
    }

    private static Vector loadRoots() {
        Vector list = new Vector(5);
        String[] names = new String[5];
        String[] paths = new String[5];

        if (Platform.hasFileConnDirs()) {
            // directory names and URLs from the file connection properties
            names[0] = TextUtil.getSystemProperty("fileconn." + "dir.graphics" + ".name");
            paths[0] = TextUtil.getSystemProperty("fileconn." + "dir.graphics");
            names[1] = TextUtil.getSystemProperty("fileconn." + "dir.music" + ".name");
            paths[1] = TextUtil.getSystemProperty("fileconn." + "dir.music");
            names[2] = TextUtil.getSystemProperty("fileconn." + "dir.tones" + ".name");
            paths[2] = TextUtil.getSystemProperty("fileconn." + "dir.tones");
            names[3] = TextUtil.getSystemProperty("fileconn." + "dir.photos" + ".name");
            paths[3] = TextUtil.getSystemProperty("fileconn." + "dir.photos");
            names[4] = TextUtil.getSystemProperty("fileconn." + "dir.videos" + ".name");
            paths[4] = TextUtil.getSystemProperty("fileconn." + "dir.videos");

            String fileScheme = "file://";
            try {
                // missing or Latin names are replaced by the localized ones
                int[] itemIds = {656, 657, 658, 659, 660};
                for (int i = 0; i < names.length; i++) {
                    names[i] = baseName(names[i]);
                    if (names[i] == null || (names[i] != null && names[i].charAt(0) <= '\u0100')) {
                        names[i] = Messages.get(itemIds[i]);
                    }

                }
                // sanitise paths to shorter form also
                int strip = fileScheme.length();
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i] != null && paths[i].startsWith(fileScheme)) {
                        paths[i] = paths[i].substring(strip + 1);
                    }
                }
            } catch (Exception e) {
            }
        } else if (Platform.hasNandStorage()) {
            names[0] = Messages.get(656);
            paths[0] = "Nand/picture/";
            names[1] = Messages.get(657);
            paths[1] = "Nand/music/";
            names[2] = Messages.get(660);
            paths[2] = "Nand/video/";
        }

        for (int i = 0; i < names.length; i++) {
            if (paths[i] != null) {
                list.addElement(new Object[] {names[i], paths[i], new byte[] {1, 1}});
            }
        }

        return list;
    }

    private static String baseName(String fullPath) {
        if (fullPath != null && fullPath.length() > 1) {
            String result = fullPath;
            try {
                // strip trailing slash if present
                if (result.endsWith("/")) {
                    result = result.substring(0, result.length() - 1);
                }
                // find last path separator
                int idx = result.lastIndexOf('/');
                if (idx >= 0 && idx < result.length()) {
                    result = result.substring(idx + 1);
                }
            } catch (Exception e) {
            }
            return result;
        }
        return fullPath;
    }

    private static long fileSize(String urlPath) {
        FileHandle fc = null;
        try {
            fc = FileHandle.open(urlPath, 3);
            return fc.fileSize();
        } catch (Exception e) {
        } finally {
            Closer.close(fc);
        }

        return -1L;
    }
}
