// Stand-in for the print service's service class: a print task's attachment is the zip that the stand-in export
// wrote as "<taskId>.zip" in the temporary folder; files are read from the local disk.
package kd.bos.print.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {
    public static PrtAttach getPrtAttach(String taskId) {
        File file = new File(System.getProperty("java.io.tmpdir"), taskId + ".zip");
        List<PrtAttach.AttachDetail> details = new ArrayList<>();
        if (file.isFile()) {
            details.add(new PrtAttach.AttachDetail(file.getPath()));
        }
        return new PrtAttach(details);
    }

    public static InputStream getFileInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }
}
