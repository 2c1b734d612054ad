/* Stand-in for the platform's listener of a tree's node clicks; the page sends it nothing. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
