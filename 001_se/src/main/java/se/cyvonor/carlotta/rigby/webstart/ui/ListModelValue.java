/*
 * Keeps one ListDataListener attached to whichever model the list currently has. On each "model"
 * property change it detaches from the old model, stores the new one and attaches there. Any add,
 * remove or contents event on the current model calls fireChange.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.Optional;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * En {@link Value} som håller en JList:s {@link ListModel} och signalerar
 * ändringar i modellens innehåll. Följer även med när modellen ersätts
 * som helhet.
 *
 * @param <T> Val-objektet
 */
public class ListModelValue<T> extends Value<ListModel<T>> {

    public ListModelValue(JList list) {
        list.addPropertyChangeListener("model", e -> {
            if (getValue() != null) {
                getValue().removeListDataListener(listener);
            }
            setValue(list.getModel());
            if (getValue() != null) {
                getValue().addListDataListener(listener);
            }
        });
        Optional.of(list)
                .map(JList::getModel)
                .ifPresent(model -> {
                    setValue(model);
                    model.addListDataListener(listener);
                });
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it, even though it is declared below.
     */
    private final ListDataListener listener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            fireChange();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            fireChange();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            fireChange();
        }
    };


}
