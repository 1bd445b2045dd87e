// Stand-in for a control of a form view: its key, what the view shows of it (visible, enabled) and its
// click listeners (registered anew for each user action). Subclasses keep their own state and take their own user actions (act).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<?>> listenerLists = new ArrayList<>();
    private final List<ClickListener> clickListeners = listeners();

    /** Called by the form engine when it creates the control. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** Called by the form engine with what the form definition gives after the control's type ("TYPE:ARG"). */
    public void define(String arg) {
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Shown properties set by the view: "visible", "enabled", "enabled@ROW". */
    public Map<String, Object> getProps() {
        return props;
    }

    /** The tip shown on the control; null clears it. */
    public void setTips(String tips) {
        props.put("tips", tips);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A new list of listeners of the control, emptied when a user action starts. */
    protected <L> List<L> listeners() {
        List<L> listeners = new ArrayList<>();
        listenerLists.add(listeners);
        return listeners;
    }

    /** A user action on the form starts: the listeners go, the action's plug-ins register theirs anew. */
    public void startAction() {
        listenerLists.forEach(List::clear);
    }

    /** The view shows the control anew. */
    public void refresh() {
    }

    /** A user action on the control: "click" here; subclasses add theirs. */
    public void act(String verb, String arg) {
        if (!"click".equals(verb)) {
            throw new IllegalArgumentException("no action " + verb + " on " + key);
        }
        EventObject event = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(l -> l.click(event));
    }

    /** What the view shows of the control, "" when nothing. */
    public String describe() {
        return props.isEmpty() ? "" : props.toString();
    }
}
