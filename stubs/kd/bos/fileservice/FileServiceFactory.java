// Stand-in for the platform's file service factory: the attachment service reads local files by path.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Opens local files by path; exists holds only for a non-null path of a regular file.
 */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService() {
            @Override
            public InputStream getInputStream(String path) {
                try {
                    return new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean exists(String path) {
                return path != null && new File(path).isFile();
            }
        };
    }
}
