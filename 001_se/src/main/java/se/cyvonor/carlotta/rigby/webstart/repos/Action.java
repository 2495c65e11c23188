/*
 * Callback that writes data derived from an argument to an output stream.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.OutputStream;

public interface Action<T> {

  void handle (OutputStream out, T arg) throws Exception;

}
