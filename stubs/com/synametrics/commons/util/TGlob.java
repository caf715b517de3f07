/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Static helpers: text, files, dates, dialogs.
 * Text files are read and written in the platform's default character set.
 */
package com.synametrics.commons.util;

import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.logging.LoggingFW;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class TGlob {
	public static final String LINE_SEP = System.getProperty("line.separator");
	public static final String FILE_SEP = File.separator;
	public static final String PATH_SEP = File.pathSeparator;

	private static final String DATE_FORMAT = "yyyyMMdd";
	private static final Random random = new Random();
	private static BufferedReader console = null;

	private TGlob() {
	}

	// ---------------------------------------------------------------- Swing helpers

	public static void showErrorW(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showMsgW(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Yes/No question; true when the user answers Yes. */
	public static boolean ask(Component parent, String question) {
		return JOptionPane.showConfirmDialog(parent, question, "Question",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/** Input box; null when cancelled. */
	public static String getInput(Component parent, String prompt) {
		return JOptionPane.showInputDialog(parent, prompt);
	}

	/** Centres form on parent, or on the screen when parent is null. */
	public static void centerForm(Window form, Component parent) {
		if (form != null)
			form.setLocationRelativeTo(parent);
	}

	/** Wait cursor on (true) or back to the default cursor (false). */
	public static void hourGlass(Component comp, boolean on) {
		if (comp != null)
			comp.setCursor(Cursor.getPredefinedCursor(on ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/**
	 * File dialog. filter is "extension|description" (e.g. ".eml|Email File", "" = all files);
	 * multiSelect is not supported (false is the only value used); dialogType is
	 * JFileChooser.OPEN_DIALOG (0) or SAVE_DIALOG (1). Returns the chosen file, null on cancel.
	 */
	public static File chooseFile(Component parent, String startDir, String filter, boolean multiSelect,
			int dialogType) {
		JFileChooser chooser = new JFileChooser(startDir == null || startDir.length() == 0 ? null : startDir);
		if (filter != null && filter.length() > 0) {
			int bar = filter.indexOf('|');
			final String ext = (bar < 0 ? filter : filter.substring(0, bar)).toLowerCase();
			final String desc = bar < 0 ? filter : filter.substring(bar + 1);
			chooser.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					return f.isDirectory() || f.getName().toLowerCase().endsWith(ext);
				}

				public String getDescription() {
					return desc;
				}
			});
		}
		int ret = dialogType == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(parent)
				: chooser.showOpenDialog(parent);
		return ret == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Console prompt; returns dflt on empty input or end of input, never null. */
	public static synchronized String prompt(String question, String dflt) {
		System.out.print(question + (dflt == null || dflt.length() == 0 ? "" : " [" + dflt + "]") + " ");
		System.out.flush();
		String line = null;
		try {
			if (console == null)
				console = new BufferedReader(new InputStreamReader(System.in));
			line = console.readLine();
		} catch (IOException e) {
		}
		if (line == null || line.trim().length() == 0)
			return dflt == null ? "" : dflt;
		return line.trim();
	}

	// ---------------------------------------------------------------- files and streams

	public static String getFileContents(String path) throws IOException {
		return getFileContents(new File(path));
	}

	public static String getFileContents(File file) throws IOException {
		FileReader in = new FileReader(file);
		try {
			StringBuffer buf = new StringBuffer((int) file.length());
			char[] chars = new char[8192];
			int n;
			while ((n = in.read(chars)) > 0)
				buf.append(chars, 0, n);
			return buf.toString();
		} finally {
			in.close();
		}
	}

	/** Overwrites file with text; false on failure. */
	public static boolean saveToFile(File file, String text) {
		FileWriter out = null;
		try {
			out = new FileWriter(file);
			out.write(text == null ? "" : text);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "TGlob", "Cannot write " + file + ": " + e.getMessage());
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				return false;
			}
		}
	}

	/** Java deserialization of the file's single object; compressed = GZIP stream. */
	public static Object deserializeObjectFromFile(boolean compressed, String path) throws IOException,
			ClassNotFoundException {
		InputStream in = new FileInputStream(path);
		try {
			if (compressed)
				in = new GZIPInputStream(in);
			return new ObjectInputStream(in).readObject();
		} finally {
			in.close();
		}
	}

	/** Java serialization of obj, overwriting the file; compressed = GZIP stream. */
	public static void serializeObjectToFile(boolean compressed, Object obj, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			if (compressed)
				out = new GZIPOutputStream(out);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(obj);
			oos.flush();
		} finally {
			out.close();
		}
	}

	/** Adds each non-empty line of the file, trimmed, to the set. */
	public static void fillSetWithFileEntries(Set set, File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0)
					set.add(line);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * FileProperties of the plain files in dir accepted by filter. sortBy: 0 = directory order,
	 * 1 = name, 2 = last modified, 3 = size; descending reverses the order. Missing dir = empty list.
	 */
	public static ArrayList getDirectoryContent(String dir, FilenameFilter filter, final int sortBy,
			final boolean descending) {
		ArrayList result = new ArrayList();
		File[] files = new File(dir).listFiles(filter);
		if (files == null)
			return result;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile())
				result.add(new FileProperties(files[i]));
		}
		if (sortBy > 0) {
			Collections.sort(result, new Comparator() {
				public int compare(Object o1, Object o2) {
					File f1 = ((FileProperties) o1).getFile(), f2 = ((FileProperties) o2).getFile();
					long c;
					if (sortBy == 2)
						c = f1.lastModified() - f2.lastModified();
					else if (sortBy == 3)
						c = f1.length() - f2.length();
					else
						c = f1.getName().compareTo(f2.getName());
					c = descending ? -c : c;
					return c < 0 ? -1 : (c > 0 ? 1 : 0);
				}
			});
		}
		return result;
	}

	/**
	 * Reads the template and replaces each placeholder %Keyword% by the value of Keyword in
	 * keywords (placeholders without a key stay as they are). A missing or unreadable template
	 * gives "" and a logged error; it never throws.
	 */
	public static String includeFile(String templatePath, Hashtable keywords) {
		String text;
		try {
			text = getFileContents(templatePath);
		} catch (IOException e) {
			LoggingFW.log(40000, "TGlob", "Cannot read template " + templatePath + ": " + e.getMessage());
			return "";
		}
		if (keywords != null) {
			for (Enumeration en = keywords.keys(); en.hasMoreElements();) {
				Object key = en.nextElement();
				text = replaceStr(text, "%" + key + "%", String.valueOf(keywords.get(key)));
			}
		}
		return text;
	}

	/** HTTP GET (honours http.proxyHost/http.proxyPort); the body as text. */
	public static String fetchUrl(String url) throws SynametricsException {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return inputStreamToStr(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SynametricsException("Cannot fetch " + url + ": " + e, e);
		}
	}

	public static InputStream strToInputStream(String s) {
		return new ByteArrayInputStream(s == null ? new byte[0] : s.getBytes());
	}

	/** Reads the stream to its end (does not close it). */
	public static String inputStreamToStr(InputStream in) throws SynametricsException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString();
		} catch (IOException e) {
			throw new SynametricsException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- dates

	/** Today as yyyyMMdd. */
	public static String calculateDateString() {
		return calculateDateString(new Date());
	}

	public static String calculateDateString(Date d) {
		return new SimpleDateFormat(DATE_FORMAT).format(d);
	}

	/** Parses yyyyMMdd. */
	public static Date dateStrToDate(String s) throws InvalidInputException {
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
		fmt.setLenient(false);
		try {
			if (s == null || s.length() != DATE_FORMAT.length())
				throw new ParseException("length", 0);
			return fmt.parse(s);
		} catch (ParseException e) {
			throw new InvalidInputException("Invalid date (yyyyMMdd expected): " + s);
		}
	}

	/** Epoch milliseconds of today 00:00 local time. */
	public static long calculateMidnightTime() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static String formatDate(long time) {
		return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date(time));
	}

	public static String formatDateOnly(long time) {
		return new SimpleDateFormat("MMM dd, yyyy").format(new Date(time));
	}

	/** Duration as e.g. "2 days 3 hours 4 minutes 5 seconds" (zero units left out). */
	public static String formatTimeWithUnits(long ms) {
		long[] sizes = { 24L * 3600000L, 3600000L, 60000L, 1000L };
		String[] names = { "day", "hour", "minute", "second" };
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sizes.length; i++) {
			long n = ms / sizes[i];
			ms = ms % sizes[i];
			if (n > 0)
				buf.append(buf.length() > 0 ? " " : "").append(n).append(' ').append(names[i])
						.append(n == 1 ? "" : "s");
		}
		return buf.length() == 0 ? ms + " ms" : buf.toString();
	}

	// ---------------------------------------------------------------- text

	/** Left-pads s with pad to width (right-justifies); longer input is returned unchanged. */
	public static String padStringR(String s, int width, char pad) {
		StringBuffer buf = new StringBuffer();
		for (int i = (s == null ? 0 : s.length()); i < width; i++)
			buf.append(pad);
		return buf.append(s == null ? "" : s).toString();
	}

	/** Zero-padded decimal of the given width. */
	public static String intToStr(int value, int width) {
		return padStringR("" + value, width, '0');
	}

	/** Literal replacement of every occurrence. */
	public static String replaceStr(String in, String find, String repl) {
		return replaceStr(in, find, repl, true);
	}

	/** Literal replacement; all = false replaces only the first occurrence. */
	public static String replaceStr(String in, String find, String repl, boolean all) {
		if (in == null || find == null || find.length() == 0)
			return in;
		StringBuffer buf = new StringBuffer();
		int from = 0, at;
		while ((at = in.indexOf(find, from)) >= 0) {
			buf.append(in.substring(from, at)).append(repl);
			from = at + find.length();
			if (!all)
				break;
		}
		return buf.append(in.substring(from)).toString();
	}

	/** Escapes &, <, > and " for HTML. */
	public static String fixHtmlString(String s) {
		if (s == null)
			return "";
		s = replaceStr(s, "&", "&amp;");
		s = replaceStr(s, "<", "&lt;");
		s = replaceStr(s, ">", "&gt;");
		return replaceStr(s, "\"", "&quot;");
	}

	/** Dotted IPv4 address with four parts 0-255. */
	public static boolean isValidIP(String ip) {
		if (ip == null)
			return false;
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (int i = 0; i < 4; i++) {
			if (parts[i].length() == 0 || parts[i].length() > 3)
				return false;
			for (int j = 0; j < parts[i].length(); j++) {
				if (!Character.isDigit(parts[i].charAt(j)))
					return false;
			}
			if (Integer.parseInt(parts[i]) > 255)
				return false;
		}
		return true;
	}

	/** Random int in [lo, hi]. */
	public static int getARandomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * File-name-safe key for a name, the same for the same name: letters and digits kept, the
	 * rest as '_', then '_' and the hex hash code of the whole name (so "a b" and "a_b" differ).
	 */
	public static String generateFileName(String name) {
		if (name == null)
			name = "";
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			buf.append(c < 128 && Character.isLetterOrDigit(c) ? c : '_');
		}
		return buf.append('_').append(Integer.toHexString(name.hashCode())).toString();
	}

	/**
	 * Scrambles text with ROT47 over the printable ASCII characters '!'..'~' (others unchanged),
	 * so the result stays printable and applying it twice gives the input back. null stays null.
	 */
	public static String encryptString(String s) {
		if (s == null)
			return null;
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 33 && chars[i] <= 126)
				chars[i] = (char) (33 + (chars[i] - 33 + 47) % 94);
		}
		return new String(chars);
	}

	/** Checksum text: upper-case hex MD5 of name + "|" + data. */
	public static String createHashCode(String name, String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((name + "|" + data).getBytes("UTF-8"));
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				buf.append(Integer.toHexString(0x100 | (digest[i] & 0xff)).substring(1));
			return buf.toString().toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}

	/** Returns s unchanged: this replacement decodes nothing. */
	public static String unGarber(String s) {
		return s;
	}
}
