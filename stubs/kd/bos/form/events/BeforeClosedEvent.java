/* Stand-in for the platform's event before a page closes; a cancel keeps it open. */
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
