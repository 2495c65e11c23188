/*
 * Builds JavaFX Text nodes line by line for a TextFlow. Appends go to the current line, and br
 * moves that line into the list of finished lines. compose closes the current line, joins all
 * lines with fresh line-separator Text nodes and empties the builder, so each build or setAll
 * consumes everything added so far. substitute splices a builder callback into each {} placeholder
 * of a format string.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ObservableValue;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class FlowBuilder {

    /**
     * Matches the literal two characters {}; quote stops the braces being read as regex syntax.
     */
    final private static Pattern PLACEHOLDER_PATTERN = Pattern.compile(Pattern.quote("{}"));

    /**
     * Holds the finished lines in order, while items holds the line still being built.
     */
    final private List<List<Text>> itemLists = new ArrayList<>();
    final private List<Text> items = new ArrayList<>();

    public FlowBuilder() {
    }

    /**
     * For "Hello {}!" the callback runs once, between the texts "Hello " and "!". It runs again
     * for each further placeholder, appending to this same builder.
     */
    public FlowBuilder substitute(final String fmt, final Consumer<FlowBuilder> replacement) {
        final List<String> split = split(fmt, PLACEHOLDER_PATTERN);
        split.forEach(s -> {
            if (s == null) {
                replacement.accept(this);
            } else {
                text(s);
            }
        });
        return this;
    }

    public FlowBuilder text(final String s) {
        // A null string adds nothing.
        Optional.ofNullable(s).map(Text::new).ifPresent(items::add);
        return this;
    }

    public FlowBuilder text(final ObservableValue<String> s) {
        Text text = new Text();
        text.textProperty().bind(s);
        items.add(text);
        return this;
    }

    public FlowBuilder space() {
        return text(" ");
    }

    private FlowBuilder withStyle(final ObservableValue<String> s, final String styleClass) {
        if (s != null) {
            Text text = new Text();
            text.textProperty().bind(s);
            text.getStyleClass().add(styleClass);
            items.add(text);
        }
        return this;
    }

    private FlowBuilder withStyle(final String s, final String styleClass) {
        if (s != null) {
            Text text = new Text(s);
            text.getStyleClass().add(styleClass);
            items.add(text);
        }
        return this;
    }

    public FlowBuilder bold(final String s) {
        return withStyle(s, "bold-text");
    }

    public FlowBuilder italic(final String s) {
        return withStyle(s, "italic-text");
    }

    /**
     * Copies the current line before clearing it, so the stored list is not emptied along with it.
     */
    public FlowBuilder br() {
        itemLists.add(new ArrayList<>(items));
        items.clear();
        return this;
    }

    public FlowBuilder bold(final ObservableValue<String> s) {
        return withStyle(s, "bold-text");
    }

    public FlowBuilder italic(final ObservableValue<String> s) {
        return withStyle(s, "italic-text");
    }

    // Inserts a supplied separator between consecutive elements of the stream
    private <T> Stream<T> merge(final Stream<T> source, final Supplier<T> supplier) {
        // The first flag lives in this anonymous function, so each merge call gets its own. The
        // supplier is called once per gap, turning [a, b, c] into [a, s, b, s, c] with a new
        // separator each time.
        return source.flatMap(new Function<T, Stream<? extends T>>() {

            private boolean first = true;

            @Override
            public Stream<? extends T> apply(final T t) {
                if (first) {
                    first = false;
                    return Stream.of(t);
                }
                return Stream.of(supplier.get(), t);
            }
        });

    }

    public List<Text> compose() {
        br();

        // Each line is a stream of Text, and each separator is a one-element stream holding a new
        // Text, since a JavaFX node can have only one parent; the outer flatMap flattens
        // everything into one list. Because compose always closes a line first, a builder with
        // nothing added gives an empty list.
        final List<Text> result =
                merge(itemLists.stream().map(Collection::stream), () -> Stream.of(new Text(System.lineSeparator())))
                        .flatMap(Function.identity()).collect(Collectors.toList());

        itemLists.clear();
        return result;
    }

    public TextFlow build() {
        final TextFlow flow = new TextFlow();
        flow.getChildren().addAll(compose());
        return flow;
    }

    public void setAll(final TextFlow flow) {
        flow.getChildren().setAll(compose());
    }

    public boolean isEmpty() {
        return items.isEmpty() && itemLists.isEmpty();
    }

    @Override
    public String toString() {
        // Reads only finished lines and joins them with a backslash followed by n, not a real line
        // break; the open line is left out.
        final Stream<String> lineStream = itemLists.stream().map(Collection::stream)
                .map(textList -> textList.map(Text::getText).collect(Collectors.joining()));
        return merge(lineStream, () -> "\\n").collect(Collectors.joining());
    }

    public static List<String> split(final String s, final Pattern p) {
        final Matcher m = p.matcher(s);
        final List<String> parts = new ArrayList<>();
        int last = 0;
        while (m.find()) {
            // Skips empty text between adjacent placeholders and at the ends: "a{}b{}" gives [a,
            // null, b, null] and "{}{}" gives [null, null].
            if (m.start() > last) {
                parts.add(s.substring(last, m.start()));
            }
            parts.add(null); // null placeholder
            last = m.end();
        }
        if (last < s.length()) {
            parts.add(s.substring(last));
        }
        return parts;
    }
}
