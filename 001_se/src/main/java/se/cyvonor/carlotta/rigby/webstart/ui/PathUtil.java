/*
 * Parses path strings built from the commands M, L, H, V and Z, in either case, and passes each
 * command with its scaled numbers to a callback. parse walks the code points with a one-character
 * lookahead managed by current, next and consume. A letter closes the previous command, a digit or
 * minus adds a number to it, and whitespace is skipped. emit checks the number count against the
 * command's arity, then scales each value and rounds it to three decimals.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.PrimitiveIterator;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class PathUtil {
    private final double scaleFactor;
    private final BiConsumer<String, List<Double>> commandHandler;
    private int current;
    private boolean hasCurrent;
    private final PrimitiveIterator.OfInt iterator;

    public PathUtil(final String path, final double scaleFactor, final BiConsumer<String, List<Double>> commandHandler) {
        this.scaleFactor = scaleFactor;
        // Works on code points, not chars, so a character outside the Basic Multilingual Plane
        // counts as one input unit.
        this.iterator = path.codePoints().iterator();
        this.commandHandler = commandHandler;
    }

    /**
     * Peeks: reads a code point into the lookahead if none is held, without consuming it.
     */
    private int current() {
        if (hasCurrent)
            return current;
        return next();
    }

    private void consume() {
        hasCurrent = false;
    }

    /**
     * Returns and consumes the lookahead if present, otherwise reads a fresh code point and keeps
     * it as the lookahead.
     */
    private int next() {
        if (hasCurrent) {
            hasCurrent = false;
            return current;
        }

        if (!iterator.hasNext())
            throw new IllegalStateException("eof");

        current = iterator.next();
        hasCurrent = true;
        return current;
    }

    /**
     * True while a lookahead is held or input remains.
     */
    private boolean more() {
        return hasCurrent || iterator.hasNext();
    }

    private int arity(final int command) {
        switch (command) {
        case 'M':
        case 'm':
            return 2;
        case 'L':
        case 'l':
            return 2;
        case 'H':
        case 'h':
            return 1;
        case 'V':
        case 'v':
            return 1;
        case 'z':
        case 'Z':
            return 0;
        default:
            throw new IllegalStateException(String.format("unknown cmd: %s", Character.toString(command)));
        }
    }

    /**
     * Reads an optional leading minus, then digits and at most one dot, leaving the first other
     * character as the lookahead for parse. "-12.5 " gives -12.5; a second dot throws, and there
     * is no exponent or plus sign.
     */
    private Double consumeNumber() {
        final StringBuilder buf = new StringBuilder();
        int c = current();
        boolean hasFraction = false;
        if (c == '-') {
            buf.append('-');
            consume();
        }

        while (more()) {
            c = next();
            if (c == '.') {
                if (hasFraction)
                    throw new IllegalStateException("multiple decimal points");
                hasFraction = true;
                buf.append('.');
            } else if (Character.isDigit(c)) {
                buf.append(Character.digit(c, 10));
            } else {
                break;
            }
            consume();
        }

        return Double.valueOf(buf.toString());
    }

    /**
     * Rounds to three decimal places: 1.23456 becomes 1.235.
     */
    private double significant(final double d) {
        return Math.round(d * 1000.0) / 1000.0;
    }

    private void emit(final int cmd, final List<Double> parameters) {
        final Integer arity = arity(cmd);
        final String cmdString = Character.toString(cmd);

        if (arity == null)
            throw new IllegalStateException(String.format("unknown command: %s", cmdString));

        // A zero-arity command takes no numbers; any other needs a multiple of its arity. So "L 1
        // 2 3 4" is accepted as two points and an empty list also passes, while "L 1 2 3" throws.
        if ((arity == 0 && parameters.isEmpty()) || (arity > 0 && (parameters.size() % arity == 0))) {
            consume();
            final List<Double> scaledParameters = parameters.stream() //
                    .map(d -> d * scaleFactor) //
                    .map(this::significant) //
                    .collect(Collectors.toList());

            commandHandler.accept(cmdString, scaledParameters);
            return;
        }

        throw new IllegalStateException(
                String.format("bad number of parameters for cmd: %s %s", cmdString, parameters));
    }

    /**
     * Trace for "M 10 20 L 30 40 Z" with scale 0.5: the handler receives M [5.0, 10.0], then L
     * [15.0, 20.0] when the Z is reached, then Z [] after the loop. A number before any command,
     * or a character such as a comma, throws IllegalStateException.
     */
    public void parse() {
        final List<Double> parameters = new ArrayList<>();
        Integer cmd = null;
        while (more()) {
            if (Character.isWhitespace(current())) {
                consume();
                continue;
            }
            final int c = current();
            // A minus directly after a number starts a new number, so "10-5" yields 10 and -5.
            if (Character.isDigit(c) || c == '-') {
                if (cmd == null)
                    throw new IllegalStateException("command missing");
                parameters.add(consumeNumber());
                continue;
            }
            if (Character.isLetter(c)) {
                if (cmd != null) {
                    emit(cmd, parameters);
                    parameters.clear();
                }
                // An unknown letter is taken here and only rejected by arity when the command is
                // emitted.
                cmd = c;
                consume();
                continue;
            }

            throw new IllegalStateException(String.format("unknown command: %s", Character.toString(c)));
        }

        // Flushes the last command, which no following letter closed; empty input emits nothing.
        if (cmd != null)
            emit(cmd, parameters);
    }
}
