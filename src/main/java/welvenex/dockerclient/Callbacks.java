/*
 * Blocks until an asynchronous docker-java callback finishes and returns that callback typed for
 * chaining, rethrowing interruption as an unchecked exception.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.core.async.ResultCallbackTemplate;

public final class Callbacks {
  public static <S extends ResultCallback<U>, U, T extends ResultCallbackTemplate<S, U>> S waitForCompletion(T instance) {
    try {
      return instance.awaitCompletion();
    } catch (InterruptedException e) {
      throw new RuntimeException("Error waiting for completion", e);
    }
  }
}
