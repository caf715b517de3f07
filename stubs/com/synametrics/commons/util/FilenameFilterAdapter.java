/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Accepts file names ending with any of the added
 * extensions (case ignored); with none added it accepts every name.
 */
package com.synametrics.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class FilenameFilterAdapter implements FilenameFilter {
	private Vector extensions = new Vector();

	public FilenameFilterAdapter() {
	}

	/** Adds an extension such as ".eml". */
	public void acceptExtension(String ext) {
		if (ext != null && ext.length() > 0)
			extensions.add(ext.toLowerCase());
	}

	public boolean accept(File dir, String name) {
		if (extensions.size() == 0)
			return true;
		String lower = name.toLowerCase();
		for (int i = 0; i < extensions.size(); i++) {
			if (lower.endsWith((String) extensions.get(i)))
				return true;
		}
		return false;
	}
}
