/*
 * Builds and shows a right-click menu for a component. handle creates a fresh popup, fills it
 * through populate and shows it at the given point. Subclasses override populate to add their own
 * entries first and then call super. Work is handed off as Request objects to the consumer passed
 * in. The shared entries are clear cache, show log window and an optional about entry.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;

public class PopupHandler<T extends JComponent> {
    private final T target;
    private final Consumer<Request> requestHandler;
    private final Action aboutAction;

    public PopupHandler(T target, Consumer<Request> requestHandler, Action aboutAction) {
        this.target = target;
        this.requestHandler = requestHandler;
        this.aboutAction = aboutAction;
    }

    public T getTarget() {
        return target;
    }

    /**
     * The requester maps the target's source URI to a Request, such as Request::launch, and the
     * result goes straight to the request handler.
     */
    protected void queueTarget(Target target, Function<URI, Request> requester) {
        requestHandler.accept(requester.apply(target.getSource()));
    }

    protected JSeparator newSeparator() {
        JSeparator separator = new JSeparator();
        separator.setEnabled(false);
        return separator;
    }

    private void clearCache() {
        // Every running instance in the repository counts here, not just those of one target. The
        // cache is cleared only when none are running.
        long instanceCount = RootRepository.gInstance.runningInstances().count();
        if (instanceCount > 0) {
            String msg = String.format("Du måste avsluta %s innan du kan tömma cachen.", instanceCount == 1 ? "klienten" : "alla klienter");
            JOptionPane.showMessageDialog(target, msg, "Kan inte tömma cachen", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        requestHandler.accept(Request.clearCache());
    }

    protected JPopupMenu populate(JPopupMenu popup, Point p) {
        AbstractAction emptyCacheAction = new AbstractAction("Töm cachen") {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearCache();
            }
        };
        AbstractAction showLogWindow = new AbstractAction("Visa loggfönstret") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Showing the log window goes through Main.invokeLater instead of running directly
                // inside the action callback.
                Main.invokeLater(WebstartApplication::showLogWindow);
            }
        };
        popup.add(new JMenuItem(emptyCacheAction));
        popup.add(new JMenuItem(showLogWindow));
        // When aboutAction is null, both the about entry and its separator are left out.
        if (aboutAction != null) {
            popup.add(newSeparator());
            popup.add(new JMenuItem(aboutAction));
        }
        return popup;
    }

    /**
     * A new JPopupMenu is made on each call, so entries from earlier clicks never pile up. The
     * point p must be in the target's coordinates.
     */
    public void handle(Point p) {
        populate(new JPopupMenu(), p)
                .show(target, p.x, p.y);
    }
}
