/*
 * Tests WFProcessImpl, which exports workflow definitions as .scheme entries of a zip and imports
 * them into the target world. The scheme helper builds a minimal scheme: one definition, its
 * design resource and an optional mobile bill summary. importRefusesInvalidPackets runs one case
 * per way a packet can be refused and checks that no store write happened. Runs go through
 * Packets.run, whose saved input gives the export progress counts.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.business.datapacket.core.impl.plugin.Packets.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.world.Store;
import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class WFProcessImplTest {
    /**
     * This closes params but not the request, so each test appends its selection and the final
     * brace.
     */
    private static final String PARAMS = "{'params': {'entitynumber': 'wf_processdefinition', 'entityname': '流程管理'}";

    private static SdpOutputParams importZip(String zip) throws Exception {
        return run("target", "import", "WFProcessImpl", "{'guide': 'wf_processdefinition', 'fileUrl': '" + zip + "'}");
    }

    /**
     * The definition's resourceid 69 points at the single wf_resource row. A null summaryBill
     * leaves the summary array empty, and changing the resource id to 70 leaves the definition
     * without its design resource.
     */
    private static String scheme(String key, String bill, String type, String summaryBill) {
        return "{'wf_processdefinition': [{'id': 59, 'key': '" + key + "', 'entrabill': '" + bill + "', 'type': '" + type
                + "', 'resourceid': 69}], 'wf_resource': [{'id': 69, 'data': 'start'}], 'wf_mbillsummary_cfg': ["
                + (summaryBill == null ? "" : "{'id': 89, 'number': 'MS01', 'billtype_id': '" + summaryBill + "'}") + "]}";
    }

    @Test
    void exportsTheSelectedProcessAndImportsItIntoAnotherWorld() throws Exception {
        SdpOutputParams out = run("source", "export", "WFProcessImpl", PARAMS + ", 'selected': [51]}");
        assertTrue(out.isSuccess(), out.getError().toString());
        // The zip holds one entry, named after the process key with a .scheme suffix.
        assertEquals(List.of("P01.scheme"), Packets.entries(out.getExportFilePath()));
        assertEquals(1, Packets.in.getAddPacketProgress().getCompleteCount());
        assertEquals(1, Packets.in.getAddPacketProgress().getTotalCount());

        SdpOutputParams in = importZip(out.getExportFilePath());
        assertTrue(in.isSuccess(), in.getError().toString());
        assertEquals(Map.of("successCount", 1, "failedCount", 0), in.getParam());
        // The process is stored under its source id 51, and nothing is stored under 151.
        assertNull(Store.get().loadRef("wf_processdefinition", 151));
        assertEquals("P01", Store.get().loadRef("wf_processdefinition", 51).getString("key"));
        // the summary of the same bill is covered
        assertEquals(List.of(81L), Store.get().rows("wf_mbillsummary_cfg").stream().map(r -> r.getPkValue()).toList());
        assertTrue(World.effects().contains("workflow import P01 from P01.scheme, nodes added [audit], removed []"));
    }

    @Test
    void exportFailsWithTheIdsAndKeysOfProcessesThatCannotBeExported() throws Exception {
        // Process 52 cannot be exported, so the whole export fails, and the message lists both its
        // id and its key.
        SdpOutputParams out = run("source", "export", "WFProcessImpl", PARAMS + ", 'selected': [51, 52]}");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().endsWith("异常数据id：[52], 对应流程管理编码：[P02]"), out.getError().toString());
        assertNull(out.getExportFilePath());
    }

    @Test
    void importRefusesInvalidPackets() throws Exception {
        // In each case the first element is the expected message fragment and the rest are name
        // and content pairs for the zip; the first case therefore builds an empty archive.
        String[][] cases = {
            {"压缩中不包含有效的方案文件"},
            {"文件中含有不合法的文件：a.txt", "a.txt", "x"},
            {"a.scheme 文件内容为空！", "a.scheme", ""},
            {"中存在重复的流程编码“P09”", "a.scheme", scheme("P09", "er_bill", "AuditFlow", null), "b.scheme", scheme("P09", "er_bill", "AuditFlow", null)},
            {"已存在流程编码为 P01 的其他单据流程", "a.scheme", scheme("P01", "other_bill", "AuditFlow", null)},
            {"流程类型不一致", "a.scheme", scheme("P01", "er_bill", "BizFlow", null)},
            {"流程【P09】中的移动单据摘要设置【MS01】已经存在，但对应的单据实体不相同", "a.scheme", scheme("P09", "other_bill", "AuditFlow", "other_bill")},
            {"a.scheme：方案中没有流程的设计资源。", "a.scheme", scheme("P09", "er_bill", "AuditFlow", null).replace("'id': 69", "'id': 70")},
        };
        for (String[] c : cases) {
            // subList(1, length) drops the message so that only the entry pairs reach Packets.zip.
            SdpOutputParams in = importZip(Packets.zip(List.of(c).subList(1, c.length).toArray(new String[0])));
            assertFalse(in.isSuccess(), c[0]);
            assertTrue(in.getError().toString().contains(c[0]), in.getError().toString());
            // No refused packet leaves any write in the store.
            assertTrue(Store.get().getWrites().isEmpty(), c[0]);
        }
    }
}
