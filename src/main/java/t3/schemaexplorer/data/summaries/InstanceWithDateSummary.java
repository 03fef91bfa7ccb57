/*
 * Builds calendar distributions and a bounded sample of dates. evaluate maps each instance to a
 * Date and reads it through a Calendar in the default time zone and locale. It then increments
 * counters for day of week, month, week of year and hour of day, and stores the date in a sample
 * list capped at ValueStatistics.MAX_SAMPLE_COUNT by random eviction. The count getters turn each
 * map into fractions of its own total. storeInDto and tryLoadFromDto copy the maps and samples to
 * and from a DateSummary DTO.
 */
package t3.schemaexplorer.data.summaries;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.ValueStatistics;
import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

/**
 * Performs structural evaluation of DATE data
 */
public class InstanceWithDateSummary extends InstanceNodeSummary {

    /**
     * Keys are zero-based: Sunday is 0 and Saturday is 6, since Calendar.DAY_OF_WEEK runs from 1
     * to 7.
     */
    private final Map<Byte, Integer> dayOfWeekBuckets = new ConcurrentHashMap<>();
    /**
     * Keys are Calendar.MONTH values, which are already zero-based (January is 0).
     */
    private final Map<Byte, Integer> monthBuckets = new ConcurrentHashMap<>();
    /**
     * Keys are WEEK_OF_YEAR minus 1, so the week numbering follows the default locale's first-week
     * rules.
     */
    private final Map<Byte, Integer> weekBuckets = new ConcurrentHashMap<>();
    /**
     * Keys run from 0 to 23.
     */
    private final Map<Byte, Integer> hourOfDayBuckets = new ConcurrentHashMap<>();
    /**
     * Holds the sampled dates themselves, which getDateSamples and the min/max getters read.
     */
    private final List<Date> totalBuckets = new ArrayList<>();
    private final Random random=new Random();


    Function<Object, Date> mapInstanceToDataPoint;
    private String title;

    public InstanceWithDateSummary(int uniqueId, Function<Object, Date> mapInstanceToDataPoint) {
        super(uniqueId);
        if(mapInstanceToDataPoint ==null) throw new NullArgumentException("mapInstanceToDataPoint");
        this.mapInstanceToDataPoint = mapInstanceToDataPoint;
        setTitle(null);
    }

    public InstanceWithDateSummary setTitle(String title) {
        this.title=Optional.ofNullable(title).orElse("Date Distribution");
        return this;
    }

    public String getTitle(){return title;}

    @Override
    public void evaluate(Object value) {
        Date date = mapInstanceToDataPoint.apply(value);

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // Example: a Wednesday at 14:30 in March increments day key 3, month key 2 and hour key
        // 14.
        dayOfWeekBuckets.compute((byte) (c.get(Calendar.DAY_OF_WEEK) - 1), this::increment);
        monthBuckets.compute((byte) c.get(Calendar.MONTH), this::increment);
        weekBuckets.compute((byte) (c.get(Calendar.WEEK_OF_YEAR) - 1), this::increment);
        hourOfDayBuckets.compute((byte) c.get(Calendar.HOUR_OF_DAY), this::increment);


        // keep at most 5000 samples by evicting a random one
        while(totalBuckets.size()>=ValueStatistics.MAX_SAMPLE_COUNT){
            // Evicting before the add keeps the list at no more than MAX_SAMPLE_COUNT entries
            // afterwards. A loop rather than a single removal also trims a list that grew past the
            // cap, for example after tryLoadFromDto appended samples.
            totalBuckets.remove(random.nextInt(totalBuckets.size()));
        }

        totalBuckets.add(date);
    }

    /**
     * Remapping function for compute: a missing key starts at 1.
     */
    private Integer increment(Byte key,Integer oldValue){
        return Optional.ofNullable(oldValue).orElse(0)+1;
    }

    /**
     * Divides each count by the sum of all counts in the map. For example, {0:1, 6:3} becomes
     * {0:0.25, 6:0.75}, and an empty map gives an empty result.
     */
    private Map<Integer,Double> exportCounts(Map<Byte,Integer> counts){
        final double totalCount = counts.entrySet().stream().mapToLong(x->x.getValue()).sum();
        return counts.entrySet().stream().collect(Collectors.toMap(
                e->(int)e.getKey(),
                e->e.getValue()/totalCount
        ));
    }

    public Map<Integer,Double> getDayOfWeekCounts(){
        return exportCounts(dayOfWeekBuckets);
    }


    public Map<Integer,Double> getMonthCounts(){
        return exportCounts(monthBuckets);
    }

    public Map<Integer,Double> getHourOfDayCounts(){
        return exportCounts(hourOfDayBuckets);
    }

    public List<Date> getDateSamples(){
        // Returns a copy, so later evaluations do not change the returned list.
        return ImmutableList.copyOf(totalBuckets);
    }

    public Map<Integer,Double> getWeekCounts(){
        return exportCounts(weekBuckets);
    }

    /**
     * Both getters scan only the retained samples, so after evictions they report the extremes of
     * the sample. They return empty when nothing was evaluated or loaded.
     */
    public Optional<Date> getMinDate() {return this.totalBuckets.stream().min(Date::compareTo); }
    public Optional<Date> getMaxDate() {return this.totalBuckets.stream().max(Date::compareTo);}

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.DateSummary summary = new AnalysisResultDto_V1.InstanceNode.DateSummary();
        super.storeInDto(summary);

        summary.dayOfWeekBuckets.putAll(this.dayOfWeekBuckets);
        summary.hourOfDayBuckets.putAll(this.hourOfDayBuckets);
        summary.monthBuckets.putAll(this.monthBuckets);
        summary.weekBuckets.putAll(this.weekBuckets);

        summary.totalBuckets.addAll(this.totalBuckets);

        return summary;
    }

    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.DateSummary.class))
            return false;

        AnalysisResultDto_V1.InstanceNode.DateSummary dto = (AnalysisResultDto_V1.InstanceNode.DateSummary)dto_;

        // Merges into the existing buckets, and a key present in both takes the DTO's count;
        // samples are appended rather than replaced.
        dayOfWeekBuckets.putAll(dto.dayOfWeekBuckets);
        hourOfDayBuckets.putAll(dto.hourOfDayBuckets);
        monthBuckets.putAll(dto.monthBuckets);
        weekBuckets.putAll(dto.weekBuckets);

        totalBuckets.addAll(dto.totalBuckets);

        return true;
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) { visitor.visit(this);}
}
