package com.prinetor.util;

import android.graphics.Bitmap;

import com.prinetor.model.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    private final static String tag = "FileUtils";

    protected FileUtils() {
    }

    /**
     * Get the extension's name of the file name.
     * 
     * @param targetFile
     * @return When the targetFile did not have extension,return "".
     */
    public static String getExtName(String targetFile) {
        // The last dot anywhere in the string counts. "a.tar.gz" gives "gz", "name." gives "", and
        // "dir.v2/file" gives "v2/file". A null argument throws.
        int lastDot = targetFile.lastIndexOf('.');
        if (lastDot >= 0)
            return targetFile.substring(lastDot + 1);
        else
            return "";
    }

    /**
     * Joins the non-null strings with the specified separator, adding it only where
     * neither neighbour already has one at the join.
     * 
     * @param separator
     * @param array
     */
    public static String concat(char separator, String... array) {
        // Example with '/': ("a", "b/", null, "c") gives "a/b/c". ("a/", "/b") gives "a//b",
        // because existing separators are kept, never merged.
        StringBuilder sb = new StringBuilder();
        boolean lastHasSeparator = false;
        boolean mark = false;
        for (String object : array) {
            if (object != null) {
                if (mark) {
                    if (!lastHasSeparator) {
                        if (object.indexOf(separator) != 0) {
                            sb.append(separator);
                        }
                    }
                } else {
                    mark = true;
                }
                sb.append(object);
                // An empty string also counts as ending in a separator, since lastIndexOf gives -1
                // and length - 1 is -1. So ("", "b") gives "b" and ("a", "", "b") gives "a/b".
                if (object.lastIndexOf(separator) == object.length() - 1) {
                    lastHasSeparator = true;
                } else {
                    lastHasSeparator = false;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Joins the strings using the default
     * {@linkplain File#separatorChar separator}.
     * 
     * @param array
     */
    public static String concat(String... array) {
        return concat(File.separatorChar, array);
    }

    /**
     * Get the sum size of original directory and all subDirectory.
     * 
     * @param originalDir
     */
    public static long sumSize(File originalDir) {
        long result = 0;
        // listFiles returns null for a non-directory or unreadable path, and the loop then throws
        // NullPointerException. originalDir and every subdirectory reached must be readable
        // directories.
        File[] files = originalDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File tmpFile = files[i];
            if (tmpFile.isDirectory()) {
                result += sumSize(tmpFile);
            } else {
                result += tmpFile.length();
            }
        }
        return result;
    }

    /**
     * Delete the file or directory.
     * 
     * @param deleteFile
     */
    public static boolean deleteAll(File deleteFile) {
        boolean result = true;
        if (deleteFile.isFile()) {
            result = deleteFile.delete();
        } else {
            // Children go first because File.delete fails on a non-empty directory. &= keeps
            // deleting after a failure and reports false at the end. A path that does not exist
            // returns false.
            File[] files = deleteFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    result &= deleteAll(file);
                }
            }

            result &= deleteFile.delete();
        }
        return result;
    }

    /**
     * Delete all subFile but not deleting the directory .
     * 
     * @param deleteDir
     */
    public static boolean deleteAllSubFiles(File deleteDir) {
        boolean result = true;
        if (deleteDir.isFile()) {
            result = false;
        } else {
            // Only direct children are deleted, and a subdirectory goes only if already empty. A
            // missing path returns true because listFiles gives null.
            File[] files = deleteDir.listFiles();
            if (files != null) {

                for (File file : files) {
                    result &= file.delete();
                }
            }
        }
        return result;
    }

    /**
     * Loads String lines from specified file.
     * 
     * @param file
     */
    public static List<String> loadFromFile(File file) {
        List<String> result = new ArrayList<String>();

        // A missing file yields an empty list. On a read error the lines read so far are returned.
        // FileReader decodes with the platform default charset.
        if (file.exists()) {
            // open the source file
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));

                String line;
                while ((line = in.readLine()) != null) {
                    result.add(line);
                }
            } catch (IOException ex) {
                Log.e(tag, ex.getMessage(), ex);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        Log.e(tag, ex.getMessage(), ex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Saves string to specified file with writeUTF, replacing its content.
     * 
     * @param content
     * @param fullPath
     */
    public static void saveToFile(String content, String fullPath) {
        File file = new File(fullPath);
        RandomAccessFile out = null;
        try {
            // Opening with "rw" does not shorten an existing file, hence the truncate before
            // writing.
            out = new RandomAccessFile(file, "rw");
            FileChannel foc = out.getChannel();
            foc.truncate(0);
            // writeUTF stores a two-byte length, then modified UTF-8, so "abc" takes 5 bytes. Read
            // it back with readUTF, not loadFromFile. Content over 65535 encoded bytes throws, is
            // logged, and leaves the file empty.
            out.writeUTF(content);
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage(), ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Saves the image to target file.
     * 
     * @param in
     *            the stream content
     * @param targetFile
     *            Target file.
     * @return true when the whole stream was written and the file decodes as a bitmap
     */
    public static boolean saveToFile(InputStream in, File targetFile) throws IOException {
        byte[] buffer = new byte[8192];
        int readLen = 0;
        long totalWriteSize = 0;

        BufferedOutputStream out = null;
        // save image from inputstream
        boolean hasException = false;
        try {
            // An interrupt before the output opens returns false without touching the file or
            // running the decode check.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            //save photo
            out = new BufferedOutputStream(
                    new FileOutputStream(targetFile));
            while ((readLen = in.read(buffer)) >= 0) {
                // An interrupt here returns false and leaves the partial file in place.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                totalWriteSize += readLen;
                out.write(buffer, 0, readLen);
            }

        } catch (FileNotFoundException ex) {
            Log.e(tag, "saveToFile", ex);
            try {
                targetFile.getParentFile().mkdirs();
            } catch (Exception e) {
                Log.e(tag, "== cannot create dir [" + targetFile.getAbsolutePath() + "]");
            }
            hasException = true;
            // hasException is set before rethrowing, so the check in finally lets the exception
            // propagate instead of returning false.
            throw ex;
        } catch (IOException ex) {
            Log.e(tag, "saveToFile", ex);
            hasException = true;
            throw ex;
        } catch (Exception ex) {
            Log.e(tag, "saveToFile", ex);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
                // verify the written file decodes as a bitmap
                Bitmap bp = null;
                try {
                    bp = Cache.getBitmap(targetFile, false);
                } catch (Exception ex) {
                    Log.w(tag, "saveToFile", ex);
                }
                // This return inside finally runs only when no exception is pending. It turns a
                // complete write into false when the file does not decode as a bitmap.
                if (bp == null) {
                    if (!hasException) {
                        return false;
                    }
                } else {
                    // The bitmap is decoded only as a check, so its memory is released at once.
                    bp.recycle();
                }
            }
        }
        return true;
    }

    /**
     * Copy file(directory will be ignored) from srcFileName to destFileName.
     * 
     * @param srcFileName
     * @param destFileName
     */
    public static boolean copyTo(String srcFileName, String destFileName) {
        return copyTo(new File(srcFileName), new File(destFileName));
    }

    /**
     * Copy file(directory will be ignored) from srcFile to destFile.
     * 
     * @param srcFile
     * @param destFile
     */
    public static boolean copyTo(File srcFile, File destFile) {
        // open the source file

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean result = false;
        // A directory source fails to open with an IOException and yields false. An existing
        // destination is overwritten.
        try {
            in = new BufferedInputStream(
                    new FileInputStream(srcFile));
            // open the target file
            out = new BufferedOutputStream(
                    new FileOutputStream(destFile));
            // copy the file content in bytes
            byte[] buffer = new byte[16 << 10];
            int readLen = 0;
            while ((readLen = in.read(buffer)) >= 0) {
                out.write(buffer, 0, readLen);
            }
            result = true;
        } catch (IOException ex) {
            Log.e(tag, ex.getMessage(), ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }
        return result;
    }

    /**
     * Compares two byte arrays element by element; false when either is null.
     * 
     * @param b1
     * @param b2
     */
    public static boolean compareByteArray(byte[] b1, byte[] b2) {
        // Two null arrays give false, and two empty arrays give true.
        boolean result = false;
        if (b1 != null && b2 != null) {
            boolean partResult = false;
            if (b1.length == b2.length) {
                for (int i = 0; i < b1.length; i++) {
                    partResult = b1[i] == b2[i];
                    if (!partResult) {
                        return false;
                    }
                }
                return true;
            }
        }
        return result;
    }

}
