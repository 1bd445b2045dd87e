// Stand-in for the platform's file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);

    boolean exists(String path);
}
