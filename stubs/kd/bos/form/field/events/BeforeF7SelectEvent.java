/* Stand-in for the platform's event before a basedata field's F7 list opens. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
}
