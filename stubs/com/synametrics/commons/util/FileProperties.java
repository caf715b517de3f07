/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. One entry of TGlob.getDirectoryContent: the file.
 */
package com.synametrics.commons.util;

import java.io.File;

public class FileProperties {
	private File file;

	FileProperties(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
