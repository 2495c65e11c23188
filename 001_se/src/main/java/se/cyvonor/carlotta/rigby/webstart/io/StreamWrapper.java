/*
 * Functional step that wraps one input stream in another typed stream and may fail with
 * IOException.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface StreamWrapper<T extends InputStream> {

    public abstract T wrap(InputStream in) throws IOException;

}
