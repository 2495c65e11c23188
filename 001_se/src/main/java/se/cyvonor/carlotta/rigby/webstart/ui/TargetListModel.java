/*
 * List model for Swing backed by an ArrayList of targets. Each method that changes the list fires
 * the matching interval event, so an attached JList updates.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class TargetListModel extends AbstractListModel<Target> {
    private final List<Target> targetList = new ArrayList<>();

    public TargetListModel() {
    }

    @Override
    public int getSize() {
        return targetList.size();
    }

    /**
     * The index must be from 0 to size inclusive. Otherwise ArrayList throws before any event is
     * fired.
     */
    public void add(int index, Target target) {
        targetList.add(index, target);
        fireIntervalAdded(this, index, index);
    }

    public void add(Target target) {
        add(getSize(), target);
    }

    public void clear() {
        int count = getSize();
        // An empty list fires nothing, since the interval 0 to -1 would be invalid.
        if (count > 0) {
            targetList.clear();
            fireIntervalRemoved(this, 0, count - 1);
        }
    }

    public void remove(int index) {
        // An out-of-range index is ignored without any event.
        if (index >= 0 && index < getSize()) {
            targetList.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    @Override
    public Target getElementAt(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < targetList.size()) {
            return targetList.get(index);
        }
        return null;
    }
}
