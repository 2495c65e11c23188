package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Component;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

import javafx.embed.swing.SwingFXUtils;

/**
 * Shows a Target's name and icon in a Swing list.
 */
public class TargetListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Target target) {
            setText(target.getName());
            setIcon(Optional.ofNullable(target.getIcon())
                    .map(icon -> new ImageIcon(SwingFXUtils.fromFXImage(icon, null)))
                    .orElse(null));
        }
        return this;
    }
}
