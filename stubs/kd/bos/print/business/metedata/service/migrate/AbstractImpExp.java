// Stand-in for the print service's import/export base: an import reads a zip and answers "success"
// (saved count), "count" (templates found) and "message" (the reasons, a list of texts).
package kd.bos.print.business.metedata.service.migrate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class AbstractImpExp<S, M> {
    public abstract Map<String, Object> doImport(InputStream inputStream) throws IOException;
}
