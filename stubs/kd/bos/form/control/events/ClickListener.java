// Stand-in for the platform's listener of clicks on a control or its button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
