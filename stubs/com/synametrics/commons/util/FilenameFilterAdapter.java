/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Accepts file names ending with any of the added
 * extensions (case ignored).
 */
package com.synametrics.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class FilenameFilterAdapter implements FilenameFilter {
	private Vector extensions = new Vector();

	/** Adds an extension such as ".eml". */
	public void acceptExtension(String ext) {
		extensions.add(ext.toLowerCase());
	}

	public boolean accept(File dir, String name) {
		for (int i = 0; i < extensions.size(); i++) {
			if (name.toLowerCase().endsWith((String) extensions.get(i)))
				return true;
		}
		return false;
	}
}
