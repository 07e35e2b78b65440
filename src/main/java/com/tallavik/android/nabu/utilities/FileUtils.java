/*
 * Static file helpers: copying one file stream into another through NIO channels, computing a
 * file's MD5 as 32-digit hex and comparing it with an expected value, and reading a text asset
 * into a string. checkMD5 depends on calculateMD5. That method returns null on set-up failures but
 * throws an unchecked exception if reading fails partway.
 */
package com.tallavik.android.nabu.utilities;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
   
   /**
    * Copy the file from input stream to output stream
    * @param fromFile
    * @param toFile
    * @throws IOException
    */
   public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
      FileChannel fromChannel = null;
      FileChannel toChannel = null;
      try {
         fromChannel = fromFile.getChannel();
         toChannel = toFile.getChannel();
         // Copies from position 0 up to the source's current size, so the whole source file is
         // written no matter how much of the stream was already read.
         fromChannel.transferTo(0, fromChannel.size(), toChannel);
      } finally {
         // The nested finally closes the destination channel even if closing the source throws.
         // Closing a channel taken from a stream also closes that stream.
         try {
            if (fromChannel != null) {
               fromChannel.close();
            }
         } finally {
            if (toChannel != null) {
               toChannel.close();
            }
         }
      }
   }
   
   /**
    * Check the MD5 sum of file & compare with provided MD5 Sum
    * @param updatePackageMd5
    * @param updateFile
    * @return true : if both MD5 Sum's matche
    *                  false : either if both MD5 sums doesn't match or null found
    */
   public static boolean checkMD5(String updatePackageMd5, File updateFile) {
       boolean MD5_CHECK = false;
       // A null or empty expected hash, or a null file, counts as a mismatch rather than an error.
       if(updatePackageMd5 == null || updatePackageMd5.equals("") || updateFile == null) {
           Logger.e("MD5 String NULL or UpdateFile NULL");
           return MD5_CHECK;
       }
        
       String calculatedDigest = calculateMD5(updateFile);
       if(calculatedDigest == null) {
           Logger.e("calculatedDigest NULL");
           return MD5_CHECK;
       }
        
       Logger.e("Calculated digest: " + calculatedDigest);
       Logger.e("Provided digest: " + updatePackageMd5);
         
       // Case-insensitive, so an upper-case expected hash still matches the lower-case output of
       // calculateMD5.
       MD5_CHECK = calculatedDigest.equalsIgnoreCase(updatePackageMd5);
       return MD5_CHECK;
   }
   
   /**
    * Give the MD5 sum of file
    * @param updateFile
    * @return the MD5 String
    */
   public static String calculateMD5(File updateFile) {
       MessageDigest digest;
       try {
           digest = MessageDigest.getInstance("MD5");
       } catch (NoSuchAlgorithmException e) {
           Logger.e("Exception while getting Digest", e.getMessage() + " ");
           return null;
       }
        
       InputStream is;
       try {
           is = new FileInputStream(updateFile);
       } catch (FileNotFoundException e) {
           Logger.e("Exception while getting FileInputStream", e.getMessage() + " ");
           return null;
       }
        
       byte[] buffer = new byte[8192];
       int read;
       try {
           // Reads 8 KB chunks until read returns -1; an empty file yields the digest of zero
           // bytes.
           while( (read = is.read(buffer)) > 0) {
               digest.update(buffer, 0, read);
           }
           byte[] md5sum = digest.digest();
           // Signum 1 keeps the digest positive. toString drops leading zeros, so a digest
           // starting with byte 0x0a gives 31 digits, and the padding below restores the leading 0
           // to make 32.
           BigInteger bigInt = new BigInteger(1, md5sum);
           String output = bigInt.toString(16);
           output = String.format("%32s", output).replace(' ', '0');
           return output;
       } catch (IOException e) {
           // A read failure escapes as a RuntimeException, so checkMD5 can throw too.
           throw new RuntimeException("Unable to process file for MD5", e);
       } finally {
           try {
               is.close();
           } catch (IOException e) {
               Logger.e("Exception on closing MD5 input stream", e.getMessage() + " ");
           }
       }
   }
   
   public static String readTextFileFromAssets(Context context, String fileToRead) {
       AssetManager am = context.getAssets();
       StringBuilder total = new StringBuilder();
       try {
            InputStream is = am.open(fileToRead);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String mLine;
            while ((mLine = r.readLine()) != null) {
                // readLine strips terminators, so each line is re-ended with '\n': non-empty
                // output always ends with a newline, and CRLF becomes LF.
                total.append(mLine).append('\n');
            }
            r.close();
       } catch (IOException e) {
           // On failure, the text read so far, possibly empty, is returned rather than null.
           e.printStackTrace();
       }
       return total.toString(); 
    }
}
