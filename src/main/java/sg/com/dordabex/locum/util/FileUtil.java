/*
 * File-system helpers that hold no state of their own. They format sizes, read files and streams
 * into bytes or text, pick a free copy name, and delete trees. They also list a folder's visible
 * children, build zip archives and unpack them. Zipping a folder works by recursion: zipFile picks
 * the starting paths and addToZip walks directories, naming each entry by its path inside the
 * archive. Extraction first lists every entry with getZipFiles, then writes each file entry under
 * a folder named after the archive, and it checks each output path with isInsideFolder before the
 * file is opened.
 */
package sg.com.dordabex.locum.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * One buffer size used for every read and write in the zip methods.
     */
    private static final int ZIP_BUFFER = 2048;

    /**
     * Units step by 1000, not 1024, and "#.##" keeps at most two decimals: 999 gives "999 bytes",
     * and 1536 gives "1.54 kB". An int tops out near 2.15 GB.
     */
    public static String getFileSizeFromFileLength(int fileLengthInBytes) {
        String number = "";
        String unit = "bytes";

        DecimalFormat df = new DecimalFormat("#.##");

        if (fileLengthInBytes < 1000) {
            number = fileLengthInBytes + "";
            unit = "bytes";

        } else if (fileLengthInBytes < 1000000) {
            number = df.format(fileLengthInBytes / 1000.0);
            unit = "kB";

        } else if (fileLengthInBytes < 1000000000) {
            number = df.format(fileLengthInBytes / 1000.0 / 1000);
            unit = "MB";

        } else {
            number = df.format(fileLengthInBytes / 1000.0 / 1000 / 1000);
            unit = "GB";

        }

        return number + " " + unit;
    }

    public static String[] SplitUsingTokenizer(String Subject, String Delimiters) {
        StringTokenizer StrTkn = new StringTokenizer(Subject, Delimiters);
        // Consecutive delimiters give no empty tokens; the list capacity is only a presize.
        ArrayList<String> ArrLis = new ArrayList<String>(Subject.length());

        while (StrTkn.hasMoreTokens()) {
            ArrLis.add(StrTkn.nextToken());
        }

        return ArrLis.toArray(new String[0]);
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Both streams are closed once end of input is reached, so the caller must not use them
        // afterwards.
        in.close();
        out.close();
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Narrowing keeps the low 32 bits, so any length of 2^31 bytes or more no longer
            // equals the long value and the method throws instead of allocating.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public static byte[] readFile(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the
        // byteBuffer
        int len = 0;
        // Reads until end of stream and leaves the stream open for the caller to close.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static String readTextFile(String pathname) throws IOException {
        File file = new File(pathname);

        return readTextFile(file);
    }

    public static String readTextFile(File file) throws IOException {

        // The capacity comes from the byte length and is only a presize; Scanner reads with the
        // default charset.
        StringBuilder fileContents = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(file);
        String lineSeparator = System.getProperty("line.separator");

        try {
            while (scanner.hasNextLine()) {
                // nextLine drops each line terminator and the platform separator is appended after
                // every line, including the last, so "a\r\nb" becomes "a" sep "b" sep.
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }

    public static String encodeFileIntoBase64String(String inputFile) {
        // Any exception is printed and leaves this as the empty string, so callers get "" rather
        // than an exception.
        String base64Output = "";

        try {
            File file = new File(inputFile);
            FileInputStream fin = new FileInputStream(file);
            try {
                byte[] inputByte = new byte[(int) file.length()];
                fin.read(inputByte);

                base64Output = DordabexUtil.byteArrayToBase64String(inputByte);
            } finally {
                fin.close();
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }

        return base64Output;
    }

    /**
     * For example, if "report.pdf" exists this gives "report[1].pdf", and if "report[3].pdf"
     * exists it gives "report[4].pdf". The extension starts at the first '.' after the last '/', so
     * "a.tar.gz" keeps ".tar.gz" and a '.' in a folder name is not taken. A name without '.' makes
     * substring throw.
     */
    public static String getNextFilename(String filename) {
        int copyNumber = 0;
        String plainFileNameWithoutBracket;
        String extension = filename.substring(filename.indexOf(".", filename.lastIndexOf("/")));

        // The test looks for brackets anywhere, but the number is taken from the last pair and the
        // base is cut at the first '['. For "/d/a[2].txt" copyNumber is 2 and the base is "/d/a".
        if (filename.indexOf("[") != -1 && filename.indexOf("]") != -1) {
            int pos1 = filename.lastIndexOf("[");
            int pos2 = filename.lastIndexOf("]");

            try {
                // A non-numeric value between the brackets leaves copyNumber at 0, so the first
                // candidate is then "[1]".
                copyNumber = Integer.parseInt(filename.substring(pos1 + 1, pos2));
            } catch (Exception e) {

            }

            plainFileNameWithoutBracket = filename.substring(0, filename.indexOf("["));

        } else {
            plainFileNameWithoutBracket = filename.substring(0,
                    filename.indexOf(".", filename.lastIndexOf("/")));
        }

        // If the given name is free it is returned unchanged; otherwise numbers count up until no
        // file with that name exists.
        String newFilename = filename;
        File newFile = new File(newFilename);

        while (newFile.exists()) {
            copyNumber++;
            newFilename = plainFileNameWithoutBracket + "[" + copyNumber + "]" + extension;
            newFile = new File(newFilename);
        }

        return newFilename;
    }

    public static boolean deleteRecursive(File path) throws FileNotFoundException {
        boolean success = true;

        if (!path.exists()) {
            throw new FileNotFoundException(path.getAbsolutePath());
        }
        boolean ret = true;
        if (path.isDirectory()) {
            for (File f : path.listFiles()) {

                // Because && short-circuits, once one child fails the remaining children are not
                // attempted, and the folder itself is then left in place and false is returned.
                ret = ret && deleteRecursive(f);
                if (!ret)
                    success = false;
            }
        }
        return success ? path.delete() : false;
    }

    public static void tryDeleteExistingFile(File file) {
        try {
            if (file.exists())
                file.delete();
        } catch (Exception e) {

        }
    }

    public static void tryDeleteExistingFolder(File file) {
        try {
            // Any exception is dropped, including the FileNotFoundException for a missing path, so
            // the caller gets no result either way.
            deleteRecursive(file);
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when root does not exist. Otherwise it returns the non-hidden direct children
     * only, in listFiles order: none when root is a regular file or cannot be listed.
     */
    public static List<File> getAllFiles(String root) {
        List<File> allFiles = null;

        File rootFile = new File(root);

        if (rootFile.exists()) {
            allFiles = new ArrayList<File>();

            File[] files = rootFile.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (!file.isHidden()) {
                        allFiles.add(file);
                    }
                }
            }

        }

        return allFiles;
    }

    /**
     * plainFile becomes the first entry, followed by each listed path. Each entry is named after
     * the part after its last '/', so all of them sit at the archive root. Two identical names
     * make ZipOutputStream throw, which ends up as a false result.
     */
    public static boolean zip(File zipFile, File plainFile, List<String> mFileList) {

        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[ZIP_BUFFER];


            FileInputStream recipientFi = new FileInputStream(plainFile);
            BufferedInputStream recipientOri = new BufferedInputStream(recipientFi, ZIP_BUFFER);

            ZipEntry entry = new ZipEntry(plainFile.getName());
            out.putNextEntry(entry);
            int count;

            while ((count = recipientOri.read(data, 0, ZIP_BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            recipientOri.close();

            for (String file : mFileList) {
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, ZIP_BUFFER);

                ZipEntry entry1 = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry1);
                int count1;

                while ((count1 = origin.read(data, 0, ZIP_BUFFER)) != -1) {
                    out.write(data, 0, count1);
                }

                origin.close();
            }

            out.close();

            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false; an archive written up to that point is
            // left on disk.
            Log.e("zip", e.getMessage());
        }


        return false;
    }

    public static void zipDirectory(File sourceFolder, File destinationFolder) {
        try {
            // The destination's path is used as the archive file itself. Passing true stores the
            // folder's contents without the folder name as a prefix.
            zipFile(sourceFolder.getAbsolutePath(), destinationFolder.getAbsolutePath(),
                    true);
        } catch (Exception e) {
            Log.e("zipDirectory", "zipDirectory1 :  " + e.getMessage());
        }
    }

    public static void zipFile(String fileToZip, String zipFile, boolean excludeContainingFolder)
            throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            File srcFile = new File(fileToZip);
            // For a folder "/a/docs" holding x.txt and sub/y.txt, true gives entries "x.txt" and
            // "sub/y.txt", while false gives "docs/x.txt" and "docs/sub/y.txt".
            if (excludeContainingFolder && srcFile.isDirectory()) {
                for (String fileName : srcFile.list()) {
                    String srcPath = fileToZip + "/" + fileName;
                    addToZip("", srcPath, zipOut);
                }
            } else {
                addToZip("", fileToZip, zipOut);
            }
            zipOut.flush();
        } finally {
            zipOut.close();
        }
    }

    private static void addToZip(String path, String srcFile, ZipOutputStream zipOut)
            throws IOException {
        File file = new File(srcFile);
        // An empty path means the top level, so no leading '/' is added. Each level of recursion
        // adds one name segment.
        String filePath = "".equals(path) ? file.getName() : path + "/" + file.getName();
        if (file.isDirectory()) {
            // An empty directory lists no names and so adds no entry to the archive.
            for (String fileName : file.list()) {
                addToZip(filePath, srcFile + "/" + fileName, zipOut);
            }
        } else {
            zipOut.putNextEntry(new ZipEntry(filePath));
            FileInputStream in = new FileInputStream(srcFile);
            try {
                byte[] buffer = new byte[ZIP_BUFFER];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Extracts a zip file into a folder named after it inside the destination directory.
     *
     * @param myFile          : zip file
     * @param destinationPath : directory in which the folder is created
     * @return true if all entries were extracted
     */
    public static boolean extract(File myFile, String destinationPath) {

        Log.e("Unzip", myFile.getPath());
        Log.e("Unzip", destinationPath);

        ZipFile myZipFile = null;
        try {
            BufferedInputStream origin;
            byte data[] = new byte[ZIP_BUFFER];

            myZipFile = new ZipFile(myFile.getAbsolutePath());
            Log.e("Unzip", "instantiating zipFile ok");

            List<ZipEntry> zipFiles = getZipFiles(myZipFile);
            Log.e("Unzip", "listing zipFile entries ok");

            // ZipFile.getName returns the path it was opened with. The text after its last '/' has
            // every ".zip" removed, so "/x/backup.zip" gives the folder "backup" under
            // destinationPath.
            File dir = new File(destinationPath + "/" +
                    myZipFile.getName().substring(myZipFile.getName().lastIndexOf('/') + 1)
                            .replace(".zip", ""));
            // mkdir returns false if the folder already exists or cannot be made. The loop then
            // still opens every entry but writes nothing, and the method returns false.
            boolean ok = dir.mkdir();

            Log.e("Unzip", "mkdir destination ok : " + dir.getPath());

            for (ZipEntry zipEntry : zipFiles) {
                // Directory entries produce no output; the folders above each file are made when
                // the file is written.
                if (zipEntry.isDirectory()) {
                    continue;
                }

                int count;
                InputStream is = myZipFile.getInputStream(zipEntry);
                origin = new BufferedInputStream(is, ZIP_BUFFER);
                try {
                    // entries are only written when the destination folder was newly created
                    if (ok) {
                        Log.e("Unzip", "zip entry ok : " + dir.getPath() + "/" +
                                zipEntry.getName());
                        String outPath = dir.getPath() + "/" + zipEntry.getName();
                        // Canonical paths resolve "..", so an entry such as "../x" is refused. The
                        // IOException is caught below and the method returns false, but files
                        // written before it are kept.
                        if (!isInsideFolder(dir, new File(outPath))) {
                            throw new IOException("Zip entry outside destination folder: " +
                                    zipEntry.getName());
                        }
                        // Entries can name files in subfolders without a matching directory entry,
                        // so the parent folders are made on demand.
                        new File(outPath).getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(outPath);
                        BufferedOutputStream dest = new BufferedOutputStream(out);

                        try {
                            Log.e("Unzip", "start reading");
                            while ((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                        } finally {
                            dest.close();
                        }
                    }
                } finally {
                    origin.close();
                }
            }

            return ok;
        } catch (Exception e) {
            Log.e("Unzip", e.getMessage());
        } finally {
            // The archive is closed on every path, both success and failure, and an error during
            // the close is ignored.
            try {
                if (myZipFile != null)
                    myZipFile.close();
            } catch (IOException e) {

            }
        }

        return false;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is added so that a sibling such as "/out/data2" is not counted as inside
        // "/out/data"; the folder itself is also not counted.
        return target.startsWith(base + File.separator);
    }

    /**
     * returns all zipEntry in a ZipFile
     */
    private static List<ZipEntry> getZipFiles(ZipFile file) {
        List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
        // Entries are collected in the order entries() yields them, directory entries included.
        Enumeration<? extends ZipEntry> zipEnum = file.entries();

        while (zipEnum.hasMoreElements()) {
            ZipEntry zipEntry = zipEnum.nextElement();
            zipEntries.add(zipEntry);
            Log.e("Unzip", "addinggg " + zipEntry.getName());
        }

        return zipEntries;
    }

    public static boolean createFolderIfNotExist(String folderPath) {
        boolean everythingOk = false;

        Log.e("FileUtil", "folderPath = " + folderPath);

        try {
            File dir = new File(folderPath);

            // An existing writable directory counts as success without calling mkdirs.
            if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                Log.e("FileUtil", "folderPath = " + folderPath);
                everythingOk = true;

            } else {
                try {
                    // mkdirs returns false when the path already exists, so an existing
                    // non-writable directory, or a path that is a plain file, ends as false.
                    boolean ok = dir.mkdirs();
                    Log.e("FileUtil", "ok = " + ok);

                    if (ok && dir.canWrite()) {
                        Log.e("FileUtil", "ok && dir.canWrite()");

                        everythingOk = true;
                    }

                    Log.e("FileUtil", "ok && dir.canWrite() end");

                } catch (Exception e1) {
                    Log.e("FileUtil1", e1.getMessage());
                }
            }

        } catch (Exception e1) {
            Log.e("FileUtil2", e1.getMessage());
        }

        return everythingOk;
    }
}
