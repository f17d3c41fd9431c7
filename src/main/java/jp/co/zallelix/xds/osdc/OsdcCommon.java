/*
 * Static helpers for a client and server that exchange messages over a stream and for handling the
 * server's working files. On the wire, numbers such as command codes and string lengths are 8-byte
 * little-endian longs, and a string is a length followed by that many UTF-8 bytes, so the reader
 * must read exactly what the writer wrote and in the same order. The other helpers create uniquely
 * named temp directories under a root, delete, copy and list directory trees while refusing
 * symbolic links, rewrite path prefixes and separators, and map a formatter output type to a file
 * extension. The only shared state is the mutable tmpBaseName prefix.
 */
package jp.co.zallelix.xds.osdc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OsdcCommon {
	public static final long PROTOCOL = -4;
	public static final int PORT = 9999;
	public static final String HOST = "localhost";

	/**
	 * This field is public and not final, so a change affects the name of every temp directory
	 * created afterwards in the process.
	 */
	public static String tmpBaseName = "xds-server";

	/**
	 * These codes are written with streamWriteLong, so both ends must agree on each number. The
	 * values 1 to 27 are all distinct.
	 */
	public static final long
		CMD_INVALID_OS = 1,
		CMD_EXIT_CODE = 2,
		CMD_ERROR_STRING = 3,
		CMD_SEND_OUTPUT_FILE = 4,
		CMD_DONE = 5,
		CMD_SEND_INPUT_FILE = 6,
		CMD_SEND_EXTRA_FILE = 7,
		CMD_SEND_FORMATTER_CONFIG_FILE = 8,
		CMD_SERVER_EXCEPTION = 9,
		CMD_SERVER_HELLO = 10,
		CMD_CLIENT_HELLO = 11,
		CMD_INVALID_PASSWORD = 12,
		CMD_HANDSHAKE_OK = 13,
		CMD_HANDSHAKE_BAD = 14,
		CMD_HEARTBEAT_SERVER_WAIT_FOR_OUTPUT = 15,
		CMD_HEARTBEAT_SERVER_WAIT_FOR_FORMATTER_SLOT = 16,
		CMD_SEND_STYLESHEET_FILE = 17,
		CMD_CLIENT_WANT_STATUS = 18,
		CMD_INVALID_PROTOCOL = 19,
		CMD_VALID_PROTOCOL = 20,
		CMD_SERVER_REJECT_MAX_CONNECTIONS = 21,
		CMD_SERVER_NOT_MAX_CONNECTIONS = 22,
		CMD_STATUS_COMMAND_NOT_ALLOWED = 23,
		CMD_STATUS_COMMAND_ALLOWED = 24,
		CMD_SENDING_STATUS = 25,
		CMD_ARG_LIST = 26,
		CMD_SEND_CSS_FILE = 27;

	public static final byte 
		MAGIC_LICENSE = 10,
		MAGIC_LICENSE_EXTERNAL = 1,
		MAGIC_LICENSE_AUTO_GENERATED = 2,
		MAGIC_LICENSE_CREATE_AUTO_GENERATED_LICENSE = 3;

	/**
	 * Little-endian order puts the low byte first, so 1 becomes 01 00 00 00 00 00 00 00.
	 * bytesToLong must use the same order to reverse it.
	 */
	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(x);
		return buffer.array();
	}

	public static long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Only the first 8 bytes are used, so the larger buffer from streamReadLong works here. An
		// array shorter than 8 makes put throw.
		buffer.put(bytes, 0, 8);
		return buffer.getLong(0);
	}

	public static long streamReadLong(InputStream stream) throws IOException {
		byte[] buffer = new byte[4192];
		int count = 0;
		do {
			// A read can return fewer bytes than asked for, so the loop gathers them until 8 have
			// arrived. Asking for only 8 - count keeps it from consuming the start of the next
			// message.
			int r = stream.read(buffer, count, 8 - count);
			if(r == -1) {
				throw new IOException("reading from network stream");
			}
			count += r;
		} while(count < 8);

		return OsdcCommon.bytesToLong(buffer);
	}

	public static void streamWriteLong(OutputStream stream, long value) throws IOException {
		stream.write(OsdcCommon.longToBytes(value), 0, 8);
	}

	public static String streamReadString(InputStream stream) throws IOException {
		long length = OsdcCommon.streamReadLong(stream);
		// A negative length or one above int range, for example from a corrupt header, is rejected
		// before any allocation.
		if(length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException("invalid string length: " + length);
		}
		int numBytes = (int)length;
		// The initial capacity is capped at 8192, so a large claimed length allocates nothing up
		// front and the buffer grows only as data actually arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(numBytes, 8192));
		byte[] b = new byte[8192];
		int count = 0;
		while(count < numBytes) {
			int bytesLeft = numBytes - count;
			// Reading at most bytesLeft keeps the bytes of the following message in the stream.
			int r = stream.read(b, 0, Math.min(b.length, bytesLeft));
			if(r == -1) {
				throw new IOException("stream closed early");
			}
			out.write(b, 0, r);
			count += r;
		}
		
		// Decoding happens only after every byte is collected, so a multibyte character split
		// across two reads still decodes correctly.
		return new String(out.toByteArray(), "UTF-8");
	}

	public static void streamWriteString(OutputStream stream, String str) throws IOException {
		// The length sent is a count of bytes, not characters. "é" is one character but two UTF-8
		// bytes, so its header is 2.
		byte[] bytes = str.getBytes("UTF-8");
		OsdcCommon.streamWriteLong(stream, bytes.length);
		stream.write(bytes);
	}

	public static File createTempDir(String root) throws IOException {
		if(root == null || root.equals("")) {
			throw new IOException("invalid root for temporary directory");
		}

		File baseDir = new File(root);
		// The result of mkdirs is ignored because a root that already exists also passes the
		// exists check below.
		baseDir.mkdirs();

		if(!baseDir.exists()) {
			throw new IOException("error creating temporary directory");
		}

		// keeps trying with a fresh timestamp while the names are taken
		while(true) {
			// Names look like xds-server-<millis>-0. If all 1000 suffixes are taken, the outer
			// loop builds a new name from a fresh timestamp.
			String baseName = OsdcCommon.tmpBaseName + "-" + System.currentTimeMillis() + "-";
			File tmpDir = null;

			// Up to 1000 suffixes are tried per timestamp; mkdir fails for names that already
			// exist, so two callers never get the same directory. A failure with the name still
			// free (no rights, a read-only root) won't pass by retrying.
			for(int count = 0; count < 1000; count++) {
				tmpDir = new File(baseDir, baseName + count);
				if(tmpDir.mkdir()) {
					return tmpDir;
				}
				if(!tmpDir.exists()) {
					throw new IOException("error creating temporary directory");
				}
			}
		}
	}

	public static boolean isSymlink(File file) throws IOException {
		if(file == null) {
			throw new NullPointerException("File must not be null");
		}

		File canon;

		// Only the parent path is canonicalized, so links among the parent directories do not
		// count. The canonical and absolute forms of the whole path then differ only when the
		// final name itself resolves somewhere else.
		if(file.getParent() == null) {
			canon = file;
		} else {
			File canonDir = file.getParentFile().getCanonicalFile();
			canon = new File(canonDir, file.getName());
		}

		return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}

	// deletes a directory, if any entry within is a directory, it will delete
	// the contents recursivly.
	// symbolic links are not followed, an IOException is thrown instead.
	public static void deleteRecursive(File f) throws IOException {
		// The check runs before descending, so the contents of a linked directory are never
		// deleted through the link.
		if(isSymlink(f)) {
			throw new IOException("removing symbolic links is not allowed: " + f.getAbsolutePath());
		}

		if(f.isDirectory()) {
			for(File sub: f.listFiles()) {
				deleteRecursive(sub);
			}
		}

		// Children go first because a directory can be deleted only once it is empty. The result
		// of delete is ignored.
		f.delete();
	}

	/*
	 * replaces the colon of a drive prefix like c: with a backslash, keeping the drive letter.
	 * if the path ends right after the colon, an empty string is returned.
	*/
	public static String convertDrivePrefix(String fileName) {
		StringBuffer sb = new StringBuffer(fileName);
		StringBuffer prefix = new StringBuffer("");

		// The first colon anywhere triggers the rewrite, not only one at index 1. "c:foo" becomes
		// "c\foo", "abc:x" becomes "abc\x", "c:" gives "", and a name with no colon comes back
		// unchanged.
		for(int index = 0; index < fileName.length(); index ++) {
			if(sb.charAt(index) == ':') {
				if(index == sb.length()-1) {
					return "";
				}

				return prefix + "\\" + sb.substring(index + 1);
			}

			prefix.append(sb.charAt(index));
		}

		// no drive prefix
		return fileName;
	}

	public static String convertWindowsPathsToUnix(String fileName) {
		return fileName.replace('\\', '/');
	}

	public static boolean isBelowDirectory(File child, File parent) throws CommonException, IOException {
		if (child == null || parent == null) {
			throw new CommonException("isBelowDirectory null access child:"+child+"  parent:"+parent);
		}

		child = child.getCanonicalFile();
		File parentCanonicalFile = parent.getCanonicalFile();

		// Walks up from the canonical child and compares each ancestor with the canonical parent.
		// For /a/b/c and /a it checks /a/b/c, then /a/b, then /a, and returns true. A child equal
		// to the parent also counts as below it.
		do {
			child = child.getCanonicalFile();

			if (child.equals(parentCanonicalFile)) {
				return true;
			}

			child = child.getParentFile();
		} while (child != null);

		return false;
	}

	public static String stackTraceToString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	public static String stripFileExtension(String fileName)
	{
		String name = "";

		// The last dot is used, so "a.tar.gz" becomes "a.tar". A name with no dot is returned
		// whole.
		int i = fileName.lastIndexOf('.');
		if(i < 0) {
			name = fileName;
		} else {
			name = fileName.substring(0,i);
		}

		return name;
	}

	public static String getFileExtension(String fileName)
	{
		String name = "";

		// A name with no dot returns the whole name rather than an empty string, so "README" gives
		// "README". "a.tar.gz" gives "gz".
		int i = fileName.lastIndexOf('.');
		if(i < 0) {
			name = fileName;
		} else {
			name = fileName.substring(i+1);
		}

		return name;
	}


	public static String stringArrayToString(String[] array)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			// A separator follows every element, including the last: {"a","b"} gives "a, b, ", and
			// an empty array gives "".
			sb.append(", ");
		}

		return sb.toString();
	}

	// throws an error if src or dst are not directories
	// copies files and recures into subdirectories
	// sub directories are created if necessary
	public static void copyDirectory(File src, File dst) throws CommonException, IOException, FileNotFoundException {
		if(!src.isDirectory()) { 
			throw new CommonException("source needs to be a directory: "+src.getAbsolutePath());
		}

		if(!dst.isDirectory()) { 
			throw new CommonException("destination needs to be a directory: "+dst.getAbsolutePath());
		}

		String[] files = src.list();
		for(String f: files) {
			File s = new File(src, f);
			File d = new File(dst, f);
			if(s.isDirectory()) {
				// A plain file in the spot where a subdirectory must go is deleted first so that
				// mkdirs can create the directory. An existing destination file is overwritten by
				// the FileOutputStream below.
				if(d.exists() && !d.isDirectory()) {
					d.delete();
				}
				d.mkdirs();
				copyDirectory(s, d);
			} else {
				InputStream is = null;
				OutputStream os = null;

				try {
					is = new FileInputStream(s);
					os = new FileOutputStream(d);
					byte[] buffer = new byte[8192];
					int read;

					while((read = is.read(buffer)) > 0) {
						os.write(buffer, 0, read);
					}
				} finally {
					if(is != null) {
						is.close();
					}
					if(os != null) {
						os.close();
					}
				}
			}
		}
	}

	// generates a list of every file under the directory src
	// recurses into subdirectories
	// does not care about empty subdirectories and will not create a corresponding entry
	public static String[] getRelativeRecursiveDirectoryListing(File src) throws CommonException, IOException {
		ArrayList<String> dirFiles = new ArrayList<String>();

		// Passing null as parentName leaves top-level entries without a prefix. Nested entries
		// come out as "sub/file", joined with forward slashes on every platform.
		OsdcCommon.getRelativeRecursiveDirectoryListingExt(src, null, dirFiles);

		return dirFiles.toArray(new String[dirFiles.size()]);
	}

	private static void getRelativeRecursiveDirectoryListingExt(File src, String parentName, ArrayList<String> dirFiles) throws CommonException, IOException {
		// Only a link given as the directory itself raises an error. Links found among its entries
		// are skipped silently below.
		if(isSymlink(src)) {
			// follow no symlinks
			// symlinks could point to a random directory on the filesystem as well as create a loop
			throw new CommonException("source can't be a symbolic link: "+src.getAbsolutePath());
		}

		if(!src.isDirectory()) { 
			throw new CommonException("source needs to be a directory: "+src.getAbsolutePath());
		}

		String parent = "";
		if (parentName != null) {
			parent = parentName + "/";
		}

		String[] files = src.list();
		for(String f: files) {
			File s = new File(src, f);
			// Skipping links here keeps the listing inside src and prevents loops through a link
			// that points to an ancestor.
			if(!isSymlink(s)) {
				if(s.isDirectory()) {
					OsdcCommon.getRelativeRecursiveDirectoryListingExt(s, parent + f, dirFiles);
				} else {
					dirFiles.add(parent + f);
				}
			}
		}
	}

	public static String[] joinStringArrays(String[] first, String[] second) {
		String[] out = new String[first.length + second.length];

		System.arraycopy(first, 0, out, 0, first.length);
		System.arraycopy(second, 0, out, first.length, second.length);

		return out;
	}

	public static String decideExtensionType(String outputType) {
		String ext = null;
		if(outputType == null) {
			// A null type defaults to pdf.
			return "pdf";
		}

		switch(outputType) {
			case "@Flash":
				ext = "swf";
				break;
			case "@JPEG":
				ext = "jpg";
				break;
			case "@PJPEG":
				ext = "jpg";
				break;
			case "@IPNG":
				ext = "png";
				break;
			case "@TIFF":
				ext = "tif";
				break;
			case "@TIFFC":
				ext = "tif";
				break;
			case "@MTIFF":
				ext = "tif";
				break;
			case "@MTIFFC":
				ext = "tif";
				break;
			default:
				// assume OUTPUT_TYPE=@PDF and turn it into pdf:
				ext = outputType.substring(1).toLowerCase();
				break;
		}

		return ext;
	}


	/*
	 * options with values, add an item here.
	*/
	public static final List<String> formatterKnownValArgs = Arrays.asList("-d", "-s", "-f", "-css", "-htmlcs", "-o", "-i", "-p", "-start", "-end", "-dpw", 
		"-dph", "-base", "-hypdic", "-param", "-fontalias", "-x", "-ps", "-copies", "-gdismooth", "-pdfver", "-encrypt", "-userpwd", "-ownerpwd", 
		"-peb", "-pee", "-pesub", "-ppa", "-picc", "-picg", "-picm", "-pidc", "-pidct", "-pidca", "-pidg", "-pidgt", 
		"-pidga", "-pidm", "-pidmt", "-pidma", "-pjq", "-prc", "-prr", "-pdfscale", "-pdfheight", "-pdfwidth", "-pdss", 
		"-pdsc", "-svgver", "-svgip", "-svgicp", "-svgiprfx", "-svgfmt", "-svgee",  "-svgic", "-svgjq", "-svgrr", 
		"-inxomode", "-mifomode", "-mifip", "-tenc", "-teol", "-extlevel");


	/*
	 * boolean options - no args
	 * if the option is present, the underlying mechanism can assume something regarding a value. i.e., if option is present, it's true.
	*/
	public static final List<String> formatterBooleanArgs = Arrays.asList("-tpdf", "-lpdf", "-npt", "-ncg", "-ncc", "-nca", "-nff", "-nab", 
		"-nad", "-pea", "-pef", "-peg", "-pex", "-pcs", "-plr", "-pcics", "-p3da", "-pds", "-svggzip", "-svgea", "-svgef");

}
