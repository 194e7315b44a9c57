/*
 * Provides static helpers for a MIDP client. It measures text against six cached font slots, wraps
 * and truncates lines, shows alerts, encodes and splits bytes, hashes, formats sizes, estimates
 * pointer speed from timed samples, and reads or decodes image sizes and GIF frames.
 * createFontSlot fills fontCache and the line adjustments. charWidth fills widthTables lazily, and
 * every wrap or width routine relies on charWidth, so a slot must exist before its index is
 * passed. init must run first: it sets sizeLevel, then the hash seed, then the font slots.
 * recordSample and computeRates share one ten-entry sample buffer whose first zero time marks its
 * end.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * All members are static, so the font, width, adjustment and sample tables are one shared set for
 * the whole application.
 */
public final class TextUtil {
	/**
	 * 当前字号对应的字体槽 */
	public static byte fontSlot = 0;
	/**
	 * Slot index for size index 0 in plain style, as set by initFontMetrics; with the mapping in
	 * fontSlotFor this is slot 0.
	 */
	public static int defaultFontSlot = 0;
	/**
	 * Memory tier chosen by updateSizeLevel: 2, 8, 12 or 20.
	 */
	private static int sizeLevel = 0;
	/**
	 * A 1x1 image created in init; it stays null if creation throws.
	 */
	public static Image blankImage = null;
	
	public static String userAgent = null;
	
	public static String language = null;
	public static long memoryMark = 0;
	public static String statusText = null;
	
	public static int hashSeed = 3072199;
	
	/**
	 * 文字范围（ch, start, end 三个字符一组），用于构建用作缺省宽度的缓存 */
	private static char[] glyphRanges = {
	};
	
	/**
	 * 用于计算字体槽特征的探测字符 */
	private static char[] probeChars = {
	};	
	
	/**
	 * 每行为一组消息编号, findCharRow 返回匹配所在的行 */
	private static int[][] charRanges = {
		{0x00E6, 0x00E7, 0x00E8, 0x00E9, 0x00EA, 0x00EB, 0x00EC, },
		{0x00ED, 0x00EE}, 
		{0x00EF, 0x00F0, 0x00F1, 0x00F2, 0x00F3},
		{0x00F4, 0x00F5, 0x00F6, 0x00F7, },
		{0x00F8, 0x00F9, }, 
		{0x00FA, }, 
	};

	/**
	 * isValidName treats element 0 as the set of characters that may start the required sequence,
	 * and each element i after it as the set allowed i positions later.
	 */
	private static String[] phoneSymbols = {
		Messages.get(251),
		Messages.get(252),
	};
	
	/**
	 * 名称中不允许出现的片段 */
	private static String[] forbiddenParts = StringUtil.split(
			Messages.get(253), ",");
	
	/**
	 * 缓存的字体, 偶数为常规体, 奇数为粗体
	 * 其他字号:0,1
	 * 中号字体:2,3
	 * 大号字体:4,5 */
	private static Font[] fontCache = new Font[6];
	/** 
	 * 各字体槽的字符宽度缓存, 下标 0-94 为可见 ASCII 字符, 95 为汉字 */
	private static byte[][] widthTables = new byte[6][];
	/**
	 * 计算得出的下方行距补正 */
	public static byte[] spaceAdjust = new byte[6];
	/**
	 * 计算得出的上方行距补正 */
	private static byte[] baselineAdjust = new byte[6];
	/**
	 * 各字体槽的行高与探测字符宽度 */
	private static byte[][] glyphCodes = new byte[6][];
	/**
	 * 取样缓冲区, 用来计算每秒变化率 */
	private static int[] sampleValues = new int[10];
	/**
	 * The y value of each sample, paired by index with sampleValues and sampleTimes.
	 */
	private static int[] sampleLevels = new int[10];
	/**
	 * Sample timestamps in milliseconds; the first zero entry ends the recorded list for both
	 * recordSample and computeRates.
	 */
	private static long[] sampleTimes = new long[10];
	/**
	 * Per-second rate of the x samples, written by computeRates; sampleRateY is the same for y.
	 */
	public static int sampleRateX;
	public static int sampleRateY;
	/**
	 * Reused buffer returned by nextSpinnerFrame, so callers see it change on the next call.
	 */
	private static char[] spinnerChars = new char[3];
	private static byte spinnerPos = 0;

	/**
	 * 内容首 2 个字节为一个长度值，读取此长度指示的字符串 <br>
	 * 
	 * @param memData
	 *            - 字节数组
	 * @return Object[] - [0] String: 读出的字符串. ([1] Integer: 读完数据后, 新的指针位置.) <br>
	 * 
	 */
	public static final Object[] readPrefixedString(byte[] memData) {
		// The first two bytes give the byte length of the encoded text that follows, not a
		// character count.
		int length = HtmlWriter.readShort(memData, 0);
		// The buffer starts with half the byte count as its capacity; the StringBuffer grows if
		// the decoded text is longer.
		StringBuffer sb = new StringBuffer(length >> 1);
		TextCodec.decodeInto(memData, 2, length, sb);
		// The two prefix bytes are added so that [1] is the offset just past the string; a prefix
		// of 10 gives 12.
		length += 2;
		return new Object[] { new String(sb), new Integer(length) };
	}

	public static void showAlert(Display m_display, String message,
			Displayable obj) {
		// Type 0 gives a modal Alert unless the current screen is App.
		showAlert(m_display, message, obj, 0);
	}

	public static void showAlert(Display m_display, String message,
			Displayable obj, int alertType) {
		// Uses a 3000 ms timeout and no extra command.
		showAlert(m_display, message, obj, 3000, alertType, null);
	}

	/**
	 * Returns without doing anything when the display or the message is null, so callers need not
	 * check either.
	 */
	public static void showAlert(Display m_display, String message,
			Displayable obj, int alertTime, int alertType, Command addCmd) {
		if (m_display == null) {
			return;
		}
		if (message == null) {
			return;
		}
		Displayable current = m_display.getCurrent();
		// The tip path is taken when the App canvas is showing or any positive type is requested;
		// only type 2 changes the screen first.
		if ((current instanceof App) || alertType > 0) {
			if (alertType == 2 && !(current instanceof App)) {
				m_display.setCurrent(obj);
			}
			WebClient.instance.showTip(message);
		} else {
			Alert alert = new Alert(Messages.get(81), message, null,
					AlertType.INFO);
			// With no return screen given, the screen currently showing is pushed, so dismissing
			// the alert can go back to it.
			if (obj == null) {
				obj = current;
			}
			// A positive time makes the alert dismiss itself and gives it a hide command; zero or
			// less keeps it up until the user acts, with the optional command plus back.
			if (alertTime > 0) {
				alert.setTimeout(alertTime);
				alert.addCommand(WebClient.instance.hideCommand);
			} else {
				alert.setTimeout(Alert.FOREVER);
				if (addCmd != null) {
					alert.addCommand(addCmd);
				}
				alert.addCommand(WebClient.instance.backCommand);
			}
			alert.setCommandListener(WebClient.instance);
			// The return screen is pushed before the alert is shown; when both obj and the current
			// screen are null, nothing is pushed.
			if (obj != null) {
				WebClient.instance.screenStack.push(obj);
			}
			m_display.setCurrent(alert);
		}
	}

	/**
	 * 初始化 */
	public static final void init(boolean needFullInit) {

		// On low-memory devices both the progress buffer and the download chunk are capped at
		// 20480 bytes.
		if (Platform.isLowMemory()) {
			ProgressListener.bufferSize = 20 * 1024;
			DownloadManager.chunkSize = 20 * 1024;
		}
		// The memory tier is set before any fonts are created.
		sizeLevel = updateSizeLevel();

		chooseHashSeed();
		// initFontMetrics creates the configured slot and slot 0 through fontSlotFor, so
		// fontCache[fontSlot] exists before warmUpFontCache draws with it.
		initFontMetrics();

		// A failure to create the blank image is ignored, and blankImage then stays null.
		try {
			blankImage = Image.createImage(1, 1);
		} catch (Throwable ex) {
		}
		if (needFullInit) {
			warmUpFontCache();
			// Only when the record store named recordNames[1] is empty is a default list built
			// with VectorUtil.fill and saved.
			if (Config.recordCount(Config.recordNames[1]) <= 0) {
				Vector objList = new Vector();
				short val = VectorUtil.fill(objList, (short) 1);
				VectorUtil.save(objList, (int) val);
			}
		}
		Platform.onInitDone();
	}

	/**
	 * Sets the simple-mode and background-load flags from platform checks, then times CJK text
	 * drawing. It draws the 250 characters from U+4E00 once without timing, then times a second
	 * pass of the same characters. A cost above 500 ms, over 2 ms per character, clears
	 * fastCjkDrawing. Slow graphics, an untestable platform or any Throwable during the test also
	 * leave the flag off (the first two by setting it, the last by leaving it unchanged).
	 */
	public static final void warmUpFontCache() {
		if (Platform.prefersSimpleMode())
			Config.simpleMode = 1;
		if (Platform.supportsBackgroundLoad() && !Platform.isBackgroundLoadLimited()) {
			Config.backgroundLoad = 1;
		}
		if (!Platform.isSlowGraphics() && Platform.canTestFontSpeed()) {
			try {
				// A 30x30 offscreen image is enough, because only the drawing time matters, not
				// the result.
				Graphics g = Image.createImage(30, 30).getGraphics();
				g.setFont(fontCache[fontSlot]);
				for (int i = 0; i < 250; i++) {
					g.drawString(String.valueOf((char) (i + 0x4e00)), 0, 0,
							Graphics.TOP | Graphics.LEFT);
				}
				long begin = System.currentTimeMillis();
				for (int i = 0; i < 250; i++) {
					g.drawString(String.valueOf((char) (i + 0x4e00)), 0, 0,
							Graphics.TOP | Graphics.LEFT);
				}
				long cost = System.currentTimeMillis() - begin;
				if (cost > 500L) {
					Config.fastCjkDrawing = false;
				}
			} catch (Throwable ex) {
			}
		} else {
			Config.fastCjkDrawing = false;
		}
	}

	/**
	 * 计算字符默认相关参数 */
	public static final void initFontMetrics() {
		// The configured size index picks the active plain slot, and index 0 gives the default
		// slot; see fontSlotFor for the slot numbers.
		fontSlot = fontSlotFor(Config.fontSize, 0);
		defaultFontSlot = fontSlotFor(0, 0);
	}

	/**
	 * 取得指定的系统特征 */
	public static final String getSystemProperty(String key) {
		String str = null;
		// Any Throwable from the lookup, not just a missing key, yields null.
		try {
			str = System.getProperty(key);
		} catch (Throwable ex) {
		}
		return str;
	}

	/**
	 * 依次读取各键对应的系统属性，返回第一个非空的值 */
	public static final String firstSystemProperty(String[] keys) {
		String value = null;
		// The loop body is empty: the condition assigns each lookup and stops at the first
		// non-empty value. If none is found, the last lookup's result is returned, and an empty
		// key array returns null.
		for (int i = 0; i < keys.length
				&& !StringUtil.notEmpty(value = getSystemProperty(keys[i])); i++) {
			;
		}
		return value;
	}

	/**
	 * 读取图片资源 "/resName.png"
	 * 
	 * @param resName
	 *            资源名字
	 * @return 取得的Image */
	public static final Image loadPng(String resName) {
		// For example, "logo" becomes "/logo.png"; a missing or undecodable resource returns null.
		String key = StringUtil.concat("/", resName, ".png");
		Image image = null;
		try {
			image = Image.createImage(key);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * 取得资源文件的内容, 即 owner 所属类里名叫resName的资源 */
	public static final byte[] readResourceBytes(String resName,
			Object owner) {
		InputStream input = null;
		byte[] value = null;
		try {
			// The resource path is resolved against owner's class. An exception while opening or
			// reading, including a null owner, leaves the result null.
			input = owner.getClass().getResourceAsStream(resName);
			value = Closer.readAll(input, -1, 2048);
		} catch (Exception ex) {
		} finally {
			Closer.close(input);
		}
		return value;
	}

	/**
	 * 查找 str 所在的 charRanges 行，找不到返回 99 */
	public static int findCharRow(String str) {
		int row, col;
		// Rows are scanned from last to first and columns from right to left. If a message text
		// appears in two rows, the higher row index wins. A null str matches nothing.
		for (row = charRanges.length - 1; row >= 0; row--) {
			for (col = charRanges[row].length - 1; col >= 0; col--) {
				if (Messages.get(charRanges[row][col]).equals(str)) {
					return row;
				}
			}
		}
		// 99 is the no-match value, larger than any row index here.
		return 99;
	}

	public static boolean isValidName(String name) {
		if (StringUtil.isEmpty(name))
			return false;
		
		int zhHits = 0, findIndex = -1;
		// Trimming happens before the length check, so surrounding spaces do not count toward the
		// 7-character limit.
		name = name.trim();
		int length = name.length();
		if (length > 7)
			return false; // 最长7个字
		// forbiddenParts comes from message 253 split on commas; any substring match rejects the
		// name.
		for (int i = 0; i < forbiddenParts.length; i++) {
			if (name.indexOf(forbiddenParts[i]) >= 0) {
				return false;
			}
		}
		for(int i =0; i < length; i++){ // 最多只能有3 个非 Latin-1 字符
			char ch = name.charAt(i);
			// Characters with code 256 and above count toward the limit, and a fourth one rejects
			// the name at once.
			if (ch < 0 || ch >= 256) {
				zhHits++;
			}
			if (zhHits > 3) {
				return false;
			}
		}

		// Takes the characters of phoneSymbols[0] in that string's order; the first one present
		// anywhere in name sets findIndex to its first position.
		for (int i = 0; i < phoneSymbols[0].length(); i++) {
			if ((findIndex = name.indexOf(phoneSymbols[0].charAt(i))) != -1) {
				break;
			}
		}
		if (findIndex == -1) {
			return false;
		}
		// A one-character name passes as soon as that character is in the first set.
		if (length == 1) {
			return true;
		}
		for (int i = 1; i < phoneSymbols.length; i++) {
			// Each later set must contain the character at the next position. With two sets and a
			// match in the last position, ++findIndex reaches length and the name is rejected.
			if (++findIndex < length
					&& phoneSymbols[i].indexOf(name.charAt(findIndex)) != -1) {
				continue;
			}
			return false;
		}
		return true;
	}

	public static boolean sendSms(String target, String message) {
		// Sends synchronously on the calling thread and reports the outcome both as the return
		// value and through the WebClient callbacks.
		return sendSmsMessage(target, message);
	}

	/**
	 * 发送短信 */
	private static boolean sendSmsMessage(String target, String message) {
		MessageConnection client = null;
		boolean sent = false;
		try {
			client = (javax.wireless.messaging.MessageConnection) Connector
					.open((new StringBuffer()).append("sms://").append(target)
							.toString());
			TextMessage text = (TextMessage) client
					.newMessage(MessageConnection.TEXT_MESSAGE);
			text.setPayloadText(message);
			client.send(text);
			// sent is set only after send returns, so any exception from open, newMessage or send
			// leaves it false.
			sent = true;
		} catch (Exception ex) {
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException ex) {
				}
			}
		}
		// Exactly one callback fires, and only after the connection is closed.
		if (sent)
			WebClient.instance.onSmsSent();
		else
			WebClient.instance.onSmsFailed();
		return sent;
	}

	/**
	 * 从 input 中读取数据，直到把 content 全部填满或失败 */
	private static final int readFully(InputStream input,
			byte[] content, int size) throws IOException {
		int offset = 0;
		int tempSize = 0;
		int totalSize = 0;
		// The remaining count is passed as the read length, so each read fills only the unfilled
		// tail of content. The loop stops at end of stream or when size reaches 0.
		while ((tempSize = input.read(content, offset, size)) != -1) {
			totalSize += tempSize;
			offset += tempSize;
			if ((size -= tempSize) == 0)
				break;
		}
		// This can be less than requested only when the stream ends first.
		return totalSize;
	}

	/**
	 * 将 source 按 splitSize 分割为若干段 */
	public static final byte[][] splitBytes(byte[] source,
			int splitSize) {
		int srcLen = source.length;
		// Source no longer than splitSize is returned as the only element, with no copy.
		if (srcLen <= splitSize) {
			return new byte[][] { source }; // 返回原始数据
		} else { // 返回分割后的几段数据
			byte[][] ret = null;
			Vector nodesList = new Vector();
			ByteArrayInputStream bis = new ByteArrayInputStream(source);
			try {
				byte[] tempBuf = null;
				int readLen = 0;
				do {
					tempBuf = new byte[splitSize]; // 数组复位
					// For 10 bytes split by 4, the reads give 4, 4, then 2. The short read ends
					// the loop, and that 2 is copied into its own array, giving chunks of 4, 4 and
					// 2.
					readLen = readFully(bis, tempBuf, splitSize);
					if (readLen != splitSize) {
						break;
					}
					nodesList.addElement(tempBuf);
				} while (true);
				// When the length is an exact multiple, the last read returns 0 at end of stream
				// and no empty chunk is added.
				if (readLen != 0) {
					nodesList.addElement(new byte[readLen]);
					System.arraycopy(tempBuf, 0, (byte[]) nodesList
							.lastElement(), 0, readLen);
				}
				ret = new byte[nodesList.size()][];
				nodesList.copyInto(ret);
				bis.close();
			} catch (Exception ignored) {
			}

			return ret; // 返回分割后的数组(若是产生异常，则返回null)
		}
	}

	/**
	 * 将字符串 s 转化为用 charset 编码的字节数组。 */
	public static final byte[] encodeString(String s, String charset) {
		byte[] abyte = null;
		if (s == null)
			return null;
		try {
			// On platforms flagged by needsStringCopy, a UTF-8 request encodes a fresh copy of the
			// string.
			if (Platform.needsStringCopy()
					&& StringUtil.equalsIgnoreCase(charset, "utf-8"))
				s = new String(s);
			if (StringUtil.isEmpty(charset))
				charset = "UTF-8";
			// If encoding fails, the code retries with the lower-cased charset name, then with
			// UTF-8, and finally with the platform default, so a non-null s always yields bytes.
			abyte = s.getBytes(charset);
		} catch (Exception exception) {
			try {
				abyte = s.getBytes(charset.toLowerCase());
			} catch (Exception ignored) {
				try {
					abyte = s.getBytes("UTF-8");
				} catch (Exception _ex) {
					abyte = s.getBytes();
				}
			}
		}
		return abyte;
	}

	public static final int[][] sortByValueDesc(int[][] intArray) {
		// intArray[0] holds keys and intArray[1] holds values of the same length. Pairs are
		// swapped together until the values are in descending order, in place. Keys {7,8,9} with
		// values {1,3,2} become keys {8,9,7} with values {3,2,1}. Equal values are not swapped
		// with each other, but the order of ties can still change.
		int len = intArray[0].length;
		for (int i = 0; i < len; i++) {
			for (int j = i + 1; j < len; j++) {
				if (intArray[1][i] < intArray[1][j]) {
					int temp;
					temp = intArray[1][j];
					intArray[1][j] = intArray[1][i];
					intArray[1][i] = temp;
					temp = intArray[0][j];
					intArray[0][j] = intArray[0][i];
					intArray[0][i] = temp;
				}
			}
		}
		return intArray;
	}

	/**
	 * 字符串转换成utf-8码的字节数组 */
	public static final byte[] toUtf8Bytes(String content) {
		return encodeString(content, "UTF-8");
	}

	/**
	 * 从http包头的“Content-Type”项中, 解析出mimeType和charset
	 * 
	 * @param httpContentType
	 * @return retype[0]:mimeType,retype[1]:charset */
	public static String[] parseContentType(String httpContentType) {
		String[] retype = new String[2];
		if (httpContentType != null) {
			// Lower-casing first means both results come back in lower case.
			httpContentType = httpContentType.trim().toLowerCase();
			int start;
			String mimeType, charset;

			// Only the first ';' splits the text. The charset is what follows the first '=', and
			// then what follows the first '.', if there is one. "Text/HTML; charset=UTF-8" gives
			// {"text/html", "utf-8"}. A parameter with no '=' is returned whole, for example
			// "text/html; foo" gives "foo".
			if ((start = httpContentType.indexOf(";")) != -1) {
				mimeType = httpContentType.substring(0, start);
				charset = httpContentType.substring(start + 1, httpContentType
						.length());
				if ((start = charset.indexOf("=")) != -1) {
					charset = charset.substring(start + 1, charset.length());
					if ((start = charset.indexOf(".")) != -1) {
						charset = charset.substring(start + 1, charset.length());
					}
				}
			} else {
				mimeType = httpContentType;
				charset = "";
			}
			retype[0] = mimeType.trim();
			retype[1] = charset.trim();
		}
		// A null header gives an array whose two entries are both null.
		return retype;
	}

	/**
	 * 断句并计算出该行内容的像素 */
	public static final int nextLine(char[] chSpace, int startInx, int chMaxWid,
			int sltInx, int[] autoCalcWid) {
		// autoCalcWid[2] is both input and output: it must be positive on entry, and on return it
		// holds the pixel width of the chosen line.
		int endInx = measureLineBreak(chSpace, startInx, chMaxWid, null, sltInx,
				autoCalcWid);
		if (endInx == -1) {
			return endInx;
		}
		// A CR or LF before the wrap point ends the line early, just after the newline. The
		// newline's own width is then included in the width stored in autoCalcWid[2].
		for (int i = startInx; i < endInx; i++) {
			if (chSpace[i] == '\r' || chSpace[i] == '\n') {
				if (autoCalcWid != null && autoCalcWid.length > 2) {
					autoCalcWid[2] = charsWidth(sltInx, chSpace, startInx, i - startInx
							+ 1);
				}
				return i + 1;
			}
		}
		return endInx;
	}

	private static int measureLineBreak(char[] chSpace_, int startInx_, int chMaxWid_,
			Font objFont, int slot, int[] autoCalcWid) {
		// Returns -1 for a null array, a width of zero or less, a start at or past the end, or an
		// autoCalcWid that is too short or has a [2] of zero or less. wrapText relies on the
		// start-past-end case to stop.
		if (chSpace_ == null || chMaxWid_ <= 0 ||
				startInx_ >= chSpace_.length) {
			return -1;
		}
		if (autoCalcWid != null && autoCalcWid.length < 3) {
			return -1;
		}
		if (autoCalcWid != null && autoCalcWid[2] <= 0) {
			return -1;
		}

		int chWidth = 0;
		int widthBeforeWord = 0;
		int usedWidth = 0;
		int wordStart = -1;

		int lineWidth = -1;

		// The caller's incoming [2] is kept as lineWidth to guide word breaking. It is then
		// cleared so the output starts from 0.
		if (autoCalcWid != null) {
			lineWidth = autoCalcWid[2];
			autoCalcWid[2] = 0;
		}

		while (startInx_ < chSpace_.length) {
			char ch = chSpace_[startInx_];
			// 单词开始
			if (CharUtil.isWordChar(ch) && wordStart == -1) {
				widthBeforeWord = usedWidth;
				wordStart = startInx_;
			}
			// 单词结束
			else if (wordStart != -1) {
				// A run ends only where a non-word character follows a word character, and then
				// wordStart is cleared.
				if (!CharUtil.isWordChar(ch) && CharUtil.isWordChar(chSpace_[startInx_ -
						1])) {
					wordStart = -1;
				}
			}
			// A given Font is asked directly; otherwise the slot's cached widths are used.
			chWidth = objFont == null ? TextUtil.charWidth(slot, ch)
					: objFont.charWidth(ch);
			usedWidth += chWidth;
			// 在一行之内
			if (usedWidth <= chMaxWid_) {
				++startInx_;
				continue; // 长度不够, 继续循环
			}
			// Overflow inside a word breaks before the word when something precedes it on the
			// line, or when the caller's width differs from chMaxWid_. Example at 10 px per
			// character with a 30 px limit, for a word character, a non-word character, then a
			// word: the fourth character overflows, so this returns 2 and stores 20.
			if (wordStart != -1 && (widthBeforeWord != 0 || lineWidth != -1 &&
					lineWidth != chMaxWid_)) {
				if (autoCalcWid != null) {
					autoCalcWid[2] = widthBeforeWord;
				}
				return wordStart;
			}
			break;
		}
		if (autoCalcWid != null) {
			// If the loop stopped at an overflowing character, that character's width is removed.
			// At the end of the array, every character counted is kept.
			autoCalcWid[2] = usedWidth - (startInx_ < chSpace_.length ?
					chWidth : 0);
		}
		return startInx_;
	}

	/**
	 * 求出一行的断句点，并计算出该行内容的像素 */
	public static final int wrapLength(char[] chSpace, int startInx, int chMaxWid,
			int sltInx, int[] autoCalcWid) {
		// Gives the break without the newline handling that nextLine adds.
		return measureLineBreak(chSpace, startInx, chMaxWid, null, sltInx,
				autoCalcWid);
	}

	/**
	 * 如果一行放不下, 求出该行的断句点。 */
	public static final int findWrapIndex(String fullLine, int chMaxWid, int slot) {
		int strLen = fullLine.length();
		int lineWid = stringWidth(slot, fullLine);
		// The first guess assumes every character is as wide as a CJK character. With a 12 px CJK
		// width and a 50 px limit, the guess is 4.
		int startInx = chMaxWid / TextUtil.charWidth(slot, '\u4e00'); // 粗略计算
		// A line that already fits returns its full length right away.
		startInx = (lineWid <= chMaxWid) ? strLen : startInx;
		if (startInx >= strLen) {
			return strLen;
		}
		lineWid = stringWidth(slot, fullLine.substring(0,
				startInx));
		int nextWidth = TextUtil.charWidth(slot, fullLine.charAt(startInx));
		// Characters are added only while the total stays strictly below chMaxWid. In the example,
		// 48 + 12 = 60 is not below 50, so the result stays 4.
		while (lineWid + nextWidth < chMaxWid) {
			lineWid += nextWidth;
			if (++startInx > strLen) {
				break;
			}
			nextWidth = TextUtil.charWidth(slot, fullLine.charAt(startInx));
		}
		return startInx;
	}

	/**
	 * 将含有多个段落的大字符串按照一定宽度换行, 返回换行后的char二维数组。 */
	public static final char[][] wrapText(String source, int wid, Font fnt, int typ) {
		Vector txtLs = new Vector(5);
		// An empty source gives a first measurement of -1, so the method returns null instead of
		// an empty array. A width of zero or less also returns null.
		char[] chs = source.toCharArray(); // 换行输入的字符数组
		int textOffset = 0; // 字符数组左坐标扫描指针
		int nextInx;
		// Both the Font and the slot index are passed, and the Font takes precedence when it is
		// not null. CR and LF are not treated as line ends here.
		while ((nextInx = measureLineBreak(chs, textOffset, wid, fnt, typ, null)) != -1) {
			// A character wider than the line still takes a line of its own.
			if (nextInx <= textOffset) nextInx = textOffset + 1;
			char[] temp = new char[nextInx - textOffset];
			System.arraycopy(chs, textOffset, temp, 0, temp.length);
			txtLs.addElement(temp);
			if (nextInx >= chs.length) {
				break;
			}
			textOffset = nextInx;
		}
		int size = txtLs.size();
		if (size <= 0) {
			return null;
		}
		char[][] ret = new char[size][];
		for (int i = 0; i < size; i++) {
			ret[i] = (char[]) txtLs.elementAt(i);
		}
		// The Vector is emptied only after its references have been copied into ret.
		txtLs.removeAllElements();
		return ret;
	}

	/**
	 * 将原字符串根据给定宽度和字体, 超出部分用suffix表示, 返回处理后的字符串。 */
	public static final String ellipsize(String name, int width, int fontType, String suffix) {
		// An empty or null name, or a width of zero or less, gives "" instead of null.
		if (StringUtil.isEmpty(name) || width <= 0) {
			return "";
		}
		if (suffix == null) {
			suffix = "";
		}
		// The suffix's own width is taken off before cutting. With a 9 px suffix and a width of
		// 60, the name is cut to stay under 51 px, then the suffix is appended.
		if (stringWidth(fontType, name) > width) {
			name = name.substring(0, findWrapIndex(name, width - stringWidth(fontType, suffix),
					fontType));
			name = StringUtil.concat(name, suffix);
		}
		return name;
	}

	/**
	 * 根据内存大小确定级别
	 * 
	 * @return 内存级别 */
	public static final int updateSizeLevel() {
		long freeMem = Platform.getMemorySize();
		// A reported size of zero or less falls back to the platform's total memory.
		if (freeMem <= 0) {
			freeMem = Platform.getInstance().totalMemory;
		}
		// Tiers: at most 600 KB gives 2; up to just under 1 MB gives 8; from 1 MB to just under 2
		// MB gives 12; otherwise 20. For example, 1.5 MB gives 12.
		if (freeMem <= 600 * 1024) {
			sizeLevel = 2;
		} else if (freeMem > (600 * 1024) && freeMem < (1 * 1024 * 1024)) {
			sizeLevel = 8;
		} else if (freeMem == (1 * 1024 * 1024)
				|| freeMem < (2 * 1024 * 1024)) {
			sizeLevel = 12;
		} else if (freeMem >= (2 * 1024 * 1024)) {
			sizeLevel = 20;
		}
		return sizeLevel;
	}

	/**
	 * 获取字体缓冲槽(fontCache[])的第i项 */
	public static final Font getFont(int i) {
		// Returns null for a slot that has not been created yet, or after resetFontCache.
		return fontCache[i];
	}

	/**
	 * Creates the font for this slot on first use; later calls for the same slot return the cached
	 * index.
	 */
	public static final byte getFontSlot(int style, int size) {
		return createFontSlot(style, size);
	}

	private static byte createFontSlot(int style, int size) {
		Font defaultFont = Font.getDefaultFont();
		int fontFace = Platform.useSystemFace() ? Font.FACE_SYSTEM :
				Font.FACE_PROPORTIONAL;
		int fontStyle = Platform.supportsFontStyle() ? style : Font.STYLE_PLAIN;
		// A size of -1 requests the default font's size, but it still maps to slot 0 below.
		int fontSize = size == -1 ? defaultFont.getSize() : size;
		// Font.SIZE_MEDIUM (0) maps to slot 2, SIZE_LARGE to 4, and anything else to 0. Bold adds
		// 1, so a bold large font uses slot 5.
		int sltInx = (size == 0) ? 2 : (size == Font.SIZE_LARGE ? 4 : 0);
		if (style != -1 && (style & Font.STYLE_BOLD) != 0) {
			++sltInx;
		}
		// Only the first request for a slot creates its font. Later requests with another face or
		// size that map to the same slot get the cached font.
		if (TextUtil.fontCache[sltInx] == null) {
			Font objFont = null;
			try {
				objFont = Font.getFont(fontFace, fontStyle, fontSize);
			} catch (Exception ex) {
				objFont = defaultFont;
			}
			// The font must be stored before initLineAdjust runs, because that method measures
			// widths through charWidth for this slot.
			TextUtil.fontCache[sltInx] = objFont;
			initLineAdjust(sltInx, objFont);
		}
		return (byte) sltInx;
	}

	private static void initLineAdjust(int inx, Font objFont) {
		// Both adjustments start as Byte.MIN_VALUE. getFontLineHeight treats that value as not
		// measured, which is also the result when message 178 is empty.
		TextUtil.baselineAdjust[inx] = TextUtil.spaceAdjust[inx] = Byte.MIN_VALUE;
		String sym = Messages.get(178);
		if (StringUtil.isEmpty(sym)) {
			return;
		}
		int maxWid = TextUtil.charWidth(inx, sym.charAt(0));
		for (int i = 1; i < sym.length(); i++) {
			int c = TextUtil.charWidth(inx, sym.charAt(i));
			if (c <= maxWid) {
				continue;
			}
			maxWid = c;
		}
		// The image is 10 px taller than the font, and glyphs are drawn 5 px down, leaving room
		// above and below the nominal height.
		int img_height = objFont.getHeight() + 10;
		Image img = Image.createImage(maxWid, img_height);
		Graphics g = img.getGraphics();
		int[] imgStrs = new int[maxWid];
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, maxWid, img_height);
		// The background value is read back after the white fill, so ink is detected against the
		// pixel value the image actually stores.
		img.getRGB(imgStrs, 0, 1, 0, 0, 1, 1);
		int bg = imgStrs[0];
		g.setColor(0x00000000);
		g.setFont(objFont);
		for (int i = 0; i < sym.length(); i++) {
			g.drawSubstring(sym, i, 1, 0, 5, Graphics.TOP | Graphics.LEFT);
		}
		int up = 0, down = 0;
		boolean inkFound = false;

		// Rows are scanned from bottom to top. up comes from the lowest inked row and is set once;
		// down is overwritten on every inked row and ends at the topmost one.
		for (int j = img_height - 1; j >= 0; j--) {
			img.getRGB(imgStrs, 0, maxWid, 0, j, maxWid, 1);
			for (int i = 0; i < maxWid; i++) {
				if (imgStrs[i] != bg) {
					if (!inkFound) {
						inkFound = true;
						up = j + 1 - img_height;
					}
					down = -j;
				}
			}
		}
		// Example with a font height of 20 (image 30 rows) and ink on rows 7 to 24: up = 24 + 1 -
		// 30 = -5 and down = -7. After +1 they are -4 and -6, so baselineAdjust = 1 and
		// spaceAdjust = -1. With no ink, both end as 6.
		down += 1;
		up += 1;
		TextUtil.spaceAdjust[inx] = (byte) Math.max(TextUtil.spaceAdjust[inx],
				down + 5);
		TextUtil.baselineAdjust[inx] = (byte) Math.max(
				TextUtil.baselineAdjust[inx], up + 5);
	}

	/**
	 * 取字体的行距 */
	public static final int getFontLineHeight(int sltInx) {
		// The slot must already exist. Both adjustments are added only when both were measured, so
		// the example above gives 20 - 1 + 1 = 20.
		int height = TextUtil.fontCache[sltInx].getHeight();
		return (TextUtil.spaceAdjust[sltInx] != Byte.MIN_VALUE)
				&& (TextUtil.baselineAdjust[sltInx] != Byte.MIN_VALUE) ? height
				+ TextUtil.spaceAdjust[sltInx] + TextUtil.baselineAdjust[sltInx]
				: height;
	}

	/**
	 * 取字符串的像素长度 */
	public static final int stringWidth(int sltInx, String str) {
		// The width is the sum of the per-character widths; a null string is 0.
		if (str == null) {
			return 0;
		} else {
			int len = str.length();
			int width = 0;
			for (int i = 0; i < len; i++) {
				width += TextUtil.charWidth(sltInx, str.charAt(i));
			}
			return width;
		}
	}

	/**
	 * 取字符数组的像素长度 */
	public static final int charsWidth(int sltInx, char[] chs) {
		if (chs == null) {
			return 0;
		}
		// The whole array is measured; null gives 0.
		return charsWidth(sltInx, chs, 0, chs.length);
	}

	/**
	 * 取字符数组的像素长度 */
	public static final int charsWidth(int fontSlot, char[] chars, int start,
			int length) {
		if (chars == null) {
			return 0;
		}
		int wtotal = 0;
		// The caller must keep start and length inside the array, because nothing here checks the
		// range.
		for (int i = start, end = start + length; i < end; i++) {
			wtotal += TextUtil.charWidth(fontSlot, chars[i]);
		}
		return wtotal;
	}

	/**
	 * 取字符的像素长度 */
	public static final int charWidth(int fontSlot, char ch) {
		// Each slot's table has 96 entries and is created on first use. It is never shrunk, and
		// resetFontCache only zeroes it.
		if (TextUtil.widthTables[fontSlot] == null) {
			TextUtil.widthTables[fontSlot] = new byte[96];
		}
		int index = -1;
		// Every character from U+4E00 to U+9FA5 shares entry 95; ' ' to '~' use ch - 32; any other
		// character asks the font on every call.
		if (ch >= '\u4e00'
				&& ch <= '\u9fa5') {
			index = 95; // 汉字
		} else if (ch >= ' ' && ch <= '~') {
			index = ch - 32;
		}
		if (index == -1) {
			return TextUtil.fontCache[fontSlot].charWidth(ch);
		} else {
			// A zero entry means not measured yet, so a character with a true width of 0 is
			// measured again on each call.
			if (TextUtil.widthTables[fontSlot][index] == 0) {
				if (index == 95) {
					byte w1 = (byte) TextUtil.fontCache[fontSlot].charWidth('\u4e00');
					byte w2 = 0;

					// On these platforms, U+701B is drawn on a white image twice its size. The
					// leftmost and rightmost dark columns over all rows give its ink span in w2.
					if (Platform.measuresCjkGlyph()) {
						w1 = (byte) TextUtil.fontCache[fontSlot].charWidth('\u701b');
						Font font = TextUtil.fontCache[fontSlot];
						int height = font.getHeight() << 1;
						int width = font.charWidth('\u701b') << 1;
						Image img = Image.createImage(width, height);
						Graphics g = img.getGraphics();
						g.setFont(font);
						int firstBlackIndex = Integer.MAX_VALUE;
						int lastBlackIndex = 0;
						g.setColor(0xFFFFFFFF);
						g.fillRect(0, 0, width, height);
						int[] imgs = new int[width];
						g.setColor(0xFF000000);
						g.drawChar('\u701b', 0, 0, Graphics.TOP | Graphics.LEFT);

						for (int j = 0; j < height; j++) {
							img.getRGB(imgs, 0, width, 0, j, width, 1);
							boolean bflag = false;
							for (int i = 0; i < width; i++) {
								// 更接近白色的像素视为背景
								boolean bpixcolor = Math.abs(imgs[i]
										- 0xFFFFFFFF) < Math
										.abs(imgs[i] - 0xFF000000);
								if (bpixcolor) {
									continue;
								}
								if (!bflag) {
									firstBlackIndex = Math.min(i,
											firstBlackIndex);
									bflag = true;
								}
								if (bflag) {
									lastBlackIndex = Math.max(i,
											lastBlackIndex);
								}
							}
						}
						w2 = (byte) ((lastBlackIndex - firstBlackIndex) + 1);
					}
					// The larger ink span, plus 2, wins over the advance width. With an advance of
					// 12 and ink from column 1 to 13, the span is 13, so 15 is stored.
					TextUtil.widthTables[fontSlot][index] = w2 > w1 ? (byte) (w2 + 2)
							: (byte) w1;
				} else {
					TextUtil.widthTables[fontSlot][index] = (byte) TextUtil.fontCache[fontSlot]
							.charWidth(ch);
				}
			}
			return TextUtil.widthTables[fontSlot][index];
		}
	}

	public static int cjkCharWidth(int sltInx) {
		// All characters from U+4E00 to U+9FA5 share one width, so this returns the width of any
		// of them.
		return TextUtil.charWidth(sltInx, '\u4e00');
	}

	/**
	 * 取得缺省字体槽编号 */
	public static final byte defaultFontSlotValue() {
		// Computes the same slot as initFontMetrics but does not store it in fontSlot.
		return (byte) fontSlotFor(Config.fontSize, 0);
	}

	/**
	 * 获取文字大小级别与字体的映射 */
	public static final byte fontSlotFor(int sizeIndex, int boldIndex) {
		int size;
		// Size index 0 uses size value 8, which is Font.SIZE_SMALL and maps to slot 0/1. Index 2
		// uses SIZE_LARGE (4/5). Index 1 and any other value use SIZE_MEDIUM (2/3). A non-zero
		// boldIndex adds 1, so fontSlotFor(2, 1) is 5.
		switch (sizeIndex) {
		case 0:
			size = 8;
			break;
		case 2:
			size = Font.SIZE_LARGE;
			break;
		default:
		case 1:
			size = Font.SIZE_MEDIUM;
			break;
		}
		return createFontSlot(boldIndex == 0 ? Font.STYLE_PLAIN
				: Font.STYLE_BOLD, size);
	}

	/**
	 * 按配置的级别下标取值, 下标越界时取第 4 项 */
	public static final int pickLevelValue() {
		int[] values = { -1, 8, 15, 25, 50, 100, 200 };
		// An index from 0 to 6 picks its entry directly, for example 3 gives 25. A larger index
		// falls back to entry 4, which is 50.
		return values[Config.levelIndex % values.length == Config.levelIndex ? Config.levelIndex
				: (byte) 4];
	}

	/**
	 * 按配置的下标选取散列种子, 下标越界时取第 1 项 */
	public static final void chooseHashSeed() {
		int[] seeds = {};
		// The seed table is emptied: hashSeed then keeps its default.
		if (seeds.length == 0) return;
		hashSeed = seeds[Config.seedIndex % seeds.length == Config.seedIndex ? Config.seedIndex
				: (byte) 1];
	}

	/**
	 * 将XML中的特殊字符和值大于7F的字符转义为字符实体 */
	public static final String escapeXml(String str) {
		if (str == null) {
			return "";
		}
		// The work is done on UTF-8 bytes, so a non-ASCII character produces one entry per encoded
		// byte. ASCII bytes other than the four special cases are appended as characters.
		byte[] strBuf = encodeString(str, "UTF-8");
		int len = strBuf.length;
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			switch ((char) strBuf[i]) {
			case '<':
				sb.append("");
				break;
			case '>':
				sb.append("");
				break;
			case '"':
				sb.append("&quot;"); // &apos; is not in html
				break;
			case '&':
				sb.append("");
				break;
			default:
				// A negative byte cast to char is above 127. The last two hex digits from
				// toHexString go through digitValue, and the sum is written between "&#" and ";".
				if ((char) strBuf[i] > 127) {
					String temp = Integer.toHexString(strBuf[i]);
					int templen = temp.length();
					if (templen >= 2) {
						temp = temp.substring(templen - 2);
					}
					int code = strBuf[i];
					if (temp.length() > 0) {
						if (temp.length() == 2) {
							code = digitValue(temp.substring(0, 1), 0x10)
									+ digitValue(temp.substring(1), 1);
						} else {
							code = digitValue(temp.substring(0), 1);
						}
					}
					temp = String.valueOf(code);
					sb.append(StringUtil.concat("&#", temp, ";"));
					break;
				}
				sb.append((char) strBuf[i]);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 文件大小缩写方法, 并转化成字符串返回。
	 */
	public static final String formatSize(long size) {
		// Below 1024 the raw count is used. Below 1 MiB (1024 KiB) the whole KiB count is used.
		// Above that, an integer part and two digits come from the remainder.
		if (size < 1024L) {
			return (new StringBuffer()).append(size).append("").toString();
		}
		long segSize = size / 1024L;
		if (segSize < 1024L) {
			return (new StringBuffer()).append(segSize).append("").toString();
		}
		// For 3584 KiB, intg is 3 and decs is 512; formatTwoDigits(512) gives "51", so the text is
		// "3.51".
		long decs = segSize % 1024L;
		long intg = segSize / 1024L;
		if (intg < 1024L) {
			return (new StringBuffer()).append(intg).append(".").append(
					formatTwoDigits(decs)).append("").toString();
		} else {
			// At 1024 MiB and above, the same split is applied once more: the remainder is in MiB
			// and the integer part is the next unit.
			decs = intg % 1024L;
			intg /= 1024L;
			return (new StringBuffer()).append(intg).append(".").append(
					formatTwoDigits(decs)).append("").toString();
		}
	}

	private static final String formatTwoDigits(long i) {
		// The value is capped at 999 and divided by 10, then padded to two digits: 512 gives "51",
		// 50 gives "05", and anything from 999 to 1023 gives "99".
		if (i >= 1000L) {
			i = 999L;
		}
		i /= 10L;
		if (i > 9L) {
			return String.valueOf(i);
		} else {
			return (new StringBuffer()).append("0").append(i).toString();
		}
	}

	/*
	 * 判断两点之间的距离是否在合理范围。
	 * @param nstX 起点X坐标 
	 * @param nstY 起点Y坐标 
	 * @param ndX 终点X坐标 
	 * @param ndY 终点Y坐标 
	 * @return boolean true 在 
	 */
	public static final boolean isNear(int nstX, int nstY, int ndX, int ndY) {
		boolean isNear = false;
		int deltX = Math.abs(ndX - nstX);
		int deltY = Math.abs(ndY - nstY);
		// Both axis distances must be at most 10 px, inclusive, so the near area is a 21x21
		// square, not a circle.
		if (deltX <= 10 && deltY <= 10) {
			isNear = true;
		}
		return isNear;
	}

	/**
	 * 将 rawString 解析为整数后乘以 weight */
	private static int digitValue(String rawString, int weight) {
		// StringUtil.parseInt is given 0 as its fallback value, and the parsed number is
		// multiplied by weight.
		return StringUtil.parseInt((new StringBuffer()).append("")
				.append(rawString).toString(), 0)
				* weight;
	}

	/**
	 * 在第一次出现的指定子串处用另一子串替换，并返回得到的新串。 */
	public static String replaceFirst(String rawString, String splitFlag,
			String newString) {
		// Only the first occurrence is replaced. An empty splitFlag matches at 0, so newString is
		// put in front.
		int i = rawString.indexOf(splitFlag);
		if (i == -1) {
			return rawString;
		} else {
			rawString = StringUtil.concat(rawString.substring(0, i),
					newString, rawString.substring(i + splitFlag.length(),
							rawString.length()));
			return rawString;
		}
	}

	/**
	 * 判定指定路径的类是否存在 */
	public static boolean classExists(String className) {
		try {
			// Only Exception is caught, so ClassNotFoundException gives false while an Error still
			// propagates.
			Class.forName(className);
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * 不引发异常的安静的延迟方法。万一某次线程休眠被"中断"导致不再休眠，这里不做处理，直接返回。
	 * 
	 * @param millisSeconds
	 * @return 本次休眠成功与否
	 */
	public static final boolean sleepQuietly(long millisSeconds) {
		try {
			// Returns false on interruption or any other Throwable, without restoring the
			// interrupt.
			Thread.sleep(millisSeconds);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * 只保留给定字符串中的数字，以及开头的"+" <br>
	 * 
	 * @param s
	 *            - 要过滤的字符串<br>
	 * @return 处理过的字符串<br>
	 * 
	 */
	public static String keepDigits(String s) {
		if (s == null)
			return null;
		char[] chars = new char[s.length()];
		int validCharsAmount = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '+' is kept only as the very first character, so "+1 (23) 4-5" becomes "+12345" and
			// a '+' anywhere else is dropped.
			if (i == 0 && c == '+') {
				chars[validCharsAmount++] = c;
			} else if (Character.isDigit(c)) {
				chars[validCharsAmount++] = c;
			}
		}
		return new String(chars, 0, validCharsAmount);
	}

	/**
	 * 递归释放节点引用
	 * 
	 * @param entry */
	public static void releaseEntry(PageEntry entry) {
		// entry must be non-null. The tail is released before each link is cut, so the recursion
		// depth equals the chain length. Unlike releaseEntryDeep, this does not clear attachment.
		if (entry.next != null) {
			releaseEntry(entry.next);
			entry.next = null;
		}
		entry.content = null;
	}

	/**
	 * 重新加载配置并刷新界面
	 * 
	 * @param appCanvas
	 *            App
	 * @param load
	 *            boolean 是否加载参数 */
	public static void applyScreen(App appCanvas, boolean load) {
		if (appCanvas == null)
			return;
		// The configuration is reloaded and settings are applied before the browser is reset, so
		// the reset sees the new values.
		Config.load();
		Settings.apply();
		// load = true resets with false and keeps the view cache. Otherwise the cache is cleared
		// and released, and the reset gets true.
		if (load) {
			appCanvas.getBrowser().reset(false);
		} else {
			ViewCache.clear();
			ViewCache.release();
			appCanvas.getBrowser().reset(true);
		}
		try {
			// The install time is recorded only when empty; formatting errors are ignored and
			// leave it empty.
			if (StringUtil.isEmpty(Settings.installTime)) {
				Settings.installTime = Formatter.formatTime(2,
						System.currentTimeMillis());
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 递归释放渲染链表
	 * 
	 * @param targetEntry
	 *            要被释放的节点 */
	public static void releaseEntryDeep(PageEntry targetEntry) {
		if (targetEntry == null)
			return;
		if (targetEntry.next != null) {
			releaseEntryDeep(targetEntry.next);
			targetEntry.next = null;
		}
		Object[] tableData;
		// Only type 14 entries whose content is an Object[] are treated as holding nested entries.
		// Each element must be a PageEntry or null, or the cast throws.
		if ((targetEntry.type == 14)
				&& (targetEntry.content instanceof Object[])) {
			tableData = (Object[]) targetEntry.content;
		} else {
			tableData = null;
		}
		if (tableData != null) {
			// Nested entries are released last to first, and each array slot is nulled after its
			// entry is released.
			for (int i = tableData.length - 1; i >= 0; i--) {
				releaseEntryDeep((PageEntry) tableData[i]);
				tableData[i] = null;
			}
		}
		targetEntry.attachment = null;
		targetEntry.content = null;
	}

	/**
	 * 将字体转译为UI字体缓存表的id, 如果id对应的缓存为空则加入该字体 <br>
	 * 
	 * @param inFont
	 *            Font 欲转译的字体 <br>
	 * @return int 字体转译后的id值
	 */
	public static int fontKey(Font inFont) {
		if (inFont == null) {
			return 0;
		} else {
			// Only style and size pick the slot; the face is read but not used. A missing slot is
			// created with the platform's face, not inFont's.
			inFont.getFace();
			int style = inFont.getStyle();
			int size = inFont.getSize();
			// A null font maps to slot 0 without creating it.
			return createFontSlot(style, size);
		}
	}

	/**
	 * Loops size indices 0 to 2, plain and bold, so all six slots and their line adjustments are
	 * created.
	 */
	public static void initFontSlots() {
		for (int i = 0; i < TextUtil.fontCache.length >> 1; i++) {
			fontSlotFor(i, 0);
			fontSlotFor(i, 1);
		}
	}

	/**
	 * Drops every font and zeroes the width tables so widths are measured again. Line adjustments
	 * are recomputed when createFontSlot recreates each slot, and glyphCodes is left as it was.
	 */
	public static void resetFontCache() {
		for (int i = 0; i < TextUtil.fontCache.length; i++) {
			TextUtil.fontCache[i] = null;
			if (TextUtil.widthTables[i] != null) {
				for (int j = 0; j < TextUtil.widthTables[i].length; j++) {
					TextUtil.widthTables[i][j] = 0;
				}
			}
		}
	}

	/**
	 * 计算字体槽编号与其宽度特征的哈希
	 * 
	 * @param sltInx
	 *            int 字体id <br>
	 * @return long 该字体的特征哈希
	 */
	public static final long slotKey(int sltInx) {
		// Only slots 0 to 5 are valid; anything else gives 0.
		if (sltInx < 0 || sltInx > 5) {
			return 0;
		}
		byte[] slot;
		int index = 0;
		// The buffer is size index, bold flag, then the cached line height and probe widths; that
		// is two entries more than glyphCodes, hence the extra 2.
		slot = new byte[TextUtil.probeChars.length + 2 + 1];
		slot[index++] = (byte) (sltInx / 2);
		slot[index++] = (byte) (sltInx % 2);
		if (glyphCodes[sltInx] == null) {
			// Fills glyphCodes for this slot, creating the font if needed.
			slotKeyCached(sltInx);
		}
		System.arraycopy(glyphCodes[sltInx], 0, slot, index, glyphCodes[sltInx].length);
		return hashBytes(slot);
	}

	/**
	 * 计算字体槽宽度特征的哈希, 特征表只生成一次
	 * 
	 * @param sltInx
	 *            int 字体id <br>
	 * @return long 该字体的特征哈希
	 */
	public static final long slotKeyCached(int sltInx) {
		// The non-short-circuit '|' gives the same result as '||' here, because both sides are
		// plain comparisons.
		if (sltInx < 0 | sltInx > 5) {
			return 0;
		}
		if (TextUtil.glyphCodes[sltInx] == null) {
			if (TextUtil.fontCache[sltInx] == null) {
				// Slot / 2 is passed as a size index; through fontSlotFor this recreates the same
				// slot (2 gives size index 1, which gives slot 2).
				fontSlotFor(sltInx / 2, sltInx % 2);
			}
			TextUtil.glyphCodes[sltInx] = new byte[TextUtil.probeChars.length + 1];
			// Entry 0 holds the line height and the rest hold probe widths. They are computed once
			// per slot and kept even after resetFontCache.
			TextUtil.glyphCodes[sltInx][0] = (byte) getFontLineHeight(sltInx);
			for (int i = 0; i < TextUtil.probeChars.length; i++) {
				TextUtil.glyphCodes[sltInx][i + 1] = (byte) charWidth(sltInx,
						TextUtil.probeChars[i]);
			}
		}
		return hashBytes(TextUtil.glyphCodes[sltInx]).longValue();
	}

	/**
	 * 预计算文字宽度表
	 * 
	 * @param sltInx
	 *            int 字体id <br>
	 * @return byte[] 该字体的宽度表
	 */
	private static byte[] buildGlyphTable(int sltInx) {
		byte[] result = null;
		int count = 0;
		byte sharedWidth = 0;
		try {
			// The table has one byte per possible char value. Entry 0 is fixed at 0, and widths
			// follow in range order.
			result = new byte[65536];
			result[count++] = 0;
			int rngCount = 0;
			for (int i = 0; i < TextUtil.glyphRanges.length;) {
				// glyphRanges is read in groups of three (flag, start, end). Flag 0 gives every
				// character in the range the width of its start character; any other flag measures
				// each character.
				sharedWidth = TextUtil.glyphRanges[i] == 0 ? (byte) charWidth(sltInx,
						TextUtil.glyphRanges[i + 1]) : -1;
				// Progress is added only for measured ranges, and only on even range counts.
				if (sharedWidth == -1 && rngCount % 2 == 0 & WebClient.loader != null) {
					WebClient.loader.addProgress(1);
				}
				for (int j = TextUtil.glyphRanges[i + 1]; j <= TextUtil.glyphRanges[i + 2]; j++) {
					result[count++] = sharedWidth == -1 ? (byte) charWidth(sltInx,
							(char) j) : sharedWidth;
				}
				i += 3;
				rngCount++;
			}
		} catch (Throwable _t) {
		}
		// Any Throwable, such as failing to allocate 64 KB, returns null or the partly filled
		// table.
		return result;
	}

	/**
	 * LZW 方式压缩
	 * 
	 * @param sltInx
	 *            int <br>
	 * @return byte[] 压缩后的字节数组
	 */
	public static final byte[] compressGlyphs(int sltInx) {
		final short HF = 5021; // 哈希表大小（素数）
		byte[] raw = buildGlyphTable(sltInx);
		if (raw == null || raw.length == 0) {
			return raw;
		}
		byte _c = 0;
		short _i, _h, _j;

		int _bits_buffer = 0;
		int _bits_num = 0;
		int _l_static = 0;

		short _bits = 12; // 初始码元的长度 12
		// Codes below 256 are the single bytes. New strings get codes from 256 up to CODE_MAX,
		// with fixed 12-bit width and no clear code.
		short _free_ent = 256; 
		short CODE_MAX = 4094; // 其值是 2^12 - 2

		int _pos = 0;
		int _len = raw.length;

		short _ent;
		short[] _htab = new short[HF];
		short[] _codetab1 = new short[HF];
		short[] _codetab2 = new short[HF];

		// -1 marks an empty hash slot.
		for (_j = 0; _j < HF; _j++) {
			_htab[_j] = -1;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		_pos++;
		// The first byte starts the current string, so the main loop begins at index 1.
		_ent = (short) (raw[0] & 0xff);

		while (_pos < _len && _pos > 0) {
			_c = raw[_pos++];
			_i = (short) (_c & 0xff);
			// The XOR of a byte shifted by 4 with a code under 4096 stays below 4096, inside the
			// 5021-slot table. The probe step is HF - h, or 1 when h is 0.
			_h = (short) ((_i << 4) ^ _ent);
			_j = (short) (_h == 0 ? 1 : HF - _h);
			for (;;) {
				// An empty slot means the pair (current code, byte) is not in the table.
				if (_htab[_h] == -1) { // 未匹配成功, 此时 ent 不发生变化
					break;
				}
				if (_codetab1[_h] == _ent && _codetab2[_h] == _i) {
					_ent = _htab[_h]; // 匹配成功, _htab 中的 index 是当前最新编码, 取为
					// ent
					break;
				}
				_h -= _j;
				if (_h < 0) {
					_h += HF;
				}
			}
			// The probe loop ends only on an empty slot or a match, so an occupied slot here means
			// the string grew by one byte.
			if (_htab[_h] != -1) {
				_ent = _htab[_h];
				continue;
			}
			// After code 4094 the table is frozen, and later strings are coded only from entries
			// already present.
			if (_free_ent <= CODE_MAX) { // 码表大小不能超过 4096
				_htab[_h] = _free_ent++;
				_codetab1[_h] = _ent;
				_codetab2[_h] = _i;
			}
			_i = _ent;
			// Codes are packed most significant bit first into a 32-bit buffer, shifted so they
			// sit just below any pending bits. Example: code 0x041 writes 0x04 and leaves 4 bits
			// pending. Code 0x123 then makes the buffer 0x11230000, which writes 0x11 and 0x23.
			_bits_buffer = _bits_buffer | (_i << (20 - _bits_num));
			_bits_num += _bits;
			_l_static = _bits_buffer;
			while (_bits_num >= 8) {
				bos.write(_l_static >> 24);
				_bits_buffer = _bits_buffer << 8;
				_bits_num -= 8;
				_l_static = _bits_buffer;
			}
			// The byte that did not extend the string starts the next one.
			_ent = (short) (_c & 0xff);
		}
		_i = _ent;

		_bits_buffer = _bits_buffer | (_i << (20 - _bits_num));
		_bits_num += _bits;

		_l_static = _bits_buffer;
		while (_bits_num >= 8) {
			bos.write(_l_static >> 24);
			_bits_buffer = _bits_buffer << 8;
			_bits_num -= 8;
			_l_static = _bits_buffer;
		}
		// With 12-bit codes, 0 or 4 bits remain; 4 bits are written as a byte padded with zeros.
		if (_bits_num >= 4) {
			bos.write(_l_static >> 24);
		}
		byte[] nr = bos.toByteArray();
		Closer.close(bos);
		return nr;
	}

	/**
	 * 将一个长整形转为定长的字符串
	 * 
	 * @param num
	 *            long <br>
	 * @return String 对应的 16 位十六进制形式
	 */
	public static final String toHex(long num) {
		StringBuffer result = new StringBuffer(16);
		String temp;
		int cyc = 8;
		// Goes from the high byte to the low byte, two lowercase digits each, so the result is
		// always 16 characters; 255 gives "00000000000000ff".
		for (int i = cyc - 1; i >= 0; i--) {
			temp = Integer.toHexString((int) (num >> (i << 3) & 0xffL));
			result
					.append(temp.length() == 1 ? new StringBuffer().append("0")
							.append(temp).toString() : temp);
		}
		return result.toString();
	}

	/**
	 * 按字节数组语义进行哈希
	 * 
	 * @param raw
	 *            要进行hash的内容 <br>
	 * @return Long,对应的hash值
	 */
	public static final Long hashBytes(byte[] raw) {
		long h = 0;
		for (int i = 0, len = raw.length; i < len;) {
			// Each signed byte is XORed in, then h is multiplied by 16777619 through the shift
			// sum, wrapping in 64 bits. An empty array gives 0.
			h ^= raw[i++];
			h += (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24);
		}
		return new Long(h);
	}

	/**
	 * 按字符串语义进行哈希
	 * 
	 * @param raw
	 *            要进行hash的内容 <br>
	 * @param hash
	 *            哈希初值 <br>
	 * @return int, 对应的哈希值
	 */
	public static int hashString(String raw, int hash) {
		// The same per-character step runs in 32-bit arithmetic, starting from the given seed.
		// Null or empty text returns the seed unchanged.
		if (raw != null && raw.length() != 0) {
			int len = raw.length();
			for (int i = 0; i < len; i++) {
				hash ^= raw.charAt(i);
				hash += (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8)
						+ (hash << 24);
			}
		}
		return hash;
	}

	/**
	 * 将字节数组转为 long 类型的键
	 * 
	 * @param raw
	 *            要变换的内容 <br>
	 * @param textColor
	 *            内容中表征文字颜色的值 <br>
	 * @param sx
	 *            横向缩放 <br>
	 * @param sy
	 *            纵向缩放 <br>
	 * @return Long,对应的key
	 */
	public static Long makeKey(byte[] raw, int textColor, int sx, int sy) {
		if (raw == null) {
			return null;
		}
		long hash = hashBytesInt(raw, textColor);
		// The sampled hash fills the high 32 bits, and the low 16 bits of sx and sy fill the low
		// half. A hash of 1 with sx 2 and sy 3 gives 0x0000000100020003.
		return new Long((hash << 32) | ((sx & 0xffff) << 16) | (sy & 0xffff));
	}

	/**
	 * 记录一个取样点, 丢弃超过 400 毫秒的旧样本 */
	public static void recordSample(int x, int y, long t) {
		int[] ax = TextUtil.sampleValues;
		int[] ay = TextUtil.sampleLevels;
		long[] at = TextUtil.sampleTimes;

		int pos = 0;
		int reset = -1;
		// Finds the end of the list and remembers the last sample older than 400 ms before t.
		while (pos < 10 && at[pos] != 0) {
			if (at[pos] < t - 400) {
				reset = pos;
			}
			pos++;
		}
		// When all ten slots are full and none is stale, the oldest sample is dropped.
		if (pos == 10 && reset < 0) {
			reset = 0;
		}

		if (reset == pos) {
			--reset;
		}

		if (reset >= 0) { // 需要复位
			// Moves everything after reset to the front, dropping reset and every older sample.
			// With five samples where the first two are stale, reset is 1 and three remain, so the
			// new sample goes to slot 3.
			System.arraycopy(ax, reset + 1, ax, 0, 10 - reset - 1);
			System.arraycopy(ay, reset + 1, ay, 0, 10 - reset - 1);
			System.arraycopy(at, reset + 1, at, 0, 10 - reset - 1);
			pos -= reset + 1;
		}
		ax[pos] = x;
		ay[pos] = y;
		at[pos] = t;
		// A zero time after the new sample ends the list again, unless the buffer is full.
		if (++pos < 10) {
			at[pos] = 0;
		}
	}

	public static void clearSamples() {
		// Clearing the first timestamp empties the buffer, because every scan stops at the first
		// zero.
		TextUtil.sampleTimes[0] = 0;
	}

	/**
	 * 根据样本计算每秒变化率 */
	public static void computeRates() {
		int[] ax = TextUtil.sampleValues;
		int[] ay = TextUtil.sampleLevels;
		long[] at = TextUtil.sampleTimes;

		int s0x = ax[0];
		int s0y = ay[0];
		long s0t = at[0];

		int s1x = 0;
		int s1y = 0;

		int pos = 0;
		// Counts samples up to the first zero time; with more than three, the newest is left out.
		while (pos < 10 && at[pos] != 0) {
			pos++;
		}
		if (pos > 3) {
			pos--; // pos 大于 3 的时候忽略最后一个样本
		}
		for (int i = 1; i < pos; i++) {
			int dt = (int) (at[i] - s0t);
			if (dt == 0) { // 无效
				continue;
			}
			// Each rate is 1000 times the change since the first sample, divided by the elapsed
			// milliseconds. Each new rate is averaged with the running value by halving. For x =
			// 0, 10, 30 at 0, 100 and 200 ms, the rates are 100 and 150, giving 125. A running
			// value of 0 is replaced, not averaged.
			int dx = 1000 * (ax[i] - s0x) / dt;
			if (s1x == 0) {
				s1x = dx;
			} else {
				s1x = s1x + dx >> 1;
			}
			int dy = 1000 * (ay[i] - s0y) / dt;
			if (s1y == 0) {
				s1y = dy;
			} else {
				s1y = s1y + dy >> 1;
			}
		}
		TextUtil.sampleRateX = s1x;
		TextUtil.sampleRateY = s1y;
		// Zeroing the first time empties the buffer, so each set of samples is used once.
		at[0] = 0; // 用完复位
	}

	/**
	 * 安全关闭 HttpConnection */
	public static void closeConnection(HttpConnection con) {
		if (con != null) {
			try {
				// Close errors are ignored, and a null connection is allowed.
				con.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Advances the position 1, 2, 0, and so on, and fills dots up to it: position 1 gives ".. ", 2
	 * gives "...", and 0 gives ".  ". The shared array is returned, not a copy.
	 */
	public static final char[] nextSpinnerFrame() {
		spinnerPos = (byte) (++spinnerPos % spinnerChars.length);
		for (int i = 0; i < spinnerChars.length; i++) {
			spinnerChars[i] = i > spinnerPos ? ' ' : '.';
		}
		return spinnerChars;
	}

	/**
	 * 读取图片的宽与高 */
	public static final int[] imageSize(byte[] content) {
		int[] wh = { -1, -1 };
		// Fewer than 10 bytes gives {-1, -1} without trying to decode.
		if (content == null || content.length < 10) {
			return wh;
		}
		try {
			if (// PNG image
			content[0] == -119 & content[1] == 80 & content[2] == 78
					& content[3] == 71 & content[4] == 13 & content[5] == 10
					& content[6] == 26 & content[7] == 10) {
				// After the eight signature bytes checked above, width and height are read at
				// offsets 16 and 20.
				wh[0] = HtmlWriter.readInt(content, 16);
				wh[1] = HtmlWriter.readInt(content, 20);
			} else {
				// JPG.
				boolean isS = content[0] == -1 && content[1] == -40
						&& content[2] == -1 && content[3] == -32
						&& content[4] == 0 && content[5] == 16
						&& content[6] == 74 && content[7] == 70
						&& content[8] == 73 && content[9] == 70;
				if (isS) {
					byte[] img = content;
					int[] jpgWh = { -1, -1 };
					jpeg: {
						if (img == null) {
							break jpeg;
						}
						int offset = 0;
						if ((img[offset++] & 0xff) != 0xFF) { // start marker
							break jpeg;
						}
						if ((img[offset++] & 0xff) != 216) { // SOI
							break jpeg;
						}
						// Reads the marker after up to six 0xFF fill bytes; more 0xFF bytes than
						// that gives up.
						while (true) {
							int base = 0;
							for (int loop = 0; loop < 7
									&& (base = img[offset++] & 0xff) == 0xff; loop++) {
								if (loop >= 6) {
									break jpeg;
								}
							}
							int segLen = ((img[offset++] & 0xff) << 8)
									| (img[offset++] & 0xff);
							if (segLen < 2) { // 段长不可能小于 2
								break jpeg;
							}
							// This skips one byte. For a frame header it is the precision byte.
							// For other segments it makes the skip below land on the next marker
							// byte, past its 0xFF.
							offset++;
							switch (base) {
							case 0xc0:
							case 0xc1:
							case 0xc2:
							case 0xc3:
							case 0xc5:
							case 0xc6:
							case 0xc7:
							case 0xc9:
							case 0xca:
							case 0xcb:
							case 0xcd:
							case 0xce:
							case 0xcf:
								// Frame headers store height before width, so width is read from
								// offset+2.
								jpgWh[0] = ((img[offset + 2] & 0xff) << 8)
										| (img[offset + 3] & 0xff);
								jpgWh[1] = ((img[offset] & 0xff) << 8)
										| (img[offset + 1] & 0xff);
								break jpeg;
							default:
								// 跳到下一个段
								offset += segLen - 2;
								break;
							}
						}
					}
					// When no frame header is found, jpgWh is still {-1, -1}, so the decode
					// fallback below runs.
					wh = jpgWh;
				}
				// GIF image
				else if (ImageFormat.isGif(content)) {
					// GIF stores the logical screen width and height little-endian in bytes 6 to
					// 9.
					wh[0] = (content[6] & 0xFF) + ((content[7] & 0xFF) << 8);
					wh[1] = (content[8] & 0xFF) + ((content[9] & 0xFF) << 8);
				}
			}
		} catch (Throwable ex) {
		}
		// Any format that was not recognised or read gives way to a full decode. A decode that
		// returns null throws inside the try and leaves -1.
		if (wh[0] <= 0 || wh[1] <= 0) {
			try {
				Image img = decodeImage(content, content.length);
				wh[0] = img.getWidth();
				wh[1] = img.getHeight();
			} catch (Throwable ex) {
			}
		}
		return wh;
	}

	/**
	 * 将 source 中的所有元素追加到 target 结尾，且保持相对次序不变 */
	public static void appendAll(Vector source, Vector target) {
		if (source == null || target == null) {
			return;
		}
		// The size is taken once, so appending a Vector to itself doubles it instead of looping
		// forever.
		for (int i = 0, numEntries = source.size(); i < numEntries; i++) {
			target.addElement(source.elementAt(i));
		}
	}

	/**
	 * 使用 GifDecoder 解码 GIF 的第一帧, 其它格式交给系统解码 */
	public static Image decodeImage(byte[] data,
			int size) {
		Image image = null;
		try {
			// The GIF path is used only on platforms flagged by decodesGif; every other image,
			// including GIF elsewhere, goes to Image.createImage.
			if (Platform.decodesGif()
					&& ImageFormat.isGif(data)) {
				GifDecoder gif = new GifDecoder();
				Image decoded;
				if (data != null && size > 0 && size <= data.length) {
					gif.data = data;
					gif.pos = 0;
					gif.size = size;
					// Skips the 6-byte signature. A packed flag byte gives the global table flag
					// in bit 7 and 2 << n entries from its low 3 bits (n = 7 gives 256).
					// Background index and aspect are skipped.
					gif.skip(6);
					gif.width = gif.readShort();
					gif.height = gif.readShort();
					int top = gif.readByte();
					gif.hasGlobalTable = (top & 0x80) != 0;
					gif.globalTableSize = 2 << (top & 0x7);
					gif.skip(2);
					if (gif.hasGlobalTable)
						gif.globalColors = gif.readColors(gif.globalTableSize);
					boolean terminate = false;
					boolean parsed = false;
					while (!terminate && !parsed) {
						// Block types: 0 is padding; 33 is an extension, where 249 carries
						// transparency and others are skipped; 44 is an image descriptor; 59 ends
						// the data. Any other byte ends parsing.
						switch (gif.readByte()) {
						case 0:
							continue;
						case 33:
							switch (gif.readByte()) {
							case 249:
								gif.skip(1);
								gif.transparent = (gif.readByte() & 1) != 0;
								gif.skip(2);
								gif.transparentIndex = gif.readByte();
								gif.skip(1);
								continue;
							default:
								gif.skipBlocks();
								continue;
							}
						case 44: {
							gif.frameX = gif.readShort();
							gif.frameY = gif.readShort();
							gif.frameWidth = gif.readShort();
							gif.frameHeight = gif.readShort();
							top = gif.readByte();
							gif.hasLocalTable = (top & 0x80) != 0;
							gif.interlaced = (top & 0x40) != 0;
							gif.localTableSize = 2 << (top & 0x7);
							if (gif.hasLocalTable) {
								gif.localColors = gif
										.readColors(gif.localTableSize);
								gif.activeColors = gif.localColors;
							} else
								gif.activeColors = gif.globalColors;
							int savedColor = 0;
							// The transparent entry is set to 0 for the copy, so its pixels are
							// skipped below, and it is restored afterwards.
							if (gif.transparent && gif.activeColors != null) {
								savedColor = gif.activeColors[gif.transparentIndex];
								gif.activeColors[gif.transparentIndex] = 0;
							}
							if (gif.activeColors != null) {
								long pixelCount = (long) gif.frameWidth
										* gif.frameHeight;
								// An empty frame, or one whose pixel count times 5 exceeds total
								// memory, leaves the switch, and the break after it ends parsing
								// with no image.
								if (gif.frameWidth <= 0
										|| gif.frameHeight <= 0
										|| pixelCount * 5 > Runtime
												.getRuntime().totalMemory()) {
									break;
								}
								int npix = (int) pixelCount;
								if (gif.pixels == null
										|| gif.pixels.length < npix)
									gif.pixels = new byte[npix];
								if (gif.prefix == null)
									gif.prefix = new short[4096];
								if (gif.suffix == null)
									gif.suffix = new byte[4096];
								if (gif.pixelStack == null)
									gif.pixelStack = new byte[4097];
								// LZW 解码
								int dataSize = gif.readByte();
								// Standard GIF LZW layout: clear code 2^dataSize, end code one
								// higher, first free code two higher, starting width dataSize + 1
								// bits.
								int clearCode = 1 << dataSize;
								int endOfFrameCode = clearCode + 1;
								int nextCode = clearCode + 2;
								int prevCode = -1;
								int bitsPerCode = dataSize + 1;
								int codeMask = (1 << bitsPerCode) - 1;
								for (int code = 0; code < clearCode; code++) {
									gif.prefix[code] = 0;
									gif.suffix[code] = (byte) code;
								}
								int blockPos = 0;
								int pixelPos = 0;
								int stackTop = 0;
								int first = 0;
								int blockLeft = 0;
								int bitCount = 0;
								int accum = 0;
								int decodedCount = 0;
								while (decodedCount < npix) {
									if (stackTop == 0) {
										// Bits are gathered least significant first from data
										// sub-blocks; running out of sub-blocks stops decoding.
										if (bitCount < bitsPerCode) {
											if (blockLeft == 0) {
												if ((blockLeft = gif.readBlock(0)) <= 0) {
													break;
												}
												blockPos = 0;
											}
											accum += (gif.block[blockPos] & 0xff) << bitCount;
											bitCount += 8;
											blockPos++;
											blockLeft--;
											continue;
										}
										int code = accum & codeMask;
										accum >>= bitsPerCode;
										bitCount -= bitsPerCode;
										// A code beyond the next free one, or the end code, stops
										// decoding.
										if (code > nextCode
												|| code == endOfFrameCode) {
											break;
										}
										if (code == clearCode) {
											bitsPerCode = dataSize + 1;
											codeMask = (1 << bitsPerCode) - 1;
											nextCode = clearCode + 2;
											prevCode = -1;
											continue;
										}
										// The first code after a clear is output as is and becomes
										// the previous code.
										if (prevCode == -1) {
											gif.pixelStack[stackTop++] = gif.suffix[code];
											prevCode = code;
											first = code;
											continue;
										}
										int inCode = code;
										// A code equal to the next free one is the case where a
										// string repeats its own first byte. That byte is output
										// first, then the previous string is expanded.
										if (code == nextCode) {
											gif.pixelStack[stackTop++] = (byte) first;
											code = prevCode;
										}
										// The prefix chain is followed, pushing suffixes onto the
										// stack, so popping yields pixels in order.
										for (; code > clearCode; code = gif.prefix[code]) {
											gif.pixelStack[stackTop++] = gif.suffix[code];
										}
										first = gif.suffix[code] & 0xff;
										// A full 4096-entry table stops decoding instead of adding
										// codes.
										if (nextCode >= 4096) {
											break;
										}
										gif.pixelStack[stackTop++] = (byte) first;
										gif.prefix[nextCode] = (short) prevCode;
										gif.suffix[nextCode] = (byte) first;
										nextCode++;
										// The width grows when the next free code reaches a power
										// of two: with 9 bits and a mask of 511, code 512 gives 10
										// bits and a mask of 1023.
										if ((nextCode & codeMask) == 0
												&& nextCode < 4096) {
											bitsPerCode++;
											codeMask += nextCode;
										}
										prevCode = inCode;
									}
									stackTop--;
									gif.pixels[pixelPos++] = gif.pixelStack[stackTop];
									decodedCount++;
								}
								// Pixels the data did not supply are set to index 0.
								for (int i = pixelPos; i < npix; i++)
									gif.pixels[i] = 0;
								gif.skipBlocks();
								// The frame is placed at its offset on the logical screen.
								int[] output = new int[gif.width
										* gif.height];
								// Interlaced rows come in passes: every 8th row from 0, every 8th
								// from 4, every 4th from 2, then every 2nd from 1.
								int pass = 1;
								int inc = 8;
								int iline = 0;
								for (int i = 0; i < gif.frameHeight; i++) {
									int line = i;
									if (gif.interlaced) {
										// A frame under 5 rows skips the passes that have no row in it.
										while (iline >= gif.frameHeight) {
											switch (++pass) {
											case 2:
												iline = 4;
												break;
											case 3:
												iline = 2;
												inc = 4;
												break;
											case 4:
												iline = 1;
												inc = 2;
												break;
											default:
												break;
											}
										}
										line = iline;
										iline += inc;
									}
									line += gif.frameY;
									if (line < gif.height) {
										int lineStart = line * gif.width;
										int dx = lineStart + gif.frameX;
										int dlim = dx + gif.frameWidth;
										// Rows past the logical height are dropped, and each row
										// is clipped to the logical width.
										if (lineStart + gif.width < dlim)
											dlim = lineStart + gif.width;
										int sx = i * gif.frameWidth;
										for (; dx < dlim; dx++) {
											int index = gif.pixels[sx++] & 0xff;
											int color = gif.activeColors[index];
											// Color 0 is skipped, so transparent pixels keep the
											// array's default of 0, which is fully transparent
											// with alpha processing on.
											if (color != 0)
												output[dx] = color;
										}
									}
								}
								gif.image = Image.createRGBImage(output,
										gif.width, gif.height, true);
								if (gif.transparent)
									gif.activeColors[gif.transparentIndex] = savedColor;
							}
							parsed = true;
							continue;
						}
						case 59:
							terminate = true;
							continue;
						default:
							break;
						}
						break;
					}
					// The decoder's tables and data are released, so only the image is kept.
					gif.localColors = null;
					gif.activeColors = null;
					gif.globalColors = null;
					gif.prefix = null;
					gif.suffix = null;
					gif.pixelStack = null;
					gif.block = null;
					gif.data = null;
					decoded = gif.image;
				} else {
					decoded = null;
				}
				image = decoded;
			} else {
				image = Image.createImage(data, 0, size);
			}
		} catch (Throwable _e) {
		}
		return image;
	}

	/**
	 * 对字节数组抽样（约 16 个）计算哈希, 再混入 textColor
	 * 
	 * @param raw
	 *            要进行hash的内容 <br>
	 * @return int,对应的hash值
	 */
	private static int hashBytesInt(byte[] raw, int textColor) {
		int length = raw.length;
		int i, step, hash;
		// The step is length / 16, at least 1, so about 16 bytes are sampled; 100 bytes gives a
		// step of 6 and 17 samples. Each step multiplies by 31 and adds the signed byte. textColor
		// is mixed in last, so an empty array gives textColor.
		for (hash = 0, i = 0, step = Math.max(length >> 4, 1); i < length; i += step) {
			hash = ((hash << 5) - hash) + raw[i];
		}
		hash = ((hash << 5) - hash) + textColor;
		return hash;
	}
}
