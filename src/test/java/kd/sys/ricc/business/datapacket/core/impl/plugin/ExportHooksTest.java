/*
 * Exports one entity per test from the source world with a specific plug-in, then checks the
 * fields that plug-in's export hook sets, clears or adds in the packet's data. The helpers fail
 * early on an unsuccessful export and pick out the data object of one record by id.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.PacketTests.export;
import static kd.sys.ricc.PacketTests.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * The export hooks of the JSON packet plug-ins, as they show in the packet.
 */
class ExportHooksTest {

    private static JSONObject exported(String plugin, String entity, Object... ids) throws Exception {
        SdpOutputParams out = export("json-source", plugin, entity, ids);
        assertTrue(out.isSuccess(), out.getError().toString());
        return packet(out.getExportFilePath());
    }

    private static JSONObject data(JSONObject records, String id) {
        return records.getJSONObject(id).getJSONObject("data");
    }

    /**
     * The invoice and delivery customer references come out null, while payment customer 2 is
     * kept.
     */
    @Test
    void customerSelfReferencesAreCleared() throws Exception {
        JSONObject customer = data(exported("CustomerImpl", "bd_customer", 1L), "1");
        assertNull(customer.get("invoicecustomerid_id"));
        assertNull(customer.get("delivercustomerid_id"));
        assertEquals(2, customer.getIntValue("paymentcustomerid_id"));
    }

    /**
     * Both exports pass no ids, so every row is taken, and record 1 must carry adjusttype "1" and
     * orgdesc with the text "orgdesc".
     */
    @Test
    void adjustTypeAndOrgDescAreForced() throws Exception {
        assertEquals("1", data(exported("AdjustExchangeImpl", "gl_adjustexchange"), "1").getString("adjusttype"));
        assertEquals("orgdesc", data(exported("CustomDataSourceImpl", "bos_customdatasource"), "1").getString("orgdesc"));
    }

    /**
     * Record 1 gets cloud 7, and its bd entry holds the number FI at index 3, after entity, key
     * field and id; record 2 gets no cloud.
     */
    @Test
    void checkItemTakesTheCloudOfItsApp() throws Exception {
        JSONObject records = exported("FcmCheckItemImpl", "fcm_checkitem");
        assertEquals(7, data(records, "1").getIntValue("bizcloud_id"));
        assertEquals("FI", records.getJSONObject("1").getJSONObject("bd").getJSONArray("bizcloud").getString(3));
        assertNull(data(records, "2").get("bizcloud_id"));
    }

    /**
     * The related-book display entry inside the first b_entry row carries base data id 5.
     */
    @Test
    void accountBookShowsItsRelatedBooks() throws Exception {
        JSONArray entry = data(exported("GLAccountBookImpl", "gl_accountbook"), "1").getJSONArray("b_entry");
        assertEquals(5, entry.getJSONObject(0).getJSONArray("b_relatebookshow").getJSONObject(0).getIntValue("fbasedataid_id"));
    }

    /**
     * Each config row gets a configdescriptionshow text, and the values of both rows are checked.
     */
    @Test
    void eventConfigDescriptionIsShownAsText() throws Exception {
        JSONArray config = data(exported("EventDefineImpl", "evt_event"), "1").getJSONArray("config");
        assertEquals("描述", config.getJSONObject(0).getString("configdescriptionshow"));
        assertEquals("已有", config.getJSONObject(1).getString("configdescriptionshow"));
    }

    /**
     * Entry rows get text copies of the receiving type and of the payer type, the payer type given
     * as an entity number.
     */
    @Test
    void receiptRuleEntriesGetTextCopies() throws Exception {
        JSONObject row = data(exported("CasRecpayRuleImpl", "cas_recpayrule"), "1").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("销售收款", row.getString("e_receivingtypestr"));
        assertEquals("bd_customer", row.getString("e_payertypestr"));
    }
}
