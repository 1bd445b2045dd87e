// Stand-in for the platform's form engine and form view. It opens a form by id from the project's
// definition form/<formId>.json ({"plugins": [plug-in classes], "controls": {key: control type[:arg]}}; the
// form's fields and entries are those of the entity <formId>), hands the plug-ins the opening events and
// the user's actions, and records what the view shows: notifications, confirms, shown forms, returned
// data and close. As in the host, each user action has plug-ins of its own: created, initialized and
// registering their listeners anew; the controls, the model and the page cache keep their state.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.world.World;

public class FormView implements IFormView {
    /** The control types a definition names, by simple class name; a key it does not define is a plain Control. */
    private static final List<Class<? extends Control>> CONTROL_TYPES = List.of(Control.class, Toolbar.class,
            TreeView.class, F7SelectedList.class, EntryGrid.class, BillList.class, Search.class, Tab.class,
            TextEdit.class, MulBasedataEdit.class, FilterContainer.class);
    private static int pages;

    private final FormShowParameter parameter;
    private final String pageId = "page" + ++pages;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final FormModel model;
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> children = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        model = new FormModel(this, parameter.getFormId());
    }

    /** Opens the form: builds its view and plug-ins, then hands them initialize, registerListener, afterCreateNewData. */
    public static FormView open(FormShowParameter parameter) {
        JSONObject definition = World.resource("form/" + parameter.getFormId() + ".json");
        if (definition == null) {
            throw new IllegalArgumentException("form not found: " + parameter.getFormId());
        }
        FormView view = new FormView(parameter);
        JSONObject controls = definition.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, type) -> {
                String[] spec = type.toString().split(":", 2);
                Control control = view.create(key, CONTROL_TYPES.stream()
                        .filter(c -> c.getSimpleName().equals(spec[0])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no control type " + type)));
                if (spec.length > 1) {
                    control.define(spec[1]);
                }
                view.controls.put(key, control);
            });
        }
        List<String> names = new ArrayList<>();
        definition.getJSONArray("plugins").forEach(name -> names.add(name.toString()));
        view.startPlugins(names);
        EventObject created = new EventObject(view.model);
        view.fire(p -> p.afterCreateNewData(created));
        view.controls.values().forEach(Control::refresh);
        return view;
    }

    /** Creates the plug-ins of a request and hands them initialize and registerListener. */
    private void startPlugins(List<String> names) {
        plugins.clear();
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
    }

    private Control create(String key, Class<? extends Control> type) {
        try {
            Control control = type.getDeclaredConstructor().newInstance();
            control.bind(key, this);
            return control;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /**
     * Plays a user action. On a control: "KEY.VERB" or "KEY.VERB=ARG", the verbs the control takes
     * ("KEY.set=VALUE", or "KEY.set=ROW,VALUE" for an entry field, edits a field). On the view:
     * "confirm=yes|no" answers the last confirm; "closechild" or "closechild=DATA" closes the last
     * shown form, returning DATA (a JSON object, else the text; an F7 list returns the chosen ids, "ID,ID").
     */
    public void play(String action) {
        new ArrayList<>(controls.values()).forEach(Control::startAction);
        startPlugins(plugins.stream().map(AbstractFormPlugin::getPluginName).collect(Collectors.toList()));
        int eq = action.indexOf('=');
        String head = eq < 0 ? action : action.substring(0, eq);
        String arg = eq < 0 ? null : action.substring(eq + 1);
        int dot = head.lastIndexOf('.');
        String verb = head.substring(dot + 1);
        if (dot > 0) {
            if ("set".equals(verb)) {
                model.edit(head.substring(0, dot), arg);
            } else {
                control(head.substring(0, dot)).act(verb, arg);
            }
        } else if ("confirm".equals(verb)) {
            ConfirmCallBackListener listener = confirm;
            confirm = null;
            MessageBoxResult result = "yes".equalsIgnoreCase(arg) ? MessageBoxResult.Yes : MessageBoxResult.No;
            // the plug-in of this action that has the class of the one that asked
            IConfirmCallBack plugin = plugins.stream().filter(p -> p.getClass() == listener.getPlugin().getClass())
                    .map(IConfirmCallBack.class::cast).findFirst().orElse(listener.getPlugin());
            plugin.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        } else if ("closechild".equals(verb)) {
            CloseCallBack callBack = children.remove(children.size() - 1).getCloseCallBack();
            Object data = arg != null && arg.startsWith("{") ? JSON.parseObject(arg, Feature.OrderedField) : arg;
            if (callBack != null && callBack.getPlugin() instanceof MulBasedataEdit) {
                ((MulBasedataEdit) callBack.getPlugin()).listClosed(arg);
            } else if (callBack != null) {
                // a plug-in of the class of the one given, or its name
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
                fire(p -> {
                    if (p.getClass() == callBack.getPlugin().getClass() || p.getPluginName().equals(callBack.getPlugin())) {
                        p.closedCallBack(event);
                    }
                });
            }
        } else {
            throw new IllegalArgumentException("no action " + action);
        }
    }

    /** What the view showed so far, in order. */
    public List<String> getShown() {
        return shown;
    }

    /** What the view shows now, by label: the controls' state, the page cache ("cache KEY") and the data. */
    public Map<String, String> state() {
        Map<String, String> state = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (!control.describe().isEmpty()) {
                state.put(key, control.describe());
            }
        });
        cache.forEach((key, value) -> state.put("cache " + key, value));
        model.describe(state);
        return state;
    }

    private Control control(String key) {
        return controls.computeIfAbsent(key, k -> create(k, Control.class));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) control(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> cls) {
        return cls.isInstance(pageCache) ? cls.cast(pageCache) : null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            control(key).getProps().put("enabled", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            control(key).getProps().put("enabled@" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            control(key).getProps().put("visible", visible);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        shown.add("confirm: " + message + " (" + options + ", " + listener.getCallBackId() + ")");
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(parameter);
        shown.add("showForm: " + parameter);
    }

    /** The control shows anew; the view shows the model as it is. */
    @Override
    public void updateView(String key) {
        control(key).refresh();
    }

    @Override
    public void returnDataToParent(Object data) {
        shown.add("returnData: " + data);
    }

    @Override
    public void close() {
        shown.add("close");
    }
}
