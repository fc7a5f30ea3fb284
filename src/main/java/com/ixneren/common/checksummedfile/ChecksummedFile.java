/*
 * Checks files that start with a 32-byte header holding a checksum string, followed by the
 * payload. verifyChecksum reads the header through Header.readChecksum and passes the rest of the
 * same stream to FileUtil.getStreamMd5. It compares the two strings ignoring case and throws
 * ChecksumException with both values when they differ. openAfterHeader gives callers a stream
 * positioned at the payload. Instances hold only the path, so each call opens its own stream.
 */
package com.ixneren.common.checksummedfile;

import com.ixneren.common.FileUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class ChecksummedFile {
  private static class Header {
    private String checksum;
    
    Header(String checksum) {
      this.checksum = checksum;
    }
    
    /**
     * readFully throws EOFException when fewer than 32 bytes remain, so a file shorter than the
     * header fails before any hashing.
     */
    static Header readChecksum(DataInputStream in) throws IOException {
      byte[] raw = new byte[32];
      in.readFully(raw);
      
      return new Header(new String(raw));
    }
    
    String getChecksum() {
      return checksum;
    }
  }
  
  public static class ChecksumException extends IOException {
    public ChecksumException(String expected, String actual) {
      super("Checksum mismatch. Expected [" + expected + "]. Actual [" + actual + "].");
    }
  }
  
  static {
    new Header(new String(new char[32]));
  }
  
  private String path;

  public ChecksummedFile(String path) {
    this.path = path;
  }
  
  /**
   * Returns an {@link InputStream} starting after the 32 byte header of the file.
   */
  public InputStream openAfterHeader() throws IOException {
    // The caller owns the returned stream and must close it.
    FileInputStream is = new FileInputStream(path);
    
    for (int i=0; i < 32; i++) {
      is.read();
    }
    
    return is;
  }
  
  public void verifyChecksum() throws IOException, ChecksumException, NoSuchAlgorithmException {
    FileInputStream fs = new FileInputStream(path);
    
    DataInputStream dis = new DataInputStream(fs);
    
    try {
      String expectedChecksum = Header.readChecksum(dis).getChecksum();
      
      String actualChecksum = FileUtil.getStreamMd5(dis);
      
      if (!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
        throw new ChecksumException(expectedChecksum, actualChecksum);
      }
    } finally {
      try {
        dis.close();
      } catch (IOException e) {
        //do nothing
      }
    }
  }
}
