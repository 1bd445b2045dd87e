// Stand-in for the platform's event of a filter container's setup: its common, scheme and fast filter columns, live lists.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> common;
    private final List<FilterColumn> scheme;
    private final List<FilterColumn> fast;

    public FilterContainerInitEvent(Object source, List<FilterColumn> common, List<FilterColumn> scheme, List<FilterColumn> fast) {
        super(source);
        this.common = common;
        this.scheme = scheme;
        this.fast = fast;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return common;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return scheme;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fast;
    }
}
