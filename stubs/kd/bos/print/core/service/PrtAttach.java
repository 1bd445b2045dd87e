// Stand-in for a print task's attachments: the files that the task produced.
package kd.bos.print.core.service;

import java.util.List;

public class PrtAttach {
    private final List<AttachDetail> attachDetail;

    public PrtAttach(List<AttachDetail> attachDetail) {
        this.attachDetail = attachDetail;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
