/*
 * Runs a command-line driver that loads a world file and then either runs one data packet plugin
 * or plays actions on a form. For export and import, it builds SdpInputParams from a JSON request
 * file. It then creates the plugin class by reflection, calls exportPacket or importPacket, and
 * prints the output fields, the progress counters, the rows the Store recorded as written and the
 * world's effects. For the form command, it opens the form with the request's keys as custom
 * parameters and plays each further argument in turn. After each action it prints only the output
 * lines and state labels that changed since the last print. The static fields lastShown and
 * lastState carry that printed state from one printView call to the next, so one process prints
 * one form session.
 */
package kd.sys.ricc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.world.Store;
import kd.bos.world.World;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 示例：在命令行上充当平台，加载一个world文件后导出或导入一个数据包，或打开一个表单并依次执行用户操作。
 * <pre>
 * world.json export 插件类 params.json
 * world.json import 插件类 params.json [数据包文件]
 * world.json form 表单编码 params.json 操作...
 * </pre>
 * params.json：{"params": {...}, "selected": [id, ...], "guide": "引导页面编码", "fileUrl": "数据包文件"}；
 * 打开表单时为表单的自定义参数。操作见 FormView.play，如 treeviewap.check=节点id、btnok.click、confirm=yes。
 */
public class PacketExample {
    /**
     * Label to text as printed by the previous printView call; compared against the new state to
     * print only changed labels and those that disappeared.
     */
    private static Map<String, String> lastState = new HashMap<>();
    /**
     * Number of view.getShown lines already printed; the shown list must not shrink between calls,
     * since subList starts at this index.
     */
    private static int lastShown;

    public static void main(String[] args) throws Exception {
        // With fewer than four arguments nothing is loaded; only the usage lines are printed.
        if (args.length < 4) {
            System.out.println("usage: <world.json> export|import <plugin class> <params.json> [packet file]");
            System.out.println("       <world.json> form <form id> <params.json> <action>...");
            return;
        }
        // The world must be loaded first, because the Store, the service helpers and the forms
        // used below read from it.
        World.load(args[0]);
        if ("form".equals(args[1])) {
            runForm(args);
            return;
        }
        JSONObject request = JSON.parseObject(Files.readString(Path.of(args[3])));
        // An optional fifth argument replaces any fileUrl given in the request file.
        if (args.length > 4) {
            request.put("fileUrl", args[4]);
        }
        SdpInputParams in = input(request);
        SdpOutputParams out = run(args[1], args[2], in);
        print(in, out);
    }

    /** 调用插件的导出或导入 */
    public static SdpOutputParams run(String command, String pluginClass, SdpInputParams in) throws Exception {
        // The class needs an accessible no-argument constructor and must implement ISubDataPacket,
        // or the cast fails.
        ISubDataPacket plugin = (ISubDataPacket) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        // Any command other than "import" runs an export.
        return "import".equals(command) ? plugin.importPacket(in) : plugin.exportPacket(in);
    }

    /** 由请求构造输入参数：选中的id、新的本地目录；导入时按页面编码加载引导信息 */
    public static SdpInputParams input(JSONObject request) throws Exception {
        // A missing params object becomes an empty one, so guideInfo, fileUrl and fileName can
        // still be added to it.
        JSONObject params = request.containsKey("params") ? request.getJSONObject("params") : new JSONObject();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (request.containsKey("selected")) {
            for (Object id : request.getJSONArray("selected")) {
                // JSON integers such as 42 come back as Integer and are widened to Long 42 so the
                // row key is a long id; other values such as strings pass through unchanged.
                ListSelectedRow row = new ListSelectedRow(id instanceof Number ? (Object) ((Number) id).longValue() : id);
                // 列表勾选行带有编码与名称
                DynamicObject data = Store.get().loadRef(params.getString("entitynumber"), id);
                // Ids with no stored record keep a row without number and name.
                if (data != null) {
                    row.setNumber(data.getString("number"));
                    row.setName(data.getString("name"));
                }
                rows.add(row);
            }
        }
        if (request.containsKey("guide")) {
            DynamicObject guide = BusinessDataServiceHelper.loadSingle("ricc_configguide", "id,name,page",
                    new QFilter("page.number", "=", request.getString("guide")).toArray());
            // Import's permission check and entity name are read from guideInfo, so an import
            // request needs a guide.
            params.put("guideInfo", guide);
        }
        if (request.containsKey("fileUrl")) {
            params.put("fileUrl", request.getString("fileUrl"));
            // The file name is the last path segment, e.g. "/tmp/a/pkg.zip" gives "pkg.zip".
            params.put("fileName", Path.of(request.getString("fileUrl")).getFileName().toString());
        }
        // Each call gets a new temporary directory, because export zips the whole local directory
        // and must not pick up files from another run.
        Path localPath = Files.createTempDirectory("packet");
        return new SdpInputParams(params, rows, localPath.toString(), new AddPacketProgress());
    }

    private static void print(SdpInputParams in, SdpOutputParams out) {
        System.out.println("success: " + out.isSuccess());
        System.out.println("error: " + out.getError());
        if (out.getSelectedInfo() != null) {
            System.out.println("selectedInfo:\n" + out.getSelectedInfo());
        }
        System.out.println("exportFilePath: " + out.getExportFilePath());
        System.out.println("params: " + out.getParam());
        System.out.println("progress: " + in.getAddPacketProgress().getCompleteCount() + "/" + in.getAddPacketProgress().getTotalCount());
        System.out.println("rows written:");
        // Each write is a space-separated string; only three-part "saved <entity> <id>" entries
        // are reloaded and printed with the stored row.
        for (String write : Store.get().getWrites()) {
            String[] parts = write.split(" ");
            DynamicObject row = parts.length == 3 && "saved".equals(parts[0]) ? Store.get().loadRef(parts[1], parts[2]) : null;
            System.out.println("  " + write + (row == null ? "" : " " + row));
        }
        System.out.println("effects:");
        World.effects().forEach(effect -> System.out.println("  " + effect));
    }

    /** 打开表单，依次执行操作，每步后打印视图新显示的内容与变化的状态 */
    private static void runForm(String[] args) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(args[2]);
        // Every top-level key of the JSON file becomes one custom parameter with its parsed value.
        JSON.parseObject(Files.readString(Path.of(args[3]))).forEach(parameter::setCustomParam);
        FormView view = FormView.open(parameter);
        printView("open " + args[2], view);
        for (int i = 4; i < args.length; i++) {
            view.play(args[i]);
            printView("> " + args[i], view);
        }
    }

    private static void printView(String title, FormView view) {
        System.out.println(title);
        List<String> shown = view.getShown();
        // Prints only lines added since the previous call, then remembers the new size.
        shown.subList(lastShown, shown.size()).forEach(line -> System.out.println("  " + line));
        lastShown = shown.size();
        Map<String, String> state = view.state();
        state.forEach((label, text) -> {
            if (!text.equals(lastState.get(label))) {
                // Longer texts are cut to 157 characters plus "...", so a printed value is at most
                // 160 characters.
                System.out.println("  " + label + ": " + (text.length() > 160 ? text.substring(0, 157) + "..." : text));
            }
        });
        // Labels present in the previous state but missing now are printed with "-".
        lastState.keySet().stream().filter(label -> !state.containsKey(label)).forEach(label -> System.out.println("  " + label + ": -"));
        lastState = state;
    }
}
