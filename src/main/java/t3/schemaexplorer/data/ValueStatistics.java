package t3.schemaexplorer.data;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.primitives.Longs;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.math3.random.EmpiricalDistribution;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.StringHelpers;

public class ValueStatistics {

    public static final int MAX_SAMPLE_COUNT = 5000;

    public static class HistogramEntry {
        /**
         * Estimate of how many items fell into this bucket
         */
        public long countInBucket;

        /**
         * How many data points the histogram was made from
         */
        public long countInTotal;
        /**
         * Point that is part of this bucket's range. Value is lower or equal compared to upper.
         */
        public double lowerBoundInclusive;
        /**
         * Point that is part of this bucket's range. Value is greater or equal compared to lower.
         */
        public double upperBoundExclusive;

        public HistogramEntry(AnalysisResultDto_V1.InstanceNode.HistogramSummary.HistogramEntry dto) {
            this.countInBucket = dto.countInBucket;
            this.countInTotal = dto.countInTotal;
            this.lowerBoundInclusive = dto.lowerBound;
            this.upperBoundExclusive = dto.upperBound;
        }

        public HistogramEntry(){

        }

        public long getCountInBucket() {
            return countInBucket;
        }

        /**
         * For integer bounds within 0.01 of whole numbers, returns a whole value: bounds 10 and 20
         * give 15, bounds 10 and 11 give 10; otherwise the midpoint, so 0.5 and 1.5 give 1.0.
         */
        public double getDataPoint() {
            // If both bounds are integers, show the bounds instead of a fractional midpoint.
            boolean isInteger = Math.abs(Math.round(lowerBoundInclusive) - lowerBoundInclusive) < 0.01 && Math.abs(Math.round(upperBoundExclusive) - upperBoundExclusive) < 0.01;
            if(isInteger){
                long lowerLong = Math.round(lowerBoundInclusive);
                long upperLong = Math.round(upperBoundExclusive);
                if(upperLong - lowerLong <= 1)
                    return lowerLong;
                else
                    return lowerLong+(upperLong-lowerLong)/2;
            } else {
                return (lowerBoundInclusive+upperBoundExclusive)/2;
            }
        }

        public double getBucketProbability() {
            // Dividing by at least 1 turns an empty histogram into probability 0 instead of NaN.
            return countInBucket/(double)Math.max(1, countInTotal);
        }
    }

    private static class ValueEntry
    {
        public long hashCodeA;
        public long hashCodeB;
        public Object value;
        public Object originalValue;

        public static Optional<ValueEntry> tryCreate(Object value)
        {
            ValueEntry entry = new ValueEntry();
            if (value instanceof String) {
                String s = (String) value;
                // Strings are identified by their MD5 split into two longs, so equality and
                // hashing do not depend on the 100-character cut-off copy kept for display.
                byte[] md5 = DigestUtils.md5(s);
                entry.originalValue = entry.value = StringHelpers.cutOff(s, 100); // theres no reason to store the whole string in memory
                entry.hashCodeA = Longs.fromBytes(md5[0], md5[1], md5[2], md5[3], md5[4], md5[5], md5[6], md5[7]);
                entry.hashCodeB = Longs.fromBytes(md5[8], md5[9], md5[10], md5[11], md5[12], md5[13], md5[14], md5[15]);
                return Optional.of(entry);
            } else if (value instanceof Number) {
                Number num = (Number) value;
                entry.value = num.doubleValue();
                entry.originalValue = value;
                //XOR hash combining is invertible but to us should not matter...
                entry.hashCodeA = Double.doubleToLongBits((double) entry.value);
                return Optional.of(entry);
            }

            return Optional.empty();
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof ValueEntry)
                return ((ValueEntry) other).hashCodeA == hashCodeA && ((ValueEntry) other).hashCodeB == hashCodeB;
            return false;
        }

        @Override
        public int hashCode()
        {
            // Folds both 64-bit halves into 32 bits so every hash bit affects the bucket.
            long h = hashCodeA ^ hashCodeB;
            return (int)((h & 0xFFFFFFFFL) ^ ((h >> 32) & 0xFFFFFFFFL));
        }
    }

    /**
     * Holds at most 5000 samples; min, max, average and zero count come from every value added,
     * not only the samples.
     */
    private Collection<ValueEntry> values = new StochasticCollection<>(MAX_SAMPLE_COUNT);
    private Multiset<ValueEntry> tops = null;
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;
    private double average = 0;
    private long zeroCount = 0;
    private long count = 0;

    public void add(Object value)
    {
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            ++count;
            if (d > maxValue)
                maxValue = d;
            if (d < minValue)
                minValue = d;
            if (d == 0)
                ++zeroCount;
            if (count > 0) { // protect integer overflow
                // Running mean, e.g. average 4 over 2 values plus 7 gives (4*2+7)/3 = 5.
                average = (average * (count-1) + d) / count; // rolling average
            } else {
                average = d;
            }
        }

        Optional<ValueEntry> imported = ValueEntry.tryCreate(value);
        if (!imported.isPresent())
            return;

        values.add(imported.get());
        // Any new sample invalidates the cached top values.
        resetSummary();
    }

    public double getMinValue()
    {
        return minValue;
    }

    public double getMaxValue()
    {
        return maxValue;
    }

    public long getZeroCount()
    {
        return zeroCount;
    }

    public double getAverage()
    {
        return average;
    }

    public long getRecordedValueCount()
    {
        return values.size();
    }

    private void resetSummary()
    {
        tops = null;
    }

    /**
     * Queries the histogram with the approximated count of items that would end up in that bucket.
     * The distribution will return a sorted list of entries that have been approximately split into the
     * number of count buckets requested.
     *
     * @param count requested number of buckets
     * @return an approximated or precise histogram
     */
    public Optional<List<HistogramEntry>> getHistogram(int count) {
        // TODO: get Number histogram for string values that can be parsed as numbers reliably
        if(values.stream().findFirst().map(x -> x.value instanceof Number).orElse(false) && !values.isEmpty()){
            // The integer histogram is tried first; the double histogram is built eagerly as the
            // argument to orElse.
            return Optional.of(Collections.unmodifiableList(getIntHistogram(count).orElse(getDoubleHistogram(count))));
        } else {
            return Optional.empty();
        }
    }

    Optional<List<HistogramEntry>> getIntHistogram(int count) {
        // Integer bucketing only applies when every sample was an Integer or Long.
        if(values.stream().anyMatch(x -> !(x.originalValue instanceof Integer || (x.originalValue instanceof Long)))) return Optional.empty();
        long[] rawValues = values.stream().filter(x -> x.originalValue instanceof Number).mapToLong(x -> ((Number) x.originalValue).longValue()).sorted().toArray();
        if(rawValues.length == 0) return Optional.empty();
        long max = Math.max((long)maxValue, rawValues[rawValues.length-1]);
        long min = Math.min((long)minValue, rawValues[0]);
        long range = max - min;
        List<HistogramEntry> histogram = new ArrayList<>();
        // decide if we are going to use precise values
        long extendedRange;
        long stride;
        // Ranges of at most 15 get one bucket per value: min 3 and max 10 give 8 buckets of width
        // 1.
        if(range <= 15){
            extendedRange = range+1;
            count = ((int) range)+1;
            stride = 1;
        } else {
            // Rounds the range up to a multiple of count: range 100 with 10 buckets gives 110 and
            // stride 11.
            extendedRange = (range / count + 1) * count;
            stride = extendedRange / count;
        }

        // try to show as many values as possible for search purposes that
        // possibly reach outside the sampled range
        long i = 0;
        // Widens max and min alternately until the buckets cover the extended range; min only
        // moves below zero when negative values were seen, and any overflow abandons the
        // histogram.
        while(max - min < extendedRange && (max != Long.MAX_VALUE || min != Long.MIN_VALUE)){
            if(i % 2 == 1 && (minValue < 0 || min > 0)){
                long newMin = min-1;
                if(newMin > min){
                    return Optional.empty();
                }
                min -= 1;
            } else {
                long newMax = max+1;
                if(newMax < max){
                    return Optional.empty();
                }
                max += 1;
            }
            i++;
        }
        for (long lowerBound = min; lowerBound < max;  lowerBound += stride){
            HistogramEntry entry = new HistogramEntry();
            entry.lowerBoundInclusive = lowerBound;
            entry.upperBoundExclusive = lowerBound + stride;
            entry.countInTotal = rawValues.length;
            histogram.add(entry);
        }
        // distribute values in buckets
        HistogramEntry firstBucket = null;
        HistogramEntry lastBucket = null;
        int valueIndex = 0;
        // Values are sorted, so one pass fills buckets in order, remembering the first and last
        // non-empty buckets.
        for (HistogramEntry bucket : histogram){
            while (valueIndex < rawValues.length){
                long current = rawValues[valueIndex];
                if(current >= bucket.upperBoundExclusive)
                    break;
                valueIndex++;
                bucket.countInBucket++;
                if(firstBucket == null)
                    firstBucket = bucket;
                lastBucket = bucket;
            }
        }
        // If any value landed beyond the last bucket the histogram is rejected.
        if(valueIndex == rawValues.length && lastBucket != null && firstBucket != null){
            // Scales the edge buckets by how much of their width the observed range covers, to
            // estimate counts for a partially filled bucket.
            if (minValue > firstBucket.lowerBoundInclusive) firstBucket.countInBucket *= (stride/Math.abs(firstBucket.upperBoundExclusive -minValue));
            if (maxValue < lastBucket.upperBoundExclusive - 1) lastBucket.countInBucket *= (stride/Math.abs(lastBucket.lowerBoundInclusive - 1 - maxValue));
            return Optional.of(histogram);
        } else
            return Optional.empty();
    }

    public List<HistogramEntry> getDoubleHistogram(int count) {
        EmpiricalDistribution histogram = new EmpiricalDistribution(count);
        double[] rawValues = values.stream().filter(x -> x.originalValue instanceof Number).mapToDouble(x -> ((Number) x.originalValue).doubleValue()).toArray();
        histogram.load(rawValues);
        double minBound = histogram.getSupportLowerBound();
        double[] upperBounds = histogram.getUpperBounds();
        List<SummaryStatistics> stats = histogram.getBinStats();
        List<HistogramEntry> result = new ArrayList<>();
        // When every upper bound is equal, all values are identical, so an artificial range of
        // plus and minus one around that value is built with the whole count in the middle bucket.
        if (Arrays.stream(upperBounds).allMatch(x -> x == upperBounds[0])) {
            double start = upperBounds[0] - 1;
            double end = upperBounds[0] + 1;
            double step = (end - start) / (histogram.getBinCount() - 1);
            int mid = histogram.getBinCount()/2;
            for (int i = 0; i < histogram.getBinCount(); i++) {
                HistogramEntry entry = new HistogramEntry();
                entry.lowerBoundInclusive = start - step;
                entry.upperBoundExclusive = start;
                entry.countInTotal = rawValues.length;
                if (i == mid)
                    entry.countInBucket = stats.get(0).getN();
                start+= step;
                result.add(entry);
            }
        } else {
            for (int i = 0; i < histogram.getBinCount(); i++) {
                HistogramEntry entry = new HistogramEntry();
                entry.lowerBoundInclusive = minBound;
                entry.upperBoundExclusive = upperBounds[i];
                entry.countInTotal = rawValues.length;
                entry.countInBucket = stats.get(i).getN();
                minBound = upperBounds[i];
                result.add(entry);
            }
        }


        return result;
    }

    /**
     * Retrieves the topmost values seen encoded as strings if the topmost number of values exceeds the count provided.
     * Note that this will cause numbers to also appear in the strings because of the uniform interface.
     * @param count the number of tops that are to be returned
     * @return returns the n top values
     */
    public List<Map.Entry<String, Double>> getTopNValues(int count)
    {
        if (tops == null)
            tops = Multisets.copyHighestCountFirst(HashMultiset.create(values));

        // Takes one extra entry so that ties at the cut are ordered by count, then by value string
        // in descending order, before the final limit.
        return tops.entrySet().stream().limit(count+1)
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(Objects.toString(e.getElement().originalValue), (double)e.getCount()))
                .sorted((a, b) -> {
                    int res = Double.compare(b.getValue(), a.getValue());
                    if (res != 0) return res;
                    return b.getKey().compareTo(a.getKey());
                })
                .limit(count)
                .collect(Collectors.toList());
    }
}
