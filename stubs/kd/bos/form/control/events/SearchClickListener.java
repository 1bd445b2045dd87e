// Stand-in for the platform's listener of a filter container's search.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
