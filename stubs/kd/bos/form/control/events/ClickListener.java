/* Stand-in for the platform's listener of a control's clicks. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void beforeClick(BeforeClickEvent e);

    void click(EventObject e);
}
