/*
 * Buffers values per instance node and evaluates them later in parallel. deferredEvaluate finds or
 * lazily creates the buffer group stored on the instance and appends the value. Once more than
 * MAX_OUTSTANDING_EVALUATIONS values are pending across all groups, it flushes every group in a
 * parallel stream. Each group is processed by one thread, which feeds its values to its instance
 * in arrival order. Values still buffered stay unevaluated until waitForEvaluation is called.
 */
package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.List;

public class MultiThreadedInstanceEvaluator {
    private static final int MAX_OUTSTANDING_EVALUATIONS = 1000;
    private final List<ThreadGroupImpl> threadGroups = new ArrayList<>();
    private int deferredEvalCount = 0;

    private class ThreadGroupImpl implements ThreadGroup {
        private final InstanceNode instance;
        private final List<Object> values = new ArrayList<>();

        private ThreadGroupImpl(InstanceNode instance) {
            this.instance = instance;
        }

        public void evaluate(Object value) {
            values.add(value);
        }

        public void process() {
            try {
                for (Object value : values) {
                    instance.evaluateInternal(value);
                }
            } finally {
                // The buffer is cleared even if an evaluation throws, so the remaining values are
                // dropped rather than retried.
                values.clear();
            }
        }
    }

    public interface ThreadGroup {}

    public void waitForEvaluation() {
        threadGroups.parallelStream().forEach(group -> group.process());
        deferredEvalCount = 0;
    }

    public void deferredEvaluate(InstanceNode instance, Object value) {
        ThreadGroupImpl group = (ThreadGroupImpl) instance.getThreadGroup();
        if (group == null)
            instance.setThreadGroup(group = allocateGroup(instance));

        group.evaluate(value);
        // The counter spans all groups, so the 1001st pending value triggers a flush.
        if (++deferredEvalCount > MAX_OUTSTANDING_EVALUATIONS)
            waitForEvaluation();
    }

    private ThreadGroupImpl allocateGroup(InstanceNode instance) {
        ThreadGroupImpl group = new ThreadGroupImpl(instance);
        threadGroups.add(group);
        return group;
    }

}
