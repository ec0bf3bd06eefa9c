/*
 * Provides file helpers for saving and restoring serialized objects, copying bundled assets or
 * classpath resources into app storage, zipping and unzipping, and keeping dated error logs.
 * objectToFile depends on makeDirs, which takes the folder from getFolderName. The two-argument
 * moveAssetsFile and moveFileFormResource both write to the name built by generateDstFile. zipFile
 * drives the recursive zip with one buffered stream laid over the ZipOutputStream, and both
 * unZipFile variants pass each entry to unZipEntry, which first checks its canonical path.
 * writeErrorFile, checkErrorFiles and filterErrorFiles all work on one file per day in ERR_PATH,
 * named by date plus ERROR_FILE_ENDS.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.rec.RecPlay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Suffix of the daily error log, whose name is today's date in DateUtil.YMD_FORMAT followed by
     * this suffix. checkErrorFiles and filterErrorFiles recognise logs by this name.
     */
    private static final String ERROR_FILE_ENDS = "_error.txt";
    /**
     * Ends with a separator, so writeErrorFile can append the file name to it directly.
     */
    public static final String ERR_PATH = "/sdcard/youshixiu/.error/";
    public static final String ZIP_FILE_ENDS = "_error.zip";
    public static final String YOUSHIXIU_PATH = "/sdcard/youshixiu/";


    private static final String TAG = FileUtils.class.getSimpleName();


    /**
     * The destination is in the app-private files directory, named by a fixed prefix plus
     * fileName, e.g. "a.so" becomes filesDir/V1.0.20_1429_a.so. Both moveAssetsFile(context,
     * fileName) and moveFileFormResource use it, so a copy made by one counts as "already exist"
     * for the other.
     */
    private static File generateDstFile(Context context, String fileName) {
        return new File(context.getFilesDir(),"V1.0.20_1429_"
                + fileName);
    }

    /**
     *
     * 将对象保存到文件中
     *
     * @param filePath
     * @param obj
     * @return
     */
    public static boolean objectToFile(String filePath, Object obj) {
        // The parent folder is made first. A path with no separator gives an empty folder name, so
        // nothing is written and false is returned. The result is true only after writeObject and
        // flush succeed. An object that is not Serializable fails with an IOException, which is
        // logged and gives false.
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        if (makeDirs(filePath)) {
            try {
                fos = new FileOutputStream(filePath);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(obj);
                oos.flush();
                return true;
            } catch (FileNotFoundException e) {
                LogUtils.e(TAG, "objectToFile " + e.getMessage());
            } catch (StreamCorruptedException e) {
                LogUtils.e(TAG, "objectToFile " + e.getMessage());
            } catch (IOException e) {
                LogUtils.e(TAG, "objectToFile " + e.getMessage());
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (oos != null) {
                        oos.close();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "objectToFile " + e.getMessage());
                }

            }
        } else {
            LogUtils.d(TAG, "filePath is invalid. [" + filePath + "]");
        }
        return false;
    }

    /**
     * 从文件中恢复对象
     *
     * @param filePath
     * @return
     */
    public static Object fileToObject(String filePath) {

        // Returns null when the file is missing or any read fails, so a caller can't tell a stored
        // null from a failure. The result must be cast by the caller.
        File file = new File(filePath);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                obj = ois.readObject();
            } catch (FileNotFoundException e) {
                LogUtils.e(TAG, "fileToObject FileNotFoundException " + e.getMessage());
            } catch (StreamCorruptedException e) {
                LogUtils.e(TAG, "fileToObject StreamCorruptedException" + e.getMessage());
            } catch (IOException e) {
                LogUtils.e(TAG, "fileToObject IOException" + e.getMessage());
            } catch (ClassNotFoundException e) {
                LogUtils.e(TAG, "fileToObject ClassNotFoundException" + e.getMessage());
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "fileToObject close stream IOException" + e.getMessage());
                }
            }

        } else {
            LogUtils.e(TAG, "!file.exists()");
        }
        return obj;
    }

    /**
     * 删除目录 
     *
     * @param targetDir
     */
    public static void removeFile(String targetDir) {
        // Works on plain files too: listFiles returns null for a file, so it is just deleted. A
        // null or empty path does nothing.
        if (!TextUtils.isEmpty(targetDir)) {
            File targetDirFile = new File(targetDir);
            if (targetDirFile.exists()) {
                File[] files = targetDirFile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Subfolders are emptied first, so the whole tree goes. Failures are silent.
                        removeFile(file.getPath());
                    }
                }
                targetDirFile.delete();
            }
        }
    }

    /**
     * 创建文件夹<br>
     *
     * @param path
     * @return
     */
    public static boolean createDir(String path) {
        // Returns true if the directory was made or already exists. It returns false for an empty
        // path or when the path is an existing plain file.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {// 如果不存在直接创建该目录
                return file.mkdirs();
            } else {// 如果存在判断是否为目录
                return file.isDirectory();
            }
        }
        return false;
    }

    /**
     * createFolder
     *
     * @param path
     * @return
     * @see
     */
    public static boolean makeFolders(String path) {
        // makeDirs treats its argument as a file path, so only the parent of path is made: "/a/b"
        // makes "/a", while "/a/b/" makes "/a/b".
        return makeDirs(path);
    }

    public static boolean makeDirs(String filePath) {

        String folderName = getFolderName(filePath);

        if (TextUtils.isEmpty(folderName)) {
            return false;
        }
        File folder = new File(folderName);
        // mkdirs returns false if a plain file already holds that name or creation fails.
        return (folder.exists() && folder.isDirectory()) ? true : folder.mkdirs();
    }

    /**
     *
     * 返回文件夹路径
     *
     * @param filePath
     * @return
     */
    public static String getFolderName(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        // "/a/b/c.txt" gives "/a/b", "c.txt" gives "", and "/c.txt" also gives "" because
        // substring(0, 0) is empty. A null or empty input is returned unchanged.
        int filePos = filePath.lastIndexOf(File.separator);
        return (filePos == -1) ? "" : filePath.substring(0, filePos);
    }

    /**
     * 按修改时间排序文件列表（目录在前，最新的文件在前）
     *
     * @param
     */
    public static List<File> sortFileByTime(List<File> files) {

        // Sorts the given list in place and returns the same list. Directories go before files.
        // Two of the same kind compare lastModified as decimal strings with newFile first, so
        // "1700000000000" sorts ahead of "1600000000000".
        Collections.sort(files, new Comparator<File>() {
            public int compare(File file, File newFile) {
                if (file.isDirectory() && newFile.isFile())
                    return -1;
                else if (file.isFile() && newFile.isDirectory())
                    return 1;
                else
                    return String.valueOf(newFile.lastModified()).compareTo(String.valueOf(file.lastModified()));
            }
        });
        return files;
    }

    /**
     *
     *
     *
     * 把时间转换成指定的日期格式
     *
     *
     *
     * @param pattern
     *
     *            日期格式，如 yy-MM-dd
     *
     * @param fileTime
     *
     * @return
     */

    public static String getTimeFileName(long fileTime, String pattern) {
        // SimpleDateFormat uses the default locale and time zone, so the same fileTime can format
        // differently on other devices.
        String formatFileTime = "";
        try {
            // A null or invalid pattern returns "" instead of throwing.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            formatFileTime = sdf.format(new Date(fileTime));
        } catch (Exception e) {
        }
        return formatFileTime;

    }

    /**
     * moveAssetsFile Details Description 将assets文件夹的文件移到 dstPath<br>
     *
     * @param context
     * @param fileName
     * @param dstPath
     * @return
     * @see
     */
    public static boolean moveAssetsFile(Context context, String fileName, String dstPath) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File dstFile = new File(dstPath);
            // A non-empty existing file counts as done, and the asset is not opened at all. An
            // empty file left by an earlier failure does not block a retry, because its length is
            // 0.
            if (dstFile.exists() && dstFile.length() > 0) {
                LogUtils.d(TAG, fileName + " already exist.");
                return true;
            }
            // The parent of dstPath is not created here. If it is missing, this throws
            // FileNotFoundException and the method returns false.
            fos = new FileOutputStream(dstFile);

            is = context.getAssets().open(fileName);
            // Copies in 1024-byte chunks, flushing after each write.
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, count);

                fos.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            // Also reached when assets.open can't find the asset. By then the output file was
            // already created empty, and the length check above lets the next call retry.
            LogUtils.e(TAG, " move " + fileName + " failed. " + e.getMessage());

        } catch (IOException e) {
            LogUtils.e(TAG, " move " + fileName + " failed. " + e.getMessage());
            new File(dstPath).delete(); // a part copy would pass for a whole one next time

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * moveAssetsFile Details Description 将assets文件夹的文件移到应用的files目录<br>
     *
     * @param context
     * @param fileName
     * @return
     * @see
     */
    public static boolean moveAssetsFile(Context context, String fileName) {
        // Uses the same destination name as moveFileFormResource, so whichever copy comes first is
        // kept.
        return moveAssetsFile(context, fileName, generateDstFile(context, fileName).getAbsolutePath());
    }

    public static boolean moveFileFormResource(Context context, String fileName) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            File dstFile = generateDstFile(context, fileName);
            if (dstFile.exists() && dstFile.length() > 0) {
                LogUtils.d(TAG, fileName + " already exist.");
                return true;
            }
            is = RecPlay.class.getResourceAsStream("/resource/" + fileName);
            if (is == null) {
                LogUtils.e(TAG, " move " + fileName + " failed.[file not found]");
                return false;
            }
            fos = new FileOutputStream(dstFile);

            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = is.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, count);

                fos.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, " move " + fileName + " failed. " + e.getMessage());

        } catch (IOException e) {
            LogUtils.e(TAG, " move " + fileName + " failed. " + e.getMessage());
            generateDstFile(context, fileName).delete(); // a part copy would pass for a whole one next time

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * 为递归压缩文件夹内所有的文件方法
     *
     * @param out 压缩文件输出流
     * @param f   需要压缩的文件/文件夹
     * @param base 压缩包内文件名
     * @param bo  数据写入流通道,目前没有对其判空处理
     */
    public static void zip(ZipOutputStream out, File f, String base, BufferedOutputStream bo) {
        // All file bytes go through bo, which wraps out. Each file's data is flushed from bo
        // before the next putNextEntry, so no bytes spill into the following entry. An empty
        // directory is kept as an entry named base plus "/".
        try {
            if (f.isDirectory()) {// 如果是一个文件目录，则循环压缩内部文件
                File[] fl = f.listFiles();
                if (fl.length == 0) {
                    ///  如果是空目录，则在压缩包内创建该空目录
                    out.putNextEntry(new ZipEntry(base + "/"));
                }
                ///   循环读取压缩文件夹的内容（文件或文件夹），然后递归方式压缩
                for (int i = 0; i < fl.length; i++) {
                    // Entry names are built by appending "/" and the child name. Starting from
                    // base "" in zipFile, a folder holding "a.txt" gives the entry "a.txt".
                    zip(out, fl[i], (base.length() == 0 ? "" : base + "/") + fl[i].getName(), bo);// 递归压缩
                }

            } else {
                //// 如果是一个文件，则压缩该文件并写入压缩包
                out.putNextEntry(new ZipEntry(base));
                // Prints each file entry name to standard output.
                System.out.println(base);
                // Each file gets its own streams, which are closed once its bytes are copied,
                // while bo stays open for the next entry.
                FileInputStream fi = new FileInputStream(f);
                BufferedInputStream bi = new BufferedInputStream(fi);
                int b;
                byte[] bs = new byte[1024];
                while ((b = bi.read(bs)) > 0) {
                    bo.write(bs,0,b);
                }
                bo.flush();
                bi.close();
                fi.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param destFile
     * 压缩后文件路径
     * @param dirFile
     * 压缩  filePath
     * @return
     */
    public static File zipFile(String destFile, File dirFile) {

        // Starts from base "", so entries are relative to dirFile and dirFile's own name is not
        // part of the archive. A File for destFile is returned even when the output could not be
        // opened, so callers should check that it exists.
        System.out.println("压缩中...");
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(destFile));
            BufferedOutputStream bo =null;
            try {
                bo = new BufferedOutputStream(zos);
                FileUtils.zip(zos, dirFile, "", bo);

            } finally {
                // Closing bo flushes its remaining bytes into zos and closes zos as well, which
                // finishes the archive.
                if (bo!=null){
                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return new File(destFile);
    }

    /***************************************************************************
     * 解压缩功能. 将zipFile文件解压到dTarget目录下.
     *
     * @param szZipFile
     *            待解压文件路径.
     * @param dTarget
     *            解压后文件存放路径.
     * @throws IOException
     **************************************************************************/

    public static void unZipFile(String szZipFile, String dTarget) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        ZipFile zFile = null;
        try {
            // Entries are taken in the order the ZipFile lists them. An IOException from
            // checkEntryInsideTarget or a write stops the loop and leaves the entries already
            // extracted in place.
            zFile = new ZipFile(szZipFile);
            Enumeration<? extends ZipEntry> emu = zFile.entries();
            while (emu.hasMoreElements()) {
                ZipEntry zipEntry = emu.nextElement();
                bufferedInputStream = new BufferedInputStream(zFile.getInputStream(zipEntry));
                unZipEntry(dTarget, bufferedInputStream, zipEntry);
            }
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (Exception e) {
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Exception ex) {

                }

            }
        }
    }

    public static void unZipFile(InputStream is, String dTarget) throws IOException {
        // Nothing is extracted if is is null or available() reports 0 bytes.
        if (is != null && is.available() > 0) {
            ZipInputStream zipIs = null;
            BufferedInputStream bis = null;
            try {
                zipIs = new ZipInputStream(is);
                ZipEntry zipEntry = null;
                while ((zipEntry = zipIs.getNextEntry()) != null) {
                    // ZipInputStream reads -1 at the end of the current entry, so each new buffer
                    // reads only that entry's bytes.
                    bis = new BufferedInputStream(zipIs);
                    unZipEntry(dTarget, bis, zipEntry);
                }

            } finally {
                if (zipIs != null) {
                    try {
                        // Closing zipIs also closes the caller's stream is.
                        zipIs.close();
                    } catch (Exception e) {
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ex) {

                    }

                }
            }
        }
    }

    private static void checkEntryInsideTarget(String dTarget, String entryPath, String entryName)
            throws IOException {
        // Canonical paths resolve ".." and symbolic links. With dTarget "/data/out", the entry
        // "../x" resolves to "/data/x", which does not match, so an IOException is thrown.
        String basePath = new File(dTarget).getCanonicalPath();
        String targetPath = new File(entryPath).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/outside/x" from passing as inside
        // "/data/out". A path equal to the base itself is also accepted.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
    }

    private static void unZipEntry(String dTarget, BufferedInputStream bufferedInputStream, ZipEntry zipEntry)
            throws IOException {
        String szName = zipEntry.getName();

        // The path is joined with "/", and the same string is checked and then used for writing,
        // so what gets written is what was checked.
        String entryPath = dTarget + "/" + szName;
        checkEntryInsideTarget(dTarget, entryPath, szName);
        // Directory entries only create folders. File entries make their parent first, because an
        // archive may list a file without a separate entry for its folder.
        if (zipEntry.isDirectory()) {
            LogUtils.d("正在创建解压目录 - " + szName);

            File folder = new File(entryPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

        } else {
            LogUtils.d("正在创建解压文件 - " + szName);

            // For entry "a/b.txt" this gives dTarget plus "/a". For a top-level entry "b.txt" it
            // gives dTarget itself.
            String parentPath = entryPath.substring(0, entryPath.lastIndexOf("/"));
            File parentFolder = new File(parentPath);
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            BufferedOutputStream bos = null;
            try {
                // An existing file at this path is overwritten.
                bos = new BufferedOutputStream(new FileOutputStream(dTarget + "/" + szName));
                int b;
                byte[] buffer = new byte[1024];
                while ((b = bufferedInputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, b);
                    bos.flush();
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception ex) {

                    }

                }
            }

        }
    }

    /**
     *
     * 写入错误日志到文件
     *
     * @param error 错误日志内容
     * @throws NullPointerException
     */
    public static void writeErrorFile(StringBuffer error) throws NullPointerException {

        // TextUtils.isEmpty accepts a StringBuffer as a CharSequence, so a null or empty buffer
        // throws NullPointerException before anything is written.
        if(TextUtils.isEmpty(error)){
            throw new NullPointerException("NullPointerException");
        }
        // Gives one file per day. Opening with append true adds each record to that day's file,
        // followed by a DEF_FORMAT timestamp and "\n\n\n", so records are separated by two blank
        // lines.
        String errorFileName = DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.YMD_FORMAT)
                + ERROR_FILE_ENDS;
        File errorDir = new File(ERR_PATH);
        if (!errorDir.exists()) {// 如果不存在直接创建该目录
            errorDir.mkdirs();
        }
        File saveFile = new File(ERR_PATH + errorFileName);

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(saveFile,true);
            fileWriter.write(error.toString());
            fileWriter.write(DateUtil.getDateFormat(System.currentTimeMillis(),DateUtil.DEF_FORMAT) + "\n\n\n");

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fileWriter!=null){
                try {
                    fileWriter.close();
                    fileWriter = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean checkErrorFiles() {

        // Returns true as soon as one regular file ends with ERROR_FILE_ENDS. Files ending in
        // ZIP_FILE_ENDS do not count, and a missing or empty directory gives false.
        boolean isError = false;
        File file = new File(ERR_PATH);
        if (file.exists()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                isError = false;
            } else {
                for (File errorFile : childFiles) {
                    if (errorFile.isFile() && errorFile.getAbsolutePath().endsWith(ERROR_FILE_ENDS)) {
                        isError = true;
                        break;
                    }
                }
            }
        }
        return isError;
    }

    /**
     * Keeps only the logs for today and the previous range days. For example, range 2 keeps three
     * names: today, yesterday and the day before. Any other entry in ERR_PATH is deleted,
     * including files with other names and empty subfolders.
     */
    public static void filterErrorFiles(int range) throws IllegalArgumentException {

        if (range < 0 || range > 10) {
            throw new IllegalArgumentException();
        }

        int i = 0;
        final List<String> errorTimeList = new ArrayList<String>();
        String errorFileName;
        do {
            // i * 24 * 60 * 60 * 1000 is computed as an int. The largest i is 10, giving
            // 864,000,000, which is below Integer.MAX_VALUE, so it does not overflow before being
            // subtracted from the long.
            errorFileName = DateUtil.getDateFormat(System.currentTimeMillis() - i * 24 * 60 * 60
                    * 1000, DateUtil.YMD_FORMAT)
                    + ERROR_FILE_ENDS;
            errorTimeList.add(errorFileName);
            i++;
        } while (i <= range);

        File errorDir = new File(ERR_PATH);
        File[] errorFiles = errorDir.listFiles();
        if (errorFiles == null) {
            return;
        }
        int errorTimeListLength = errorTimeList.size();

        // The labelled continue skips the delete as soon as a file name matches any kept name.
        loop: for (int j = 0, errorFilesLength = errorFiles.length; j < errorFilesLength; j++) {
            for (int k = 0; k < errorTimeListLength; k++) {
                if (errorFiles[j].getName().equals(errorTimeList.get(k))) {
                    continue loop;
                }
            }
            errorFiles[j].delete();
        }
    }

}
