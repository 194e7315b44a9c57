/*
 * Keeps the list of downloads and page uploads, saves it, shows it as a page, and runs the
 * transfers. The static items vector is shared by every instance. loadItems and saveItems read and
 * write it through Config, buildListPage turns it into rows, and paintItem draws those rows.
 * scheduleDownloads starts a ProgressListener for each waiting item, up to two at a time; the
 * listener reports back through copyStream, setState and onItemDone. For uploads, queueUpload
 * records a file and uploadPending later sends it in chunks through postChunk, so the page
 * constructor must have parsed the upload settings first.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * 下载管理。
 */
public final class DownloadManager extends Screen implements CommandListener {
	/**
	 * Set only by the list-screen constructor; saveFileFromPage uses it to refresh the screen
	 * after adding an upload entry.
	 */
	public static DownloadManager instance;

	/**
	 * Shared ResourceItem list. Its order is what the user sees and what scheduleDownloads uses to
	 * pick waiting items; setState moves completed items to the front.
	 */
	public static Vector items = new Vector();
	
	/**
	 * Each entry is a String[2] of {session code, file name}, added by queueUpload and walked in
	 * order by uploadPending.
	 */
	private Vector pendingUploads = new Vector();

	private HtmlWriter page = null;
	
	/**
	 * Set at the start of uploadPending. Its isRunning value is checked between every step there
	 * and in postChunk, so cancelling the task stops the upload at the next check.
	 */
	private ProgressListener task = null;
	
	/**
	 * Becomes 1 once queueUpload gets a non-empty name; isUploading reports it.
	 */
	private byte hasUpload = (byte) 0;

	/**
	 * CRLF, boundary text, CRLF, built once per uploadPending run. It goes before the first chunk
	 * of each file and after its last chunk, and is cleared when the run ends.
	 */
	private byte[] uploadHeader = null;

	/**
	 * Upper bound in bytes for one upload request body, boundaries and filename header included;
	 * uploadPending subtracts those before deciding how much file data to read.
	 */
	public static int chunkSize = 1000;

	/**
	 * Popup menus picked by openSelected: index 0 for unfinished downloads, 1 for finished
	 * downloads, 2 for upload entries of type 2.
	 */
	private Menu[] menus = null;

	/**
	 * Holds {item, new name, old path} between the rename command and applyRename, which runs
	 * later on a Worker.
	 */
	private Object pendingAction = null;

	/**
	 * Section that is expanded: 1 unfinished, 2 finished, 3 uploads, 0 all collapsed. It also
	 * selects the menu in buildMenus and the filter for remove-all.
	 */
	public static byte listMode = 1;

	/**
	 * Section that was open before the last toggle. When everything is collapsed, buildListPage
	 * uses it to put focus back on that header.
	 */
	private byte lastMode = 0;
	
	/**
	 * Cache filled by countCompleted; header painting and countVisible read it, so it is only as
	 * fresh as the last count.
	 */
	private static short completedCount = 0;

	/**
	 * Number of upload entries. buildListPage recounts it, and saveFileFromPage and removeByName
	 * adjust it in between.
	 */
	private static short uploadCount = 0;

	/**
	 * These three commands have the same label and type, so commandAction tells them apart only by
	 * object identity.
	 */
	private final Command selectCommand = new Command(Messages
			.get(427), Command.OK, 1);

	private final Command selectAllCommand = new Command(Messages
			.get(427), Command.OK, 1);

	private final Command renameCommand = new Command(Messages
			.get(427), Command.OK, 1);

	/**
	 * Its sign records whether copyStream still has to pick a buffer size; copyStream explains the
	 * encoding.
	 */
	public  byte speedMode = 0;

	/**
	 * The three upload settings below come from uploadConfig in the page constructor and are
	 * static, so the most recent page upload sets them for every instance.
	 */
	private static String serverSn = null;

	private static String uploadBase = null;

	private static String uploadAddress = null;

	/**
	 * Last id handed out. It is saved with the list so that ids keep increasing across restarts,
	 * and it is pre-incremented by addItem and saveFileFromPage.
	 */
	private static int nextId = 0;
	
	public static String separator = "/";

	public static String rootDir = "/";

	/**
	 * 用于页面上传文件。
	 */
	public DownloadManager(App app, HtmlWriter page) {
		super(app, null);

		// The config is '|'-separated, and its third part is "host,port,base". For example,
		// "x|S|h,p,b" gives serverSn S, uploadAddress "h:p" and uploadBase b. A config with fewer
		// parts throws here.
		if (ProgressListener.uploadConfig != null && ProgressListener.uploadConfig.length() != 0) {
			String[] parts = StringUtil.split(ProgressListener.uploadConfig, "|");
			serverSn = parts[1];
			String[] uploadInfos = StringUtil.split(parts[2], ",");
			String ip = uploadInfos[0];
			String port = uploadInfos[1];
			uploadBase = uploadInfos[2];

			StringBuffer buffer = new StringBuffer(30);
			buffer.append(ip).append(":").append(port);
			uploadAddress = buffer.toString();
		}
		
		this.page = page;
		// 焦点不在类型14的节点上时登记到页面
		DownloadManager dm = this;
		// Registers only while the page is still loading, neither finished nor aborted.
		if (dm.page != null && !dm.page.isFinished() && !dm.page.isAborted()) {
			int pos = dm.page.index;
			byte[] nodeBuf = HtmlWriter.childTag(dm.page.layout, pos);
			if (nodeBuf != null && nodeBuf[0] != 14) {
				dm.page.controller.register(dm);
			}
		}
	}

	public final boolean isUploading() {
		if (hasUpload == (byte)1) {
			return true;
		}
		return false;
	}
	
	/**
	 * For each queued file with a name, this opens the source (a stored page photo or a file),
	 * reads it in chunks and posts each chunk with sn, session, boundary, seq and end parameters.
	 * A file that fails stops only that file, and the loop moves on to the next entry. It returns
	 * at once if the task is not running.
	 */
	public final void uploadPending(ProgressListener task, HtmlWriter page) {
		this.task = task;
		if (!this.task.isRunning()) {
			return;
		}

		int uploadSize = pendingUploads.size();
		// One boundary serves every file in this run, because each file is a separate session on
		// the server.
		uploadHeader = buildBoundary();

		for (int index = 0; index < uploadSize && this.task.isRunning(); index++) {
			String session = ((String[]) pendingUploads.elementAt(index))[0];
			String fileName = ((String[]) pendingUploads.elementAt(index))[1];
			
			if (fileName != null) {
				DownloadManager self = this;
				int endFlag = 0;
				int total = 0;
				int seq = 0;
				FileHandle handle = null;
				InputStream is = null;
				ByteArrayInputStream bais = null;
				byte[] pageData = null;
				String realName = fileName;
				int headerLength = 0;
				StringBuffer messageBuf = new StringBuffer(Messages.get(694));
				long prevTime = 0;
				boolean isPhoto = fileName.startsWith("photo://UC_Photo_");

				try {
					while (endFlag != 1 && self.task.isRunning()) {
						// The budget starts below chunkSize by one boundary, which is the room for
						// the closing boundary. On the first chunk it also drops the filename
						// header and the leading boundary. With chunkSize 1000, a 20-byte boundary
						// and a 30-byte header, the first chunk carries 930 data bytes and later
						// chunks 980, so no body goes over 1000.
						int bytesTotal = DownloadManager.chunkSize - self.uploadHeader.length;
						byte[] buffer = null;
						try {
							if (isPhoto) {
								if (is == null) {
									realName = fileName.substring(8);
									if (page != null && page.photos != null) {
										int photoIndex = Integer.parseInt(fileName.substring(
												"photo://UC_Photo_".length(), 
												fileName.indexOf(".png")));
										pageData = (byte[]) page.photos.elementAt(photoIndex);
									}
									
									if (pageData != null) {
										bais = new ByteArrayInputStream(pageData);
										is = new DataInputStream(bais);
									}
								}
							}
							else {
								if (handle == null) {
									handle = FileHandle.open(realName, 3);
								}
								if (is == null) {
									is = handle.openInputStream();
								}
							}
							// headerLength becomes non-zero here, so the filename header is sent
							// only with the first chunk of each file; buffer stays null after
							// that.
							if (headerLength == 0) {
								String name = realName;
								String realFileName = name.substring(
										realName.lastIndexOf('/') + 1, name.length());
								// 文件名参数：类型、键、值
								ByteArrayOutputStream boundary = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(boundary);
								dos.writeByte(1);
								dos.writeUTF("filename");
								dos.writeUTF(realFileName);
								byte[] param = boundary.toByteArray();
								dos.close();
								boundary.close();

								// 参数段前加上总长度
								boundary = new ByteArrayOutputStream();
								dos = new DataOutputStream(boundary);
								// The length prefix counts its own two bytes. For "a.txt" the
								// parameter is 1 + (2+8) + (2+5) = 18 bytes, so 20 is written.
								dos.writeShort(param.length + 2);
								dos.write(param);
								byte[] headerBytes = boundary.toByteArray();
								dos.close();
								boundary.close();

								bytesTotal = bytesTotal - headerBytes.length - self.uploadHeader.length;
								buffer = ArrayUtil.concat(self.uploadHeader, headerBytes);
								headerLength = buffer.length;
							}
							if (!self.task.isRunning()) {
								break;
							}
							// buffer, when present, is copied in front of the data, and its length
							// is not counted against bytesTotal.
							byte[] chunk = readChunk(buffer, is, bytesTotal);
							if (chunk != null) {
								// Only file data counts: the first chunk's header bytes are left out.
								total += chunk.length - (buffer != null ? buffer.length : 0);
								// More chunks follow while the bytes sent are fewer than the
								// source size. When this is the last chunk, the closing boundary
								// is appended so the server can end the multipart body.
								if ((isPhoto && (pageData != null & total < pageData.length)) ||
										(handle != null && total < handle.fileSize())) {
									endFlag = 0;
								}
								else {
									endFlag = 1;
									chunk = ArrayUtil.concat(
										chunk, self.uploadHeader);
								}
							}

							// seq starts at 0 for each file and goes up once per chunk, whether or
							// not this is the last chunk.
							boolean isEnd = endFlag == 1;
							int currentSeq = seq++;
							StringBuffer sb = new StringBuffer(40);
							sb.append(DownloadManager.uploadBase)
									.append('?');
							sb.append("sn=").append(
									DownloadManager.serverSn).append(
									'&');
							sb.append("session=").append(session)
									.append('&');
							sb.append("boundary=").append("-----Ajzlizbchdz")
									.append('&');
							sb.append("seq=").append(currentSeq).append('&');
							if (isEnd) {
								sb.append("end=1");
							} 
							else {
								sb.append("end=0");
							}

							// The && and || chain gives one try plus up to two retries, with a
							// stop between tries if the task ends. After a third failure the loop
							// breaks, and no more chunks of this file are sent.
							String req = sb.toString();
							// 每块最多上传3次
							if (!self.task.isRunning()
									|| !self.postChunk(req, chunk) && self.task.isRunning()
									&& !self.postChunk(req, chunk) && self.task.isRunning()
									&& !self.postChunk(req, chunk) && self.task.isRunning()
									|| !self.task.isRunning()) {
								break;
							}
							int queued = self.pendingUploads.size();
							// The message is updated at most once a second. messageBuf is cut back
							// to the prefix text before rebuilding, and "[2/3] " is inserted only
							// when more than one upload is queued.
							if (System.currentTimeMillis() - prevTime > 1000) {
								messageBuf.setLength(Messages.get(694).length());
								if (queued > 1) {
									messageBuf.append('[').append(index + 1).append('/').append(queued).append("] ");
								}
								messageBuf.append(TextUtil.formatSize((long) total)).append('/')
									.append(TextUtil.formatSize(isPhoto ? pageData.length : handle.fileSize()));
								String message = messageBuf.toString();
								self.task.setMessage(message);
								prevTime = System.currentTimeMillis();
							}
						} catch (Exception e) {
							break;
						}
						Platform.collectGarbage();
					}

				} finally {
					// Runs whether the loop ended normally or by break, so every stream or handle
					// opened for this file is released before the next one.
					Closer.close(is);
					Closer.close(bais);
					Closer.close(handle);
				}
			}
		}
		
		// The queued entries stay in pendingUploads; only the boundary is dropped.
		this.uploadHeader = null;
		Platform.collectGarbage();
	}

	/**
	 * 上传一块数据，服务器返回WML页面时重发一次。
	 */
	private final boolean postChunk(String request, byte[] data) {
		HttpConnection hc = null;
		OutputStream out = null;
		boolean ok = false;
		boolean wap20 = false;

		// The loop runs again only when a WML content type arrives and no resend has happened yet,
		// so there are at most two attempts.
		for (boolean again = true; again && !ok;) {
			try {
				again = false;
				hc = ProgressListener.openConnection("http://", uploadAddress, request);
				if (hc == null) {
					return ok;
				}
				hc.setRequestMethod(HttpConnection.POST);
				HttpSetup.addHeaders(hc);
				out = hc.openOutputStream();
				out.write(data);
				// Stops before reading the response if the task was cancelled during the write;
				// the finally block still closes both objects, and false is returned.
				if (!task.isRunning()) {
					break;
				}
				
				out.close();
				String contentType = hc.getHeaderField("Content-Type");
				if (contentType != null) {
					contentType = contentType.toLowerCase();
					if (!wap20 && contentType.indexOf("text/vnd.wap.wml") >= 0) {
						wap20 = true;
						again = true;
					}
				}
				ok = "0".equals(hc.getHeaderField("upload_rst")) ? true : false;
			} catch (Throwable e) {
			} finally {
				TextUtil.closeConnection(hc);
				hc = null;
				Closer.close(out);
				out = null;
			}
		}

		return ok;
	}

	
	/**
	 * The chunks are framed with these bytes: CRLF, the fixed boundary text, CRLF.
	 */
	private static byte[] buildBoundary() {
		ByteArrayOutputStream boundary = new ByteArrayOutputStream();
		boundary.write(0x0d);
		boundary.write(0x0a);
		try {
			// The catch is needed only because OutputStream.write(byte[]) declares IOException.
			boundary.write("-----Ajzlizbchdz".getBytes());
		} catch (IOException e) {
		}
		boundary.write(0x0d);
		boundary.write(0x0a);

		byte[] result = boundary.toByteArray();
		Closer.close(boundary);
		return result;
	}

	/**
	 * 取得一块可以用于多段上传的数据。
	 */
	private static byte[] readChunk(byte[] startBoundary, InputStream is,
			int maxSize) throws IOException {
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();

		if (startBoundary != null) {
			chunk.write(startBoundary);
		}

		byte[] frame = new byte[1024];
		int frameSize = frame.length;
		int bytesRead = 0;
		int totalRead = 0;

		// With a budget under 1024 the first frame is already cut to the budget, so one read
		// cannot overshoot it.
		if (frameSize > maxSize) {
			frame = new byte[maxSize];
			frameSize = maxSize;
		}
		
		// Frames are cut so totalRead never passes maxSize. Example: maxSize 1500 reads 1024, then
		// a frame of 476. When the chunk is full the frame has zero length, so the final read
		// takes no data before the loop ends. A read error goes to the caller, which ends the
		// upload of this file.
		while (( -1 != (bytesRead = is.read(frame)))
				&& totalRead < maxSize) {
			totalRead += bytesRead;
			chunk.write(frame, 0, bytesRead);

			if ((totalRead + frame.length) > maxSize) {
				frameSize = maxSize - totalRead;
				frame = new byte[frameSize];
			}
		}
		
		return chunk.toByteArray();
	}

	/**
	 * Builds the list screen: the option menu for the current listMode, three popups for single
	 * items, the soft-key commands, and the saved list loaded into the shared items vector.
	 * instance is set last, after everything is ready.
	 */
	public DownloadManager(App app, byte mode) {
		super(app, null);
		backCommand = new Command2(Messages.get(422), (short) -1);
		closeCommand = app.defaultCommand;
		buildMenus();
		
		DownloadManager self = this;

		menus = new Menu[3];
		self.menus[0] = new Menu(10, -122, self.app);
		self.menus[1] = new Menu(10, -122, self.app);
		self.menus[2] = new Menu(10, -122, self.app);

		self.menus[0].addItem(Messages.get(673), (byte) 10, null);
		self.menus[0].addItem(Messages.get(674), (byte) 11, null);
		self.menus[0].addItem(Messages.get(675), (byte) 32, null);
		self.menus[0].addItem(Messages.get(676), (byte) 13, null);

		self.menus[1].addItem(Messages.get(708), (byte) 34, null);
		self.menus[1].addItem(Messages.get(621), (byte) 3, null);
		self.menus[1].addItem(Messages.get(685), (byte) 1, null);
		self.menus[1].addItem(Messages.get(676), (byte) 13, null);

		self.menus[2].addItem(Messages.get(617), (byte) 65, null);
		self.menus[2].addItem(Messages.get(621), (byte) 3, null);
		self.menus[2].addItem(Messages.get(676), (byte) 13, null);
		self.menus[2].addItem(Messages.get(623), (byte) 68, null);

		setCommands(backCommand, closeCommand);
		loadItems(items);
		instance = this;
	}

	public DownloadManager(App app) {
		super(app, null);
	}
	
	/**
	 * The home command is passed to the browser. Replacing the back command with nothing or the
	 * default command always installs app.defaultCommand, so the soft key is never left empty.
	 */
	public final void setCommands(Command2 oldCommand, Command2 newCommand) {
		if (oldCommand == app.homeCommand) {
			app.getBrowser().replaceCommands(oldCommand, newCommand);
			return;
		}
		if ((oldCommand == backCommand)
				&& ((newCommand == null) || (newCommand == app.defaultCommand))) {
			newCommand = app.defaultCommand;
		}

		super.setCommands(oldCommand, newCommand);
	}

	/**
	 * 从本地存储恢复。
	 * 
	 * @param items
	 *            下载项保存的列表。
	 */
	private static void loadItems(Vector items) {
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			byte[] data = Config.loadDownloadData();

			if ( null != data ) {		
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				// Clearing happens only after the saved data is found, so a missing store keeps
				// the list in memory.
				items.removeAllElements();

			// This layout must match saveItems field by field and section by section. The count is
			// a single unsigned byte.
			int count = dis.readUnsignedByte();

			// nextId is restored so that new items keep getting ids above the saved ones.
			nextId = dis.readShort();

			for (int index = 0; index < count; index++) {
				ResourceItem resource = new ResourceItem();
				resource.url = dis.readUTF();
				resource.referer = dis.readUTF();
				resource.info = dis.readUTF();
				resource.suggestedName = dis.readUTF();
				resource.id = dis.readShort();
				resource.flags = dis.readByte();
				resource.state = dis.readByte();
				resource.fileName = dis.readUTF();
				resource.dirPath = dis.readUTF();
				resource.downloaded = dis.readInt();
				resource.totalSize = dis.readInt();
				items.addElement(resource);
			}
			for (int index = 0; index < count; index++) {
				ResourceItem resource = (ResourceItem) (items.elementAt(index));
				int bodyLength = dis.readInt();
				if (bodyLength > 0) {
					resource.postData = null;
					resource.postData = new byte[bodyLength];
					dis.read(resource.postData);
					resource.contentType = dis.readUTF();
				}
			}
			for (int i = 0; i < items.size(); i++) {
				ResourceItem resource = (ResourceItem) (items.elementAt(i));
				resource.type = dis.readByte();
			}
			} 
		}catch (Exception e) {
			return;
		} 
		finally {
			Closer.close(dis);
			Closer.close(bais);
		}
	
	}

	/**
	 * 保存到本地存储。
	 * 
	 * @param items
	 *            下载项保存的列表。
	 */
	public final static void saveItems(Vector items, boolean copy) {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try{ 
			if (null != items) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);					
				// The count is written as one byte, and loadItems reads it back as unsigned.
				dos.writeByte(items.size());
				dos.writeShort(nextId);
	
				for (int i = 0; i < items.size(); i++) {
					ResourceItem resource = (ResourceItem) (items.elementAt(i));
					dos.writeUTF(StringUtil.nullToEmpty(resource.url));
					dos.writeUTF(StringUtil.nullToEmpty(resource.referer));
					dos.writeUTF(StringUtil.nullToEmpty(resource.info));
					dos.writeUTF(StringUtil.nullToEmpty(resource.suggestedName));
					dos.writeShort(resource.id);
					dos.writeByte(resource.flags);
					// Running (0) and queued (-1) items are stored as 1, the state pauseItem uses,
					// so after a reload they wait for the user to resume them.
					dos.writeByte(((resource.state <= 0) ? 1 : resource.state));
					dos.writeUTF(StringUtil.nullToEmpty(resource.fileName));
					dos.writeUTF(StringUtil.nullToEmpty(resource.dirPath));
					dos.writeInt(resource.downloaded);
					dos.writeInt(resource.totalSize);
				}
				for (int i = 0; i < items.size(); i++) {				
					ResourceItem resource = (ResourceItem) (items.elementAt(i));
					// Every item gets a length, as loadItems reads one for each. Bodies longer than
					// 2048 bytes are stored as length 0 and are lost after a reload.
					dos.writeInt((resource.postData != null && resource.postData.length <= 2048) ? resource.postData.length : 0);
					if (resource.postData != null && resource.postData.length > 0 && resource.postData.length <= 2048) {
						dos.write(resource.postData);
						dos.writeUTF(StringUtil.nullToEmpty(resource.contentType));
					}
				}
				for (int i = 0; i < items.size(); i++) {
					dos.writeByte(((ResourceItem) (items.elementAt(i))).type);
				}
				
				Config.saveDownloadData(baos.toByteArray(), copy);
			}
			
		} catch (Exception e) {
			return;
		} finally{
			Closer.close(dos);
			Closer.close(baos);
		}
	}

	public final void showPage(HtmlWriter go) {
		buildListPage(go, 1);
	}

	/**
	 * An open menu gets the key first, then an open browser popup. Only after that are the action
	 * codes handled, and anything left over goes to the browser.
	 */
	public final void handleCommand(int action, int[] keys) {
		if (menu != null && menu.state == 1) {
			menu.handleKey(action);
			return;
		}
		
		if(app.getBrowser().popup != null && app.getBrowser().popup.state == 1) {
			app.getBrowser().popup.handleKey(action);
			return;
		}

		switch (action) {
		case -2035:
		case 8: {
			DownloadManager self = this;
			boolean handled = false;
			HtmlWriter go = self.app.getBrowser().currentPage();
			byte[] nodeBuf = self.currentPageBytes();
			if (nodeBuf != null) {
				// Node 55 is an item row, so it opens the item popup. Node 56 is a section header,
				// and its row data holds the mode to toggle. Node 60 goes to LocalPages, but
				// handled stays false, so the browser also receives the key.
				switch (nodeBuf[0]) {
				case 55:
					self.openSelected();
					handled = true;
					break;
				case 56:
					self.toggleMode(((byte[]) self.lookupEntry(self.currentPageBytes()))[0]);
					handled = true;
					break;
				case 60: {
					Object obj = self.lookupEntry(nodeBuf);
					App.getInstance().getLocalPages()
							.click(
									go, nodeBuf, obj);
					break;
				}
				default:
					break;
				}
			}

			if (!handled) {
				break;
			}
			return;
		}
		case -2003:
			openSelected();
			return;
		// Delete with nothing selected shows a message instead of the delete list.
		case -8: {
			if (!hasSelection()) {
				app.closePopup();
				App.getInstance().showMessage(Messages.get(318));
				app.repaint();
				return;
			}

			onCommand((byte) 13);
			return;
		}
		case -7:
			commandSelected(app.getBrowser().rightCommand());
			return;
		case -6:
			commandSelected(app.getBrowser().leftCommand());
			return;
		default:
			break;
		}

		app.getBrowser().handleKey(action, keys);
	}

	/**
	 * Returns the layout node under the current page's focus, or whatever childTag gives when
	 * nothing is focused.
	 */
	private byte[] currentPageBytes() {

		HtmlWriter go = app.getBrowser().currentPage();
		byte[] node = HtmlWriter.childTag(go.layout, go.index);
		return node;
	}

	/**
	 * Reads the row index stored in the node and returns the object given to addRow for that row:
	 * an int[] holding the id for items, or a byte[] holding the mode for headers.
	 */
	private Object lookupEntry(byte[] nodeBuf) {
		HtmlWriter go = app.getBrowser().currentPage();

		int entryIndex = Widget.readArg(nodeBuf, ComponentPainter.rowIndexOffset, 0);
		Object obj = go.rows.elementAt(entryIndex);
		return obj;
	}

	/**
	 * Upload entries always get popup 2, whatever their state. Otherwise finished items get popup
	 * 1 and all other states get popup 0.
	 */
	public final void openSelected() {
		ResourceItem item = getSelected();

		if (item != null) {
			HtmlWriter wr = app.getBrowser().currentPage();

			if (item.type == (byte) 2) {
				app.getBrowser().showMenu(wr, -1, -1,
						menus[2]);
			} else if (item.state == (byte) 2) {
				app.getBrowser().showMenu(wr, -1, -1,
						menus[1]);
			} else {
				app.getBrowser().showMenu(wr, -1, -1,
						menus[0]);
			}

			notifyProgress();
		}
	}
	
	/**
	 * 计算信息已下载列表中已完成任务的数目
	 */
	private static short countCompleted() {
		completedCount=0;
		for (int i=0; i<items.size(); i++) {
			ResourceItem resource = (ResourceItem)items.elementAt(i);
			if (resource.state == 2 && resource.type == 0) {
				completedCount++;
			}
		}
		return completedCount;
	}

	/**
	 * 文件管理的主列表界面。
	 * 
	 * @param go
	 *            HtmlWriter 要生成到的网页。
	 * @param mode
	 *            int 显示的列表的模式。
	 */
	private final void buildListPage(HtmlWriter go, int mode) {
		try {
			countCompleted();

			uploadCount=0;
			for (int i=0; i<items.size(); i++) {
				ResourceItem resource = (ResourceItem)items.elementAt(i);
				if (resource.type == 2) {
					uploadCount++;
				}
			}
			listMode = (byte) mode;

			go.writeTag(11);
			go.writeTag(9);
			go.writeTag(15);
			go.flags |= 0x08;

			go.align = 1;
			go.openBlock();

			Widget[] focusList = { go.nodeList };

			int[] focusRow = { -1 };

			int width = App.screenWidth - (go.margin << 1);
			// 1.5 line heights: a 16-pixel font gives 24.
			int height = TextUtil.getFontLineHeight(TextUtil.fontSlot) + (TextUtil.getFontLineHeight(TextUtil.fontSlot) >> 1);
			byte[] listModes = { 1, 2, 3 };
			CssStyle css;
			for (int i = 0; i < listModes.length; i++) {
				byte headerMode = listModes[i];
				css = new CssStyle();
				css.put(60, 115, (byte) 16);

				go.addStyle(css);
				ComponentPainter.addRow(go, 56,
						width, height, new byte[] { headerMode });

				if (focusIndex == -1
						&& (mode == headerMode || ((mode == 0) && (lastMode == headerMode)))) {
					if (focusRow[0] == -1) {
						focusRow[0] = go.nodeList.childCount - 1;
					}
				}

				if (mode == headerMode) {
					if (items != null) {
						int count = items.size();
						int itemWidth = App.screenWidth - (go.margin << 1);
						int added = 0;

						for (int j = 0; j < count; j++) {
							ResourceItem it = (ResourceItem) items.elementAt(j);
							if (it == null) {
								continue;
							}
							if (	(it.type == 0 &&
												((headerMode == 1 && it.state != (byte) 2) ||
												 (headerMode == 2 && it.state == (byte) 2))) ||
									(it.type == 2 && headerMode == 3)) {
								// A 16-pixel font gives (48+1)/2 = 24 for finished rows and 32+4 =
								// 36 for other rows, which need a second line for progress.
								int itemHeight = (it.state == (byte) 2) ? ((TextUtil.getFontLineHeight(TextUtil.fontSlot) * 3) + 1) / 2
										: (TextUtil.getFontLineHeight(TextUtil.fontSlot) << 1) + 4;
								go.setStyle("vertical-align:middle; border-bottom: 1px solid #" + 
										Integer.toHexString(Config.palette[215]));
								ComponentPainter.addRow(go, 55,
										itemWidth, itemHeight, new int[] { it.id });
								added++;
							}
							// Checked after every item, so focus goes back to the old row position
							// once the page has that many rows.
							if (focusIndex != -1 && focusIndex == go.nodeList.childCount - 1) {
								focusRow[0] = focusIndex;
								focusIndex = -1;
							}
						}
						// If the old position lies past the rows just added, focus goes to the
						// last row of the section instead.
						if (focusIndex != -1 && focusRow[0] == -1 && added > 0) {
							focusRow[0] = go.nodeList.childCount - 1;
						}
					}
				}
			}
			// 无法定位到上次焦点时回到第一项
			if (focusRow[0] == -1 || focusRow[0] >= go.nodeList.childCount
					|| !HtmlWriter.isFocusable(HtmlWriter.childTag(go.nodeList, focusRow[0])[0])) {
				focusRow[0] = 0;
			}
			// Cleared so that the next rebuild falls back to choosing a header.
			focusIndex = -1;
			LocalPages pages = this.app.getLocalPages();
			this.app.getBrowser();
			// Content from the local page template is added after the rows, before the document is
			// closed.
			pages.render(go, "lp_download", app);

			go.endDocument();
			go.setTitle(Messages.get(672));
			go.controller.setFocus(focusList[0], focusRow[0], 0);

		} catch (Exception e) {
			return;
		} 

	}

	/**
	 * 绘制一个项目。
	 */
	public static final void paintItem(Graphics2 g,
			HtmlWriter go, byte[] nodeBuf, int[] rect, Object obj) {

		switch (nodeBuf[0]) {
		case 55: {


			Graphics2 g2 = g;
			g.save();
			try {
				int x = rect[0];
				int y = rect[1];
				int w = rect[2];
				int h = rect[3] - 1;
				int labelY = y + 2;
				int labelH = h - 4;
				int halfH = labelH >> 1;

				// Rows keep only the item id, so a row whose item was removed finds null and draws
				// nothing past the save and restore.
				ResourceItem item = findById(((int[]) obj)[0]);

				if (item != null) {
					int[] defColors = Config.palette;
					boolean finished = item.state == 2;

					ResourceItem resource = item;
					String statusText;
					int secondsLeft = resource.secondsLeft;
					// Status text applies only to type 0: state -1 and 1 show messages, state 0
					// shows the speed in K/S, state 2 shows the total size, and any other state
					// shows a fallback message.
					if (resource.type == 0) {
						switch (resource.state) {
						case -1:
							statusText = Messages.get(677);
							break;
						case 0:
							statusText = resource.speed + "K/S";
							break;
						case 1:
							statusText = Messages.get(678);
							break;
						case 2:
							statusText = TextUtil.formatSize((long) resource.totalSize);
							break;
						default:
							statusText = Messages.get(680);
							break;
						}
					} else {
						statusText = "";
					}

					// For an unfinished download this is "downloaded/total " when the total is
					// known, or just the downloaded size when it is not.
					String posText = ((resource.type == 0) && (resource.state != 2)) ? 
							TextUtil.formatSize((long) resource.downloaded)
							+ ((resource.totalSize > 0) ? "/" : "")
							+ ((resource.totalSize > 0) ? TextUtil
									.formatSize((long) resource.totalSize) : "") + ' '
							: "";

					// Remaining time as h:m:s without zero padding; 3725 seconds shows as "1:2:5".
					// It appears only for running downloads of known size on screens at least 240
					// pixels wide.
					String costText = ((resource.type == 0) && (resource.state == 0) && (App.screenWidth >= 240) && (resource.totalSize > 0))
							? (secondsLeft / 3600)
									+ ":" + ((secondsLeft / 60) % 60)
									+ ":"
									+ ((secondsLeft % 3600) % 60)
							: "";

					String nameText = (resource.type != 0 && resource.type != 2) ? null : resource.fileName;

					String[] progressInfo = new String[] { statusText, posText,
							costText, nameText };

					long barWidth = 0;
					if (!finished && item.totalSize > 0) {
						// Both sizes are shifted by 2 before the multiply, and totalQuarter is forced to
						// at least 1 for sizes below 4. Example: width 200, 400 of 1600 bytes
						// gives 200 * 100 / 400 = 50 pixels filled.
						int doneQuarter = (item.downloaded) >> 2;
						int totalQuarter = (item.totalSize) >> 2;
						if (totalQuarter == 0) {
							totalQuarter = 1;
						}
						barWidth = (long) w * doneQuarter / totalQuarter;
					}
					// The unfilled part of the row, or the whole row when the item is finished,
					// gets colour 213.
					int color = defColors[213];
					if (!finished) {
						g2.setColor(defColors[217]);
						g2.fillRect(x, y, (int) barWidth, h);
					}
					g2.setColor(color);
					g2.fillRect(x + (int) barWidth, y, w - (int) barWidth, h);
					// The icon index follows the state, so -1 through 2 map to icons 0 through 3;
					// upload entries always use icon 28.
					int iconIndex = item.state + 1;
					if (item.type == 2) {
						iconIndex = 28;
					}
					Image icon = Config.getIcon(iconIndex);
					if (icon != null) {
						int wicon = icon.getWidth() + 2;
						int yicon = (icon.getHeight() > h) ? y : y + ((h - icon.getHeight()) >> 1);
						g2.drawImage(icon, App.getInstance().iconSet(), x + 2, yicon, 20, true);
						x += wicon;
						w -= wicon;
					}
					int lenStatusPart = TextUtil.stringWidth(TextUtil.fontKey(g2.getFont()), progressInfo[0]);

					// 12 pixels of padding are reserved after the status text so the file name
					// stops short of it.
					lenStatusPart += 12;
					g2.setColor(defColors[219]);
					g2.drawString(progressInfo[0], x, labelY, w - 12,
							(item.state == 2) ? labelH : halfH, 3, 2);

					g2.setColor(defColors[219]);
					if (progressInfo[3] != null) {

						String name = progressInfo[3];
						int nameWidth = w - lenStatusPart - 4;

						String tail = "";
						// The ellipsis tail keeps the last five characters, so "report.pdf" ends
						// as "...t.pdf". Names of five characters or fewer get an empty tail.
						if (name.length() > 5) {
							tail = StringUtil.concat("...", name.substring(name.length() - 5));
						}

						g2.drawEllipsis(name, x + 4, labelY,
								nameWidth, (item.state == 2) ? labelH : halfH, 1,
								2, tail, true, 0);
					}

					// Unfinished rows use the bottom line: position on the left, then the time
					// text 4 pixels after it.
					if (item.state != 2) {
						g2.drawString(progressInfo[1], x + 4, y, w - 4, h, 1, 3);

						if (StringUtil.notEmpty(progressInfo[2])) {
							int posWidth = TextUtil.stringWidth(
									TextUtil.fontKey(g2.getFont()), progressInfo[1]);

							g2.drawString(progressInfo[2], x + 4 + posWidth + 4,
									labelY, w - posWidth - 11, labelH, 3, 3);
						}
					}
				}
			}
			catch (Exception em) {
				return;
			} finally {
				g2.restore();
			}
			return;
		}
		case 56: {

			Graphics2 g2 = g;
			g2.save();
			try{ 
				int x = rect[0];
				int y = rect[1];
				int w = rect[2];
				int h = rect[3];
				byte mode = ((byte[]) obj)[0];

				int[] colors = Config.palette;
				g2.setColor(colors[197]);
				g2.drawLine(x, y, x + w - 1, y);
				g2.drawTiles(colors, x, y + 1, w, h - 3,
						true, 198, 4);
				g2.setColor(colors[202]);
				g2.drawLine(x, (y + h) - 2, x + w - 1, (y + h) - 2);
				g2.setColor(colors[203]);
				g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

				// mode must be 1, 2 or 3, because it indexes the icon, title and count arrays.
				Image icon = Config.getIcon((new int[] { 5, 6, 26 })[mode - 1]);
				int yIcon = (icon.getHeight() > h) ? y : y + ((h - icon.getHeight()) >> 1);
				int xIcon = x + 4;
				g2.drawImage(icon, App.getInstance().iconSet(),
						xIcon, yIcon, 20, true);

				String title = Messages.get((new int[] { 698, 699, 565 })[mode - 1]);
				// The counts come from the cached fields, so they show the state as of the last
				// countCompleted or list build, not a fresh count.
				int[] files = {countVisible(), completedCount, uploadCount};
				title = title + ("[" + files[mode - 1] + "]");
				int titleX = xIcon + icon.getWidth() + 4;
				g2.setColor(colors[196]);
				g2.drawString(title, titleX, y, w - (titleX - x), h, 1, 2);
				// Icon 34 marks the expanded section and 36 the collapsed ones.
				g2.drawImage(Config.getIcon((listMode != mode) ? 36 : 34), x + w - 4,
						y + (h >> 1), 10);
			} catch (Exception e) {
				return;
			}finally{
				g2.restore();
			}

			return;
		}
		case 60: {
			App.getInstance().getLocalPages().paint(g, go, nodeBuf, rect, obj);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 按编号查找下载项。
	 */
	private final static ResourceItem findById(int id) {
		ResourceItem resource;
		int size = items.size();

		for (int i = 0; i < size; i++) {
			resource = (ResourceItem) items.elementAt(i);

			if (resource.id == id) {
				return resource;
			}
		}

		return null;
	}

	/**
	 * 设置当前列表的显示模式或改变模式。
	 */
	private void toggleMode(int mode) {
		lastMode = listMode;
		listMode = (listMode == mode) ? (byte) 0 : (byte) mode;

		notifyChanged();
	}

	public final void onMenuEvent(int cmdId) {
		if (cmdId == 2) {
			toggleMode(1);
		}
	}

	/**
	 * 下载项结束后的处理。
	 */
	public final synchronized void onItemDone(ResourceItem resource) {
		try {
			ProgressListener.finish(resource);
			if (resource != null && resource.task != null
					&& BitUtil.hasBit(
					(((ProgressListener) resource.task).finishAction), 1)) {
				FileBrowser.deleteFile(resource.dirPath
						+ resource.fileName);
			}
			if (resource.task != null) {
				resource.task = null;
			}
			if (resource != null && resource.totalSize < 0 && resource.state == 2
					&& resource.file != null) {
				resource.totalSize = (int) (resource.file
						.fileSize());
			}

			if (resource.file != null) {
				resource.file.close();
				resource.file = null;
			}
			CharUtil.onDownloadFinished(resource, this);
		} catch (Exception e) {
		} finally {
			scheduleDownloads((ResourceItem) null);
		}
		// Only a completed download triggers the finished notice and a list rebuild; paused or
		// failed items just go back to the scheduler.
		if (resource.state == 2) {

			App.notifyDownloadFinished(true);
			notifyChanged();
		}
		if (resource.type == 3) {
			app.silentDownload = false;
		}
	}

	private final void notifyChanged() {
		new Worker(3, this).start();
	}

	/**
	 * Yields first so other threads, such as a task posting its last progress, can run before the
	 * rebuild reads item state.
	 */
	public final void refresh() {
		Thread.yield();
		reload(listMode);
	}

	private final synchronized void reload(int mode) {
		rebuild(mode);
	}

	/**
	 * Wipes screenPage and writes it again from scratch, then rebuilds the menu so it matches
	 * listMode. It is synchronized with reload so two rebuilds never interleave their page writes.
	 */
	private final synchronized void rebuild(int mode) {
		DownloadManager self = this;
		if (screenPage != null) {
			self.screenPage.clear(true);
			self.screenPage.resetLayout();

			self.screenPage.stateFlags |= 6;
			self.screenPage.writeTag(9);
			self.screenPage.beginDocument();
		}
		buildListPage(screenPage, mode);
		buildMenus();
		app.getBrowser().repaint();

	}

	
	/**
	 * This screen's own back command opens the option menu. The app's back command puts this
	 * screen's soft keys back and steps back in history, as used after showDetails.
	 */
	public final void commandSelected(Command2 command) {
		if (command == null) {
			return;
		}
		if (command == backCommand) {
			menu.open(
					app.getBrowser());
			app.getBrowser().repaint();
		} else if (command == app.backCommand) {
			app.getBrowser().setCommands(backCommand, closeCommand);
			app.getBrowser().goHistory((byte)-1);
		} else {
			app.getBrowser().handleCommand(command);
		}

	}

	private boolean hasSelection() {
		HtmlWriter go = app.getBrowser().currentPage();
		return go.index != -1 && getSelected() != null;
	}

	/**
	 * 找到当前选中的资源 取当前资源节点，取其代表的资源ID。
	 * 
	 * @return ResourceItem
	 */
	public final ResourceItem getSelected() {
		HtmlWriter go = app.getBrowser().currentPage();
		if (go.index == -1) {
			return null;
		}

		byte[] nodeBuf = currentPageBytes();
		if (!isFileItem())
			return null;

		int[] params = (int[]) lookupEntry(nodeBuf);

		ResourceItem item = findById(params[0]);
		return item;
	}

	/**
	 * 文件管理器，通过菜单事件传来的动作。
	 */
	public final void onCommand(byte cmdId) {
		switch (cmdId) {
		case 1: {
			ResourceItem item = getSelected();
			if (item != null) {
				if (item.type == 0) {
					showDetails();
					return;
				}
				if (item.type == 1) {
					return;
				}
			}
			break;
		}

		case 2:
			app.openLocalPage((byte)44);
			return;

		case 3:
			if (hasSelection()) {
				showRename();
				return;
			}

			break;

		case 10: {
			ResourceItem item;
			// With a selection, the pause runs at once for items that are not running or queued,
			// have no task, or have flag bit 1 set. For the rest, it depends on what the confirm
			// call returns.
			if (hasSelection()
					&& ((item = getSelected()).state != 0 && item.state != -1 || item.task == null
							|| BitUtil.hasBit(item.flags, 1)
							|| !app.getBrowser().confirm((byte) -122, (byte) 10, null))) {
				pauseSelected();
				return;
			}
			break;
		}

		case 11:
			if (hasSelection()) {
				resumeSelected();
				return;
			}
			break;

		case 13:
			// Single delete works only on the page with URL "ext:lp:lp_dw_manager" and only when
			// an item row has focus.
			if ("ext:lp:lp_dw_manager".equals(app.getBrowser().currentPage().url) && hasSelection()) {
				if (getSelected() != null) {
					showRemoveList(selectCommand);
				}
				return;
			}
			break;

		case 14:
			showRemoveList(selectAllCommand);
			return;

		case 16:
			app.openLocalPage((byte) 106);
			return;

		case 17:
			resumeAll();
			return;

		case 18:
			pauseAll();
			return;

		case 32:
			if (hasSelection()) {
				retryItem();
				return;
			}
			break;

		case 33:
			if (hasSelection()) {
				ResourceItem item = getSelected();
				// The source URL is opened only for items that are neither running nor queued.
				if (item != null && item.state != 0 && item.state != -1) {
					String url = item.url;
					if (!StringUtil.isEmpty(url)) {
						app.openUrl(url);
					}
				}
				return;
			}
			break;

		case 34:
			openLink(getSelected());
			return;

		case 50:
			app.getBrowser().performAction(8);
			return;

		case 61:
			toggleMode(2);
			return;

		case 62:
			toggleMode(1);
			return;
		
		case 63:
			/* 下载直接保存到相册 */
			try {
				ResourceItem resource = getSelected();
				// The request carries the item's file name, its URL escaped, and an empty third
				// value, under the three keys listed.
				String[] headerKeys = {
					"resource_title" , "resource_url" , "x_back"
				};
				String[] headerValues = {
						resource.fileName ,
						UrlEncoder.escapeString(resource.url) , ""
				};
				
				Object[] req = Blob.buildRequest(
						LocalPages.urls[3], 1,
						0,
						"UTF-8", null,
						0,
						0,
						headerKeys,
						headerValues,
						null, null,
						null);
			
				HtmlWriter resp = Blob.createPage(0);
				app.preparePage((byte)0x03 , resp , (byte) 4);
				Object[] rs =	
					Blob.buildTarget(app.getBrowser(), 3, resp);
				app.sendRequest(req, rs);
				return;
			} catch (Exception e) {
				return;
			}

		case 64:
			app.openLocalPage((byte) 12);
			return;

		case 65:
			showFile();
			return;

		case 68:
			showFileInfo();
			break;

		case 99:
			app.closePopup();
			// Goes back to the previous screen only when that index is inside the screens list and
			// above 0.
			if (app.previousIndex > 0 && app.previousIndex < app.screens.size()) {
				app.currentIndex = app.previousIndex;
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示下载项的详细信息页。
	 */
	private void showDetails() {
		DownloadManager self = this;
		ResourceItem item = getSelected();
		if (item != null) {
			HtmlWriter go = HtmlWriter.create();
			go.reset(1);
			go.stateFlags |= 2;
			go.owner = self;
			go.setTitle(Messages.get(685));
			go.openBlock();
			go.beginList();
			String style = "background-color:#1874CD;";
			go.setStyle(style);
			if (item.url != null && !item.url.startsWith("ext:")) {
				go.strong();
				go.addText("URL:");
				go.lineBreak();
				go.addText(item.url);
				writeLink(go, item.url);
			}
			go.setStyle(style);
			if (item.referer != null && !item.referer.startsWith("ext:")) {
				go.strong();
				go.addText("REF");
				go.lineBreak();
				go.addText(item.referer);
				writeLink(go, item.referer);
			}
			go.setStyle(style);
			go.strong();
			go.addText(StringUtil.concat(Messages.get(686), ":"));
			go.lineBreak();
			String path = StringUtil.concat(item.dirPath, item.fileName);
			go.addText(path);
			writeLink(go, path);
			go.setStyle(style);
			go.strong();
			go.addText(StringUtil.concat(Messages.get(687), ":"));
			go.lineBreak();
			go.addText(TextUtil.formatSize((long) item.downloaded));
			go.setStyle(style);
			go.strong();
			go.addText(StringUtil.concat(Messages.get(691), ":"));
			go.lineBreak();
			go.addText(BitUtil.hasBit(item.flags, 1) ? Messages.get(166) : Messages.get(167));
			go.lineBreak();
			go.endDocument();
			self.app.getBrowser().show(go);
			self.app.getBrowser().setCommands(null, self.app.backCommand);
		}
	}

	/**
	 * 显示重命名输入框。
	 */
	private void showRename() {
		ResourceItem item = getSelected();

		if (item != null && item.state == (byte) 2) {
			String itemName = StringUtil.nullToEmpty(item.fileName);
			int maxLength = Platform.getInstance().getMaxTextLength(2048);
			TextBox box = new TextBox(
					StringUtil.nullToEmpty(item.dirPath),
					itemName, maxLength, 0);
			box.addCommand(renameCommand);
			box.addCommand(app.optionsCommand);
			box.addCommand(app.cancelCommand);
			box.setCommandListener(this);
			app.display.setCurrent(box);
		}
	}

	/**
	 * 让暂停或出错的选中项重新排队下载。
	 */
	private void resumeSelected() {
		DownloadManager self = this;
		try {
			ResourceItem item;
			if ((item = self.getSelected()) != null && item.state == 1 || item.state == 3) {
				self.setState(item, (byte) -1);
				self.scheduleDownloads(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示文件的详细信息。
	 */
	private void showFileInfo() {
		// Shows the file's details through FileBrowser on a new page that this screen owns.
		ResourceItem resource = getSelected();
		HtmlWriter go = HtmlWriter.create();

		go.stateFlags |= 2;

		go.owner = this;
		FileBrowser.showFileInfo(go,
				resource.dirPath, resource.fileName,
				app.backCommand);
	}

	/**
	 * 打开选中项对应的文件。
	 */
	private void showFile() {
		ResourceItem resource = getSelected();

		String filePath = resource.dirPath + resource.fileName;	
		openUrl(filePath, (FileBrowser) null);
	}

	/**
	 * 项目选择后的命令处理函数.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == app.cancelCommand) {
			app.display.setCurrent(app);
			app.onShown();
			return;
		}
		if (command == selectCommand) {
			List list = (List) displayable;

			// The delete list has exactly one entry, so check[0] is that checkbox: whether the
			// files are deleted along with the entries.
			boolean check[] = new boolean[1];
			list.getSelectedFlags(check);

			app.display.setCurrent(app);
			app.onShown();
			boolean flag = check[0];
			DownloadManager self = this;
			ResourceItem resource = self.getSelected();
			if (resource.type == 0 || resource.type == 2) {
				self.removeItem(resource, flag);
				self.notifyChanged();
			}
			return;
		} else if (command == selectAllCommand) {
			List list = (List) displayable;
			boolean check[] = new boolean[1];
			list.getSelectedFlags(check);

			app.display.setCurrent(app);
			app.onShown();
			boolean flag = check[0];
			DownloadManager self = this;
			// Walks backwards so that removeElement does not shift items not yet visited. Mode 2
			// removes finished downloads and mode 3 removes uploads; in mode 1 nothing matches.
			for (int index = items.size() - 1; index >= 0; index--) {
				ResourceItem item = (ResourceItem) items
						.elementAt(index);
				if (	(listMode == 2 && item.state == (byte) 2 && item.type != 2) ||
						(listMode == 3 && item.type == 2)) {
					self.removeItem(item, flag);
				}
			}
			Config.deleteRecordStore(Config.recordNames[4]);
			self.notifyChanged();
			return;
		} else if (command == renameCommand) {
			TextBox box = (TextBox) displayable;
			String value = box.getString();

			if (StringUtil.isEmpty(value)) {
				app.showError();
				return;
			}

			app.onShown();
			DownloadManager self = this;
			ResourceItem item = self.getSelected();
				String path = item.dirPath
					+ item.fileName;
			// The old path is taken now, before the file name can change.
			Object[] arr = { item, value, path };
			self.pendingAction = arr;
			new Worker(4, self).start();

			app.display.setCurrent(app);
			return;
		} else {
			app.commandAction(command, displayable);
		}

	}

	private static void writeLink(HtmlWriter go, String uri) {
		go.addText("  ");

		go.link("ext:cp:" + uri, null);

		go.addText(Messages.get(2));
		go.endLink();
	}

	/**
	 * 重命名下载项对应的文件。
	 */
	public final void applyRename() {

		Object[] pendingAction = (Object[]) this.pendingAction;
		ResourceItem item = (ResourceItem) pendingAction[0];
		String newName = (String) pendingAction[1];

		if (FileBrowser.renameFile((String) pendingAction[2], newName)) {
			item.fileName = newName;
			notifyChanged();
		} else {
			app.showError();
		}
	}

	/**
	 * 显示删除选项列表。
	 */
	private void showRemoveList(Command command) {
		List list;
		(list = new List(Messages.get(81),
				List.MULTIPLE)).append(Messages.get(681), null);
		list.addCommand(command);
		list.addCommand(app.cancelCommand);

		list.setCommandListener(this);
		app.display.setCurrent(list);
	}

	/**
	 * 移除下载项。
	 * 
	 * @param resource
	 *         ResourceItem 要移除的条目。
	 * @param removing
	 *         boolean true 表示要删除相关联的文件。
	 */
	private void removeItem(ResourceItem resource, boolean removing) {
		if (resource == null) {
			return;
		}

		if (removing) {
			if (resource.state == 0) {
				((ProgressListener) resource.task).finishAction = 1;

			} else {
				FileBrowser.deleteFile(resource.dirPath + resource.fileName);
			}
		}

		focusIndex = app.getBrowser().currentPage().index;

		if (resource.state == (byte) 0) {
			pauseSelected();
		}

		items.removeElement(resource);

		HtmlWriter go = app.getBrowser().currentPage();

		go.controller.setFocus(go.nodeList, -1, 2);
	}
	
	/**
	 * 重新下载选中的项。
	 */
	private void retryItem() {
		try {
			ResourceItem resource = getSelected();

			if (resource == null) {
				return;
			}

			if (resource.state == (byte) 0 || resource.state == -1) {
				return;
			}
			int n=0;
			while( n++ < 5 ){
				if ((resource != null) && (resource.state == 1 || resource.state == 2 || resource.state == 3 )) {
					resource.downloaded = 0;
	
					if (resource.state == (byte) 2) {
						setState(resource, (byte) -1);
						
						items.removeElement(resource);
						items.addElement(resource);
	
						reload(1);
					} else {
						setState(resource, (byte) -1);
					}
					scheduleDownloads(resource);
					notifyProgress();
					return;
				}
				TextUtil.sleepQuietly( 200L );
			}
		} catch (Exception e) {
		}

	}
		
	/**
	 * 暂停当前选中的下载项。
	 */
	private void pauseSelected() {
		pauseItem(getSelected());
	}

	/**
	 * 暂停指定项：正在下载的停止，等待中的改为暂停。
	 * 
	 * @param resource
	 *            ResourceItem 如果null直接返回。
	 */
	private void pauseItem(ResourceItem resource) {
		if (resource == null) {
			return;
		}
		
		if (resource.state == (byte) 0) {
			try {
				if ((resource.file != null)
						&& !resource.file.isClosed()) {
					resource.file.close();
					resource.file = null;
				}

				if (resource.task != null) {
					((ProgressListener) resource.task).cancel();
				}
			} catch (Exception e) {
			}
		}
		if( resource.state == -1 ){
			setState(resource, (byte) 1);
		}
	}

	/**
	 * 暂停所有的下载项。
	 */
	private void pauseAll() {
		for (int index = 0; index < items.size(); index++) {
			pauseItem((ResourceItem) items.elementAt(index));
		}

		notifyProgress();
	}

	/**
	 * 让所有暂停或出错的下载项重新排队。
	 */	
	private void resumeAll() {
		// Items are queued one at a time with a 200 ms pause between them, and each one goes
		// straight to scheduleDownloads.
		for( int i=0; i< items.size(); i++ ) {
			ResourceItem resource = (ResourceItem)items.elementAt( i );
			if( resource.state == 1 || resource.state == 3 ) {
				resource.state = -1;
				scheduleDownloads(resource);
				TextUtil.sleepQuietly( 200L );
			}
		}
		notifyProgress();
	}

	/**
	 * strings holds the URL, referer, info, suggested name, a marker checked for ":lnk", the
	 * method, the encoded body, and the request headers. For type 0 a unique file name is chosen
	 * and an empty file is created in dirPath before the item is added at the end of the list.
	 */
	public static void addItem(String[] strings, String dirPath, byte flag) {
		ResourceItem item;

		{
			item = new ResourceItem();

			item.id = ++nextId;
			item.url = StringUtil.nullToEmpty(strings[0]);
			item.referer = StringUtil.nullToEmpty(strings[1]);
			item.info = StringUtil.nullToEmpty(strings[2]);
			item.suggestedName = StringUtil.nullToEmpty(strings[3]);
			item.type = flag;
			if (item.type == 0) {
				item.fileName = FileHandle.resolveName(dirPath,
						item.suggestedName, true,false, item);
				
				if (item.file == null) {
					item.file = FileHandle.open(dirPath + item.fileName, 3);
				}
				if (!item.file.exists()) {
					item.file.create();
					item.downloaded = 0;
				}
				item.file.close();
				item.file = null;
				item.dirPath = StringUtil.nullToEmpty(dirPath);
			}
			if (strings[4] != null && strings[4].indexOf(":lnk") != -1) {
				item.flags |= 2;
			}
			// The body and content type are kept only for POST requests with a body; flag 8 marks
			// such items.
			if (StringUtil.notEmpty(strings[5])
					&& StringUtil.equalsIgnoreCase(strings[5], "post")) {
				if (StringUtil.notEmpty(strings[6])) {
					item.flags |= 8;

					char[] chars = strings[6].toCharArray();

					item.postData = CharCodec.decode(chars);

					String headers = strings[7];

					if (StringUtil.notEmpty(headers)) {
						String key = "content-type:";

						int startPos = headers.toLowerCase().indexOf(key);

						if (startPos != -1) {
							int endPos = headers.toLowerCase().indexOf("\r\n",
									startPos);

							// indexOf returns -1 when no CRLF follows, so the value runs to the
							// end of the headers. For example, "Content-Type: text/plain" gives
							// "text/plain".
							if (endPos <= startPos) {
								endPos = headers.length();
							}
							item.contentType = headers.substring(startPos
									+ key.length(), endPos).trim();
						}
					}
				}
			}

		}
		items.addElement(item);
	}

	/**
	 * Saves first so the new item survives a crash, then fills free slots and rebuilds the list
	 * with the unfinished section open.
	 */
	public final void saveAndSchedule() {
		saveItems(items, true);
		scheduleDownloads((ResourceItem) null);
		reload(1);
	}

	/**
	 * 启动一个下载任务。
	 * 
	 * @param resource
	 *            ResourceItem
	 */

	private void startDownload(ResourceItem resource) {
		
		if (resource.state == 0) {
			return;
		}

		if (resource.type != 3) {
			if (resource.file == null) {
				resource.file = FileHandle.open(
						resource.dirPath + resource.fileName, 3);
			}
			if (!resource.file.exists()) {
				resource.file.create();
				resource.downloaded = 0;
			}
		}

		ProgressListener pl = new ProgressListener(app, app
				.getBrowser(), this, resource);

		resource.task = pl;
		pl.start();
	}

	/**
	 * 从指定的源读数据到目标。
	 * 
	 * @param input
	 *            InputStream
	 * @param output
	 *            OutputStream
	 * @param resource
	 *            ResourceItem
	 * @param show
	 *            ProgressListener
	 */
	public final void copyStream(InputStream input,
			OutputStream output, ResourceItem resource,
			ProgressListener show) {
		try {
			byte[] bytes = null;
			long time = 0;
			// Negating the value left by the previous call turns a chosen mode into a request for
			// that buffer size. 0 stays 0, which means measure first.
			speedMode = (byte) -speedMode;

			long startTime = System.currentTimeMillis();
			int size = 0;
			long currentTime = 0;
			boolean outside = true;

			while (true) {
				// 按测得的速度重新选择缓冲区大小
				if (speedMode <= 0) {
					try {
						// 0 or -2 takes a 64 KB buffer and -3 takes 128 KB. If allocation fails,
						// or the mode is -1, a 4 KB buffer is used with mode 1. Mode 0 keeps the
						// 64 KB buffer only until the first read has been timed.
						if (speedMode == -2 || speedMode == 0) {
							bytes = new byte[64 * 1024];
							speedMode = (byte) -speedMode;
						} else if (speedMode == -3) {
							bytes = new byte[128 * 1024];
							speedMode = (byte) -speedMode;
						}
					} catch (Throwable e) {
					}

					if (bytes == null || speedMode == -1) {
						bytes = new byte[4 * 1024];
						speedMode = 1;
					}

					time = System.currentTimeMillis();
				}

				int length;
				if ((length = input.read(bytes)) == -1 || !show.isRunning()) {
					break;
				}
				// Speed is in bytes per millisecond, roughly KB/s. A 64 KB read taking 1000 ms
				// gives 65, so mode -3 and a 128 KB buffer on the next pass.
				if (speedMode == 0) {
					time = Math.max(System.currentTimeMillis() - time, 1);

					int speed = (int) (length / time);

					if (speed < 33) {
						speedMode = -1;	
					} else if (speed < 65) {
						speedMode = -2;
					} else {
						speedMode = -3;
					}
				}

				output.write(bytes, 0, length);
				resource.downloaded += length;
				resource.sessionBytes += length;
				size += length;

				currentTime = System.currentTimeMillis();
				long interval = currentTime - startTime;

				// Every 300 ms the window speed is computed. The remaining seconds use speed times
				// 1000 as bytes per second: 1,000,000 bytes left at 50 gives 20 seconds.
				if (interval > 300) {
					resource.speed = size / (int) interval;

					startTime += interval;
					size = 0;

					if ((resource.totalSize > 0) && (resource.downloaded > 0)
							&& (resource.speed > 0)) {
						resource.secondsLeft = (resource.totalSize - resource.downloaded)
								/ (resource.speed * 1000);
					}

					int averageSpeed = (int) (resource.sessionBytes / (currentTime - resource.startTime));

					// If the window speed is below the session average, or above it by more than
					// twice the buffer in KB (128 for a 64 KB buffer), the average is shown
					// instead.
					if (resource.speed < averageSpeed
							|| resource.speed > (averageSpeed + ((bytes.length << 1) >> 10))) {
						resource.speed = averageSpeed;
					}
					if( resource.type != 3 )
						notifyProgress();
					outside = false;
				}
			}

			// If the copy ended before any 300 ms window, the speed is set once from the session
			// average.
			if (outside) {
				resource.speed = (int) (resource.sessionBytes / (currentTime - resource.startTime));
				notifyProgress();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The revision counter is raised so the page redraws the rows even though its layout has not
	 * changed.
	 */
	public final void notifyProgress() {
		// Repaints only when screenState is 0. Bumping revision makes the page redraw.
		if ((app.screenState == 0) && (app.getBrowser() != null)) {
			app.getBrowser().currentPage().revision++;
			app.getBrowser().repaint();
			app.getBrowser().serviceRepaints();
		}
	}

	/**
	 * Rebuilds the option menu for the current listMode. Mode 1 nests task actions and re-download
	 * choices under sub-entries, and every mode ends with action 64.
	 */
	private final void buildMenus() {
		if (menu == null) {
			menu = new Menu(10, -122, app);
		} else {
			menu.clearAll();
		}

		switch (listMode) {
		case 0: {
			menu.addItem(Messages.get(617), (byte) 50, null);
			menu.addItem(Messages.get(697), (byte) 16, null);
			menu.addItem(Messages.get(690), (byte) 2, null);
			break;
		}
		case 1: {
			PageEntry taskMenu = menu.addItem(Messages.get(672), (byte) 0, null);
			menu.addItem(Messages.get(673), (byte) 10, taskMenu);
			menu.addItem(Messages.get(674), (byte) 11, taskMenu);
			
			PageEntry redownloadMenu = menu.addItem(Messages.get(675), (byte) 0, taskMenu);
			menu.addItem(Messages.get(702), (byte) 32, redownloadMenu);
			menu.addItem(Messages.get(703), (byte) 33, redownloadMenu);
			
			menu.addItem(Messages.get(697), (byte) 16, taskMenu);
			menu.addItem(Messages.get(700), (byte) 17, taskMenu);
			menu.addItem(Messages.get(701), (byte) 18, taskMenu);
			
			menu.addItem(Messages.get(676), (byte) 13, null);
			menu.addItem(Messages.get(690), (byte) 2, null);
			menu.addItem(Messages.get(685), (byte) 1, null);
			break;
		}
		case 2: {
			if (Platform.canOpenFiles()) {
				menu.addItem(Messages.get(708), (byte) 34, null);
			} else {
				menu.addItem(Messages.get(705), (byte) 34, null);
			}
			menu.addItem(Messages.get(621), (byte) 3, null);
			menu.addItem(Messages.get(676), (byte) 13, null);

			PageEntry redownloadMenu = menu.addItem(Messages.get(675), (byte) 0, null);
			menu.addItem(Messages.get(702), (byte) 32, redownloadMenu);
			menu.addItem(Messages.get(703), (byte) 33, redownloadMenu);
			
			menu.addItem(Messages.get(685), (byte) 1, null);
			menu.addItem(Messages.get(690), (byte) 2, null);
			menu.addItem(Messages.get(692), (byte) 14, null);
			break;
		}
		case 3: {
			menu.addItem(Messages.get(617), (byte) 65, null);
			menu.addItem(Messages.get(621), (byte) 3, null);
			menu.addItem(Messages.get(676), (byte) 13, null);
			menu.addItem(Messages.get(623), (byte) 68, null);
			menu.addItem(Messages.get(690), (byte) 2, null);
			menu.addItem(Messages.get(692), (byte) 14, null);
			break;
		}
		default:
			break;
		}
		
		menu.addItem(Messages.get(710), (byte) 64, null);		
	}

	/**
	 * 取出“/”后面的总大小。
	 * 
	 * @param sizeText
	 *            String 形如“已下载/总大小”的文本。
	 * @return long 总大小，sizeText为null时返回0，取不到时返回-1。
	 */
	public static long parseSize(String sizeText) {
		long result = -1;
		int pos = -1;

		if (sizeText == null) {
			return 0;
		}
		try {
			if (((pos = sizeText.indexOf('/')) != -1)
					&& (pos != sizeText.length() - 1)) {
				result = Long
						.parseLong(sizeText.substring(pos + 1, sizeText.length()));
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 取出Content-Disposition中附件的文件名。
	 * 
	 * @param header
	 *            String
	 * @return String
	 */
	public static String extractFilename(String header) {
		if (StringUtil.isEmpty(header)) {
			return "";
		}
		String result = null;
		String lowerHeader = null;
		int pos;
		if (((lowerHeader = header.toLowerCase()).indexOf("attachment") != -1)
				&& ((pos = lowerHeader.indexOf("filename=")) != -1)) {
			String value = header.substring(pos + 9, header.length());

			StringBuffer sb = new StringBuffer(value.trim());
			if (sb.charAt(0) == '\"' || sb.charAt(0) == '\'') {
				sb.deleteCharAt(0);
			}
			if (sb.charAt(sb.length() - 1) == '\"'
					|| sb.charAt(sb.length() - 1) == '\'') {
				sb.deleteCharAt(sb.length() - 1);
			}
			result = sb.toString();
			sb.setLength(0);
		}
		return result;
	}

	/**
	 * 尝试重命名一个下载项对应的文件。
	 * 
	 * @param resource
	 *            ResourceItem
	 * @param newname
	 *            String
	 */
	public static void renameFile(ResourceItem resource, String newname) {
		boolean done = false;
		int loop = 0;
		if (resource == null || resource.fileName.equals(newname)) {
			return;
		}

		String name = newname;
		while (!done && ((++loop) <= 2)) {
			try {
				done = true;

				String renameName = FileHandle.resolveName(
						resource.dirPath, name, false, true,null);

				if (renameName.startsWith("unknow_file_")) {
					return;
				}
				// A finished item has no open handle: its file is opened to be renamed.
				if (resource.file == null) {
					resource.file = FileHandle.open(resource.dirPath + resource.fileName, 3);
				}
				resource.file.rename(renameName);
				resource.fileName = renameName;

				if (!resource.file.exists()) {
					resource.file.create();
				}

			} catch (Exception e) {
				done = false;

				FileHandle.delete(resource.dirPath + name);
			}
		}
	}

	/**
	 * 是否有下载项正在工作。
	 * 
	 * @return boolean
	 */
	public static boolean hasActive() {
		for (int index = 0; index < items.size(); index++) {
			if (((ResourceItem) items.elementAt(index)).state == (byte) 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 登记一个待上传的文件。
	 * 
	 * @param name
	 *            String 要上传的文件名。
	 * @return String upload://形式的文件标识。
	 */
	public final String queueUpload(String name) {
		if (name != null && name.length() > 0) {
			hasUpload = (byte) 1;
		}
		String sessCode = Long.toString(System.currentTimeMillis())
				+ pendingUploads.size();
		String[] strs; 
		strs = new String[2];
		strs[0] = sessCode;
		strs[1] = name;
		pendingUploads.addElement(strs);
		StringBuffer buf;
		buf = new StringBuffer(20);

		buf.append("file|upload://");
		buf.append(DownloadManager.serverSn).append(':');
		buf.append(sessCode).append(':');
		buf.append('0');

		return buf.toString();
	}
	
	/**
	 * Writes fileData to a new file only. An existing file is left unchanged and a message is
	 * shown, and a name starting with "/" is rejected through the save error path.
	 */
	public final void saveFile(String path, String filename, byte[] fileData) {
		FileHandle mf = null;
		OutputStream fs = null;
		try {
			if (filename.startsWith("/")) {
				throw new Exception(Messages.get(645));
			}
			mf = FileHandle.open(path + filename, 3);
			if (!mf.exists()) {
				mf.create();
				fs = mf.openOutputStream();
				fs.write(fileData);
				fs.close();
				mf.close();
				app.showMessage(Messages.get(99));
				app.goBack();
			} else {
				app.showMessage(Messages.get(646));
			}
		} catch (Exception e) {
			app.showSaveError();
		} finally {
			Closer.close(fs);
			Closer.close(mf);
		}
	}

	/**
	 * 直接以写网页形式存储文件。
	 */
	public final void saveFileFromPage(String path, String filename, HtmlWriter go) {

		FileHandle mf = null;
		OutputStream fs = null;
		DataOutputStream bus = null;
		ByteArrayBuffer buffer = null;

		try {

			mf = FileHandle.open(path
					+ filename.trim(), 3);
			if (mf.exists()) {
				app.showMessage(Messages.get(646));
				return;
			}
			mf.create();
			app.goBack();

			fs = mf.openOutputStream();

			buffer = new ByteArrayBuffer(fs);
			bus = new DataOutputStream(buffer);
			go.writeTo(bus);
			buffer.flushBuffer();

			DownloadManager manager = instance;
			ResourceItem item = new ResourceItem();
			item.id = ++nextId;
			item.type = 2;
			item.fileName = filename;
			item.dirPath = path;
			item.state = 2;
			items.insertElementAt(item, 0);
			uploadCount++;
			saveItems(items, true);
			if (listMode == 3) {
				manager.notifyChanged();
			}
			app.showMessage(Messages.get(668));
		} catch (Exception e) {
			app.showSaveError();
		} finally {

			try {
				if (bus != null) {
					bus.close();
				}
			} catch (IOException e) {
			}
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fs != null) {
					fs.close();
				}
			} catch (IOException e) {
			}
			if (mf != null) {
				mf.close();
			}
		}

	}
	
	/**
	 * When an item completes, it moves to the front so the newest finished items come first.
	 */
	public final void setState(ResourceItem resource, byte state) {
		resource.state = state;

		if (resource.state == 2) {
			items.removeElement(resource);
			items.insertElementAt(resource, 0);
			
			// 已完成的项最多保留50个
			int kept = countCompleted();
			// Keeps at most 50 completed items. It removes the oldest completed entries, from the
			// back of the list, until the count drops to 50.
			for (int index = items.size() - 1; kept > 50 && index >= 0; index--) {
				if (((ResourceItem) items.elementAt(index)).state == 2) {
					items.removeElementAt(index);
					kept--;
				}
			}
		
		}
		
		if( resource.type != 3 )
			notifyProgress();
	}

	/**
	 * 同时最多运行两个下载任务，有空位时启动等待中的项。
	 */
	private synchronized void scheduleDownloads(ResourceItem hot) {
		int maxTask = 2;
		int count = 0;
		int[] waitingItems = new int[maxTask];
		int index = 0;
		
		for (int i = 0; i < maxTask; i++) {
			waitingItems[i] = -1;
		}

		int waitingCount=0;
		ResourceItem resource = null;
		for (index = 0; index < items.size(); index++) {
			resource = (ResourceItem) (items.elementAt(index));
			if (resource.state == (byte) 0 && resource.type != 3) {
				count++;
			} else if (resource.state == -1 && waitingCount < maxTask) {
				waitingItems[waitingCount++] = index;
			}
			if (count >= maxTask) {
				return;
			}
		}

		if (hot != null) {
			if (hot.state == (byte) -1) {
				try {
					startDownload(hot);
				} catch (Exception e) {
					hot.state = 3;
				}
			}
		} else {
			for (int slot = 0; slot < maxTask - count; slot++) {
				try {
					if (waitingItems[slot] >= 0
							&& (resource = (ResourceItem) items.elementAt(waitingItems[slot])).state == (byte) -1) {
						startDownload((ResourceItem) items
								.elementAt(waitingItems[slot]));
					}
				} catch (Exception e) {
					resource.state = 3;
				}
				resource = null;
			}
		}
	}

	/**
	 * 
	 * @param resource
	 *            ResourceItem
	 * @return String
	 */
	public static String getPath(ResourceItem resource) {

		if (resource == null) {
			return "";
		}

		return resource.fileName;
	}

	/**
	 * 询问当前选中项的文件名。
	 * 
	 * @return String
	 */
	public final String getSelectedPath() {
		ResourceItem resource = getSelected();

		if (resource == null) {
			return "";
		}
		return resource.fileName;
	}

	/**
	 * 询问当前选中项是不是uct。
	 * 
	 * @param resource
	 *            ResourceItem
	 * @return boolean
	 */
	public final boolean isUctItem(ResourceItem resource) {
		if (resource == null) {
			resource = getSelected();
		}

		if (resource == null) {
			return false;
		}

		return isUctName(resource.fileName);
	}

	/**
	 * 询问一个文件名是不是uct。
	 * 
	 * @param name
	 *            String
	 * @return boolean
	 */
	private static boolean isUctName(String name) {
		String extension = null;
		if (name == null) {
			return false;
		}
		if (StringUtil.notEmpty((extension = FileHandle.extensionOf(name)))
				&& extension.toLowerCase().equals(".uct")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Config.install returns a non-negative index on success, which is then selected.
	 */
	public final void onDataReceived(byte[] content, String type) {
		String msg;
		int source = Config.install(content, type);
		if (source >= 0) {
			app.selectItem(source);
			msg = Messages.get(66);
		} else {
			msg = Messages.get(67);
		}
		app.showMessage(msg);
	}

	/**
	 * Returns null if the file cannot be opened or read; the stream and handle are closed either
	 * way.
	 */
	public static byte[] readFileBytes(String path) {
		InputStream in = null;
		FileHandle filehandle = null;
		byte[] data = null;
		try{ 
			in = (filehandle = FileHandle.open(path, 3)).openInputStream();
			data = Closer.readAll(in,-1, 2048);
		} catch (Exception e) {
		}finally{
			Closer.close(in);
			Closer.close(filehandle);
		}
		return data;
	}
	
	
	public final void openLink(ResourceItem resource) {
		if (resource == null) {
			return;
		}
		openUrl(resource.dirPath + resource.fileName,(FileBrowser)null);
	}

	/**
	 * 按文件类型打开本地文件。
	 * 
	 * @param filePath String
	 * @param entry FileBrowser 打开uhtml前要关闭的浏览器，可为null。
	 */
	public final void openUrl(String filePath, FileBrowser entry) {
		if(StringUtil.isEmpty(filePath)) return;
		
		if(isUctName(filePath)){
			String uct = filePath;
				DownloadManager self = this;
				if( uct != null ){
					byte[] content = readFileBytes(uct);
					self.onDataReceived(content,uct);
				}
		}else if(FileHandle.extensionOf(filePath).equals(".uhtml")) {
			if(entry!= null) entry.commitPath();
			app.openLocalFile(filePath);
		}else if(isImageName(filePath)){
			ComponentPainter painter = app.getBrowser();
			byte[] image = readFileBytes(filePath);
			app.showImage(painter, image, filePath);
			
		}else if(Platform.canOpenFiles()){
			if (Platform.hasInvokeApi()) {
				ZUCContentHandler.invoke(filePath);
			} else if (Platform.hasPlatformRequest()) {
				ZUCContentHandler.platformRequest(filePath);
			}
		}
	}
	
	/**
	 * PNG and GIF are always accepted; JPG and JPEG only when the platform supports JPEG. The
	 * match is a case-insensitive suffix of the extension.
	 */
	public static boolean isImageName(String s) {
		String type = FileHandle.extensionOf(s);
		if( StringUtil.endsWithIgnoreCase(type, "png") ||
			StringUtil.endsWithIgnoreCase(type, "gif") ||
			((StringUtil.endsWithIgnoreCase(type, "jpg") || 
					StringUtil.endsWithIgnoreCase(type,"jpeg")) && Platform.supportsJpeg())
		) {
			return true;
		} else {
			return false;
		}
	}
	
	/* 当前焦点是否是下载项 */
	public final boolean isFileItem() {
		boolean isFileItem = false;
		byte[] nodeBuf = currentPageBytes();
		
		if (nodeBuf!=null && 
			nodeBuf[0] == 55) {
				isFileItem = true;
		}
		return isFileItem;
	}


	/**
	 * 根据状态判断是否有某类下载项
	 * @param mode: 被统计的类
	 * @return : 有满足条件的成员时返回true
	 */
	public static boolean hasItemsOfType(int mode) {
		for (int i=0; i<items.size(); i++) {
			ResourceItem item = (ResourceItem)items.elementAt(i);
			
			if (mode == 3) {
				if (item!=null && item.type == 2) {
					return true;
				}
			} 
			else { 
				if (item!=null) {
					if (item.type!=2 &&
						(mode==1 && item.state!=2 ||
						 mode==2 && item.state==2)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 获取信息列表中未完成的普通下载项数目
	 */
	private static int countVisible() {
		int availableItems = items.size();
		for (int i=0; i<items.size(); i++) {
			switch (((ResourceItem)items.elementAt(i)).type) {
				case 2:
				case 3:
					availableItems--;
					break;
				default:
					continue;
			}
		}
		return availableItems - completedCount;
	}
	
	/**
	 * 遍历信息集合并比较已上传任务的名称,凡匹配则删除成员并存盘通知UI
	 * @param filename
	 * @return 已找到同名项
	 */
	public final boolean removeByName(String filename) {
		int count = items.size();
		for (int i=0; i<count; i++) {		
			ResourceItem item = (ResourceItem)items.elementAt(i);
			if (item.type == 2) {
				String cmpName = item.dirPath + item.fileName;
				if (filename.equals(cmpName)) {
					DownloadManager self = this;		
					items.removeElement(item);
					uploadCount--;
					/* 同步至RMS配置 */
					saveItems(items, true);
					self.notifyChanged();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 遍历信息集合并比较已上传任务的名称,凡匹配则更名并存盘通知UI
	 * @param filename
	 * @param newName
	 * @return 已找到同名项
	 */
	public final boolean renameByName(String filename, String newName) {
		int count = items.size();
		for (int i=0; i<count; i++) {
			ResourceItem item = (ResourceItem)items.elementAt(i);	
			if (item.type == 2) {
				String cmpName = item.dirPath + item.fileName;
				if (filename.equals(cmpName)) {					
					item.fileName = newName;
					
					/* 同步至RMS配置 */
					saveItems(items, true);
					notifyChanged();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * T is inferred as RuntimeException at the call site, so any Throwable, checked ones too, is
	 * thrown unwrapped. The return type lets callers write throw rethrow(e) so the compiler sees
	 * the method end there.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
