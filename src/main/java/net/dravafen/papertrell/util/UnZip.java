/*
 * unZip checks the zip, makes the target folder, and streams each entry into files under that
 * folder through one 64 KB buffer. It then records the folder on the TitleObject and reports to
 * the UnZipListener. Every failure, from a missing file to a bad entry path, reaches the listener
 * as onZipFileNotFound. The title's unzip location is set only after all entries are written.
 */
package net.dravafen.papertrell.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Utils;

/**
 * Extracts a title's downloaded (or bundled) zip, TitleObject.getZipFilePath(), into its book
 * folder (Books/titleId/checksum/), records that folder as the title's unzip location and tells
 * the listener. Runs on the calling thread.
 */
public class UnZip {

	private static final int BUFFER_SIZE = 64 * 1024;

	private TitleObject titleObject;
	private String unzipLocation;
	private Context mContext;
	private boolean deleteZipAfterUnzip;
	private UnZipListener unzipListener;

	/**
	 * @param deleteZipAfterUnzip the zip is removed once every entry is extracted
	 */
	public UnZip(TitleObject titleObject, String unzipLocation, Context context, boolean deleteZipAfterUnzip) {
		this.titleObject = titleObject;
		this.unzipLocation = unzipLocation;
		this.mContext = context;
		this.deleteZipAfterUnzip = deleteZipAfterUnzip;
	}

	public void setUnzipListener(UnZipListener unzipListener) {
		this.unzipListener = unzipListener;
	}

	/**
	 * Extracts every entry. An entry whose path would leave the unzip location is refused and
	 * ends the run like an unreadable zip.
	 */
	public void unZip(boolean isSample) {
		String zipPath = (titleObject != null) ? titleObject.getZipFilePath() : null;
		File zipFile = (zipPath != null) ? new File(zipPath) : null;
		// A null title, a null path, or a path that is a folder all count as not found.
		if (zipFile == null || !zipFile.isFile()) {
			CustomLog.writeCustomLog("UnZip, zip file not found --> " + zipPath);
			if (unzipListener != null) {
				unzipListener.onZipFileNotFound();
			}
			return;
		}

		File targetDir = new File(unzipLocation);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}

		ZipInputStream zis = null;
		try {
			// Canonical form plus a trailing separator, so a sibling such as .../book2 cannot pass
			// the prefix test for .../book.
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File outFile = new File(targetDir, entry.getName());
				// Entry names such as ../../x resolve outside the folder; comparing canonical
				// paths catches them before anything is written.
				if (!outFile.getCanonicalPath().startsWith(targetPath)) {
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
				} else {
					// A zip may list files without separate folder entries, so parent folders are
					// made as needed.
					File parent = outFile.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					writeEntry(zis, outFile, buffer);
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
			CustomLog.writeCustomLog("UnZip, failed --> " + e.getMessage());
			// Files already written stay on disk. Only the stream is closed, and the zip is not
			// deleted.
			close(zis);
			if (unzipListener != null) {
				unzipListener.onZipFileNotFound();
			}
			return;
		}
		close(zis);

		// Reached only when every entry was written, so the location is recorded and the zip
		// deleted only after a full extraction.
		titleObject.setUnzipLocation(unzipLocation);
		if (deleteZipAfterUnzip) {
			zipFile.delete();
		}
		Utils.Logd("UnZip", "Extracted " + zipPath + " into " + unzipLocation);
		if (unzipListener != null) {
			unzipListener.onUnZipComplete(titleObject, isSample);
		}
	}

	private static void writeEntry(InputStream in, File outFile, byte[] buffer) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);
		try {
			int count;
			// ZipInputStream.read returns -1 at the end of the current entry, not of the whole
			// zip, so this loop copies exactly one entry.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
