/*
 * Builds the right-click menu for a list of targets, putting launch and uninstall entries above
 * the shared entries that PopupHandler adds. Before the menu is built, populate brings the list
 * selection into line with the clicked row. The actions then walk the selected values, turn each
 * one into a Request and pass it on through queueTarget. Uninstalling a target is refused with a
 * dialog while the first application that matches its source still has running instances.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;

public class MainPopupHandler extends PopupHandler<JList<Target>> {
    public MainPopupHandler(JList<Target> target, Consumer<Request> requestHandler, Action aboutAction) {
        super(target, requestHandler, aboutAction);
    }

    private void launchTarget(Target target) {
        queueTarget(target, Request::launch);
    }

    private void removeTarget(Target target) {
        RootRepository rootRepo = RootRepository.gInstance;
        // Only the first application that matches the target's source is counted. If nothing
        // matches, the stream is empty, the count is 0 and removal goes ahead.
        long instanceCount = rootRepo.getMatchingApplications(target.getSource())
                .stream().findFirst()
                .map(rootRepo::applicationInstances)
                .orElseGet(Stream::empty)
                .count();
        if (instanceCount > 0) {
            // A count of 1 picks the singular wording, and 2 or more picks the wording for all
            // clients.
            String msg = String.format("Du måste avsluta %s innan du kan avinstallera.", instanceCount == 1 ? "klienten" : "alla klienter");
            JOptionPane.showMessageDialog(getTarget(), msg, "Kan inte avinstallera", JOptionPane.INFORMATION_MESSAGE);
            // Returning here skips the queueing for this target only. Each selected target is
            // checked on its own, so several blocked targets show one dialog each.
            return;
        }
        queueTarget(target, Request::remove);
    }

    @Override
    protected JPopupMenu populate(JPopupMenu popup, Point p) {
        Set<Integer> selection = new TreeSet<>();
        for (int selectedRow : getTarget().getSelectedIndices()) {
            selection.add(selectedRow);
        }
        // locationToIndex returns -1 for an empty list, and the filter drops it so that no row
        // counts as clicked.
        Optional<Integer> row = Optional.of(getTarget().locationToIndex(p)).filter(i -> i >= 0);
        // Right-clicking an unselected row replaces the selection with that row, so the actions
        // work on what was clicked. Clicking inside an existing multi-selection keeps it.
        row
                .filter(i -> !selection.contains(i))
                .ifPresent(unselectedRow -> {
                    getTarget().setSelectedIndex(unselectedRow);
                    selection.clear();
                    selection.add(unselectedRow);

                });

        // With 3 rows selected the label reads "Starta 3 klienter...", and with one row it reads
        // "Starta...".
        String title = selection.size() > 1 ?
                String.format(" %d klienter", selection.size()) :
                "";

        AbstractAction startAction = new AbstractAction(String.format("Starta%s...", title)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The selection is read again when the action fires, not taken from the index set
                // built above.
                getTarget().getSelectedValuesList().forEach(MainPopupHandler.this::launchTarget);
            }
        };
        AbstractAction uninstallAction = new AbstractAction(String.format("Avinstallera%s...", title)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getTarget().getSelectedValuesList().forEach(MainPopupHandler.this::removeTarget);
            }
        };
        // The target entries and their separator appear only when at least one row is selected,
        // otherwise only the shared entries appear.
        if (!selection.isEmpty()) {
            popup.add(new JMenuItem(startAction));
            popup.add(new JMenuItem(uninstallAction));
            popup.add(newSeparator());
        }
        // The superclass appends its shared entries after these.
        return super.populate(popup, p);
    }
}
