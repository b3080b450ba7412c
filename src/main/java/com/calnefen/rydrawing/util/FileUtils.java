/*
 * Static helpers for local file work: creating and deleting files and directories, hashing,
 * copying, unzipping and appending text, plus streaming data into files or content URIs. The
 * String-path overloads turn blank paths into null through toFile and isBlank, and the File
 * overloads treat null as failure. Most methods report failure by returning false or an empty
 * string after logging, while the stream-based writers throw IOException instead. Each stream
 * writer funnels through copyStream, which closes both streams, so callers hand over the streams
 * they pass in.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils () {}

    public static boolean createFileByDeleteOldFile(String filePath) {
        return createFileByDeleteOldFile(toFile(filePath));
    }

    public static boolean createOrExistsDir(String dirPath) {
        return createOrExistsDir(toFile(dirPath));
    }

    public static boolean createOrExistsFile(String filePath) {
        return createOrExistsFile(toFile(filePath));
    }

    public static boolean deleteFile(String dirPath) {
        return deleteFile(toFile(dirPath));
    }

    /**
     * Returns null for null, empty or whitespace-only paths, so each String overload that goes
     * through here ends up in its File overload's null branch and yields false.
     */
    public static File toFile(final String filePath) {
        return isBlank(filePath) ? null : new File(filePath);
    }

    /**
     * Replaces any existing file. An existing path that cannot be deleted, a parent that cannot be
     * made, or a failed create each give false; a non-empty directory at the path fails the delete
     * and so also gives false.
     */
    public static boolean createFileByDeleteOldFile(File file) {
        if (file == null) return false;
        // file exists and unsuccessfully delete then return false
        if (file.exists() && !file.delete()) return false;
        // create parent path
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, "createFileByDeleteOldFile: error = " + e.getMessage());
            return false;
        }
    }

    /**
     * A path that exists as a regular file yields false, since it cannot serve as a directory;
     * mkdirs also creates any missing parent levels.
     */
    public static boolean createOrExistsDir(final File file) {
        // if file not null, return true if file is a directory whether it exists or not create.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * Leaves an existing file untouched, unlike createFileByDeleteOldFile, and returns false when
     * the path exists as a directory.
     */
    public static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        // file exists
        if (file.exists()) return file.isFile();
        // create parent path
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            Logger.error(TAG, "createOrExistsFile: error = " + e.getMessage());
            return false;
        }
    }

    /**
     * Empties a directory recursively but keeps the directory itself; a non-directory argument
     * does nothing, and failed deletes are ignored, so some entries can remain without any signal
     * to the caller.
     */
    public static void deleteDirContents(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null when the directory cannot be read, which the next check turns
            // into a no-op.
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        // Children are emptied first because File.delete only removes a directory
                        // that has no entries.
                        deleteDirContents(child);
                        try {
                            child.delete();
                        } catch (Exception e) {
                        }
                    } else {
                        if (child.exists()) {
                            deleteDirContents(child);
                            try {
                                child.delete();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the path is already gone or a regular file was deleted; a directory always gives
     * false, even an empty one.
     */
    public static boolean deleteFile(final File file) {
        //if file not exists, means well done
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }

    public static boolean isFile(final String filePath) {
        return isFile(toFile(filePath));
    }

    public static boolean isFileExists(final String filePath) {
        return isFileExists(toFile(filePath));

    }

    private static boolean isBlank(final String s) {
        if (s == null) return true;
        return s.isEmpty() || s.chars().allMatch(Character::isWhitespace);
    }

    public static boolean isFile(final File file) {
        return file != null && file.exists() && file.isFile();
    }

    public static boolean isFileExists(final File file) {
        return file != null && file.exists();
    }

    /**
     * Builds the target File for a relative name under desdir, making the intermediate directories
     * but not the file itself. Example: desdir "/out" and filename "a\b/c.png" split into [a, b,
     * c.png], create /out/a/b and return /out/a/b/c.png; a name with no separator resolves
     * directly under desdir.
     */
    public static File createFileAt(String desdir, String filename) {
        filename = filename.replace("\\", "/");
        String[] segments = filename.split("/");
        File dir = new File(desdir);
        if (segments.length > 1) {
            for (int i = 0; i < segments.length - 1; i++) {
                dir = new File(dir, segments[i]);
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, segments[segments.length - 1]);
        } else {
            return new File(dir, filename);
        }
    }

    public static String getFileMd5(String filePath) {
        return getFileMd5(new File(filePath));
    }

    /**
     * Returns the lowercase hex MD5 of the file contents, or an empty string for a null or missing
     * file, a missing MD5 provider, or a read error.
     */
    public static String getFileMd5(File file) {
        MessageDigest messageDigest = null;
        RandomAccessFile randomAccessFile = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            if (null == file) {
                return "";
            }
            if (!file.exists()) {
                return "";
            }
            randomAccessFile = new RandomAccessFile(file, "r");
            // Reads in 10 MiB chunks (10 × 0x100000 = 10,485,760 bytes) so large files are hashed
            // without being loaded whole.
            byte[] buffer = new byte[10 * 0x100000];
            int length = -1;
            //分段获取MD5信息
            while ((length = randomAccessFile.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, length);

            }
            //运算
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());
            String md5 = bigInt.toString(16);
            //转化成32位
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger.error(TAG, "getFileMd5: error1 = " + e.getMessage());
        } finally {
            // Runs on every path, including the early empty-string returns where the file was
            // never opened.
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "getFileMd5: error2 = " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Copies the whole source through file channels, creating or overwriting newPath; false when
     * the source is missing or any I/O step fails. The parent directory of newPath is not created
     * here.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        File fileold = new File(oldPath);
        if (!isFileExists(fileold)) {
            return false;
        }
        try (FileInputStream inStream = new FileInputStream(fileold); // 读入原文件
             FileOutputStream fs = new FileOutputStream(new File(newPath))) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = fs.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
        } catch (IOException e) {
            Logger.error(TAG, "copy: error = " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Extracts the entries of zipFile under targetDir, returning true only if all were written and
     * the archive closed. Directory entry names are appended straight to targetDir, so targetDir
     * is expected to end with a separator. On the first failure it closes the archive and returns
     * false, leaving entries already extracted on disk.
     */
    public static boolean unzip(String zipFile, String targetDir) {
        ZipFile zf;
        try {
            zf = new ZipFile(zipFile);
        } catch (IOException e) {
            Logger.error(TAG, "unzip: error = " + e.getMessage());
            return false;
        }
        Enumeration<?> entries = zf.entries();
        ZipEntry entry = null;
        File desFile = null;
        String desDirs = null;
        byte[] buffer = new byte[1024];
        int nNumberOfBytes = 0;
        while (entries.hasMoreElements()) {
            entry = (ZipEntry) entries.nextElement();
            try {
                // Each entry path is checked before anything is written, so a name such as "../x"
                // that resolves outside targetDir stops the whole extraction.
                if (!isWithinDir(targetDir, entry.getName())) {
                    Logger.error(TAG, "unzip: entry outside target dir = " + entry.getName());
                    closeQuietly(zf);
                    return false;
                }
            } catch (IOException e) {
                Logger.error(TAG, "unzip: error = " + e.getMessage());
                closeQuietly(zf);
                return false;
            }
            desDirs = targetDir + entry.getName();
            if (entry.isDirectory()) {
                desDirs = desDirs.trim();
                desFile = new File(desDirs);
                // mkdir makes only the last level; file entries below rely on createFileAt to
                // create their own parent directories.
                desFile.mkdir();
                continue;
            }
            desFile = createFileAt(targetDir, entry.getName());
            OutputStream outputStream;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(desFile));
            } catch (FileNotFoundException e) {
                closeQuietly(zf);
                return false;
            }
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(zf.getInputStream(entry));
                // The 1 KiB buffer is shared across entries; only the first nNumberOfBytes of it
                // are written on each pass.
                while ((nNumberOfBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, nNumberOfBytes);
                }
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
                closeQuietly(zf);
                return false;
            }
        }
        try {
            zf.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Resolves both paths canonically, which removes "." and ".." segments and follows symbolic
     * links, then requires the target to equal the base or start with base plus separator.
     * Example: base /data/out with entry "../x" gives /data/x and fails; "sub/f" gives
     * /data/out/sub/f and passes; the added separator keeps /data/outside from matching /data/out.
     */
    private static boolean isWithinDir(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir);
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, entryName.replace("\\", "/")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Used on error paths so a close failure cannot replace the result being returned; null is
     * accepted for streams that were never opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * 向文件中添加内容
     *
     * @param filePath    filePath是文件的存储路径里
     * @param fileName    文件名称
     * @param dataforamtt 是添加的内容
     */
    public static String appendLineToFile(String dataforamtt, String filePath, String fileName) {
        // filePath is joined to fileName without a separator, so it should end with one; the
        // result is the full path on success and an empty string on any failure.
        if (!createOrExistsDir(filePath)) {
            return "";
        }
        String fileFullName = filePath + fileName;
        if (!createOrExistsFile(fileFullName)) {
            return "";
        }
        // Each call adds exactly one line ended by CR LF, encoded below as UTF-8.
        String data = dataforamtt + "\r\n";
        try {
            File file = new File(fileFullName);
            //判断文件是否存在，如果不存在就新建文件
            if (!file.exists()) {
                Logger.debug("TestFile", "Create the file:" + fileFullName);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // "rwd" mode makes each write of file content reach the storage device before write
            // returns; seeking to the current length turns the write into an append.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                raf.seek(file.length());
                raf.write(data.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Logger.error("TestFile", "Error on write File:" + e);
            return "";
        }
        return fileFullName;
    }

    /**
     * Replaces file with the stream contents, creating missing parents and deleting any old file
     * first; both is and the new output stream are closed by copyStream.
     */
    public static void writeStreamToFile(InputStream is, File file) throws IOException {
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
        OutputStream output = new FileOutputStream(file);
        copyStream(is, output);
    }

    /**
     * "rwt" opens for read-write and truncates existing content, so the URI ends up holding only
     * the new data; the descriptor itself is closed by try-with-resources after copyStream has
     * closed its streams.
     */
    public static void writeStreamToUri(Context context, InputStream is, Uri uri)
            throws IOException {
        // Opened in "rwt" mode. Data is copied only when a descriptor was actually obtained.
        try (ParcelFileDescriptor pfd =
                context.getContentResolver().openFileDescriptor(uri, "rwt")) {
            if (pfd != null && pfd.getFileDescriptor() != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                OutputStream output = new FileOutputStream(fd);
                copyStream(is, output);
            }
        }
    }

    /**
     * The source stream opened here is closed inside copyStream.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        writeStreamToFile(new FileInputStream(sourceFile), targetFile);
    }

    public static void writeFileToUri(Context context, File file, Uri uri) throws IOException {
        writeStreamToUri(context, new FileInputStream(file), uri);
    }

    /**
     * Closes both streams after the copy, even on failure, so callers must not use them again. Data moves
     * in 128 KiB chunks.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[128 * 1024];
        int bytesRead;

        try {
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            output.flush();
        } finally {
            // Output is closed first, and input is still closed even when closing output throws.
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }
}
