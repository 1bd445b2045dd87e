/*
 * Tests SysParameterImpl, which exports selected system parameters as one JSON array file and
 * merges such a file into the stored parameters. export loads the source world and passes the
 * selection as custparam. importFile sends a plain JSON path under the bos_parameterconsole guide.
 * importEntries writes a file of ENTRY copies, each with its own overrides, so every refusal case
 * differs from a valid entry in one field. Import tests load the target world first, and results
 * are checked through the counts, the report text and queries on the stored tables.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.example.PacketExample;

class SysParameterImplTest {
    private static final String PLUGIN = SysParameterImpl.class.getName();
    /**
     * Keyed by selected row: P1 is an application parameter limited to two fields, 1 the public
     * parameter with a hidden panel, 2 the custom parameter view, and 3 the base parameter with
     * sys_id P3. The sysShowFields values are themselves JSON strings.
     */
    private static final String SELECTION = "{'P1': {'appid': 'app1', 'paramobj': 'app1_param', 'org': '', 'fields': 'f_rate,f_cur'},"
            + "'1': {'appid': '', 'paramobj': 'pub_param', 'org': '', 'sysShowFields': '{\"hidePanel\":[\"hp\"]}'},"
            + "'2': {'appid': '', 'paramobj': 'bos_customparam_view'},"
            + "'3': {'appid': 'app1', 'paramobj': 'bos_base_parameter', 'sys_id': 'P3', 'org': '', 'sysShowFields': '{\"showPanel\":[\"sp\"]}'}}";
    /** A valid application parameter entry of a packet; each refusal changes one thing. */
    private static final String ENTRY = "{'appid': 'app1', 'paramobj': 'app1_param', 'orgnumber': 'O1', 'viewtypeid': '15', 'data': '{\"rate\":\"3\"}'}";

    /**
     * The source world is loaded on each call, so export reads source data even in a test that
     * later switches worlds.
     */
    private static SdpOutputParams export(String custparam) throws Exception {
        World.loadResource("worlds/sysparam-source.json");
        JSONObject request = new JSONObject();
        request.put("params", JSON.parseObject("{'custparam': " + custparam + "}"));
        return PacketExample.run("export", PLUGIN, PacketExample.input(request));
    }

    private static SdpOutputParams importFile(String file) throws Exception {
        JSONObject request = JSON.parseObject("{'guide': 'bos_parameterconsole'}");
        // The path is added after parsing so it is not read as JSON text, where backslashes would
        // be escapes.
        request.put("fileUrl", file);
        return PacketExample.run("import", PLUGIN, PacketExample.input(request));
    }

    private static SdpOutputParams importEntries(String... changes) throws Exception {
        JSONArray entries = new JSONArray();
        for (String change : changes) {
            JSONObject entry = JSON.parseObject(ENTRY);
            // putAll replaces only top-level keys, so "{'appid': 'app5'}" keeps every other ENTRY
            // field, and "{}" leaves ENTRY unchanged.
            entry.putAll(JSON.parseObject(change));
            entries.add(entry);
        }
        Path file = Files.createTempFile("sysparam", ".json");
        // The file is written as UTF-8 and is not zipped, because import takes a plain JSON path.
        Files.writeString(file, entries.toJSONString());
        return importFile(file.toString());
    }

    @Test
    void exportWritesOneEntryPerStoredRow() throws Exception {
        SdpOutputParams out = export(SELECTION);
        assertTrue(out.isSuccess(), out.getError().toString());
        JSONArray entries = JSON.parseArray(Files.readString(Path.of(out.getExportFilePath())));
        // Four selection keys give five entries because P1 has stored rows for two organisations,
        // O1 and O2, in entries 0 and 1.
        assertEquals(5, entries.size());
        // application rows, public, system custom, form type: in this order
        JSONObject app = entries.getJSONObject(0);
        // data is a JSON string and is compared after parsing, so key order does not matter; the
        // currency field is exported as cur_id.
        assertEquals(JSON.parseObject("{'rate': '1', 'cur_id': 5}"), JSON.parseObject(app.getString("data")));
        assertEquals("AB1", app.getString("acctbooknumber"));
        assertEquals("GL1", app.getString("acctingbooknumber"));
        assertEquals("k1", app.getJSONArray("appCustom").getJSONObject(0).getString("key"));
        assertEquals("O2", entries.getJSONObject(1).getString("orgnumber"));
        assertEquals("{\"pubA\":\"1\"}", entries.getJSONObject(2).getString("data"));
        assertEquals("rate_limit", entries.getJSONObject(3).getJSONArray("data").getJSONObject(0).getString("key"));
        assertEquals("{\"x\":\"1\"}", entries.getJSONObject(4).getString("data"));
        // selectedInfo is a tab-separated summary with a running index per exported row.
        assertTrue(out.getSelectedInfo().contains("1\t\t财务\t\tO1") && out.getSelectedInfo().contains("4\t\t自定义参数"), out.getSelectedInfo());

        // A selection key with no stored row fails the export with a prompt to check that the
        // parameter was saved.
        SdpOutputParams notStored = export("{'PX': {'appid': 'app1', 'paramobj': 'app1_param', 'org': ''}}");
        assertFalse(notStored.isSuccess());
        assertTrue(notStored.getError().toString().contains("请确认勾选的系统参数是否已经保存"));
    }

    @Test
    void importMergesEntriesIntoTheStoredParameters() throws Exception {
        String file = export(SELECTION).getExportFilePath();
        // The export file is a temp path, so it survives the switch to the target world.
        World.loadResource("worlds/sysparam-target.json");
        SdpOutputParams out = importFile(file);
        assertTrue(out.isSuccess(), out.getError().toString());
        assertEquals(5, out.getParam().get("successCount"));

        DynamicObject stored = QueryServiceHelper.queryOne("bos_svc_sysparameter", "FDATA,FLOCKFIELDS,FPARAMCONFIG",
                new QFilter("FPARAMID", "=", "T1").and(new QFilter("FORGID", "=", 11L)).toArray());
        // The merge keeps target keys missing from the packet, so "other" stays "keep", while rate
        // takes the packet's value "1".
        assertEquals("keep", JSON.parseObject(stored.getString("FDATA")).getString("other"));
        assertEquals("1", JSON.parseObject(stored.getString("FDATA")).getString("rate"));
        assertEquals("rate", stored.getString("FLOCKFIELDS"));
        assertEquals("cfg", stored.getString("FPARAMCONFIG"));
        assertEquals(4, QueryServiceHelper.query("bos_svc_sysparameter", "id", null).size());
        assertEquals("f_rate", DB.query(DBRoute.of("sys"), "SELECT FSELECTEDFIELDS FROM T_BAS_SYSPARACONSOLE WHERE FID = 'T1'",
                rs -> rs.next() ? rs.getString(1) : null));
        assertEquals("on", QueryServiceHelper.queryOne("bos_customparam_app", "value", new QFilter("key", "=", "k1").toArray()).getString("value"));
        assertTrue(QueryServiceHelper.exists("bos_customparam", new QFilter("key", "=", "rate_limit").toArray()));
        // Import publishes a message, which the world records as an effect.
        assertTrue(World.effects().stream().anyMatch(e -> e.startsWith("mq publish fi/param")));
    }

    @Test
    void importRefusesEntriesThatFailTheChecks() throws Exception {
        World.loadResource("worlds/sysparam-target.json");
        // the console refuses fields longer than its column: saving the public parameter fails
        DB.update(DBRoute.of("sys"), "ALTER TABLE T_BAS_SYSPARACONSOLE ALTER COLUMN FSELECTEDFIELDS VARCHAR(5)", null);
        // There are fourteen changes, and each one fails exactly one check, so every entry is
        // refused and none is stored.
        SdpOutputParams out = importEntries("{'data': ''}", "{'data': '{\"cur_id\":999}'}", "{'appid': 'nosuch'}",
                "{'appid': 'app5'}", "{'orgnumber': 'NO'}", "{'appid': 'app2'}", "{'appid': 'app3'}", "{'appid': 'app4'}",
                "{'viewtypeid': '01', 'orgnumber': 'O2'}", "{'acctbookid': 7, 'acctbooknumber': 'NOBOOK'}",
                "{'appCustom': [{'key': 'k'}, {'key': 'k'}]}",
                "{'appid': '', 'paramobj': 'bos_customparam_view', 'data': [{'key': 'a-b', 'group': '2'}]}",
                "{'acctingbookid': 8, 'acctingbooknumber': 'NOGL'}",
                "{'appid': '', 'paramobj': 'pub_param', 'data': '{\"pubA\":\"9\"}', 'selectedfields': 'pubA,pubB'}");
        String error = out.getError().toString();
        assertFalse(out.isSuccess());
        assertEquals(14, out.getParam().get("failedCount"));
        assertTrue(error.startsWith("系统参数导入全部不成功，总数：14"), error);
        for (String reason : new String[]{"系统参数数据为空", "字段“币别(cur)”无法通过id：999", "找不到应用id为“nosuch”",
                "该应用暂无已启用的系统参数", "不存在组织编码为”NO”", "该应用所在云已被禁用", "不存在职能编码为“01”的职能",
                "不存在账簿编码为“NOBOOK“", "自定义参数名称存在重复", "自定义参数名称必须由英文、数字或下划线组成",
                "不存在账簿编码为“NOGL”", "导入应用编码”pub_param”"}) {
            assertTrue(error.contains(reason), reason);
        }
        // The message must occur exactly twice, for app2 and app3, giving three pieces as long as
        // neither occurrence ends the text, since split drops trailing empty strings.
        assertEquals(3, error.split("该应用已被禁用").length, "deploy status and disabled app");
    }

    @Test
    void importChecksPermissions() throws Exception {
        World.loadResource("worlds/sysparam-target.json");
        // With no admin apps the application entry falls outside the user's scope, and removing
        // the publicparameter permissions refuses the public entry.
        World.user().put("adminApps", new JSONArray());
        World.user().getJSONArray("perms").removeIf(p -> p.toString().contains("publicparameter"));
        SdpOutputParams out = importEntries("{}", "{'appid': '', 'paramobj': 'pub_param', 'data': '{\"pubA\":\"9\"}'}");
        assertEquals(2, out.getParam().get("failedCount"));
        assertTrue(out.getError().toString().contains("该应用不属于当前用户管辖范围"));
        assertTrue(out.getError().toString().contains("当前用户没有“公共参数”的操作权限"));

        // Without any permissions the whole import is refused, and FDATA still holds rate "0", so
        // nothing was written.
        World.user().remove("perms");
        out = importEntries("{}");
        assertFalse(out.isSuccess());
        assertTrue(out.getError().toString().contains("当前用户没有“系统参数”的操作权限"));
        assertTrue(QueryServiceHelper.queryOne("bos_svc_sysparameter", "FDATA", null).getString("FDATA").contains("\"rate\":\"0\""));
    }
}
