/*
 * Computes a Boolean that is true only when at least one condition has been registered and every
 * registered predicate holds on its property's current value. Each registered property gets a
 * listener that recomputes the result and stores it through setValue. A property whose value is
 * null counts as false.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Combination extends Value<Boolean> {

    private final List<Supplier<Boolean>> parts = new ArrayList<>();

    public Combination() {
        super();
    }

    public Combination(Boolean value) {
        super(value);
    }

    private boolean current() {
        if (parts.isEmpty()) {
            return false;
        }
        for (Supplier<Boolean> part : parts) {
            if (!part.get()) {
                return false;
            }
        }
        return true;
    }

    private void recompute() {
        setValue(current());
    }

    public <T> Combination register(Value<T> property, Predicate<T> predicate) {
        parts.add(() -> Optional.ofNullable(property)
                .map(Value::getValue)
                .map(predicate::test)
                .orElse(false));
        property.addListener(this::recompute);
        return this;
    }

    /**
     * Hands the consumer false instead of null while the combined value is unset.
     */
    public void onChange(Consumer<Boolean> consumer) {
        addListener(() -> consumer.accept(
                Optional.ofNullable(getValue())
                        .orElse(false)));
    }

}
