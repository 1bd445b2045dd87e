/*
 * Tests the IscImpl packet plug-in end to end: export isc_flow rows in the source world, then
 * import the resulting zip into the target world. The tests check success flags, counts and the
 * report text. Every call goes through Packets.run, which also keeps the last input in Packets.in,
 * so progress must be read before the next run replaces it.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.Packets.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class IscImplTest {
    /**
     * The braces are left open so each test can append more keys, such as filters, before closing
     * them with "}}".
     */
    private static final String PARAMS = "{'params': {'entitynumber': 'isc_flow', 'entityname': '集成方案'";

    private static SdpOutputParams importZip(String zip) throws Exception {
        return run("target", "import", "IscImpl", "{'guide': 'isc_flow', 'fileUrl': '" + zip + "'}");
    }

    @Test
    void exportsAllRowsAndImportsThemWithTheirDependencies() throws Exception {
        SdpOutputParams out = run("source", "export", "IscImpl", PARAMS + "}}");
        assertTrue(out.isSuccess(), out.getError().toString());
        assertTrue(out.getSelectedInfo().contains("2\t\tF02\t\t订单同步"));
        // Packets.in still holds the export's input here; the importZip call below replaces it.
        assertEquals(2, Packets.in.getAddPacketProgress().getCompleteCount());

        SdpOutputParams in = importZip(out.getExportFilePath());
        assertTrue(in.isSuccess(), in.getError().toString());
        // Two rows were exported, and both count as successes even though one was ignored as a
        // duplicate, so failedCount stays 0.
        assertEquals(Map.of("successCount", 2, "failedCount", 0), in.getParam());
        String report = in.getError().toString();
        // The report has separate sections for ignored and imported rows: F01's number already
        // exists in the target, and the link L02 is new.
        assertTrue(report.contains("2、忽略1条\t忽略的原因均为：目标环境已有相同编码的数据"), report);
        assertTrue(report.contains("3、成功1条\n\"连接\"编码为（L02）的数据导入成功。"), report);
        // F01 refers to the target's own L01
        assertEquals(131L, Store.get().loadRef("isc_flow", 41).get("link_id"));
    }

    @Test
    void exportWithNothingToExportFails() throws Exception {
        // The filter matches no number, so the export has nothing to write. Its double quotes
        // become single quotes so that it fits inside the double-quoted filters value of the
        // single-quoted request.
        String filter = new QFilter("number", "=", "none").toSerializedString().replace('"', '\'');
        SdpOutputParams out = run("source", "export", "IscImpl", PARAMS + ", 'filters': \"" + filter + "\"}}");
        assertFalse(out.isSuccess());
        assertEquals("暂无可导出数据。\n", out.getError().toString());
    }

    @Test
    void importReportsEmptyEntriesFailedResourcesAndMissingFiles() throws Exception {
        String failing = "[{'entity': 'isc_none', 'name': '未知方案', 'isref': false, 'row': {'id': 9, 'number': 'N9'}}]";
        // The empty 0.json is only reported and not counted, while the row of the unknown entity
        // isc_none in 1.json is the one failure.
        SdpOutputParams in = importZip(Packets.zip("0.json", "", "1.json", failing));
        assertFalse(in.isSuccess());
        assertEquals(Map.of("successCount", 0, "failedCount", 1), in.getParam());
        String report = in.getError().toString();
        assertTrue(report.contains(": 0.json 文件内容为空。"), report);
        assertTrue(report.contains("\"未知方案\"编码为N9的数据导入失败, 目标环境没有实体isc_none。"), report);

        // A path that has no file fails with a message that names the path, and no counts are
        // checked.
        SdpOutputParams missing = importZip("missing/isc.zip");
        assertFalse(missing.isSuccess());
        assertEquals("根据地址missing/isc.zip没有获取到有效的文件。", missing.getError().toString());
    }
}
