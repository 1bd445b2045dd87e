// Stand-in for the platform's selected list: the items it shows; the user removes one item or all.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = listeners();
    private final List<F7SelectedListRemoveListener> removeAllListeners = listeners();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The list shows the given items. */
    public void addItems(List<ValueTextItem> list) {
        items.clear();
        items.addAll(list);
    }

    /** User actions: "remove" the item with a value, "removeall". */
    @Override
    public void act(String verb, String value) {
        if ("remove".equals(verb)) {
            items.removeIf(item -> item.getValue().equals(value));
            F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, value);
            new ArrayList<>(removeListeners).forEach(l -> l.RemoveClick(event));
        } else if ("removeall".equals(verb)) {
            items.clear();
            F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, null);
            new ArrayList<>(removeAllListeners).forEach(l -> l.RemoveClick(event));
        } else {
            super.act(verb, value);
        }
    }

    @Override
    public String describe() {
        return (super.describe() + " items " + items.stream().map(i -> i.getValue() + " " + i.getText())
                .collect(Collectors.toList())).trim();
    }
}
