// Stand-in for the platform's list control: the rows the user selected (by primary key) and, when the
// form definition gives its entity ("BillList:ENTITY"), the rows it shows: read when the form opens and
// when the view updates the list, through the data provider its create-list-data-provider listeners
// give (else a plain one), filtered by its filter and its query and client query filter parameters.
// The two filter parameters keep what the plug-ins put in them from one user action to the next.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String entityId;
    private QFilter filter;
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final List<CreateListDataProviderListener> providerListeners = listeners();
    private DynamicObjectCollection shownRows;

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    @Override
    public void define(String entityId) {
        this.entityId = entityId;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    @Override
    public void refresh() {
        shownRows = entityId == null ? null : rows();
    }

    private DynamicObjectCollection rows() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        filters.addAll(clientQueryFilterParameter.getQFilters());
        filters.add(filter);
        provider.setQuery(entityId, filters);
        return provider.getData(0, Integer.MAX_VALUE);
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

    /** The selection and each row shown as its values. */
    @Override
    public String describe() {
        String rows = shownRows == null ? "" : " rows " + shownRows.stream()
                .map(row -> Store.toJson(row).values().stream().map(String::valueOf).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
        return (super.describe() + " selected " + Arrays.toString(selectedRows.getPrimaryKeyValues()) + rows).trim();
    }
}
