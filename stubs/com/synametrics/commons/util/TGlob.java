/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Static helpers: text, files, dates, dialogs.
 * Text files are read and written as ISO-8859-1, one char per byte, so mail files keep their 8-bit bytes.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TGlob {
	public static final String LINE_SEP = System.getProperty("line.separator");
	public static final String FILE_SEP = File.separator;
	public static final String PATH_SEP = File.pathSeparator;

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
		form.setLocationRelativeTo(parent);
	}

	/** Wait cursor on (true) or back to the default cursor (false). */
	public static void hourGlass(Component comp, boolean on) {
		comp.setCursor(Cursor.getPredefinedCursor(on ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/**
	 * File dialog of the JFileChooser dialogType (1 = save) over startDir, showing the files of
	 * filter ".ext|description". The multiSelect flag is not used (its caller passes false).
	 * Returns the chosen file, null on cancel.
	 */
	public static File chooseFile(Component parent, String startDir, String filter, boolean multiSelect,
			int dialogType) {
		JFileChooser chooser = new JFileChooser(startDir);
		int bar = filter.indexOf('|');
		chooser.setFileFilter(new FileNameExtensionFilter(filter.substring(bar + 1), filter.substring(1, bar)));
		chooser.setDialogType(dialogType);
		return chooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Console prompt; returns dflt on empty input or end of input, never null. */
	public static synchronized String prompt(String question, String dflt) {
		System.out.print(question + (dflt.length() == 0 ? "" : " [" + dflt + "]") + " ");
		System.out.flush();
		String line = null;
		try {
			if (console == null)
				console = new BufferedReader(new InputStreamReader(System.in));
			line = console.readLine();
		} catch (IOException e) {
		}
		return line == null || line.trim().length() == 0 ? dflt : line.trim();
	}

	// ---------------------------------------------------------------- files and streams

	public static String getFileContents(String path) throws IOException {
		return getFileContents(new File(path));
	}

	public static String getFileContents(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Overwrites file with text; false on failure. */
	public static boolean saveToFile(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "TGlob", "Cannot write " + file + ": " + e);
			return false;
		}
	}

	/** Java deserialization of the file's single object (the flag is not used: its callers pass false). */
	public static Object deserializeObjectFromFile(boolean compressed, String path) throws IOException,
			ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** Java serialization of obj, overwriting the file (the flag is not used: its callers pass false). */
	public static void serializeObjectToFile(boolean compressed, Object obj, String path) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
		try {
			out.writeObject(obj);
		} finally {
			out.close();
		}
	}

	/** Adds each non-empty line of the file, trimmed, to the set. */
	public static void fillSetWithFileEntries(Set set, File file) throws IOException {
		String[] lines = getFileContents(file).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0)
				set.add(line);
		}
	}

	/**
	 * FileProperties of the files in dir accepted by filter, sorted by name (its caller asks for
	 * sortBy 1, ascending; the two arguments are not used otherwise).
	 */
	public static ArrayList getDirectoryContent(String dir, FilenameFilter filter, int sortBy, boolean descending) {
		File[] files = new File(dir).listFiles(filter);
		Arrays.sort(files);
		ArrayList result = new ArrayList();
		for (int i = 0; i < files.length; i++)
			result.add(new FileProperties(files[i]));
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
			LoggingFW.log(40000, "TGlob", "Cannot read template " + templatePath + ": " + e);
			return "";
		}
		for (Enumeration en = keywords.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			text = text.replace("%" + key + "%", (String) keywords.get(key));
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
		return new ByteArrayInputStream(s.getBytes());
	}

	/** Reads the stream to its end (does not close it). */
	public static String inputStreamToStr(InputStream in) throws SynametricsException {
		try {
			return new String(in.readAllBytes());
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
		return new SimpleDateFormat("yyyyMMdd").format(d);
	}

	/** Parses yyyyMMdd (exactly eight digits of a real date). */
	public static Date dateStrToDate(String s) throws InvalidInputException {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		fmt.setLenient(false);
		try {
			if (s.length() == 8)
				return fmt.parse(s);
		} catch (ParseException e) {
		}
		throw new InvalidInputException("Invalid date (yyyyMMdd expected): " + s);
	}

	/** Epoch milliseconds of today 00:00 local time. */
	public static long calculateMidnightTime() {
		GregorianCalendar cal = new GregorianCalendar();
		return new GregorianCalendar(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH),
				cal.get(GregorianCalendar.DAY_OF_MONTH)).getTimeInMillis();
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
		for (int i = s.length(); i < width; i++)
			buf.append(pad);
		return buf.append(s).toString();
	}

	/** Zero-padded decimal of the given width. */
	public static String intToStr(int value, int width) {
		return padStringR("" + value, width, '0');
	}

	/** Literal replacement of every occurrence. */
	public static String replaceStr(String in, String find, String repl) {
		return in.replace(find, repl);
	}

	/** Literal replacement of every occurrence (its caller passes all = true). */
	public static String replaceStr(String in, String find, String repl, boolean all) {
		return in.replace(find, repl);
	}

	/** Escapes &, <, > and " for HTML. */
	public static String fixHtmlString(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Dotted IPv4 address with four parts 0-255. */
	public static boolean isValidIP(String ip) {
		return ip.trim().matches("(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])");
	}

	/** Random int in [lo, hi]. */
	public static int getARandomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * File-name-safe key for a name, the same for the same name: ASCII letters and digits kept,
	 * the rest as '_', then '_' and the hex hash code of the whole name (so "a b" and "a_b" differ).
	 */
	public static String generateFileName(String name) {
		return name.replaceAll("[^A-Za-z0-9]", "_") + "_" + Integer.toHexString(name.hashCode());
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
			return String.format("%032X", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	/** Returns s unchanged: this replacement decodes nothing. */
	public static String unGarber(String s) {
		return s;
	}
}
