// Stand-in for one scheme to import into the workflow engine.
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

public class ImportSchemeParameter {
    private String filename;
    private String name;
    private String number;
    private String schemeContent;
    private ImportType importType;
    private ProcessDiffResult diffResult;
    private Boolean coverSummaryCfg;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public ProcessDiffResult getDiffResult() {
        return diffResult;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    public Boolean getCoverSummaryCfg() {
        return coverSummaryCfg;
    }

    public void setCoverSummaryCfg(Boolean coverSummaryCfg) {
        this.coverSummaryCfg = coverSummaryCfg;
    }
}
