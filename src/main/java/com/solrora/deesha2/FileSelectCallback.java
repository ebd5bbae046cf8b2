/*
 * Receives the file or folder the picker chose, with the caller's request code.
 */
package com.solrora.deesha2;

import java.io.File;

public interface FileSelectCallback {
	public void onFileSelected(File file, int requestCode);
}
