/*
 * Opens the parameter field-select form on a world loaded from a JSON resource, passing the
 * parameter form id, the fields selected beforehand and a panel show/hide spec as custom
 * parameters. The first test follows one selection: the tree built from the world, checking a
 * group into the selected list, removing an item, and OK returning the remaining field. The second
 * test shows that OK with nothing checked reports an error instead of returning data or closing.
 */
package kd.sys.ricc.formplugin.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.world.World;

class SysParameterSelectPluginTest {

    /**
     * The world resource is loaded again on each call, before the form opens; selectedFields may
     * be null, as in the second test.
     */
    private static FormView open(String selectedFields) {
        World.loadResource("worlds/fieldselect.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_sysparam_fieldselect");
        parameter.setCustomParam("paramFormId", "test_param");
        parameter.setCustomParam("selectedFields", selectedFields);
        parameter.setCustomParam("sysShowPanel", "{\"showPanel\":[\"basic\",\"adv\",\"opt\",\"empty\"],\"hidePanel\":[\"adv\"]}");
        return FormView.open(parameter);
    }

    @Test
    void selectsFieldsAndReturnsThem() {
        FormView view = open("f11");
        TreeView tree = view.getControl("treeviewap");
        // sys is not shown, adv is hidden, radio fields, the empty container and the panel left empty are dropped
        assertEquals("f0 参数 {p1 基本 {f11 启用, f12 金额}} checked [f11]", tree.describe());

        // Checking group p1 lists both of its fields, and f11, which was checked already, appears
        // only once.
        view.play("treeviewap.check=p1");
        assertEquals("items [f11 启用, f12 金额]", view.getControl("f7selectedlistap").describe());
        view.play("f7selectedlistap.remove=f11");
        // Removing f11 from the list unchecks only f11 in the tree, so the group p1 stays checked
        // along with f12.
        assertEquals(List.of("p1", "f12"), tree.getTreeState().getCheckedNodeIds());

        view.play("btnok.click");
        // With first=false and only f12 left, the form returns that one field with its name and
        // then closes.
        assertEquals(List.of("returnData: {selectedFields=f12, selectedFieldsName=金额, first=false}", "close"), view.getShown());
    }

    @Test
    void okWithNothingCheckedShowsError() {
        FormView view = open(null);
        view.play("treeviewap.check=f12");
        // Emptying the list unchecks every tree node, so OK then has nothing to return.
        view.play("f7selectedlistap.removeall");
        assertEquals(List.of(), view.<TreeView>getControl("treeviewap").getTreeState().getCheckedNodeIds());

        view.play("btnok.click");
        assertEquals(List.of("error: 请至少选择一个参数"), view.getShown());
    }
}
