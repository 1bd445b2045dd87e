// Stand-in for the print service's template import/export. The templates are rows of the entity that
// bos_manageprinttpl.printtplid refers to. An export writes them into one zip ("<number>.json" per
// template, the row as JSON) kept in the temporary folder as the attachment of a print task; an import
// saves the rows of such a zip (a template with the same number is replaced).
package kd.bos.print.business.metedata.service.migrate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.world.Store;
import kd.bos.world.World;

public class PrintTplImpExp extends AbstractImpExp<PrintTplService, PrintTplMetaXml> {

    /** Writes the templates into the zip of a new print task and returns the task's download URL. */
    public String doExport(List<String> tplIds, int batch) throws IOException {
        String entity = templateEntity();
        Path zip = Files.createTempFile("prttask", ".zip");
        int n = 0;
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            for (String id : tplIds) {
                DynamicObject tpl = Store.get().loadRef(entity, id);
                if (tpl != null) {
                    out.putNextEntry(new ZipEntry(tpl.getString("number") + ".json"));
                    out.write(Store.toJson(tpl).toJSONString().getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                    n++;
                }
            }
        }
        String taskId = zip.getFileName().toString().replace(".zip", "");
        World.record("print export task " + taskId + ": " + n + " templates");
        return "/print/download?taskId=" + taskId;
    }

    @Override
    public Map<String, Object> doImport(InputStream inputStream) throws IOException {
        String entity = templateEntity();
        int count = 0;
        int success = 0;
        List<String> messages = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(inputStream);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            JSONObject json;
            try {
                json = JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json == null || json.getString("number") == null) {
                messages.add(entry.getName() + " 不是打印模板文件。");
                continue;
            }
            count++;
            try {
                DynamicObject tpl = Store.fromJson(Store.get().type(entity), json);
                Store.get().load(entity, new QFilter("number", "=", json.getString("number")).toArray())
                        .forEach(same -> tpl.set("id", same.getPkValue()));
                Store.get().save(tpl);
                success++;
            } catch (RuntimeException e) {
                messages.add(json.getString("number") + "：" + e.getMessage());
            }
        }
        if (count == 0 && messages.isEmpty()) {
            messages.add("压缩包中没有打印模板。");
        }
        World.record("print import: " + success + " of " + count + " templates saved");
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("count", count);
        result.put("message", messages);
        return result;
    }

    private static String templateEntity() {
        return ((BasedataProp) Store.get().type("bos_manageprinttpl").getProperty("printtplid")).getBaseEntityId();
    }
}
