// Stand-in for the platform's list control: the rows the user selected (by primary key).
package kd.bos.list;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /** User action: "select" rows by comma-separated primary keys (numbers as Long); none clears. */
    @Override
    public void act(String verb, String pks) {
        if (!"select".equals(verb)) {
            super.act(verb, pks);
            return;
        }
        selectedRows.clear();
        Arrays.stream(pks == null ? new String[0] : pks.split(",")).filter(pk -> !pk.isEmpty())
                .forEach(pk -> selectedRows.add(new ListSelectedRow(pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk)));
    }

    @Override
    public String describe() {
        return (super.describe() + " selected " + Arrays.toString(selectedRows.getPrimaryKeyValues())).trim();
    }
}
