// Stand-in for the platform's text field editor; a click on its button ("click") goes to the click listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
