/*
 * Computes a SHA-256 digest of a file's bytes and returns it as a lowercase hex string. Both
 * public methods open the file, feed it to a MessageDigest in fixed-size chunks, and hex-encode
 * the result through the shared private converter. The second method also hashes the path string
 * and then the date string after the contents, so identical bytes under another path or date give
 * a different checksum. If the file cannot be opened, the result is null.
 */
package com.samsung.knox.bnr.framework;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumGenerator {
    public final static String CHECKSUM_ALGORITHM = "SHA-256";
    /**
     * 1024 * 256 = 262144 bytes per read, so memory use stays the same whatever the file size.
     */
    public final static int BYTE_SIZE_ARRAY = 1024 * 256;
    
    public static String checksumContentsGenerator(String filepath){
        String checksumString = null;
        MessageDigest checksumDigest = null;
        FileInputStream fis = null;
        int byteSize = BYTE_SIZE_ARRAY;
       
        try {
            checksumDigest = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        try {
            fis = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } //Setup FileInputStream
        
        if(fis != null){//Create byte array to read data in chunks
            byte[] dataBytes = new byte[byteSize];
            int nread = 0;
            //Read file data and update in message digest
            try {
                // read returns how many bytes it actually filled, which may be fewer than the
                // buffer holds, so only that prefix is hashed. An empty file skips the loop and
                // yields the digest of empty input.
                while ((nread = fis.read(dataBytes)) != -1) {
                    checksumDigest.update(dataBytes, 0, nread);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here still runs the finally block, so the stream is closed before null
                // is returned.
                return null;
            }finally{
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
               
            //Get the hash's bytes
            byte[] mdbytes = checksumDigest.digest();
               
            //Convert it to hexadecimal format
            checksumString = convertByteArrayToHexString(mdbytes);
        }
        
        // Null when the file could not be opened; otherwise 64 hex characters, two for each of the
        // 32 digest bytes.
        return checksumString;
    }

    private static String convertByteArrayToHexString(byte[] arrayBytes) {
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < arrayBytes.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
            // pair: byte -1 becomes 255 + 256 = 511, which is "1ff" and then "ff"; byte 5 becomes
            // 261, which is "105" and then "05".
            stringBuffer.append(Integer.toString((arrayBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return stringBuffer.toString();
    }
    
    public static String generateChecksumAlongWithFileNameAndDateTaken(String path, String dateTaken){
        String checksumString = null;
        MessageDigest checksumDigest = null;
        FileInputStream fis = null;
        int byteSize = BYTE_SIZE_ARRAY;
        
        try {
            checksumDigest = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } //Setup FileInputStream
        
        if(fis != null){//Create byte array to read data in chunks
            byte[] dataBytes = new byte[byteSize];
            int nread = 0;
            //Read file data and update in message digest
            try {
                while ((nread = fis.read(dataBytes)) != -1) {
                    checksumDigest.update(dataBytes, 0, nread);
                }
                // Path and date are hashed after the file contents, in that order. getBytes() uses
                // the platform default charset, so the same strings hash the same only on
                // platforms with the same charset.
                checksumDigest.update(path.getBytes());
                checksumDigest.update(dateTaken.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure discards the partial digest and returns null; the finally block
                // still closes the stream.
                return null;
            }finally{
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            //Get the hash's bytes
            byte[] mdbytes = checksumDigest.digest();

            //Convert it to hexadecimal format
            checksumString = convertByteArrayToHexString(mdbytes);
        }
        
        return checksumString;
    }
}
