/*
 * Moves backup data between streams, folders and files. saveFile writes a stream to disk, and
 * zipFile packs the "tmp/" folder under destPath into one archive, then deletes that folder.
 * encryptZip encrypts the archive, and extractTargetFile decrypts such a file and unpacks it into
 * destPath. encryptStream and decryptStream must stay in step: both derive the same key from the
 * password, and both use one layout, a random one-block IV followed by AES/CBC/PKCS5 ciphertext.
 * Paths are joined by plain concatenation, so destPath must end with a separator.
 */
package com.samsung.knox.bnr.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.framework.network.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();


    /**
     * Joins lines with nothing between them, since readLine drops line ends, so "a\nb\n" gives
     * "ab". Bytes are decoded with the platform default charset, and the stream is left open.
     */
    public static String readString(InputStream stream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies the stream into filePath and creates missing parent folders. Failures become the
     * project's exception: code 303 for a file that cannot be opened or a read or write error, and
     * 323 for an SSL error. The input stream is closed even on failure, because closing the
     * buffered wrapper also closes the stream it wraps.
     */
    public static void saveFile(String filePath, InputStream inputStream,
            NetworkUtil.DataTransferProgressListener progressListener) {
        BufferedInputStream bufferedInputStream = null;
        try {

            bufferedInputStream = new BufferedInputStream(inputStream);
            // The folder is everything before the last separator, so "/a/b/c.zip" gives "/a/b". A
            // bare name has no folder to create and is opened relative to the working directory.
            String direcotryPath = filePath.trim();
            if (direcotryPath.contains(File.separator)) {
                direcotryPath = direcotryPath.substring(0, direcotryPath.lastIndexOf(File.separator));
            }
            else {
                direcotryPath = null;
            }

            if (direcotryPath != null) {
                File dirFile = new File(direcotryPath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }

            /* download data */
            try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                int bufferSize = 1024 * 128;
                int readCount = -1;
                byte[] buffer = new byte[bufferSize];
                // A read into a non-empty array returns at least one byte or -1 at the end, so ">
                // 0" ends the loop only at end of stream.
                while ((readCount = bufferedInputStream.read(buffer)) > 0) {
                    if (progressListener != null) {
                        // The listener gets the current time and this chunk's byte count before
                        // the chunk is written.
                        progressListener.transferred(System.currentTimeMillis(), readCount);
                    }
                    fileOutputStream.write(buffer, 0, readCount);
                }
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new KnoxBNRException(303, e);
            } catch (SSLException sslException) {
                sslException.printStackTrace();
                throw new KnoxBNRException(323, sslException);
            } catch (IOException e) {
                throw new KnoxBNRException(303, e);
            }
        }
        finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null and writes nothing unless the drawable is a BitmapDrawable. The bitmap is
     * copied to an immutable ARGB_8888 bitmap and compressed at quality 100, as PNG when no format
     * is given. Only the copy is recycled, so the drawable's own bitmap stays usable.
     */
    public static File saveIconFromDrawable(Drawable summarizedIcon, String outputpath,
            Bitmap.CompressFormat compressFormat) throws IOException {
        File savedFile = null;
        if (summarizedIcon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) summarizedIcon).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            FileOutputStream fos = new FileOutputStream(outputpath);
            bitmap.compress((compressFormat != null ? compressFormat : Bitmap.CompressFormat.PNG), 100, fos);
            fos.close();
            bitmap.recycle();
            savedFile = new File(outputpath);
        }
        return savedFile;
    }


    /**
     * Archives every file under destPath + "tmp/" into destPath + backupFileName, with entry names
     * relative to that folder. The folder is deleted only after zipping succeeds, because an
     * exception leaves the method before the delete. The archive lies outside "tmp/", so it is
     * never packed into itself.
     */
    public static void zipFile(String destPath, String backupFileName) throws IOException {
        File zipFile = new File(destPath + backupFileName);
        final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        File srcFile = new File(destPath + "tmp/");
        try {
            zipFolder(srcFile, srcFile, zipOutputStream);
        } finally {
            zipOutputStream.close();
        }
        deleteFileItem(new File(destPath + "tmp/"));
    }

    /**
     * Recurses into subfolders with the same base, so each entry keeps its path below base. With
     * base ".../tmp" and file ".../tmp/a/b.txt", the name is "a/b.txt", because the extra
     * character drops the separator. Folders get no entries of their own, so empty folders are not
     * stored.
     */
    private static void zipFolder(File directory, File base, ZipOutputStream zipFile) throws IOException {
        File[] fileList = directory.listFiles();

        // listFiles returns null when the path is not a folder or cannot be read.
        if (fileList == null) {
            throw new IOException("'directory' param is not a real folder in BackupTask.zipFolder().");
        }
        byte[] buffer = new byte[8192];

        for (File sfile : fileList) {
            if (sfile.isDirectory()) {
                zipFolder(sfile, base, zipFile);
            }
            else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(sfile);
                    ZipEntry entry = new ZipEntry(sfile.getPath().substring(base.getPath().length() + 1));
                    zipFile.putNextEntry(entry);

                    while (true) {
                        int readCnt = in.read(buffer);
                        if (-1 == readCnt) {
                            break;
                        }
                        zipFile.write(buffer, 0, readCnt);
                    }
                }
                catch (Exception e) {
                    // Any failure while adding a file is logged and rethrown as an IOException
                    // wrapping it.
                    Log.e(TAG, "Exception : " + e.getMessage());
                    throw new IOException(e);
                }
                finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
    }

    /**
     * Deletes a file, or a whole tree depth-first, because a folder can only be removed once it is
     * empty. A null argument is ignored, and the results of delete are not checked.
     */
    public static void deleteFileItem(File pathfd) {
        if (pathfd == null) {
            return;
        }
        else if (pathfd.isDirectory()) {
            File[] deleteFiles = pathfd.listFiles();
            if (deleteFiles != null) {
                for (File deletefile : deleteFiles) {
                    deleteFileItem(deletefile);
                }
            }
        }

        pathfd.delete();
    }

    /**
     * Encrypts destPath + zipfileName into destPath + azfileName. The plain archive is deleted
     * only after all of its bytes have gone into the cipher stream. Exceptions are logged and
     * rethrown.
     */
    public static void encryptZip(String destPath, String psd, String zipfileName, String azfileName) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        OutputStream cout = null;
        try {
            in = new FileInputStream(destPath + zipfileName);
            out = new FileOutputStream(destPath + azfileName);
            cout = encryptStream(out, psd);

            byte[] buf = new byte[1024];
            while (true) {
                int count = in.read(buf, 0, buf.length);
                if (count == -1) {
                    break;
                }
                cout.write(buf, 0, count);
            }

            new File(destPath + zipfileName).delete();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
            throw e;
        }
        finally {
            // Closing the cipher stream first writes the final padded block, so it has to come
            // before out is closed. CipherOutputStream also closes out, so the later close only
            // repeats that.
            if (cout != null) {
                cout.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }


    /**
     * The key is the first 16 of the 32 SHA-256 bytes of the UTF-8 password, which makes it
     * AES-128. The IV is one random block, 16 bytes for AES, written in clear to out before the
     * cipher wraps it, so decryptStream can read it back from the start of the file.
     */
    private static OutputStream encryptStream(OutputStream out, String psd) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(psd.getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        // AES/CBC
        final byte[] initVector = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(initVector);
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(initVector);
        out.write(initVector); // write initvector
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, paramSpec);

        return new CipherOutputStream(out, cipher);
    }

    /**
     * Reverses zipFile and encryptZip: it decrypts azfileName into zipfileName, unpacks that into
     * destPath, then deletes both files. It returns the absolute path of the last entry unZip
     * wrote. Any exception is logged and returns null, and in that case both files are kept.
     */
    public static String extractTargetFile(String destPath, String psd, String zipfileName, String azfileName) {
        InputStream in = null;
        OutputStream out = null;
        InputStream cin = null;
        String sgFile = null;
        try {
            in = new FileInputStream(destPath + azfileName);
            cin = decryptStream(in, psd);

            out = new FileOutputStream(destPath + zipfileName);

            byte[] buf = new byte[16384];
            while (cin != null) {
                int count = cin.read(buf, 0, buf.length);
                if (count == -1) {
                    break;
                }
                if (out != null) {
                    out.write(buf, 0, count);
                }
            }

            File zipFileInterface = new File(destPath + zipfileName);

            sgFile = unZip(zipFileInterface, destPath);

            new File(destPath + zipfileName).delete();
            new File(destPath + azfileName).delete();
        }
        catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (cin != null) {
                    cin.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException occurred when closing streams in securefolder." + e);
            }
        }

        return sgFile;

    }

    /**
     * Derives the same key as encryptStream and reads the first cipher block of the input as the
     * IV. The returned stream then yields the plaintext that follows that block.
     */
    private static InputStream decryptStream(InputStream in, String psd) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(psd.getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        byte[] initVector = new byte[cipher.getBlockSize()];

        in.read(initVector);
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(initVector);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, paramSpec);

        return new CipherInputStream(in, cipher);
    }

    /**
     * Writes each entry to newPath + separator + entry name, replacing any existing file and
     * creating its parent folders. It returns the absolute path of the last entry written, or null
     * if no entry was written. Only the last folder level of newPath is created up front.
     */
    private static String unZip(File zipFileInterface, String newPath) throws IOException {
        String sgFullFileName = null;
        ZipInputStream in = null;
        byte[] buffer = new byte[1024];
        try {
            File folder = new File(newPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // The trailing separator stops the prefix test below from accepting a sibling folder,
            // such as "/data/outX" for "/data/out".
            String canonicalFolder = folder.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(zipFileInterface));
            File newFileInterface = null;

            while (true) {
                ZipEntry ze = in.getNextEntry();
                if (ze != null) {
                    String fileName = ze.getName();
                    newFileInterface = new File(newPath + File.separator + fileName);
                    // skip entries that would be written outside the target folder
                    if (!newFileInterface.getCanonicalPath().startsWith(canonicalFolder)) {
                        Log.e(TAG, "Skipping zip entry outside target folder : " + fileName);
                        continue;
                    }
                    if (newFileInterface.exists()) {
                        Log.d(TAG, "file exists..delete");
                        newFileInterface.delete();
                    }
                    Log.d(TAG, "file unzip : " + newFileInterface.getAbsoluteFile());

                    new File(newFileInterface.getParent()).mkdirs();

                    FileOutputStream fos = new FileOutputStream(newFileInterface);

                    try {
                        while (true) {
                            // read returns -1 at the end of the current entry, and that ends the
                            // copy.
                            int len = in.read(buffer);
                            if (len > 0) {
                                fos.write(buffer, 0, len);
                            }
                            else {
                                break;
                            }
                        }
                        in.closeEntry();

                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    sgFullFileName = newFileInterface.getAbsoluteFile().getAbsolutePath();
                }
                else {
                    Log.d(TAG, "Done");
                    break;
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return sgFullFileName;
    }


}
