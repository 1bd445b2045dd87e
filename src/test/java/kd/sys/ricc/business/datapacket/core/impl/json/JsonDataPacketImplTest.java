/*
 * Runs the JSON packet plug-ins for suppliers and bid templates between a source world and a
 * target world, then checks what lands in the packet zip and in the target store. Each test loads
 * a world before the call it exercises, because the plug-ins read and write that world's store.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import static kd.sys.ricc.PacketTests.export;
import static kd.sys.ricc.PacketTests.exportLoaded;
import static kd.sys.ricc.PacketTests.importInto;
import static kd.sys.ricc.PacketTests.importPacket;
import static kd.sys.ricc.PacketTests.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;
import kd.bos.world.World;
import kd.sys.ricc.PacketTests;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.example.PacketExample;

class JsonDataPacketImplTest {

    /**
     * The two selected ids come back as packet keys in selection order. A reference is stored as
     * its id in data and, under bd, as entity, key field, id and number, here group 11 with number
     * G01; entry rows travel inside data.
     */
    @Test
    void exportWritesSelectedRowsWithReferencesEntriesAndListing() throws Exception {
        SdpOutputParams out = export("json-source", "SupplierImpl", "bd_supplier", 101L, 102L);
        assertTrue(out.isSuccess(), out.getError().toString());
        JSONObject records = packet(out.getExportFilePath());
        assertEquals(List.of("101", "102"), List.copyOf(records.keySet()));
        JSONObject first = records.getJSONObject("101");
        JSONObject data = first.getJSONObject("data");
        assertEquals(11, data.getIntValue("group_id"));
        assertEquals(List.of("bd_suppliergroup", "number", "11", "G01"), first.getJSONObject("bd").getJSONArray("group"));
        assertEquals("6222001", data.getJSONArray("entry_bank").getJSONObject(0).getString("bankaccount"));
        // SupplierImpl clears the reference to the supplier itself and keeps the one to another supplier
        assertTrue(data.containsKey("deliversupplierid_id"));
        // The key is present with a null value, so clearing writes null instead of dropping the
        // field.
        assertNull(data.get("deliversupplierid_id"));
        assertEquals(102, data.getIntValue("invoicesupplierid_id"));
        // The listing numbers rows from 1 and separates index, number and name with two tabs,
        // matching the CommonConstant title.
        assertTrue(out.getSelectedInfo().contains("1\t\tS001\t\t华东"));
        assertTrue(out.getSelectedInfo().contains("2\t\tS002\t\t华南"));
    }

    /**
     * With no selected ids, the rows come from the serialized filter on number like S%, which
     * matches both suppliers.
     */
    @Test
    void exportWithoutSelectionTakesEveryRowMatchingTheFilters() throws Exception {
        World.loadResource("worlds/json-source.json");
        JSONObject request = new JSONObject();
        JSONObject params = new JSONObject();
        params.put("entitynumber", "bd_supplier");
        params.put("bizappid", "app1");
        params.put("filters", new QFilter("number", "like", "S%").toSerializedString());
        request.put("params", params);
        SdpOutputParams out = PacketExample.run("export", PacketTests.PLUGIN + "SupplierImpl", PacketExample.input(request));
        assertEquals(List.of("101", "102"), List.copyOf(packet(out.getExportFilePath()).keySet()));
    }

    /**
     * An empty permission list stops the export before any file is written, and the error names
     * the entity. On import, a permission list holding only the single entry given here still
     * fails, and nothing is written to the target.
     */
    @Test
    void exportAndImportAreRefusedWithoutPermission() throws Exception {
        World.loadResource("worlds/json-source.json");
        World.user().put("perms", List.of());
        SdpOutputParams out = exportLoaded("SupplierImpl", "bd_supplier", 101L);
        assertFalse(out.isSuccess());
        assertNull(out.getExportFilePath());
        assertTrue(out.getError().toString().contains("bd_supplier"));

        String file = export("json-source", "SupplierImpl", "bd_supplier", 101L).getExportFilePath();
        World.loadResource("worlds/json-target.json");
        World.user().put("perms", List.of("app1/bd_supplier/47150e89000000ac"));
        SdpOutputParams in = importInto("SupplierImpl", "bd_supplier", file);
        assertFalse(in.isSuccess());
        assertTrue(Store.get().getWrites().isEmpty());
    }

    /**
     * Ids 101 and 102 are kept. Group 11 in the source resolves by number to the target's group
     * 21, and the invoice supplier resolves by number S002 to 102. The target's row 201 is gone
     * after import, and row 102 carries the source name.
     */
    @Test
    void importKeepsIdsResolvesReferencesByNumberAndReplacesTheRowWithTheSameNumber() throws Exception {
        String file = export("json-source", "SupplierImpl", "bd_supplier", 101L, 102L).getExportFilePath();
        SdpOutputParams out = importPacket("json-target", "SupplierImpl", "bd_supplier", file);
        assertTrue(out.isSuccess(), out.getError().toString());
        // The plug-in reports its counts in the result map: both records saved, none failed.
        assertEquals(2, out.getParam().get("successCount"));
        assertEquals(0, out.getParam().get("failedCount"));
        DynamicObject first = Store.get().loadRef("bd_supplier", 101L);
        assertEquals(21L, first.getLong("group_id"));
        assertEquals("S002", first.getString("invoicesupplierid.number"));
        assertEquals(102L, first.getLong("invoicesupplierid_id"));
        assertNull(Store.get().loadRef("bd_supplier", 201L));
        assertEquals("华南", Store.get().loadRef("bd_supplier", 102L).getString("name"));
    }

    /**
     * The target template is overwritten with the packet's remark and name.
     */
    @Test
    void bidTemplateImportReplacesTheWholeRow() throws Exception {
        String file = export("json-source", "BidTemplateImpl", "bid_template", 1L).getExportFilePath();
        SdpOutputParams out = importPacket("json-target", "BidTemplateImpl", "bid_template", file);
        assertTrue(out.isSuccess(), out.getError().toString());
        DynamicObject template = Store.get().loadRef("bid_template", 1L);
        assertEquals("新", template.getString("remark"));
        assertEquals("模板", template.getString("name"));
        // SAVE writes the packet's row as a whole: a field the packet does not carry is not kept
        assertNull(template.get("owner"));
    }
}
