/*
 * Supplies the shared ExecutorService as a cached thread pool, which starts threads on demand and
 * reuses idle ones.
 */
package welvenex;

import com.netflix.governator.providers.SingletonProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ExecutorProvider extends SingletonProvider<ExecutorService> {
    @Override
    public ExecutorService create() {
        return Executors.newCachedThreadPool();
    }
}
