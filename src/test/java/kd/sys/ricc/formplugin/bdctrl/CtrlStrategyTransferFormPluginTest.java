/*
 * Drives the base data control strategy form with FormView.play events in the ctrlstrategy world.
 * It checks how the tree, searches and clicks narrow the list, and the dialogs shown when rows are
 * added to a packet. Each search or tree click replaces the previous conditions, so a list
 * reflects only the latest one.
 */
package kd.sys.ricc.formplugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.world.World;

class CtrlStrategyTransferFormPluginTest {

    private static FormView open() {
        World.loadResource("worlds/ctrlstrategy.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_bdctrstratege_formcard");
        return FormView.open(parameter);
    }

    @Test
    void narrowsTheListAndAddsSelectedRowsToPacket() {
        FormView view = open();
        // c3 is blacklisted, c4 not visible
        assertEquals("-1 全部 {c1 财务云, c2 供应链云} checked [] focused -1 expanded [-1]", view.getControl("treeview").describe());
        assertTrue(view.getControl("billlistap").describe().contains("rows [1 bd_currency a1 10 全局共享 true, 2 bd_customer"));

        // each search, each click replaces the conditions of the one before
        view.play("filtercontainerap.search=appsystem.name=财务");
        // Only this second search applies, which leaves the supply chain rows 3 and 4.
        view.play("filtercontainerap.search=appsystem.name=供应链");
        assertEquals("selected [] rows [3 bd_material a2 10 逐级分配 true, 4 bd_materialgroup a2 10 私有 true]",
                view.getControl("billlistap").describe());

        // A tree click also drops the earlier search and filters by cloud c1.
        view.play("treeview.click=c1");
        // code 5 by its name, 8 by the entity's combo caption
        assertEquals("selected [] rows [1 bd_currency a1 10 全局共享 true, 2 bd_customer a1 10 按组织共享 true]",
                view.getControl("billlistap").describe());
        view.play("treeview.click=c2");
        assertEquals("selected [] rows [3 bd_material a2 10 逐级分配 true, 4 bd_materialgroup a2 10 私有 true]",
                view.getControl("billlistap").describe());
        view.play("filtercontainerap.search=basedataid=bd_material");
        // The second basedataid search replaces the first, leaving only row 4.
        view.play("filtercontainerap.search=basedataid=bd_materialgroup");
        assertEquals("selected [] rows [4 bd_materialgroup a2 10 私有 true]", view.getControl("billlistap").describe());

        // Ids 1 and 2 are selected even though the list now shows only row 4, and they reach the
        // packet form as selectedRows.
        view.play("billlistap.select=1,2");
        view.play("toolbarap.item=addpacket");
        // Confirming and then closing the child with success gives three shown items in order: the
        // confirm, the packet form and the success message.
        view.play("confirm=yes");
        view.play("closechild=success");
        List<String> shown = view.getShown();
        assertTrue(shown.get(0).startsWith("confirm: 基础数据管控策略是系统关键配置"));
        assertTrue(shown.get(1).startsWith("showForm: ricc_addpacket {riccFormId=bd_bdctrstratege_formcard, packettype=1, "
                + "guideId=7, guideName=基础数据管控策略, canAddPacket=true, selectedRows=[1, 2], "), shown.get(1));
        assertEquals("success: 添加到传输包成功", shown.get(2));
    }

    @Test
    void addToPacketWithoutSelectionShowsTip() {
        FormView view = open();
        // Without a selection only a tip is shown, with no confirm and no form.
        view.play("toolbarap.item=addpacket");
        assertEquals(List.of("tip: 请先选择需要传输的数据"), view.getShown());
    }
}
