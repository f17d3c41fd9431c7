package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.Logger;

public class OsdcUnzip {
	
	/**
	 * Entries whose resolved path falls outside parentDir abort the whole extraction with
	 * CommonException, though entries already written stay on disk.
	 */
	public static void unzip(File inputFile, File parentDir, Logger log) throws ZipException, IOException, CommonException
	{

		// extract the content of the zip file named by inputFile
		// into the parent directory
		
		ZipFile zipFile = null;

		try	{
			zipFile = new ZipFile(inputFile);

			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

			// go through all entries in zip file
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				if(log != null) {
					log.info("entry: " + entry.getName());
				} else {
					System.out.println("entry: " + entry.getName());
				}
				
				// directory
				if (entry.isDirectory()) {
					File d = new File(parentDir, entry.getName());
					// make sure directory isn't outside of first directory path
					if(!OsdcCommon.isBelowDirectory(d, parentDir)) {
						throw new CommonException("zip directory entry is outside of parent directory: " + entry.getName());
					}
					d.mkdirs();
				}
				// file -- copy to destination directory
				else {
					InputStream is = null;
					FileOutputStream os = null;

					// make sure file isn't outside of parent directory
					File f = new File(parentDir, entry.getName());
					if(!OsdcCommon.isBelowDirectory(f, parentDir)) {
						throw new CommonException("zip file entry is outside of parent directory: " + entry.getName());
					}
					// Parent directories are created because a zip may list a file without a
					// separate directory entry for its folder.
					File pf = f.getParentFile();
					// create directory if it doesn't exist
					if(pf != null && !pf.exists()) {
						pf.mkdirs();
					}
					
					try {
						// copy file
						is = zipFile.getInputStream(entry);
						os = new FileOutputStream(f);

						// copy input to output
						byte[] buffer = new byte[4192];
						int bytesRead;
						// A read error on one entry is logged and extraction continues with the
						// next entry, possibly leaving a partial file.
						while ((bytesRead = is.read(buffer)) > 0) {
							os.write(buffer, 0, bytesRead);
						}
					} catch(final IOException ex) {
						if(log != null) {
							log.warn("couldn't copy zip file entry '" + entry.getName() + "' : " + ex);
						} else {
							System.err.println("couldn't copy zip file entry '" + entry.getName() + "' : " + ex);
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
		finally {
			if(zipFile != null) {
				try	{
					zipFile.close();
				}
				catch(final IOException ex) {
					if(log != null) {
						log.error("couldn't close zip file");
					} else {
						System.err.println("couldn't close zip file");
					}
				}
			}
		}
	}
	
	/**
	 * Judged by name and size only; the file contents are never read.
	 */
	public static boolean isZipFile(File file)
	{
		// directory can't be zip
		if(file.isDirectory()) { return false; }
		// got to be at least 4 bytes to be a zip file (possibly empty except for header)
		if(file.length() < 4) { return false; }
		
		String ext = "";
		String fileName = file.getName();
		int i = fileName.lastIndexOf('.');
		
		// no extension == not a zip file
		if(i < 0) { return false; }
		// get extension
		ext = fileName.substring(i + 1);
		// see if extension is zip (case-insensitive)
		if(ext.toLowerCase().equals("zip")) { return true; }
	
		return false;
	}

	
}
