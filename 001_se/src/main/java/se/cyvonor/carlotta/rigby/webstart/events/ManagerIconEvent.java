/*
 * Delivers a JavaFX Image to manager observers; postIcon drops a null image, so getIcon is
 * non-null for events posted that way.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import javafx.scene.image.Image;

public class ManagerIconEvent extends ManagerEvent {
    private final Image icon;

    ManagerIconEvent(Image icon) {
        this.icon = icon;
    }

    @Override
    public Optional<ManagerIconEvent> iconEvent() {
        return Optional.of(this);
    }

    public Image getIcon() {
        return icon;
    }
}
