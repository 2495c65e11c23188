/*
 * Lets key strokes click a button. Construction installs the action in a parent component's
 * ActionMap, and each register call binds a stroke to it in the parent's window-wide InputMap. A
 * click happens only while the button is enabled and visible. Each registration rewrites the
 * button's tooltip to name the stroke. wrapCancelButton applies this to a cancel-style button with
 * Escape and the menu shortcut plus '.'.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Action that clicks a button when one of its registered key strokes is
 * pressed.
 *
 */
public class ButtonAction extends AbstractAction {

    private JButton button;
    private JComponent parent;

    public ButtonAction(JButton button) {
        this(button, button);
    }

    public ButtonAction(JComponent parent, JButton button) {
        this.parent = parent;
        this.button = button;
        parent.getActionMap().put(getActionMapKey(), this);
    }

    /**
     * Built from the hash code, so each instance normally gets its own key even when several share
     * one parent's maps.
     */
    public final String getActionMapKey() {
        return "ButtonAction-" + hashCode();
    }

    public JButton getButton() {
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (button.isEnabled() && button.isVisible()) {
            button.doClick();
        }
    }

    public void register(KeyStroke keyStroke) {
        // WHEN_IN_FOCUSED_WINDOW fires the binding whenever the parent's window has focus, not
        // only when the parent itself does.
        parent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(keyStroke, getActionMapKey());
        String shortcutName = KeyEvent.getModifiersExText(keyStroke.
                getModifiers()) + " " + KeyEvent.getKeyText(
                keyStroke.getKeyCode());
        // A key text containing 0x0 leaves the button with no tooltip. Every call replaces the
        // tooltip, so the last registration decides it.
        if (shortcutName.contains("0x0")) {
            shortcutName = null;
        }
        button.setToolTipText(shortcutName);
    }

    public void register(Character keyChar, int keyMask) {
        register(KeyStroke.getKeyStroke(keyChar, keyMask));
    }

    public void register(int keyCode, int keyMask) {
        register(KeyStroke.getKeyStroke(keyCode, keyMask));
    }

    public void register(Character keyChar) {
        // Without a modifier argument, the platform's menu shortcut modifier is used, so
        // register('.') binds that modifier together with '.'.
        register(keyChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }

    public void register(int keyCode) {
        register(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }

    public static ButtonAction wrapCancelButton(JButton cancelButton) {
        ButtonAction cancelButtonAction = new ButtonAction(cancelButton);
        // A zero modifier binds plain Escape.
        cancelButtonAction.register(java.awt.event.KeyEvent.VK_ESCAPE,
                0);
        cancelButtonAction.register('.');
        return cancelButtonAction;
    }
}
