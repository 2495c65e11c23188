package se.cyvonor.carlotta.rigby.webstart.ui;

import java.net.URI;
import java.util.Optional;

import javafx.scene.image.Image;

import se.cyvonor.carlotta.rigby.webstart.common.Util;

/**
 * One entry of the catalog: the client's source and its icon, named as the rest of the launcher
 * names clients.
 */
public class Target {

    private final URI source;
    private final Image icon;

    public Target(Optional<URI> source, Image icon) {
        this.source = source.orElse(null);
        this.icon = icon;
    }

    public URI getSource() {
        return source;
    }

    public String getName() {
        return Util.composeAppName(source);
    }

    public Image getIcon() {
        return icon;
    }
}
