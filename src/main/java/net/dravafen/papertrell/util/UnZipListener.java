package net.dravafen.papertrell.util;

import net.dravafen.papertrell.bookshelfparser.TitleObject;

/**
 * Told how extracting a title's zip ended.
 */
public interface UnZipListener {
	/**
	 * The title has no zip file, or it could not be read.
	 */
	public void onZipFileNotFound();
	/**
	 * Every entry was extracted into the title's unzip location; isZip is the isSample flag
	 * given to UnZip.unZip (true for a sample).
	 */
	public void onUnZipComplete(TitleObject titleObject, boolean isZip);
}
