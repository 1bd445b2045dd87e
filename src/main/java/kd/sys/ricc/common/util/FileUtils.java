/*
 * Writes text files, zips the files of a directory and reads a stream as text, turning each
 * IOException into the unchecked RiccBizException. writeStr2File uses createFile to make any
 * missing parent directories first, then writes the content as UTF-8 and replaces whatever the
 * file held.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.sys.ricc.exception.RiccBizException;

/**
 * 文件工具
 */
public class FileUtils {

    public static void writeStr2File(String path, String content) {
        try {
            Files.write(createFile(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
    }

    /**
     * 把目录下的文件压缩为 name+时间戳.zip，放在目录的上一级，返回压缩包路径
     */
    public static String dirToZip(String dir, String name) {
        File folder = new File(dir);
        // The zip goes in the directory's parent and its name carries the current milliseconds:
        // dir /tmp/out/pkg with name sup gives /tmp/out/sup followed by the millis and .zip.
        File zip = new File(folder.getAbsoluteFile().getParentFile(), name + System.currentTimeMillis() + ".zip");
        // Only plain files directly inside the directory are taken; a missing directory gives
        // null, which is handled below as an empty zip.
        File[] files = folder.listFiles(File::isFile);
        // Entry names are encoded as GBK.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("GBK"))) {
            for (File file : files == null ? new File[0] : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
        return zip.getAbsolutePath();
    }

    public static File createFile(String path) {
        File file = new File(path);
        try {
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            // If the file already exists it is left as it is; createNewFile then returns false,
            // and that result is ignored.
            file.createNewFile();
        } catch (IOException e) {
            throw new RiccBizException(e.getMessage(), e);
        }
        return file;
    }

    public static String inputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // All bytes are gathered first and decoded as UTF-8 only at the end, so a multi-byte
        // character split across two 4096-byte reads stays intact; the stream is not closed here.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
