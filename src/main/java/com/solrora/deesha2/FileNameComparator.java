/*
 * Orders picker entries case-insensitively: the parent entry first, then folders before files.
 * Folders sort by name and files by extension, then by name, ignoring one leading dot.
 */
package com.solrora.deesha2;

import java.util.Comparator;

class FileNameComparator implements Comparator<Object> {
	public int compareEntries(CharSequence entry1, CharSequence entry2) {
		int result;
		String string1 = entry1.toString().toLowerCase();
		String string2 = entry2.toString().toLowerCase();
		// Dropping a leading dot sorts hidden names among the rest. It also turns "../" into "./",
		// which is what the next check looks for.
		string1 = string1.startsWith(".") ? string1.substring(1) : string1;
		string2 = string2.startsWith(".") ? string2.substring(1) : string2;
		if (string1.contains("./")) { /* Parent directory (`../`) is always before any other entries */
			result = -1;
		} else if (string1.endsWith("/") && string2.endsWith("/")) {
			result = string1.compareToIgnoreCase(string2);
		} else if (string1.endsWith("/") && !string2.endsWith("/")) { /* Directories are always before files */
			result = -1;
		} else if (!string1.endsWith("/") && string2.endsWith("/")) { /* Directories are always before files */
			result = +1;
		} else { /* Extract the basenames and file extensions of the file entries, and compare */
			String ext1, ext2;
			if (string1.lastIndexOf(".") > -1) {
				ext1 = string1.substring(string1.lastIndexOf(".") + 1);
				string1 = string1.substring(0, string1.lastIndexOf("."));
			} else {
				ext1 = "";
			}
			if (string2.lastIndexOf(".") > -1) {
				ext2 = string2.substring(string2.lastIndexOf(".") + 1);
				string2 = string2.substring(0, string2.lastIndexOf("."));
			} else {
				ext2 = "";
			}
			// Both sides are already lowercase, so the case-insensitive test and compareTo agree.
			// For "b.jpg" and "a.png", "jpg" sorts before "png", so b.jpg comes first despite its
			// name.
			result = ext1.compareToIgnoreCase(ext2) != 0 ? ext1.compareTo(ext2) : string1.compareTo(string2);
		}
		return result;
	}
	@Override
	public int compare(Object object1, Object object2) {
		return compareEntries((CharSequence) object1, (CharSequence) object2);
	}
}
