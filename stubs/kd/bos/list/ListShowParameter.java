// Stand-in for the platform's parameters of a list form to show (an F7 list): a form's plus the list filter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + (listFilterParameter.getFilter() == null ? "" : " filter " + listFilterParameter.getFilter());
    }
}
