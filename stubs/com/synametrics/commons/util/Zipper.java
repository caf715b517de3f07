/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Collects files with add(...) and writes them into
 * one ZIP file (java.util.zip) on save(); extractZipFile unpacks a ZIP file.
 * add(dir, wildcard) takes the plain files (not sub-folders) of dir whose names match the
 * wildcard ('*' any text, '?' one character, case ignored); add(dir, filter) those the filter
 * accepts. Entries carry the folder path as given (preserveDirectories, the default) or the bare
 * file name; a name already in the ZIP is added only once.
 */
package com.synametrics.commons.util;

import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zipper {
	private String zipPath;
	private boolean overwrite;
	private boolean deleteAfterAdding = false;
	private boolean preserveDirectories = true;
	private Vector files = new Vector();	// File
	private Vector entryNames = new Vector();	// String, one per file

	/**
	 * @param zipPath	the ZIP file save() writes
	 * @param overwrite	true = replace an existing file; false = save() fails if it exists
	 */
	public Zipper(String zipPath, boolean overwrite) {
		this.zipPath = zipPath;
		this.overwrite = overwrite;
	}

	/** true = the added files are deleted once the ZIP is saved. */
	public void setDeleteAfterAdding(boolean deleteAfterAdding) {
		this.deleteAfterAdding = deleteAfterAdding;
	}

	/** false = entries hold only the file name, without the folder. */
	public void setPreserveDirectories(boolean preserveDirectories) {
		this.preserveDirectories = preserveDirectories;
	}

	/** Adds the files of dir whose names match the wildcard, e.g. "*.*" or "*20040101*". */
	public void add(String dir, String wildcard) throws InvalidInputException {
		if (wildcard == null || wildcard.length() == 0)
			throw new InvalidInputException("No wildcard given");
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote("" + c));
		}
		final Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		add(dir, new FilenameFilter() {
			public boolean accept(File d, String name) {
				return pattern.matcher(name).matches();
			}
		});
	}

	/** Adds the files of dir that the filter accepts. */
	public void add(String dir, FilenameFilter filter) throws InvalidInputException {
		File folder = new File(dir);
		File[] list = folder.listFiles(filter);
		if (list == null)
			throw new InvalidInputException("Not a folder: " + dir);
		File zipFile = new File(zipPath).getAbsoluteFile();
		for (int i = 0; i < list.length; i++) {
			if (!list[i].isFile() || list[i].getAbsoluteFile().equals(zipFile))
				continue;
			String name = list[i].getName();
			if (preserveDirectories) {
				name = list[i].getPath().replace('\\', '/');
				if (name.length() > 1 && name.charAt(1) == ':')
					name = name.substring(2);
				while (name.startsWith("/") || name.startsWith("./"))
					name = name.substring(name.charAt(0) == '/' ? 1 : 2);
			}
			if (!entryNames.contains(name)) {
				files.add(list[i]);
				entryNames.add(name);
			}
		}
	}

	/** Writes the ZIP file with all added files, then deletes them if asked to. */
	public void save() throws IOException, SynametricsException {
		File zipFile = new File(zipPath);
		if (files.size() == 0)
			throw new SynametricsException("No files to put into " + zipPath);
		if (zipFile.exists() && !overwrite)
			throw new SynametricsException("ZIP file already exists: " + zipPath);
		if (zipFile.getAbsoluteFile().getParentFile() != null)
			zipFile.getAbsoluteFile().getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		boolean done = false;
		try {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				ZipEntry entry = new ZipEntry((String) entryNames.get(i));
				entry.setTime(f.lastModified());
				out.putNextEntry(entry);
				InputStream in = new FileInputStream(f);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			out.close();
			done = true;
		} finally {
			if (!done) {
				try {
					out.close();
				} catch (IOException e) {
				}
				zipFile.delete();
			}
		}
		if (deleteAfterAdding) {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				if (!f.delete())
					LoggingFW.log(30000, this, "Zipped but could not delete " + f);
			}
		}
	}

	/**
	 * Extracts every file of the ZIP into destDir ("" = working directory), creating folders as
	 * needed; entries that would land outside destDir are skipped. Returns the number of files.
	 */
	public static int extractZipFile(String zipPath, String destDir) throws SynametricsException {
		int count = 0;
		ZipFile zip = null;
		try {
			File dest = new File(destDir == null || destDir.length() == 0 ? "." : destDir).getCanonicalFile();
			zip = new ZipFile(zipPath);
			for (Enumeration en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) en.nextElement();
				File target = new File(dest, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(dest.getPath() + File.separator)) {
					LoggingFW.log(30000, "Zipper", "Skipped entry outside the target folder: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				if (entry.getTime() > 0)
					target.setLastModified(entry.getTime());
				count++;
			}
		} catch (IOException e) {
			throw new SynametricsException("Cannot extract " + zipPath + ": " + e.getMessage(), e);
		} finally {
			try {
				if (zip != null)
					zip.close();
			} catch (IOException e) {
			}
		}
		return count;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
