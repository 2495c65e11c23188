/*
 * Tracks a JList's selected value, which is null when nothing is selected. Events still flagged as
 * adjusting, as during a drag, are skipped, and the value is seeded once at construction.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javax.swing.JList;
import javax.swing.event.ListSelectionListener;

/**
 * Värde som följer markeringen i en JList.
 * @param <T> Val-objektet
 */
public class ListFocusValue<T> extends Value<T> {

    public ListFocusValue(JList<T> list) {
        ListSelectionListener listSelectionListener = e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            setValue(list.getSelectedValue());
        };
        list.addListSelectionListener(listSelectionListener);
        setValue(list.getSelectedValue());
    }
    
}
