// Stand-in for the platform's tab container: the page the user selected goes to its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = listeners();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** User action: "select" a tab page by key. */
    @Override
    public void act(String verb, String tabKey) {
        if (!"select".equals(verb)) {
            super.act(verb, tabKey);
            return;
        }
        getProps().put("selected", tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }
}
