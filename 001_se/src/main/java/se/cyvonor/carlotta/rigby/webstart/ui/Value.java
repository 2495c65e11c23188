package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Holds a value and informs listeners if the value changes.
 * @param <T> The type of the value managed by this object.
 */
public class Value<T> {
    
    /**
     * Listeners run synchronously, in the order they were added. Adding one twice makes it run
     * twice.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    
    private T value;
    
    public Value() {
        this(null);
    }
    
    public Value(T value) {
        this.value = value;
    }
    
    public void fireChange() {
        listeners.forEach(Runnable::run);
    }
    
    public Runnable addListener(Runnable listener) {
        listeners.add(listener);
        return listener;
    }
    
    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }
    
    /**
     * Set the value of this object. Fires a change event and calls listeners if
     * the new value is different from the current value.
     * 
     * @param value The new value
     */
    public final void setValue(T value) {
        // Equal values, including two nulls, fire nothing. Chains of derived values therefore
        // propagate only real changes.
        if (Objects.equals(value, this.value)) return;
        this.value = value;
        fireChange();
    }
    
    public T getValue() {
        return value;
    }
    
    /**
     * b starts as null and is first computed when a next changes, not from a's value at this call.
     */
    public static <A, B> Value<B> derive(Value<A> a, Function<A, B> f) {
        Value<B> b = new Value<>();
        a.addListener(
            () -> b.setValue(f.apply(a.getValue()))
        );
        return b;
    }
    
    /**
     * Recomputed whenever either source changes. Like derive, c stays null until one of them
     * fires.
     */
    public static <A, B, C> Value<C> combine(Value<A> a, Value<B> b, BiFunction<A, B, C> combiner) {
        Value<C> c = new Value<>();
        Runnable updater = () -> c.setValue(combiner.apply(a.getValue(), b.getValue()));
        a.addListener(updater);
        b.addListener(updater);
        return c;
    }
    
}
