// Stand-in for the platform's search box: the text the user enters goes to its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = listeners();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** User action: "enter" a text. */
    @Override
    public void act(String verb, String text) {
        if (!"enter".equals(verb)) {
            super.act(verb, text);
            return;
        }
        SearchEnterEvent event = new SearchEnterEvent(this, text == null ? "" : text);
        new ArrayList<>(listeners).forEach(l -> l.search(event));
    }
}
