// Stand-in for the platform's filter container. When first shown or used it sets up its columns: a
// common and a scheme column for each field of its entity, no fast column; its init listeners may
// change them. The user's search goes to its search-click listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

/**
 * Columns are built lazily, only once, because init returns as soon as common is non-null; they
 * come from entityId or else billFormId, and the id field is skipped. In a search each condition
 * splits at its first equals sign, so "a=b=c" filters a by "b=c". A fast column is checked before
 * the common and scheme ones, so a field in both gets the contains condition, and a field in no
 * column throws.
 */
public class FilterContainer extends Control {
    private String billFormId;
    private String entityId;
    private final List<FilterContainerInitListener> initListeners = listeners();
    private final List<SearchClickListener> searchListeners = listeners();
    private List<FilterColumn> common;
    private final List<FilterColumn> scheme = new ArrayList<>();
    private final List<FilterColumn> fast = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    private void init() {
        if (common != null) {
            return;
        }
        common = new ArrayList<>();
        String entity = entityId != null ? entityId : billFormId;
        for (IDataEntityProperty p : entity == null ? List.<IDataEntityProperty>of() : Store.get().type(entity).getProperties()) {
            if (!"id".equals(p.getName())) {
                common.add(column(new FilterColumn(), p));
                scheme.add(column(new FilterColumn(), p));
            }
        }
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, common, scheme, fast);
        new ArrayList<>(initListeners).forEach(l -> l.filterContainerInit(event));
    }

    private static FilterColumn column(FilterColumn column, IDataEntityProperty p) {
        column.setFieldName(p.getName());
        column.setCaption(p.getDisplayName());
        return column;
    }

    /**
     * User action: "search=FIELD=VALUE;...". A value on a fast column is a fast condition (contains),
     * else on a common or scheme column a condition of the filter parameter (equals).
     */
    @Override
    public void act(String verb, String conditions) {
        init();
        if (!"search".equals(verb)) {
            super.act(verb, conditions);
            return;
        }
        FilterParameter parameter = new FilterParameter();
        List<QFilter> fastFilters = new ArrayList<>();
        for (String condition : conditions == null ? new String[0] : conditions.split(";")) {
            String[] pair = condition.split("=", 2);
            if (has(fast, pair[0])) {
                fastFilters.add(new QFilter(pair[0], "like", "%" + pair[1] + "%"));
            } else if (has(common, pair[0]) || has(scheme, pair[0])) {
                parameter.getQFilters().add(new QFilter(pair[0], "=", pair[1]));
            } else {
                throw new IllegalArgumentException("no filter column " + pair[0] + " in " + getKey());
            }
        }
        SearchClickEvent event = new SearchClickEvent(this, parameter, fastFilters);
        new ArrayList<>(searchListeners).forEach(l -> l.click(event));
    }

    private static boolean has(List<FilterColumn> columns, String field) {
        return columns.stream().anyMatch(c -> field.equals(c.getFieldName()));
    }

    @Override
    public String describe() {
        init();
        return (super.describe() + " common " + common + " scheme " + scheme + " fast " + fast).trim();
    }
}
