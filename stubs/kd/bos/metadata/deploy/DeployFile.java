// Stand-in for the platform's deploy file: the scheme text of one process, named by the process key.
package kd.bos.metadata.deploy;

public class DeployFile {
    private final String name;
    private final String content;

    public DeployFile(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
