package t3.schemaexplorer.data;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Holds at most a fixed number of values: a uniform random sample of all values added (reservoir
 * sampling), so statistics over it stay bounded on large collections.
 */
public class StochasticCollection<T> extends AbstractCollection<T> {
    private final int capacity;
    private final List<T> sample = new ArrayList<>();
    private final Random random = new Random();
    private long addedCount = 0;

    public StochasticCollection(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Once the sample is full, the n-th value added replaces a random sample entry with
     * probability capacity / n, so every value added so far is kept with the same probability.
     */
    @Override
    public boolean add(T value) {
        // The count is raised before the size check, so addedCount is the n of capacity / n and
        // already includes this value.
        ++addedCount;
        if (sample.size() < capacity) {
            return sample.add(value);
        }
        // The slot is uniform over 0 to addedCount - 1. For example, with capacity 5000, the
        // 10000th value lands inside the sample with probability 5000 / 10000 = 1/2.
        long slot = (long) (random.nextDouble() * addedCount);
        if (slot >= capacity)
            return false;
        sample.set((int) slot, value);
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        return sample.iterator();
    }

    @Override
    public int size() {
        return sample.size();
    }
}
