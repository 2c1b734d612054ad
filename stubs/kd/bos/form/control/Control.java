/* Stand-in for the platform's control of a page: its key and the click listeners of the current request. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A new request starts with no listeners; the plugin registers them again in initialize(). */
    public void clearListeners() {
        clickListeners.clear();
    }
}
