/*
 * Serves files from disk to a local media player over a minimal HTTP/1.1 exchange. start binds a
 * loopback socket and runs the accept loop on a daemon thread. Each accepted connection gets its
 * own daemon thread, which reads the request, resolves the path, writes one response and closes
 * the socket. encBook, fixed at construction, decides whether bytes are sent as stored or through
 * the shared MediaEncryptionUtility. The running flag is written by start and stop and read by the
 * accept loop and both copy loops, so stop also ends transfers that are in progress.
 */
package net.dravafen.papertrell.components.mediagallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;

import net.dravafen.papertrell.baselibrary.MediaEncryptionUtility;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.Utils;

/**
 * A small HTTP server on the loopback address that streams the book's media to the player:
 * "GET /<percent-encoded absolute path>" answers with the file, decrypted through the
 * MediaEncryptionUtility when the book is encrypted. Only files under the app's base directory
 * are served. Plain files honour a "Range: bytes=n-" request; decrypted ones are sent whole.
 */
public class MediaServer implements Runnable {

	private static final String TAG = "MediaServer";

	private final int port;
	private final MediaEncryptionUtility encryptionUtility;
	private final boolean encBook;
	private ServerSocket serverSocket;
	private Thread serverThread;
	/**
	 * volatile so that a false written by stop is seen by the accept thread and every client
	 * thread without locking.
	 */
	private volatile boolean running;

	public MediaServer(int port, MediaEncryptionUtility encryptionUtility, boolean encBook) {
		this.port = port;
		this.encryptionUtility = encryptionUtility;
		this.encBook = encBook;
	}

	/**
	 * Binds the port on 127.0.0.1 and serves on a background thread until stop.
	 */
	public void start() throws IOException {
		serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		running = true;
		serverThread = new Thread(this, TAG);
		// Daemon threads do not keep the process alive if stop is never called.
		serverThread.setDaemon(true);
		serverThread.start();
	}

	public void stop() {
		running = false;
		try {
			if (serverSocket != null) {
				// Closing the socket makes the blocked accept throw, and that exception is how the
				// loop ends.
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (serverThread != null) {
			serverThread.interrupt();
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket client = serverSocket.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						handle(client);
					}
				}, TAG + "-client");
				worker.setDaemon(true);
				worker.start();
			} catch (SocketException e) {
				// closed by stop
				running = false;
			} catch (IOException e) {
				// Any other accept failure is logged, and the loop tries again while running is
				// still true.
				Utils.Loge(TAG, "accept failed", e);
			}
		}
	}

	private void handle(Socket client) {
		try {
			// Only the request line and the headers are read; any request body is ignored.
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String requestLine = reader.readLine();
			long rangeStart = -1;
			String line;
			// Headers end at the first empty line or at the end of the stream.
			while ((line = reader.readLine()) != null && line.length() > 0) {
				String lower = line.toLowerCase();
				if (lower.startsWith("range:") && lower.contains("bytes=")) {
					// Only the start of the range is used: "Range: bytes=500-999" gives 500 and
					// the end is dropped. A missing or unparsable start leaves -1, which means the
					// whole file.
					String range = lower.substring(lower.indexOf("bytes=") + 6).trim();
					int dash = range.indexOf('-');
					try {
						rangeStart = Long.parseLong(dash >= 0 ? range.substring(0, dash) : range);
					} catch (NumberFormatException e) {
						rangeStart = -1;
					}
				}
			}
			OutputStream out = client.getOutputStream();
			// The target is the second space-separated token, so spaces in the path have to be
			// percent-encoded.
			String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
			// Other methods get 400. HEAD gets the same headers as GET but no body.
			if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
				writeStatus(out, "400 Bad Request");
				return;
			}
			File file = resolve(parts[1]);
			if (file == null) {
				writeStatus(out, "404 Not Found");
				return;
			}
			boolean headOnly = "HEAD".equals(parts[0]);
			if (encBook) {
				sendDecrypted(out, file, headOnly);
			} else {
				sendPlain(out, file, rangeStart, headOnly);
			}
		} catch (IOException e) {
			// the player closed the connection
		} finally {
			try {
				// Every response ends with the socket closed, as its Connection: close header
				// announces, so the player opens a new connection for each request.
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The requested file when it exists under the base directory, else null.
	 */
	private File resolve(String requestPath) throws IOException {
		// Any query string is dropped before decoding.
		int query = requestPath.indexOf('?');
		if (query >= 0) {
			requestPath = requestPath.substring(0, query);
		}
		String path;
		try {
			// URLDecoder also turns '+' into a space, so a '+' in a file name has to arrive as
			// %2B. A malformed % escape throws and gives 404.
			path = URLDecoder.decode(requestPath, "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The canonical file has "." and ".." segments and symbolic links resolved, so the prefix
		// test below compares the real location.
		File file = new File(path).getCanonicalFile();
		if (PapyrusConst.PAPYRUS_BASE_DIRECTORY == null || !file.isFile()) {
			return null;
		}
		// The trailing separator stops a sibling folder whose name only begins with the base name
		// from matching: base "/x/books" must not accept "/x/books2/a.mp3".
		String base = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY).getCanonicalPath() + File.separator;
		return file.getPath().startsWith(base) ? file : null;
	}

	private void sendPlain(OutputStream out, File file, long rangeStart, boolean headOnly) throws IOException {
		long length = file.length();
		StringBuilder header = new StringBuilder();
		long start = 0;
		// Example: a 1000-byte file with start 200 gets 206, "Content-Range: bytes 200-999/1000"
		// and Content-Length 800. A start at or past the length is ignored, and the whole file is
		// sent with 200.
		if (rangeStart >= 0 && rangeStart < length) {
			start = rangeStart;
			header.append("HTTP/1.1 206 Partial Content\r\n");
			header.append("Content-Range: bytes ").append(start).append('-').append(length - 1).append('/').append(length).append("\r\n");
		} else {
			header.append("HTTP/1.1 200 OK\r\n");
		}
		header.append("Content-Type: ").append(mimeType(file)).append("\r\n");
		header.append("Accept-Ranges: bytes\r\n");
		header.append("Content-Length: ").append(length - start).append("\r\n");
		header.append("Connection: close\r\n\r\n");
		out.write(header.toString().getBytes("UTF-8"));
		if (headOnly) {
			out.flush();
			return;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(start);
			byte[] buffer = new byte[64 * 1024];
			int read;
			// Clearing running stops the copy at the next 64 KB chunk.
			while (running && (read = raf.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			raf.close();
		}
	}

	/**
	 * The utility keeps one decryption stream, so decrypted files are sent one at a time.
	 */
	private void sendDecrypted(OutputStream out, File file, boolean headOnly) throws IOException {
		// There is no Content-Length because the decrypted size is not known in advance, so the
		// closed connection marks the end of the body. No Range header is honoured here.
		String header = "HTTP/1.1 200 OK\r\nContent-Type: " + mimeType(file) + "\r\nConnection: close\r\n\r\n";
		out.write(header.getBytes("UTF-8"));
		if (headOnly) {
			out.flush();
			return;
		}
		// Requests for decrypted files wait on this lock, so a second track starts only after the
		// first one finishes or its player disconnects.
		synchronized (encryptionUtility) {
			FileInputStream encrypted = new FileInputStream(file);
			try {
				encryptionUtility.initDecryptionInputStream(encrypted);
				InputStream decrypted = encryptionUtility.getDecryptedStream();
				// The 200 header has already been written, so in this case the player gets an
				// empty body.
				if (decrypted == null) {
					return;
				}
				byte[] buffer = new byte[64 * 1024];
				int read;
				while (running && (read = encryptionUtility.readDecryptedStream(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			} finally {
				encrypted.close();
			}
		}
	}

	private static void writeStatus(OutputStream out, String status) throws IOException {
		// Empty-bodied reply, used for 400 and 404.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.flush();
	}

	private static String mimeType(File file) {
		// The name is lower-cased so ".MP3" matches too. Any other extension is sent as
		// application/octet-stream.
		String name = file.getName().toLowerCase();
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".m4a") || name.endsWith(".aac")) {
			return "audio/mp4";
		} else if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".wav")) {
			return "audio/wav";
		} else if (name.endsWith(".mp4") || name.endsWith(".m4v")) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}
}
