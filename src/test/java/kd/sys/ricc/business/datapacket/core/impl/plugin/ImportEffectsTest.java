/*
 * Moves records from the effects-source world to the effects-target world with plug-ins whose
 * import touches caches, sub-entities or permissions. Each test checks both the stored rows and
 * the side effects the world records as text lines. transfer exports every row and imports the
 * packet, asserting that both steps succeed, and effect searches the recorded lines by substring.
 * Several tests instead load the target world and change its user or data between export and
 * import to force a refusal.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.PacketTests.export;
import static kd.sys.ricc.PacketTests.exportLoaded;
import static kd.sys.ricc.PacketTests.importInto;
import static kd.sys.ricc.PacketTests.importPacket;
import static kd.sys.ricc.PacketTests.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.world.Store;
import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * JSON packet plug-ins whose import (or export) has effects on the platform or carries sub-entities.
 */
class ImportEffectsTest {

    /** Exports every row of the entity from the source world and imports the packet into the target world. */
    private static SdpOutputParams transfer(String plugin, String entity) throws Exception {
        // No ids are passed, so the export takes every row of the entity.
        SdpOutputParams out = export("effects-source", plugin, entity);
        assertTrue(out.isSuccess(), out.getError().toString());
        SdpOutputParams in = importPacket("effects-target", plugin, entity, out.getExportFilePath());
        assertTrue(in.isSuccess(), in.getError().toString());
        return in;
    }

    private static boolean effect(String text) {
        return World.effects().stream().anyMatch(e -> e.contains(text));
    }

    /**
     * Subscriptions are cached per group key: group bd holds its two events in order, and login is
     * cached under defaultGroup.
     */
    @Test
    void eventSubscriptionsAreCachedByGroup() throws Exception {
        transfer("EventSubscriptionImpl", "evt_subscription");
        assertTrue(effect("cache workflow set acct.evt.cacheEvent.bd = [bd.audit, bd.save]"));
        assertTrue(effect("cache workflow set acct.evt.cacheEvent.defaultGroup = [login]"));
    }

    /**
     * Each template is cached under one key per scene of its entity and under its number, and
     * every put carries the same number, plug-in and content.
     */
    @Test
    void messageTemplateIsCachedUnderEverySceneAndItsNumber() throws Exception {
        transfer("MsgTplImpl", "msg_template");
        // the keys of the template as the target stored it go
        assertEquals(List.of("template cache delete msgtpl_notice_sms_submit_bd_material", "template cache delete msgtpl_TPL1"),
                World.effects().subList(0, 2));
        for (String key : List.of("msgtpl_notice_email_save_bd_material", "msgtpl_notice_email_audit_bd_material", "msgtpl_TPL1")) {
            String put = World.effects().stream().filter(e -> e.startsWith("template cache put " + key + " = ")).findFirst().orElseThrow();
            // The JSON starts after the " = " separator, hence the offset of 3; tplContent is
            // itself a JSON string and is parsed again.
            JSONObject json = JSONObject.parseObject(put.substring(put.indexOf(" = ") + 3));
            assertEquals("TPL1", json.getString("tplNumber"));
            assertEquals("p.Plugin", json.getString("bizPlugin"));
            assertEquals("你好", JSONObject.parseObject(json.getString("tplContent")).getString("commonlang"));
        }
    }

    /**
     * Exporting only the two preset role ids fails with the preset-role message; a mixed selection
     * drops the preset id and keeps the other two in selection order.
     */
    @Test
    void presetBusinessRolesAreNotTransferred() throws Exception {
        SdpOutputParams presetOnly = export("effects-source", "PermBizRoleImpl", "perm_bizrole", 1407809474541912064L, 1407814994422136832L);
        assertFalse(presetOnly.isSuccess());
        assertTrue(presetOnly.getError().toString().contains("预置的业务角色无需进行传输"));
        SdpOutputParams mixed = exportLoaded("PermBizRoleImpl", "perm_bizrole", 1407809474541912064L, 5L, 1523346712093458432L);
        assertEquals(List.of("5", "1523346712093458432"), List.copyOf(packet(mixed.getExportFilePath()).keySet()));

        World.loadResource("worlds/effects-target.json");
        // A non-admin import is refused and nothing is written; as admin, both roles are saved
        // with their ids kept and the permission cache is cleared.
        World.user().put("admin", false);
        SdpOutputParams nonAdmin = importInto("PermBizRoleImpl", "perm_bizrole", mixed.getExportFilePath());
        assertFalse(nonAdmin.isSuccess());
        assertTrue(Store.get().getWrites().isEmpty());

        World.user().put("admin", true);
        assertTrue(importInto("PermBizRoleImpl", "perm_bizrole", mixed.getExportFilePath()).isSuccess());
        assertNotNull(Store.get().loadRef("perm_bizrole", 5L));
        assertEquals(1523346712093458432L, Store.get().loadRef("perm_bizrole", 1523346712093458432L).get("id"));
        assertTrue(effect("permission cache cleared"));
    }

    /**
     * Removing one permission from the user makes the import fail; importPacket reloads the target
     * world, and the import then succeeds.
     */
    @Test
    void codeRuleImportSavesSubEntitiesAndUpdatesTheStepOfItsSortItems() throws Exception {
        String file = export("effects-source", "CodeRuleImpl", "bos_coderule").getExportFilePath();
        World.loadResource("worlds/effects-target.json");
        World.user().getJSONArray("perms").remove("18XR3MJ0W0ET/bos_coderule/47156aff000000ac");
        assertFalse(importInto("CodeRuleImpl", "bos_coderule", file).isSuccess());

        SdpOutputParams out = importPacket("effects-target", "CodeRuleImpl", "bos_coderule", file);
        assertTrue(out.isSuccess(), out.getError().toString());
        // Sub-entity row 31 is saved, row 32 is absent after import, and value row 41 is saved.
        assertNotNull(Store.get().loadRef("bos_coderuleappcondpro", 31L));
        assertNull(Store.get().loadRef("bos_coderuleappcondpro", 32L));
        assertNotNull(Store.get().loadRef("bos_crappcondprovalue", 41L));
        // The only recorded effects are two step updates, one for each sort item of rule 1, each
        // set to 2.
        assertEquals(List.of("code rule step 1 A = 2", "code rule step 1 B = 2"), World.effects());
    }

    /**
     * The export carries the parameter and bill type entries and, under subData, only link 81 of
     * bd_busitemrelparam. After import, link 83 is gone, link 81 holds the source value and bill
     * link 91 exists.
     */
    @Test
    void businessItemCarriesItsOwnLinksAndReplacesTheOldOnes() throws Exception {
        SdpOutputParams out = export("effects-source", "BusinessItemImpl", "er_businessitem");
        JSONObject item = packet(out.getExportFilePath()).getJSONObject("1");
        JSONObject data = item.getJSONObject("data");
        assertEquals(61, data.getJSONArray("paramentry").getJSONObject(0).getIntValue("paramnumber_id"));
        assertEquals(1, data.getJSONArray("billtypeentry").size());
        assertEquals(71, data.getJSONArray("billtypeentry").getJSONObject(0).getIntValue("billtype_id"));
        assertEquals(List.of("81"), List.copyOf(item.getJSONObject("subData").getJSONObject("bd_busitemrelparam").keySet()));

        transfer("BusinessItemImpl", "er_businessitem");
        assertNull(Store.get().loadRef("bd_busitemrelparam", 83L));
        assertEquals("x", Store.get().loadRef("bd_busitemrelparam", 81L).getString("value"));
        assertNotNull(Store.get().loadRef("bd_businessitembill", 91L));
    }

    /**
     * Both employee rows, 51 and 52, are present with their names after import.
     */
    @Test
    void specialEmployeesAreAddedToTheExistingOnes() throws Exception {
        transfer("ErIncludeEmployeeImpl", "er_tripstandard");
        assertEquals("张三", Store.get().loadRef("er_include_employee", 51L).getString("employee"));
        assertEquals("李四", Store.get().loadRef("er_include_employee", 52L).getString("employee"));
    }

    /**
     * The packet carries field config 2 and strategy 4 under subData. Import creates a base data
     * view bound to control view 10, points strategy 4 at it and records a cache entry for the
     * control plug-in of bd_material.
     */
    @Test
    void controlStrategyImportCreatesTheViewRelationAndRefreshesTheCache() throws Exception {
        SdpOutputParams out = export("effects-source", "BdCtrlImpl", "bd_bddefctrlstrtgy");
        JSONObject subData = packet(out.getExportFilePath()).getJSONObject("1").getJSONObject("subData");
        assertTrue(subData.getJSONObject("bd_ctrlstgyfieldcfg").containsKey("2"));
        assertTrue(subData.getJSONObject("bd_bdctrlstrtgy").containsKey("4"));

        transfer("BdCtrlImpl", "bd_bddefctrlstrtgy");
        // Loading with a null filter and taking the first row works only because the import has
        // created a view.
        DynamicObject view = Store.get().load("bd_basedataview", null).get(0);
        assertEquals(10L, view.getLong("ctrlview_id"));
        assertEquals(view.getString("id"), Store.get().loadRef("bd_bdctrlstrtgy", 4L).getString("basedataview_id"));
        assertNotNull(Store.get().loadRef("bd_ctrlstgyfieldcfg", 2L));
        assertTrue(effect("base data control cache basedatactrlplugin bd_material = p.CtrlPlugin"));
    }

    @Test
    void controlStrategyImportStopsForAnOrganizationOutsideTheViewAndForNonAdmins() throws Exception {
        String file = export("effects-source", "BdCtrlImpl", "bd_bddefctrlstrtgy").getExportFilePath();
        World.loadResource("worlds/effects-target.json");
        // With organization structure 1 frozen in the target, the import fails with a missing ORG1
        // message, and nothing is saved: there is no view and no strategy 1.
        DynamicObject structure = Store.get().loadRef("bos_org_structure", 1L);
        structure.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[]{structure});
        SdpOutputParams out = importInto("BdCtrlImpl", "bd_bddefctrlstrtgy", file);
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().contains("不存在编码为“ORG1”的组织"));
        assertTrue(Store.get().load("bd_basedataview", null).isEmpty());
        assertNull(Store.get().loadRef("bd_bddefctrlstrtgy", 1L));

        // The world is not reloaded, so for a non-admin the admin-only message is expected even
        // though the structure is still frozen.
        World.user().put("admin", false);
        assertTrue(importInto("BdCtrlImpl", "bd_bddefctrlstrtgy", file).getError().toString().contains("管理员才可以设置管控策略"));
    }
}
