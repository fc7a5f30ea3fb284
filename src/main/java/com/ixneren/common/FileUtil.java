/*
 * Static helpers for files and streams: reading whole files or streams into bytes or UTF-8
 * strings, copying and writing streams, zipping and unzipping, path string handling, creating and
 * deleting directories, and MD5 digests shown as hex through Hex64. The string readers funnel
 * through readFully, which copies a stream chunk by chunk through a caller-supplied buffer.
 * Methods differ in what they close: unzip and digestMd5 close the stream they are given, while
 * copyStream leaves both of its streams open. Most path helpers split on File.separator, but
 * getBaseName and getExtension look for '/'.
 */
package com.ixneren.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	
	private static final String logTag = FileUtil.class.getSimpleName();
	
	/**
	 * Reads the entire contents of the given file as a String. Closes the File after reading it.
	 * @param fileName a full path to the file.
	 * @param buffer optional buffer to use. Set to null, if you don't have one to offer.
	 * @throws IOException
	 */
	public static String readFileAsString(String fileName, byte[] buffer) throws IOException {
	    File file = new File(fileName);
	    FileInputStream fin = new FileInputStream(file);
	    try {
	        
	    	// Without a caller buffer, one sized to the whole file lets readFully usually finish
	    	// in a single read. A 0-byte file gives a zero-length buffer, which readFully rejects
	    	// with IOException.
	    	if (buffer == null) {
	    		int fileSize = (int) (  fin.getChannel().size() );
	    		
	    		buffer = new byte [fileSize];
	    	}
	        return readToStringWithBuffer(fin, buffer);
	    } finally {
	        fin.close();
	    }
	}
	
	public static byte[] readFully(InputStream stream, byte[] buffer) throws IOException {
		// A zero-length buffer would make every read return 0 and the loop below never end. The
		// message mentions empty files because readFileAsString sizes its buffer from the file.
		if (buffer.length == 0) {
			throw new IOException(logTag + ": Tried to read into a zero size buffer (probably corrupted zero size file)");
		}
		
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			int count;	
	
	        // The buffer only bounds each chunk, so any non-zero size works. The result holds
	        // every byte read until end of stream.
	        while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
	            baos.write(buffer, 0, count);
	        }
	        
	        baos.flush();
	        data = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		
		return data;
	}
	
	public static String readToString(InputStream stream) throws IOException {
		return readToStringWithBuffer(stream, new byte[1024]);
	}
	
	public static String readToStringWithBuffer(InputStream stream, byte[] buffer) throws IOException {
		byte[] data = readFully(stream, buffer);	
		
		// Decodes as UTF-8 whatever the platform default charset is.
		return new String(data, "UTF-8");	
	}
	
	/**
	 * Renames a file, like the mv command in unix.
	 */
	public static void renameFile(String fromPath, String toPath) throws IOException {
		File fromFile = new File(fromPath);
		File toFile = new File(toPath);
		
		// File.renameTo reports failure only by returning false, which is turned here into an
		// IOException naming both paths.
		if (!fromFile.renameTo(toFile)) {
		      throw new IOException("Rename: " + fromPath + " to: " + toPath + " failed.");
		}
	}
	
	/**
	 * Extracts all entries of the zip stream into destPath.
	 * Existing files are only replaced if overrideExisting is set.
	 */
	public static void unzip(InputStream inputStream, String destPath, boolean overrideExisting) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
	    
		boolean nonEmptyFiles = false;
		// Joining with an empty segment adds a trailing separator, e.g. "/data/out" becomes
		// "/data/out/". This directory is the root that every entry must stay inside.
		File destDir = new File(joinPaths(destPath, ""));
	    ZipEntry ze = null;
	    try {
	    while ((ze = zis.getNextEntry()) != null){ 
            //the data will be written to a file
            byte data[] = new byte[8192];
            String zipFileName = ze.getName();
            String outPath = joinPaths(destPath, zipFileName);
            
            // Names ending in the separator are directory entries and are skipped. An existing
            // file is kept unless overrideExisting is set.
            if (!outPath.endsWith(File.separator) && (!fileExists(outPath) || overrideExisting)) {
            	File outFile = new File(outPath);
            	// Rejects an entry such as "../x" whose canonical path leaves destDir, before any
            	// directory or file is created for it.
            	if (!isInsideDirectory(destDir, outFile)) {
            		zis.close();
            		throw new IOException("Zip entry is outside of the target directory: " + zipFileName);
            	}
            	File parentDir = outFile.getParentFile();
            	if(parentDir != null) {
            		parentDir.mkdirs();
            	}
            	
	            FileOutputStream fout = new FileOutputStream(outPath);
	            java.io.BufferedOutputStream dest = new java.io.BufferedOutputStream(fout, 8192);
	          
	          int count;
	          boolean emptyFile = true;
	          try {
	          while((count = zis.read(data,0,8192))!=-1) {
	             dest.write(data,0,count);
	             emptyFile = false;
	          }
	          dest.flush();
	          } finally {
	          dest.close();
	          }
	          // An entry with no bytes aborts the whole extraction, after its empty file has
	          // already been written to disk.
	          if (emptyFile) {
	        	  throw new IOException("Zip file contains empty file: " + ze.getName());
	          }
            }
            
            // Set for every entry, including skipped directories and kept files, so only an
            // archive with no entries at all fails below.
            nonEmptyFiles = true;
	    }
	    } finally {
	    zis.close();
	    }
	    
	    if (!nonEmptyFiles) {
	    	throw new IOException("Zip file is invalid. It has no entries");
	    }
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/outside" from matching the root
		// "/data/out".
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		// Canonical paths resolve ".." and symbolic links, so "/data/out/../etc/x" becomes
		// "/data/etc/x" and fails the prefix test.
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	public static void unzipFile(String fileToUnzip, String destPath, boolean overrideExisting) throws IOException {
		// unzip closes this stream through its ZipInputStream wrapper.
		InputStream inputStream = new FileInputStream(new File(fileToUnzip));
		unzip(inputStream, destPath, overrideExisting);
	}
	
	public static void saveStreamToFile (String filePath, InputStream sourceStream) throws IOException{
	  BufferedOutputStream  osBuffer = new BufferedOutputStream(new FileOutputStream (filePath));
	  int read;
	  byte[] buffer = new byte[1024];
	  BufferedInputStream isBuffer = new BufferedInputStream (sourceStream);

	  try {
	  do {
	      read = isBuffer.read(buffer, 0, 1024);
	      // read returns -1 at end of stream, and the loop exits on that. A read of 0 bytes writes
	      // nothing and reads again.
	      if (read >0) {
	        osBuffer.write(buffer, 0, read);
	      }
	  } while (read >= 0);

	  // Closing the buffered wrapper also closes sourceStream. This close is reached only when
	  // copying completes.
	  isBuffer.close();
	  } finally {
	  osBuffer.close();
	  }
	}
	
	public static void writeStringToFile(String fileName, String str) throws IOException {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
		try {
		out.write(str);
		} finally {
		out.close();
		}
	}
	
	public static void zipFiles(String zipPath, String basePath, List<File> filesToZip) throws IOException {
		BufferedInputStream origin = null;
			FileOutputStream fos = new FileOutputStream(zipPath);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ZipOutputStream out = new ZipOutputStream(bos);
			try {
			// 9 is the highest Deflater compression level.
			out.setLevel(9);
			byte data[] = new byte[8192];
			
			for (File file : filesToZip) {
				String entryName = null;
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, 8192);
			  
				String fileName = file.getAbsolutePath();
				// Names an entry relative to basePath when the absolute path starts with it, e.g.
				// basePath "/data/app" and "/data/app/a/b.txt" give "/a/b.txt". Any other file is
				// stored under its bare name, so two such files with the same name produce a
				// duplicate entry, which putNextEntry rejects with a ZipException.
				if (basePath != null && fileName.startsWith(basePath)) {
					entryName = fileName.substring(basePath.length());
				} else {
					entryName = file.getName();
				}
				
				ZipEntry entry = new ZipEntry(entryName);
				entry.setTime(-1);
				out.putNextEntry(entry);
				int count;
				
				while ((count = origin.read(data, 0, 8192)) != -1) {
			         out.write(data, 0, count);
				}
				origin.close();
			}
			} finally {
				if (origin != null) {
					origin.close();
				}
				out.close();
			}
	}
	
	public static void zipPaths(String zipPath, String basePath, String ... pathsToZip) throws IOException {
		List<File> filesToZip = null;
		
		// With no explicit paths, every regular file under basePath is zipped, descending into
		// subdirectories.
		if (pathsToZip == null || pathsToZip.length == 0) {
			filesToZip = listFiles2(basePath, true);
		} else {
			filesToZip = new ArrayList<File>(pathsToZip.length);
			for(String pathToZip : pathsToZip) {
				filesToZip.add(new File(pathToZip));
			}
		}
		zipFiles(zipPath, basePath, filesToZip);
	}
	
	/**
	 * Joins two or more path segments into one path. It is assumed that parts are stylistically correct.
	 * Enforces that there is always a file separator between them.
	 */
	public static String joinPaths(String part1, String ... otherParts) {
		StringBuilder sb = new StringBuilder(part1);
		for (String part : otherParts) {
			appendPathSegment(sb, part);
		}
		
		return sb.toString();
	}
	
	public static void appendPathSegment(StringBuilder sb, String nextPart) {
		String pathSep = File.separator;
		// Adds a separator only if one is missing and drops one leading separator from the next
		// part. On '/' systems, "a/" + "/b" and "a" + "b" both give "a/b", and an empty part
		// leaves just a trailing separator.
		if (!sb.toString().endsWith(pathSep)) {
			sb.append(pathSep);
		}
		if (nextPart.startsWith(pathSep)) {
			nextPart = nextPart.substring(1);
		}

		sb.append(nextPart);
	}
	
	public static String formatFileSize(long numBytes) {
		// Picks the largest unit with a whole count of at least one and truncates the count. For
		// example, 1,572,864 bytes prints "1 MB", and 1023 prints "1023 bytes".
		long numGBs = numBytes / (1024 * 1024 * 1024);
		if (numGBs > 0) {
			return String.valueOf(numGBs) + " GB";
		}
		long numMBs = numBytes / ( 1024 * 1024);
		if (numMBs > 0) {
			return String.valueOf(numMBs) + " MB";
		}
		
		long numKBs = numBytes / 1024;
		if (numKBs > 0) {
			return String.valueOf(numKBs) + " KB";
		}
		
		return String.valueOf(numBytes) + " bytes";
	}
	
	/**
	 * Fast and efficient copy of a file.
	 * @throws IOException 
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		if (destFile.isDirectory()) {
			throw new IOException("dest file is directory, can't override: " + destFile.getAbsolutePath());
		}
		
		// Removes any existing destination and creates the missing parent directories. The result
		// of the delete is not checked.
		destFile.delete();
		destFile.getAbsoluteFile().getParentFile().mkdirs();

		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(srcFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// The chunk is capped at 512 KB. An empty source gives a chunk size of 0, so the first
			// transfer moves nothing and the copy is an empty file.
			long chunkSize = Math.min(512 * 1024, source.size());
			// Copies chunk by chunk until nothing more is transferred
			for (long position = 0; destination.transferFrom(source, position, chunkSize) > 0; position += chunkSize) {
			}
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}
	
	public static void writeStreamToFile(InputStream inputStream, File outputFile) throws IOException {
		OutputStream outputStream = new FileOutputStream(outputFile);
		try {
			copyStream(inputStream, outputStream);
		} finally {
			outputStream.close();
		}
	}
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte sArray[] = new byte[4096];

		int bytesRead = 0;

		// Stops on the first read that returns 0 or -1.
		while ((bytesRead = inputStream.read(sArray)) > 0) {
			outputStream.write(sArray, 0, bytesRead);
		}
		//note - inputStream is NOT closed
	}

	
	public static void writeStreamToPath(InputStream inputStream, String outputPath) throws IOException {
		OutputStream outputStream = new FileOutputStream(outputPath);
		try {
			copyStream(inputStream, outputStream);
		} finally {
			outputStream.close();
		}
	}
	
	public static void copyFilePath(String srcPath, String destPath) throws IOException {
		copyFile(new File(srcPath), new File(destPath));
	}
	
	public static boolean makeDirectory(String path, boolean recursive) {
		File f = new File(path);

		if (recursive) {
			return f.mkdirs();
		} else {
			return f.mkdir();
		}
	}
	
	public static File createTempDirectory(File parentDirectory) throws IOException {
		return createTempDirectory(parentDirectory, "temp");
	}
	public static File createTempDirectory(File parentDirectory, String prefix) throws IOException {
		// Uses createTempFile only to get a unique name, then swaps the file for a directory of
		// that name. The nanoTime suffix is appended to the generated name.
		File tempDir = File.createTempFile(prefix, Long.toString(System.nanoTime()), parentDirectory);
		
		if (!tempDir.delete()) {
			throw new IOException("Could not delete temp file: " + tempDir.getAbsolutePath());
		}
		
		if (!tempDir.mkdir()) {
			throw new IOException("Could not create temp directory: " + tempDir.getAbsolutePath());
		}
		
		return tempDir;
	}
	/**
	 * Deletes children first, because File.delete fails on a directory that is not empty. The
	 * results of the child deletes are ignored, so the return value comes from the final delete
	 * alone.
	 */
	public static boolean deleteRecursively(File fileOrDirectory) {

	    if (fileOrDirectory.isDirectory()) {
		    File[] entries = fileOrDirectory.listFiles();
		    // listFiles returns null when the directory cannot be listed; nothing is deleted in
		    // that case.
		    if (entries == null) {
		    	return false;
		    }
	        for (File child : entries) {
	            if (child.isDirectory()) {
	                deleteRecursively(child);
	            }
	            else {
	                child.delete();
	            }
	        }
	    }

	    return fileOrDirectory.delete();
	}
	
	public static boolean deleteDirectory(String directoryPath) {
		return deleteRecursively(new File(directoryPath));
	}
	
	public static boolean deleteFile(String file) {
		
		// Returns false for null, missing paths and directories; only regular files are deleted.
		if (file == null) return false;
		
		File f = new File(file);
		
		if (f.exists() && f.isFile()) {
			return f.delete();
		}
		
		return false;
	}
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}
	
	public static String getBaseName(String filePath) {
		 // Splits on '/' and cuts at the last dot of the name, e.g. "dir/arch.tar.gz" gives
		 // "arch.tar".
		 String baseName = filePath.substring(filePath.lastIndexOf('/')+1);
		 if (baseName.indexOf('.') >= 0) {
			 baseName = baseName.substring(0, baseName.lastIndexOf('.'));
		 }
		 return baseName;
	}
	
	public static String getParentPath(String path) {
		int i = path.lastIndexOf(File.separator);
		
		// A path with no separator comes back unchanged, e.g. "a.txt" stays "a.txt", while
		// "/a.txt" gives an empty string.
		if (i != -1) {
			return path.substring(0, i);
		} else {
			return path;
		}
	}
	
	public static String getExtension(String fileName) {
		if (StringUtil.isEmpty(fileName)) {
		 return "";
		}

		 int fnameLastSlashPos = fileName.lastIndexOf('/');
		 int fnameLastDotPos = fileName.lastIndexOf(".");

		 // A dot before the last slash belongs to a directory name, so "v1.2/readme" yields "".
		 if (fnameLastDotPos != -1 && fnameLastDotPos > fnameLastSlashPos) {
		  return fileName.substring(fnameLastDotPos + 1);
		 }

		 return "";
	}
	
	public static String getFileMd5(String fileName) throws NoSuchAlgorithmException, IOException {
		// digestMd5 closes this stream once the digest is computed.
		InputStream fileInputStream = new FileInputStream(fileName);
		
		return getStreamMd5(fileInputStream);
	}

	public static String getStreamMd5(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
		
		byte[] digest = digestMd5(inputStream);
		
		
		return Hex64.toHexString(digest);
	}
	
	/**
	 * Digests an InputStream and closes it when done.
	 */
	public static byte[] digestMd5(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
		byte buffer[] = new byte[1024];
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		
		BufferedInputStream is = new BufferedInputStream(inputStream);
		int bytesRead = 0;
		
		do {
			bytesRead = is.read(buffer);
			if (bytesRead > 0) {
				md5.update(buffer, 0, bytesRead);
			}
		} while (bytesRead != -1);
		
		is.close();
		inputStream.close();
	
		return md5.digest();
	}
	
	
	public static String getFileName(String filePath) {
		String res = filePath;
		int i = filePath.lastIndexOf(File.separator);
		if (i != -1) {
			// Keeps everything after the last separator, or the whole string when there is none.
			res = filePath.substring(i + File.separator.length());
		}
		return res;
	}
	
	public static String removeExtension(String fileName) {
		String res = fileName;
		// Unlike getExtension, this searches the whole string for the last dot, so "v1.2/readme"
		// becomes "v1".
		int i = fileName.lastIndexOf(".");
		if (i != -1) {
			res = fileName.substring(0, i);
		}
		return res;
	}
	

	public static String getLastPathSegment(String path) {
		// With no separator, lastIndexOf gives -1, so the substring starts at 0 and the whole path
		// is returned.
		return path.substring(path.lastIndexOf(File.separator) + 1);
	}
	
	/**
	 * Collects only entries that are not directories, descending into directories when recursive
	 * is set. A missing or unreadable directory adds nothing.
	 */
	public static ArrayList<File> listFiles2(String dirPath, boolean recursive) {
		ArrayList<File> files = new ArrayList<File>();
		
		  File[] filesArray = new File(dirPath).listFiles();
		  if (filesArray != null) {
			  for (File f : filesArray) {
				  if (!f.isDirectory()) {
					  files.add(f);
				  } else {
					  if (recursive) {
						  files.addAll(listFiles2(f.getAbsolutePath(), true));
					  }
				  }
			  }
		  }
		  
		  return files;
	}
	
	public static String readTextFile(String path) throws IOException {
		// A null buffer makes readFileAsString size one to the file.
		return readFileAsString(path, null);
	}
}
