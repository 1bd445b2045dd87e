// Stand-in for a toolbar: a click on an item that is not disabled goes to the plug-ins' beforeItemClick,
// then, unless one of them cancelled it, to their itemClick.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Toolbar extends Control {
    private final List<AbstractFormPlugin> listeners = listeners();

    public void addItemClickListener(AbstractFormPlugin plugin) {
        listeners.add(plugin);
    }

    @Override
    public void act(String verb, String arg) {
        if (!"item".equals(verb)) {
            super.act(verb, arg);
            return;
        }
        if (Boolean.FALSE.equals(getView().getControl(arg).getProps().get("enabled"))) {
            return;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, arg);
        listeners.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            listeners.forEach(p -> p.itemClick(new ItemClickEvent(this, arg)));
        }
    }
}
