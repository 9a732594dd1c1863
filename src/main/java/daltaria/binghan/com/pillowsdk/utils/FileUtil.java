package daltaria.binghan.com.pillowsdk.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * The archive that every write to the SD card leaves beside the file it wrote; it is what gets
     * uploaded.
     */
    private static final String ZIP_NAME = "downloadData.zip";

    /**
     * Replaces the file's content with text, making its folder when missing.
     */
    public static void writeFileEmpty(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "writeFileEmpty: " + path, e);
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Writes the lines to &lt;external storage&gt;/folder/fileName, then packs that file into
     * downloadData.zip beside it.
     *
     * @param append   add to the file instead of replacing it
     * @param autoLine end each line with a line break
     */
    public static void writeFileToSDCard(List<String> lines, String folder, String fileName,
                                         boolean append, boolean autoLine) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            try (OutputStream out = new FileOutputStream(file, append)) {
                for (String line : lines) {
                    out.write((autoLine ? line + "\n" : line).getBytes());
                }
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, ZIP_NAME)));
                 InputStream in = new FileInputStream(file)) {
                zip.putNextEntry(new ZipEntry(fileName));
                copy(in, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "writeFileToSDCard: " + file, e);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
