/*
 * Drives the system parameter transfer form in the sysparamtransfer world. It selects an
 * application parameter row, picks organisations through the org F7 and adds the row to a packet.
 * It then checks the parameters passed to the ricc_addpacket form and the tip shown when nothing
 * is selected.
 */
package kd.sys.ricc.formplugin.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.world.World;

class SysParamTransferFormPluginTest {

    private static FormView open() {
        World.loadResource("worlds/sysparamtransfer.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_sysparamtransfer");
        return FormView.open(parameter);
    }

    @Test
    void addsSelectedParametersToPacket() {
        FormView view = open();
        view.play("tabgroupap.select=tabpageapp");
        // apps in tree order: gl before ap; the undeployed, unparameterised and excluded apps are pruned
        assertEquals("{\"id\":\"P2\",\"app_id\":\"gl\",\"paramobj_id\":\"gl_param\"}", view.state().get("data entryentity[0]"));
        view.play("entryentity.select=0");
        view.play("org.f7");
        // The F7 returns "3,1", which becomes the org value of the selected row in custparam.
        view.play("closechild=3,1");
        view.play("toolbarap.item=addpacket");
        view.play("confirm=yes");
        view.play("closechild=success");

        List<String> shown = view.getShown();
        // Four items are shown, with the add-packet form third and the success message last.
        assertEquals(4, shown.size());
        // custparam is keyed by the row id P2; sys_id, fields and sysShowFields stay null because
        // the application tab does not set them.
        assertEquals("showForm: ricc_addpacket {riccFormId=bos_parameterconsole, packettype=1, guideId=9, guideName=系统参数, "
                + "canAddPacket=true, selectedRows=[P2], parentPageId=" + view.getPageId() + ", custparam={P2={paramobj=gl_param, "
                + "sys_id=null, fields=null, org=3,1, sysShowFields=null, appid=gl}}} Modal callback addPacketClose", shown.get(2));
        assertEquals("success: 添加到传输包成功", shown.get(3));
    }

    @Test
    void addWithoutSelectionShowsTip() {
        FormView view = open();
        view.play("toolbarap.item=addpacket");
        assertEquals(List.of("tip: 请先选择需要传输的数据"), view.getShown());
    }
}
