// Stand-in for the platform's multi base data field editor: opening its F7 ("f7") hands the list's
// parameters to the before-F7-select listeners, then the view shows the list of the base entity; the
// ids the list returns fill the field (of the entry's first selected row).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormModel;

public class MulBasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = listeners();
    private String editRow = "";

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void act(String verb, String arg) {
        if (!"f7".equals(verb)) {
            super.act(verb, arg);
            return;
        }
        FormModel model = (FormModel) getView().getModel();
        EntryProp entry = model.entryOf(getKey());
        editRow = entry == null ? "" : ((EntryGrid) getView().getControl(entry.getName())).getSelectRows()[0] + ",";
        IDataEntityProperty property = model.getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : getKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        parameter.setCloseCallBack(new CloseCallBack(this, getKey()));
        getView().showForm(parameter);
    }

    /** The F7 list closed, returning the chosen ids ("ID,ID"), or null when nothing was chosen. */
    public void listClosed(Object ids) {
        if (ids != null) {
            ((FormModel) getView().getModel()).edit(getKey(), editRow + ids);
        }
    }
}
