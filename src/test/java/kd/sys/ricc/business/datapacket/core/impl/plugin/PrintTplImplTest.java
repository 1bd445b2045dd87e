/*
 * Tests the PrintTplImpl plug-in on bos_manageprinttpl. It covers exporting selected or filtered
 * templates, importing them into the target world, refusing old templates and users without
 * permission, and failing on a zip that holds no template. Each run goes through Packets.run, and
 * PARAMS is left open for the selection or filter keys.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.Packets.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class PrintTplImplTest {
    private static final String PARAMS = "{'params': {'entitynumber': 'bos_manageprinttpl', 'entityname': '打印模板', 'bizappid': 'bos'";

    private static SdpOutputParams importZip(String zip) throws Exception {
        return run("target", "import", "PrintTplImpl", "{'guide': 'bos_manageprinttpl', 'fileUrl': '" + zip + "'}");
    }

    @Test
    void exportsTheSelectedTemplatesAndImportsThemIntoAnotherWorld() throws Exception {
        // The selected ids pick the rows to export; id 1 is template T01.
        SdpOutputParams out = run("source", "export", "PrintTplImpl", PARAMS + "}, 'selected': [1]}");
        assertTrue(out.isSuccess(), out.getError().toString());
        assertTrue(out.getSelectedInfo().contains("1\t\tT01\t\t报销单模板"));

        SdpOutputParams in = importZip(out.getExportFilePath());
        assertTrue(in.isSuccess(), in.getError().toString());
        assertEquals(Map.of("successCount", 1, "failedCount", 0), in.getParam());
        // The exported template content, "<page/>", is found in the target's bos_printtpl row.
        assertEquals("<page/>", Store.get().loadRef("bos_printtpl", 11).getString("content"));
    }

    @Test
    void exportsAllThatTheFilterKeepsWhenNothingIsSelected() throws Exception {
        // With no selection, the export takes every row the filter keeps, here only T01, written
        // as one entry named after its number.
        String filter = new QFilter("type", "=", "B").toSerializedString().replace('"', '\'');
        SdpOutputParams out = run("source", "export", "PrintTplImpl", PARAMS + ", 'filters': \"" + filter + "\"}}");
        assertTrue(out.isSuccess(), out.getError().toString());
        assertEquals(List.of("T01.json"), Packets.entries(out.getExportFilePath()));
    }

    @Test
    void refusesOldTemplatesAndUsersWithoutThePermission() throws Exception {
        // Adding row 2, an old template, fails the whole export, not just that row.
        SdpOutputParams old = run("source", "export", "PrintTplImpl", PARAMS + "}, 'selected': [1, 2]}");
        assertFalse(old.isSuccess());
        assertEquals("勾选数据存在旧模板，旧模板不支持导出。", old.getError().toString());

        // The same request in the target world is refused for lack of permission on the print
        // template entity.
        SdpOutputParams refused = run("target", "export", "PrintTplImpl", PARAMS + "}, 'selected': [1]}");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getError().toString().contains("没有“打印模板”的操作权限"));
    }

    @Test
    void importOfAZipWithoutTemplatesFails() throws Exception {
        SdpOutputParams in = importZip(Packets.zip("readme.txt", "hello"));
        assertFalse(in.isSuccess());
        assertEquals("打印模板解析失败！readme.txt 不是打印模板文件。", in.getError().toString());
        // The non-template entry is neither a success nor a failure, so both counts stay 0.
        assertEquals(Map.of("successCount", 0, "failedCount", 0), in.getParam());
    }
}
