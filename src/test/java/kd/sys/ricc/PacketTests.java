package kd.sys.ricc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.example.PacketExample;

/**
 * Runs packet plug-ins as the example does and reads the packets they write.
 */
public final class PacketTests {
    public static final String PLUGIN = "kd.sys.ricc.business.datapacket.core.impl.plugin.";

    private PacketTests() {
    }

    /** Loads the world and exports the entity's rows with the plug-in (no ids: everything). */
    public static SdpOutputParams export(String world, String plugin, String entity, Object... ids) throws Exception {
        World.loadResource("worlds/" + world + ".json");
        return exportLoaded(plugin, entity, ids);
    }

    /** Exports the entity's rows of the loaded world with the plug-in. */
    public static SdpOutputParams exportLoaded(String plugin, String entity, Object... ids) throws Exception {
        JSONObject request = new JSONObject();
        request.put("params", JSON.parseObject("{\"entitynumber\":\"" + entity + "\",\"entityname\":\"" + entity + "\",\"bizappid\":\"app1\"}"));
        request.put("selected", ids);
        return PacketExample.run("export", PLUGIN + plugin, PacketExample.input(request));
    }

    /** Loads the world and imports the packet with the plug-in, for the guide of that page. */
    public static SdpOutputParams importPacket(String world, String plugin, String guide, String file) throws Exception {
        World.loadResource("worlds/" + world + ".json");
        return importInto(plugin, guide, file);
    }

    public static SdpOutputParams importInto(String plugin, String guide, String file) throws Exception {
        JSONObject request = new JSONObject();
        request.put("guide", guide);
        request.put("fileUrl", file);
        return PacketExample.run("import", PLUGIN + plugin, PacketExample.input(request));
    }

    /** All records of a JSON packet zip. */
    public static JSONObject packet(String file) throws Exception {
        JSONObject records = new JSONObject(true);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            while (zip.getNextEntry() != null) {
                records.putAll(JSON.parseObject(DataPacketHelper.getZipFileContent(zip), Feature.OrderedField));
            }
        }
        return records;
    }
}
