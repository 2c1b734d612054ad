/* Stand-in for the platform's client state of a tree: the ids of the checked nodes. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds;

    public TreeState(List<String> checkedNodeIds) {
        this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
