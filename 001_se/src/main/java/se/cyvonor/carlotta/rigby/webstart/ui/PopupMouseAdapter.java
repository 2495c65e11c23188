/*
 * Forwards mouse presses and releases to handlePopup when they are the platform's popup trigger.
 * Both events are checked because platforms differ on which one triggers a popup.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class PopupMouseAdapter extends MouseAdapter {
    private void testForPopup(MouseEvent e) {
        // Events that are already consumed and multi-click events are ignored.
        if (e.isPopupTrigger() && !e.isConsumed() && e.getClickCount() == 1) {
            handlePopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        testForPopup(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        testForPopup(e);
    }

    protected abstract void handlePopup(MouseEvent e);
}
