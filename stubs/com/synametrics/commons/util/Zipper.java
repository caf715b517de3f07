/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Collects files with add(...) and writes them into
 * one ZIP file (java.util.zip) on save(), replacing the file; extractZipFile unpacks a ZIP file.
 * add(dir, wildcard) takes the plain files (not sub-folders) of dir whose names match the
 * glob wildcard (e.g. "*.*"); add(dir, filter) those the filter accepts. Entries are named
 * dir/name (preserveDirectories, the default) or name.
 */
package com.synametrics.commons.util;

import com.synametrics.commons.exception.InvalidInputException;
import com.synametrics.commons.exception.SynametricsException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zipper {
	private String zipPath;
	private boolean deleteAfterAdding = false;
	private boolean preserveDirectories = true;
	private Vector files = new Vector();	// File
	private Vector entryNames = new Vector();	// String, one per file

	/** zipPath: the ZIP file save() writes; overwrite is not used (its callers pass true). */
	public Zipper(String zipPath, boolean overwrite) {
		this.zipPath = zipPath;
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
		final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + wildcard);
		add(dir, new FilenameFilter() {
			public boolean accept(File d, String name) {
				return matcher.matches(new File(name).toPath());
			}
		});
	}

	/** Adds the files of dir that the filter accepts. */
	public void add(String dir, FilenameFilter filter) throws InvalidInputException {
		File[] list = new File(dir).listFiles(filter);
		if (list == null)
			throw new InvalidInputException("Not a folder: " + dir);
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile()) {
				files.add(list[i]);
				entryNames.add(preserveDirectories ? dir + "/" + list[i].getName() : list[i].getName());
			}
		}
	}

	/** Writes the ZIP file with all added files, then deletes them if asked to. */
	public void save() throws IOException, SynametricsException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			for (int i = 0; i < files.size(); i++) {
				out.putNextEntry(new ZipEntry((String) entryNames.get(i)));
				Files.copy(((File) files.get(i)).toPath(), out);
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		for (int i = 0; deleteAfterAdding && i < files.size(); i++)
			((File) files.get(i)).delete();
	}

	/**
	 * Extracts every file of the ZIP into destDir ("" = working directory), creating folders as
	 * needed; an entry that would land outside destDir fails the extraction. Returns the number
	 * of files.
	 */
	public static int extractZipFile(String zipPath, String destDir) throws SynametricsException {
		try {
			File dest = new File(destDir.length() == 0 ? "." : destDir).getCanonicalFile();
			ZipFile zip = new ZipFile(zipPath);
			int count = 0;
			try {
				for (Enumeration en = zip.entries(); en.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) en.nextElement();
					File target = new File(dest, entry.getName()).getCanonicalFile();
					if (!target.getPath().startsWith(dest.getPath() + File.separator))
						throw new IOException("Entry outside the target folder: " + entry.getName());
					target.getParentFile().mkdirs();
					if (!entry.isDirectory()) {
						InputStream in = zip.getInputStream(entry);
						try {
							Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} finally {
							in.close();
						}
						count++;
					}
				}
			} finally {
				zip.close();
			}
			return count;
		} catch (IOException e) {
			throw new SynametricsException("Cannot extract " + zipPath + ": " + e.getMessage(), e);
		}
	}
}
