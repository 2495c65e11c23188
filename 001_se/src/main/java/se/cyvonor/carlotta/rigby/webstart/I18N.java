package se.cyvonor.carlotta.rigby.webstart;

import java.util.List;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;

public final class I18N {

    private I18N() {
    }

    /**
     * Hook for wrapping nodes installed in the scene graph.
     */
    public static UnaryOperator<Node> nodeWrapper = n -> n;

    /**
     * For now only two supported languages: english and swedish.
     */
    public static final List<String> localeList = List.of("en","sv");

    /**
     * Index into localeList; 0 selects "en".
     */
    public static final IntegerProperty locale = new SimpleIntegerProperty(0);

    /**
     * Entries must be given in localeList order. If there are fewer entries than the current
     * index, evaluation throws. The binding recomputes whenever locale changes.
     */
    public static StringBinding of(String... entries) {
        return Bindings.createStringBinding(() -> entries[locale.get()], locale);
    }
}
