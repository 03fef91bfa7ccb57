/*
 * Writes an analysis result and its tree of field, instance and summary nodes to XML with XStream,
 * and reads it back. Each node class carries a nested converter that writes its fields as child
 * elements in a fixed order and reads them back purely by position, so marshal and unmarshal of a
 * converter must list the same elements in the same order. A converter that extends another first
 * lets the parent write or read the inherited fields, then copies the parent's result into a new
 * object of its own class through the copy helpers before handling its own fields. serialize and
 * deserialize each build a fresh XStream and register the same aliases and converters, and
 * deserialize also limits which classes the input may create.
 */
package t3.schemaexplorer.data.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the top-level fields of one result and, as nested classes, the node types of the tree
 * below topLevelDoc: a FieldNode maps keys to InstanceNodes, an ObjectInstanceNode maps keys to
 * FieldNodes, an ArrayInstanceNode holds FieldNodes, and every InstanceNode carries a list of
 * Summary objects.
 */
public class AnalysisResultDto_V1
{
	/**
	 * Converter for the top-level result. String fields are written directly as element text,
	 * while the node tree, dates, booleans and numbers go through the context, so the converter
	 * registered for each value's class writes the contents of the element.
	 */
	public static class XStreamConverter implements Converter
	{
		@Override
		public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
		{
			AnalysisResultDto_V1 analysisResult = (AnalysisResultDto_V1) source;

			// The order of these startNode calls is the XML layout: unmarshal steps through the
			// children one by one without looking at their names, so adding, removing or moving an
			// element here needs the same change there.
			writer.startNode( "topLevelDoc" );
			// convertAnother finds the converter for the FieldNode's class, which writes the whole
			// field tree nested inside this one element.
			context.convertAnother( analysisResult.topLevelDoc );
			writer.endNode();

			writer.startNode( "connectionInfoId" );
			writer.setValue( analysisResult.connectionInfoId );
			writer.endNode();

			writer.startNode( "connectionInfo" );
			writer.setValue( analysisResult.connectionInfo );
			writer.endNode();

			writer.startNode( "userName" );
			writer.setValue( analysisResult.userName );
			writer.endNode();

			writer.startNode( "database" );
			writer.setValue( analysisResult.database );
			writer.endNode();

			writer.startNode( "collection" );
			writer.setValue( analysisResult.collection );
			writer.endNode();

			// Dates go through the context rather than setValue, so XStream's date converter
			// chooses the text form, and unmarshal reads them back by asking for Date.class.
			writer.startNode( "startTimestamp" );
			context.convertAnother( analysisResult.startTimestamp );
			writer.endNode();

			writer.startNode( "endTimestamp" );
			context.convertAnother( analysisResult.endTimestamp );
			writer.endNode();

			writer.startNode( "path" );
			writer.setValue( analysisResult.path );
			writer.endNode();

			writer.startNode( "file" );
			writer.setValue( analysisResult.file );
			writer.endNode();

			writer.startNode( "queryBase" );
			writer.setValue( analysisResult.queryBase );
			writer.endNode();

			writer.startNode( "sortBase" );
			writer.setValue( analysisResult.sortBase );
			writer.endNode();

			// The primitive boolean is boxed to Boolean here and written by XStream's wrapper
			// converter; unmarshal asks for Boolean.class and the result is unboxed on assignment.
			writer.startNode( "isSaved" );
			context.convertAnother( analysisResult.isSaved );
			writer.endNode();

			// limit is a String; it goes through the context here but is read with getValue in
			// unmarshal, and both produce the same plain text for a String value.
			writer.startNode( "limit" );
			context.convertAnother( analysisResult.limit );
			writer.endNode();

			writer.startNode( "docLimit" );
			context.convertAnother( analysisResult.docLimit );
			writer.endNode();

			writer.startNode( "isOmitArrayElements" );
			context.convertAnother( analysisResult.isOmitArrayElements );
			writer.endNode();

			writer.startNode( "isAborted" );
			context.convertAnother( analysisResult.isAborted );
			writer.endNode();

			writer.startNode( "isError" );
			context.convertAnother( analysisResult.isError );
			writer.endNode();

			// The last element written; unmarshal reads it last and then returns, so any new
			// element belongs after this one on both sides.
			writer.startNode( "totalDocs" );
			context.convertAnother( analysisResult.totalDocs );
			writer.endNode();
		}

		@Override
		public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
		{
			AnalysisResultDto analysisResult = new AnalysisResultDto();

			reader.moveDown();
			// Asking for FieldNode.class selects the FieldNode converter, which reads the nested
			// field tree from the current element.
			analysisResult.topLevelDoc = (FieldNode) context.convertAnother( context, FieldNode.class );
			reader.moveUp();

			reader.moveDown();
			// getValue returns the text of the current element; an empty element gives an empty
			// string.
			analysisResult.connectionInfoId = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.connectionInfo = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.userName = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.database = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.collection = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.startTimestamp = (Date) context.convertAnother( context, Date.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.endTimestamp = (Date) context.convertAnother( context, Date.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.path = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.file = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.queryBase = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			analysisResult.sortBase = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			// Read as the wrapper type because marshal boxed the boolean; the cast must match the
			// boxed class or it throws ClassCastException.
			analysisResult.isSaved = (Boolean) context.convertAnother( context, Boolean.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.limit = reader.getValue();
			reader.moveUp();

			reader.moveDown();
			// docLimit was written from a boxed int, so it is read as Integer and unboxed into the
			// int field.
			analysisResult.docLimit = (Integer) context.convertAnother( context, Integer.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.isOmitArrayElements = (Boolean) context.convertAnother( context, Boolean.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.isAborted = (Boolean) context.convertAnother( context, Boolean.class );
			reader.moveUp();

			reader.moveDown();
			analysisResult.isError = (Boolean) context.convertAnother( context, Boolean.class );
			reader.moveUp();

			reader.moveDown();
			// totalDocs was written as a boxed long, so the Long cast matches what the context
			// returns for Long.class.
			analysisResult.totalDocs = (Long) context.convertAnother( context, Long.class );
			reader.moveUp();

			return analysisResult;
		}

		@Override
		public boolean canConvert( Class type )
		{
			// isAssignableFrom makes this true for AnalysisResultDto itself and for every class or
			// interface it extends or implements, unlike the nested converters, which accept
			// exactly one class each.
			return type.isAssignableFrom( AnalysisResultDto.class );
		}
	}

    /**
     * Base of the field and instance nodes, holding the counts, probability and comment text that
     * every node in the tree shares; its converter writes these four values first for every node
     * type.
     */
    public static class AnalysisNode
    {
        /**
         * Copies the four base fields into another node by assignment. It is private, yet the
         * nested converters can call it because they sit inside the same top-level class; they use
         * it to move values read into a plain AnalysisNode onto a subclass object.
         */
        private void copyTo( AnalysisNode other )
        {
            other.count = count;
            other.globalProbability = globalProbability;
            other.containingDocumentCount = containingDocumentCount;
            other.comments = comments;
        }

        public long count;
        public double globalProbability;
        public long containingDocumentCount;
        public String comments;

        /**
         * Converter for the four base fields; the FieldNode and InstanceNode converters extend it
         * and call its methods first.
         */
        public static class XStreamConverter implements Converter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                AnalysisNode an = (AnalysisNode) source;

                // Converters that extend this one call this method before writing their own
                // elements, so these four elements lead the XML of every node type and their order
                // here must match unmarshal below.
                writer.startNode( "count" );
                // The long is boxed and written by XStream's Long converter; unmarshal reads it
                // with Long.class.
                context.convertAnother( an.count );
                writer.endNode();

                writer.startNode( "globalProbability" );
                context.convertAnother( an.globalProbability );
                writer.endNode();

                writer.startNode( "containingDocumentCount" );
                context.convertAnother( an.containingDocumentCount );
                writer.endNode();

                writer.startNode( "comments" );
                // Comments never set are written as an empty element and read back as "".
                if (an.comments != null)
                    writer.setValue( an.comments );
                writer.endNode();
            }

            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                // Always creates a plain AnalysisNode; extending converters copy its fields onto
                // their own object and then drop it.
                AnalysisNode an = new AnalysisNode();

                reader.moveDown();
                an.count = (Long) context.convertAnother( context, Long.class );
                reader.moveUp();

                reader.moveDown();
                an.globalProbability = (Double) context.convertAnother( context, Double.class );
                reader.moveUp();

                reader.moveDown();
                an.containingDocumentCount = (Long) context.convertAnother( context, Long.class );
                reader.moveUp();

                reader.moveDown();
                an.comments = reader.getValue();
                reader.moveUp();

                return an;
            }

            @Override
            public boolean canConvert( Class type )
            {
                // Exact class match, so FieldNode, InstanceNode and their subclasses are converted
                // only by their own converters, each of which needs its own registration.
                return type.equals( AnalysisNode.class );
            }
        }
    }

    /**
     * Node for one named field; its instances map holds one InstanceNode per key, and its
     * converter writes these extra fields after the four base fields.
     */
    public static class FieldNode extends AnalysisNode
    {
        /**
         * Reverse of AnalysisNode.copyTo: pulls the base fields from a freshly read AnalysisNode
         * into this FieldNode, as FieldNode has no copyTo of its own.
         */
        private void copyFrom( AnalysisNode other )
        {
            count = other.count;
            globalProbability = other.globalProbability;
            containingDocumentCount = other.containingDocumentCount;
            comments = other.comments;
        }

        /**
         * Extends the base converter so the base elements come first and the FieldNode elements
         * follow in the order below.
         */
        public static class XStreamConverter extends AnalysisNode.XStreamConverter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                // Writing the base elements first matches the super.unmarshal call that starts
                // reading.
                super.marshal( source, writer, context );
                FieldNode fn = (FieldNode) source;

                writer.startNode( "name" );
                writer.setValue( fn.name );
                writer.endNode();

                writer.startNode( "instances" );
                // The map goes through the context, so each entry value is written by the
                // converter for its runtime class, which can be InstanceNode or one of its
                // subclasses.
                context.convertAnother( fn.instances );
                writer.endNode();

                writer.startNode( "inDocumentProbability" );
                context.convertAnother( fn.inDocumentProbability );
                writer.endNode();

                writer.startNode( "parentMemberProbability" );
                context.convertAnother( fn.parentMemberProbability );
                writer.endNode();

                writer.startNode( "internalType" );
                writer.setValue( fn.internalType );
                writer.endNode();
            }


            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                // super.unmarshal consumes the four base elements and returns a plain
                // AnalysisNode; copyFrom then moves those values onto the new FieldNode because
                // the base converter cannot create the subclass.
                AnalysisNode an = (AnalysisNode) super.unmarshal( reader, context );

                FieldNode fn = new FieldNode();
                fn.copyFrom( an );

                reader.moveDown();
                fn.name = reader.getValue();
                reader.moveUp();

                reader.moveDown();
                // Map.class makes XStream use its map converter, which takes each entry's class
                // from its element name; the cast to the generic map type is unchecked.
                fn.instances = (Map<String, InstanceNode>) context.convertAnother( context, Map.class );
                reader.moveUp();

                reader.moveDown();
                fn.inDocumentProbability = (Double) context.convertAnother( context, Double.class );
                reader.moveUp();

                reader.moveDown();
                fn.parentMemberProbability = (Double) context.convertAnother( context, Double.class );
                reader.moveUp();

                reader.moveDown();
                fn.internalType = reader.getValue();
                reader.moveUp();

                return fn;
            }

            @Override
            public boolean canConvert( Class type )
            {
                return type.equals( FieldNode.class );
            }
        }

        public String name;
        /**
         * Starts empty; unmarshal replaces it with the map read from the input.
         */
        public Map<String, InstanceNode> instances = new HashMap<String, InstanceNode>();

        public double inDocumentProbability;
        public double parentMemberProbability;
        public String internalType;
    }

    /**
     * Node for one kind of value seen in a field, with its type name, type probability and
     * summaries; the object, numeric-group and array node types extend it and its converter.
     */
    public static class InstanceNode extends AnalysisNode
    {
        /**
         * Overloads rather than overrides AnalysisNode.copyTo, which is private. It first calls
         * that method for the base fields, then assigns summaries, type and typeProbability, so
         * both nodes end up sharing the same summaries list.
         */
        protected void copyTo( InstanceNode other )
        {
            super.copyTo( other );
            other.summaries = this.summaries;
            other.type = this.type;
            other.typeProbability = this.typeProbability;
        }

        public static class XStreamConverter extends AnalysisNode.XStreamConverter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                // Base elements first, then the three instance elements; converters that extend
                // this one append their elements after these.
                super.marshal( source, writer, context );
                InstanceNode in = (InstanceNode) source;

                writer.startNode( "summaries" );
                // Each Summary in the list is written under the element name of its runtime class,
                // which lets unmarshal rebuild the right summary subclass.
                context.convertAnother( in.summaries );
                writer.endNode();

                writer.startNode( "type" );
                writer.setValue( in.type );
                writer.endNode();

                writer.startNode( "typeProbability" );
                context.convertAnother( in.typeProbability );
                writer.endNode();
            }

            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                // an has static type AnalysisNode, so an.copyTo resolves to the private
                // AnalysisNode.copyTo and moves the four base fields onto the new InstanceNode.
                AnalysisNode an = (AnalysisNode) super.unmarshal( reader, context );

                InstanceNode in = new InstanceNode();
                an.copyTo( in );

                reader.moveDown();
                // The list converter rebuilds each summary by its element name; the cast to List
                // of Summary is unchecked.
                in.summaries = (List<Summary>) context.convertAnother( context, List.class );
                reader.moveUp();

                reader.moveDown();
                in.type = reader.getValue();
                reader.moveUp();

                reader.moveDown();
                in.typeProbability = (Double) context.convertAnother( context, Double.class );
                reader.moveUp();

                return in;
            }

            @Override
            public boolean canConvert( Class type )
            {
                return type.equals( InstanceNode.class );
            }
        }

        /**
         * Starts empty; unmarshal and the copy helpers replace it with another list reference
         * rather than adding to it.
         */
        public List<Summary> summaries = new ArrayList<Summary>();
        public String type;
        public double typeProbability;

        /**
         * Base of the summaries kept in an InstanceNode; only id is shared, and since there is no
         * converter for Summary itself, each subclass converter writes id on its own.
         */
        public static abstract class Summary
        {
            public int id;
        }

        /**
         * Summary holding a map from Byte keys to Long counts, written as id followed by the map.
         */
        public static class BinarySummary extends Summary
        {
            public static class XStreamConverter implements Converter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    BinarySummary bs = (BinarySummary) source;

                    writer.startNode( "id" );
                    context.convertAnother( bs.id );
                    writer.endNode();

                    writer.startNode( "typeCounts" );
                    context.convertAnother( bs.typeCounts );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    BinarySummary bs = new BinarySummary();

                    reader.moveDown();
                    bs.id = (Integer) context.convertAnother( context, Integer.class );
                    reader.moveUp();

                    reader.moveDown();
                    // The map converter restores key and value classes from the entry elements;
                    // the cast to Map of Byte to Long is unchecked.
                    bs.typeCounts = (Map<Byte, Long>) context.convertAnother( context, Map.class );
                    reader.moveUp();

                    return bs;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( BinarySummary.class );
                }
            }

            public Map<Byte, Long> typeCounts = new HashMap<Byte, Long>();
        }

        /**
         * Histogram summary with an extra numWhiteSpace count; its converter writes every
         * histogram element first and then this one count.
         */
        public static class StringSummary extends HistogramSummary
        {
            public static class XStreamConverter extends HistogramSummary.XStreamConverter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    super.marshal( source, writer, context );
                    StringSummary ss = (StringSummary) source;

                    writer.startNode( "numWhiteSpace" );
                    context.convertAnother( ss.numWhiteSpace );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    // super.unmarshal reads all histogram elements into a plain HistogramSummary;
                    // copyTo then moves id, the statistics and the histogram list reference onto
                    // the new StringSummary before numWhiteSpace is read.
                    HistogramSummary hs = (HistogramSummary) super.unmarshal( reader, context );

                    StringSummary ss = new StringSummary();
                    hs.copyTo( ss );

                    reader.moveDown();
                    ss.numWhiteSpace = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    return ss;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( StringSummary.class );
                }
            }

            public long numWhiteSpace;
        }

        /**
         * Summary with minimum, maximum, average, zero count, total count and an optional list of
         * histogram buckets.
         */
        public static class HistogramSummary extends Summary
        {
            /**
             * Copies every HistogramSummary field, including the inherited id and the histogram
             * list reference. Being private, it is reachable only inside this top-level class,
             * where the StringSummary converter is its only caller.
             */
            private void copyTo( HistogramSummary other )
            {
                other.minValue = this.minValue;
                other.maxValue = this.maxValue;
                other.average = this.average;
                other.zeroCount = this.zeroCount;
                other.count = this.count;
                other.id = this.id;
                other.histogram = this.histogram;
            }

            /**
             * Converter for the histogram fields; the StringSummary converter extends it and
             * relies on it to write and read these elements first.
             */
            public static class XStreamConverter implements Converter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    HistogramSummary hs = (HistogramSummary) source;

                    // id is written first here as in every summary converter, since Summary has no
                    // converter of its own to write it.
                    writer.startNode( "id" );
                    context.convertAnother( hs.id );
                    writer.endNode();

                    writer.startNode( "minValue" );
                    context.convertAnother( hs.minValue );
                    writer.endNode();

                    writer.startNode( "maxValue" );
                    context.convertAnother( hs.maxValue );
                    writer.endNode();

                    writer.startNode( "average" );
                    context.convertAnother( hs.average );
                    writer.endNode();

                    writer.startNode( "zeroCount" );
                    context.convertAnother( hs.zeroCount );
                    writer.endNode();

                    writer.startNode( "count" );
                    context.convertAnother( hs.count );
                    writer.endNode();

                    writer.startNode( "histogram" );
                    // A list never set is written as an empty element and read back as an empty list.
                    if (hs.histogram != null)
                        context.convertAnother( hs.histogram );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    // Always creates a plain HistogramSummary; the StringSummary converter copies
                    // it onto its own object.
                    HistogramSummary hs = new HistogramSummary();

                    reader.moveDown();
                    hs.id = (Integer) context.convertAnother( context, Integer.class );
                    reader.moveUp();

                    reader.moveDown();
                    hs.minValue = (Double) context.convertAnother( context, Double.class );
                    reader.moveUp();

                    reader.moveDown();
                    hs.maxValue = (Double) context.convertAnother( context, Double.class );
                    reader.moveUp();

                    reader.moveDown();
                    hs.average = (Double) context.convertAnother( context, Double.class );
                    reader.moveUp();

                    reader.moveDown();
                    hs.zeroCount = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    reader.moveDown();
                    hs.count = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    reader.moveDown();
                    // An element that marshal left empty because histogram was null comes back as
                    // an empty list here, so a round trip does not keep the null.
                    hs.histogram = (List<HistogramEntry>) context.convertAnother( context, List.class );
                    reader.moveUp();

                    return hs;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( HistogramSummary.class );
                }
            }

            /**
             * One histogram bucket: its count, a countInTotal value and the lower and upper
             * bounds, written as four child elements in fixed order.
             */
            public static class HistogramEntry
            {
                public static class XStreamConverter implements Converter
                {
                    @Override
                    public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                    {
                        HistogramEntry he = (HistogramEntry) source;

                        writer.startNode( "countInBucket" );
                        context.convertAnother( he.countInBucket );
                        writer.endNode();

                        writer.startNode( "countInTotal" );
                        context.convertAnother( he.countInTotal );
                        writer.endNode();

                        writer.startNode( "lowerBound" );
                        context.convertAnother( he.lowerBound );
                        writer.endNode();

                        writer.startNode( "upperBound" );
                        context.convertAnother( he.upperBound );
                        writer.endNode();
                    }

                    @Override
                    public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                    {
                        HistogramEntry he = new HistogramEntry();

                        reader.moveDown();
                        he.countInBucket = (Long) context.convertAnother( context, Long.class );
                        reader.moveUp();

                        reader.moveDown();
                        he.countInTotal = (Long) context.convertAnother( context, Long.class );
                        reader.moveUp();

                        reader.moveDown();
                        // The bounds are doubles, boxed on write and read back as Double before
                        // unboxing.
                        he.lowerBound = (Double) context.convertAnother( context, Double.class );
                        reader.moveUp();

                        reader.moveDown();
                        he.upperBound = (Double) context.convertAnother( context, Double.class );
                        reader.moveUp();

                        return he;
                    }

                    @Override
                    public boolean canConvert( Class type )
                    {
                        return type.equals( HistogramEntry.class );
                    }
                }

                public long countInBucket;
                public long countInTotal;
                public double lowerBound;
                public double upperBound;
            }

            public double minValue;
            public double maxValue;
            public double average;
            public long zeroCount;
            public long count;

            /**
             * Starts as null, unlike the other collection fields here, which is why marshal checks
             * it before converting.
             */
            public List<HistogramEntry> histogram;
        }

        /**
         * Summary of date values kept as four maps from Byte keys to Integer counts plus a list of
         * dates, written after id in the order below.
         */
        public static class DateSummary extends Summary
        {
            public static class XStreamConverter implements Converter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    DateSummary ds = (DateSummary) source;

                    writer.startNode( "id" );
                    context.convertAnother( ds.id );
                    writer.endNode();

                    writer.startNode( "dayOfWeekBuckets" );
                    context.convertAnother( ds.dayOfWeekBuckets );
                    writer.endNode();

                    writer.startNode( "hourOfDayBuckets" );
                    context.convertAnother( ds.hourOfDayBuckets );
                    writer.endNode();

                    writer.startNode( "monthBuckets" );
                    context.convertAnother( ds.monthBuckets );
                    writer.endNode();

                    writer.startNode( "weekBuckets" );
                    context.convertAnother( ds.weekBuckets );
                    writer.endNode();

                    writer.startNode( "totalBuckets" );
                    context.convertAnother( ds.totalBuckets );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    DateSummary ds = new DateSummary();

                    reader.moveDown();
                    ds.id = (Integer) context.convertAnother( context, Integer.class );
                    reader.moveUp();

                    reader.moveDown();
                    // Each of the four maps is rebuilt by the map converter from the entry
                    // elements; the casts to Map of Byte to Integer are unchecked.
                    ds.dayOfWeekBuckets = (Map<Byte, Integer>) context.convertAnother( context, Map.class );
                    reader.moveUp();

                    reader.moveDown();
                    ds.hourOfDayBuckets = (Map<Byte, Integer>) context.convertAnother( context, Map.class );
                    reader.moveUp();

                    reader.moveDown();
                    ds.monthBuckets = (Map<Byte, Integer>) context.convertAnother( context, Map.class );
                    reader.moveUp();

                    reader.moveDown();
                    ds.weekBuckets = (Map<Byte, Integer>) context.convertAnother( context, Map.class );
                    reader.moveUp();

                    reader.moveDown();
                    // The list converter rebuilds each Date through the date converter; the cast
                    // to List of Date is unchecked.
                    ds.totalBuckets = (List<Date>) context.convertAnother( context, List.class );
                    reader.moveUp();

                    return ds;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( DateSummary.class );
                }
            }

            /**
             * The four maps and the list start empty; unmarshal replaces each with the collection
             * read from the input.
             */
            public Map<Byte, Integer> dayOfWeekBuckets = new HashMap<Byte, Integer>();
            public Map<Byte, Integer> hourOfDayBuckets = new HashMap<Byte, Integer>();
            public Map<Byte, Integer> monthBuckets = new HashMap<Byte, Integer>();
            public Map<Byte, Integer> weekBuckets = new HashMap<Byte, Integer>();
            public List<Date> totalBuckets = new ArrayList<Date>();

        }

        /**
         * Summary with counts of true and false values and a total count, written after id in that
         * order.
         */
        public static class BooleanSummary extends Summary
        {
            public static class XStreamConverter implements Converter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    BooleanSummary bs = (BooleanSummary) source;

                    writer.startNode( "id" );
                    context.convertAnother( bs.id );
                    writer.endNode();

                    writer.startNode( "trueCount" );
                    context.convertAnother( bs.trueCount );
                    writer.endNode();

                    writer.startNode( "falseCount" );
                    context.convertAnother( bs.falseCount );
                    writer.endNode();

                    writer.startNode( "count" );
                    context.convertAnother( bs.count );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    BooleanSummary bs = new BooleanSummary();

                    reader.moveDown();
                    bs.id = (Integer) context.convertAnother( context, Integer.class );
                    reader.moveUp();

                    reader.moveDown();
                    bs.trueCount = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    reader.moveDown();
                    bs.falseCount = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    reader.moveDown();
                    // count is read after trueCount and falseCount, matching the order marshal
                    // writes them.
                    bs.count = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    return bs;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( BooleanSummary.class );
                }
            }

            public long trueCount;
            public long falseCount;
            public long count;
        }

        /**
         * Summary holding a list of key-value entries of String and Double plus a count, written
         * after id.
         */
        public static class TopValuesSummary extends Summary
        {
            public static class XStreamConverter implements Converter
            {
                @Override
                public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
                {
                    TopValuesSummary tvs = (TopValuesSummary) source;

                    writer.startNode( "id" );
                    context.convertAnother( tvs.id );
                    writer.endNode();

                    writer.startNode( "topValues" );
                    context.convertAnother( tvs.topValues );
                    writer.endNode();

                    writer.startNode( "count" );
                    context.convertAnother( tvs.count );
                    writer.endNode();
                }

                @Override
                public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
                {
                    TopValuesSummary tvs = new TopValuesSummary();

                    reader.moveDown();
                    tvs.id = (Integer) context.convertAnother( context, Integer.class );
                    reader.moveUp();

                    reader.moveDown();
                    // The entries are Map.Entry objects, and reading them depends on restrictTypes
                    // allowing the Map.Entry type hierarchy; the cast to the generic list type is
                    // unchecked.
                    tvs.topValues = (List<Map.Entry<String, Double>>) context.convertAnother( context, List.class );
                    reader.moveUp();

                    reader.moveDown();
                    tvs.count = (Long) context.convertAnother( context, Long.class );
                    reader.moveUp();

                    return tvs;
                }

                @Override
                public boolean canConvert( Class type )
                {
                    return type.equals( TopValuesSummary.class );
                }
            }

            public List<Map.Entry<String, Double>> topValues = new ArrayList<Map.Entry<String, Double>>();
            public long count;
        }
    }
    
    /**
     * Instance node for an embedded object, adding a map from keys to FieldNodes and so making the
     * tree recursive.
     */
    public static class ObjectInstanceNode extends InstanceNode
    {
        /**
         * Extends the InstanceNode converter, so the XML holds the base elements, then the
         * instance elements, then fields.
         */
        public static class XStreamConverter extends InstanceNode.XStreamConverter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                super.marshal( source, writer, context );
                ObjectInstanceNode in = (ObjectInstanceNode) source;

                writer.startNode( "fields" );
                // Each FieldNode value goes through the FieldNode converter, which in turn writes
                // its own instances map, so the whole subtree below this object nests inside this
                // element.
                context.convertAnother( in.fields );
                writer.endNode();
            }

            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                // super.unmarshal has already run the AnalysisNode and InstanceNode reads and
                // returns a plain InstanceNode; in.copyTo copies the base and instance fields onto
                // the new object before fields is read.
                InstanceNode in = (InstanceNode) super.unmarshal( reader, context );

                ObjectInstanceNode oin = new ObjectInstanceNode();
                in.copyTo( oin );

                reader.moveDown();
                // The map converter rebuilds each FieldNode from its entry; the cast to Map of
                // String to FieldNode is unchecked.
                oin.fields = (Map<String, FieldNode>) context.convertAnother( context, Map.class );
                reader.moveUp();

                return oin;
            }

            @Override
            public boolean canConvert( Class type )
            {
                return type.equals( ObjectInstanceNode.class );
            }
        }
        public Map<String, FieldNode> fields = new HashMap<String, FieldNode>();
    }

	/**
	 * Gives each class a short XML element name and registers its converter. serialize and
	 * deserialize both call this, so the names here are part of the XML format: changing an alias
	 * makes XML written under the old name unreadable.
	 */
	private static void registerConverters(XStream xstream)
	{
        // The outer converter handles the top-level result under the element name AR.
        xstream.alias( "AR", AnalysisResultDto.class );
        xstream.registerConverter( new XStreamConverter() );

        xstream.alias( "AN", AnalysisNode.class );
        xstream.registerConverter( new AnalysisNode.XStreamConverter() );

        xstream.alias( "FN", FieldNode.class );
        xstream.registerConverter( new FieldNode.XStreamConverter() );

        xstream.alias( "IN", InstanceNode.class );
        xstream.registerConverter( new InstanceNode.XStreamConverter() );

        xstream.alias( "BiSu", InstanceNode.BinarySummary.class );
        xstream.registerConverter( new InstanceNode.BinarySummary.XStreamConverter() );

        xstream.alias( "StSu", InstanceNode.StringSummary.class );
        xstream.registerConverter( new InstanceNode.StringSummary.XStreamConverter() );

        xstream.alias( "HiSu", InstanceNode.HistogramSummary.class );
        xstream.registerConverter( new InstanceNode.HistogramSummary.XStreamConverter() );

        xstream.alias( "HiSuEn", InstanceNode.HistogramSummary.HistogramEntry.class );
        xstream.registerConverter( new InstanceNode.HistogramSummary.HistogramEntry.XStreamConverter() );

        xstream.alias( "DaSu", InstanceNode.DateSummary.class );
        xstream.registerConverter( new InstanceNode.DateSummary.XStreamConverter() );

        xstream.alias( "BoSu", InstanceNode.BooleanSummary.class );
        xstream.registerConverter( new InstanceNode.BooleanSummary.XStreamConverter() );

        xstream.alias( "TVSu", InstanceNode.TopValuesSummary.class );
        xstream.registerConverter( new InstanceNode.TopValuesSummary.XStreamConverter() );

        xstream.alias( "OIN", ObjectInstanceNode.class );
        xstream.registerConverter( new ObjectInstanceNode.XStreamConverter() );

        // NumericGroupInstance and ArrayInstanceNode are declared further down but registered here
        // like the others.
        xstream.alias( "NGI", NumericGroupInstance.class );
        xstream.registerConverter( new NumericGroupInstance.XStreamConverter() );

        xstream.alias( "AIN", ArrayInstanceNode.class );
        xstream.registerConverter( new ArrayInstanceNode.XStreamConverter() );
	}

    /**
     * Instance node grouping three further InstanceNodes, one each for long, int and double
     * values, written after the inherited instance elements.
     */
    public static class NumericGroupInstance extends InstanceNode
    {
        public static class XStreamConverter extends InstanceNode.XStreamConverter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                super.marshal( source, writer, context );
                NumericGroupInstance ngi = (NumericGroupInstance) source;

                writer.startNode( "longInstance" );
                // Each sub-instance is handed to the context and written by the converter for its
                // runtime class, nested inside its own element.
                context.convertAnother( ngi.longInstance );
                writer.endNode();

                writer.startNode( "intInstance" );
                context.convertAnother( ngi.intInstance );
                writer.endNode();

                writer.startNode( "doubleInstance" );
                context.convertAnother( ngi.doubleInstance );
                writer.endNode();
            }


            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                InstanceNode in = (InstanceNode) super.unmarshal( reader, context );

                NumericGroupInstance ngi = new NumericGroupInstance();
                in.copyTo( ngi );

                reader.moveDown();
                // Each of the three is read by asking for InstanceNode.class, so the InstanceNode
                // converter parses the element's contents.
                ngi.longInstance = (InstanceNode) context.convertAnother( context, InstanceNode.class );
                reader.moveUp();

                reader.moveDown();
                ngi.intInstance = (InstanceNode) context.convertAnother( context, InstanceNode.class );
                reader.moveUp();

                reader.moveDown();
                ngi.doubleInstance = (InstanceNode) context.convertAnother( context, InstanceNode.class );
                reader.moveUp();

                return ngi;
            }

            @Override
            public boolean canConvert( Class type )
            {
                return type.equals( NumericGroupInstance.class );
            }
        }

        public InstanceNode longInstance;
        public InstanceNode intInstance;
        public InstanceNode doubleInstance;
    }

    /**
     * Instance node for an array, holding a FieldNode for its element types, a list of FieldNodes
     * for elements at each index, and a list of summaries of the array itself.
     */
    public static class ArrayInstanceNode extends InstanceNode
    {
        public static class XStreamConverter extends InstanceNode.XStreamConverter
        {
            @Override
            public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context )
            {
                super.marshal( source, writer, context );
                ArrayInstanceNode ain = (ArrayInstanceNode) source;

                writer.startNode( "elementTypeSummaries" );
                // The FieldNode goes through its own converter, so the element-type subtree nests
                // inside this element.
                context.convertAnother( ain.elementTypeSummaries );
                writer.endNode();

                writer.startNode( "elementsAtIndex" );
                context.convertAnother( ain.elementsAtIndex );
                writer.endNode();

                writer.startNode( "arraySummaries" );
                context.convertAnother( ain.arraySummaries );
                writer.endNode();
            }

            @Override
            public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context )
            {
                // As for the other instance subclasses, the base and instance fields are read
                // first into a plain InstanceNode and copied across with in.copyTo.
                InstanceNode in = (InstanceNode) super.unmarshal( reader, context );

                ArrayInstanceNode ain = new ArrayInstanceNode();
                in.copyTo( ain );

                reader.moveDown();
                ain.elementTypeSummaries = (FieldNode) context.convertAnother( context, FieldNode.class );
                reader.moveUp();

                reader.moveDown();
                // The list converter rebuilds each FieldNode by its element name; the casts to the
                // generic list types here are unchecked.
                ain.elementsAtIndex = (List<FieldNode>) context.convertAnother( context, List.class );
                reader.moveUp();

                reader.moveDown();
                ain.arraySummaries = (List<Summary>) context.convertAnother( context, List.class );
                reader.moveUp();

                return ain;
            }

            @Override
            public boolean canConvert( Class type )
            {
                return type.equals( ArrayInstanceNode.class );
            }
        }

        public FieldNode elementTypeSummaries;
        public List<FieldNode> elementsAtIndex = new ArrayList<FieldNode>();
        public List<Summary> arraySummaries = new ArrayList<Summary>();
    }

	/**
	 * Writes this object as XML to out with a new XStream set up by registerConverters. Type
	 * restrictions are not applied here, because they only govern which classes reading may
	 * create.
	 */
	public void serialize(OutputStream out)
	{
		XStream xstream = new XStream();
		registerConverters( xstream );

		xstream.toXML(this, out);
	}

	/**
	 * Reads one XML document from in with the same aliases and converters as serialize plus the
	 * type restrictions. A root that is not an AnalysisResultDto_V1 raises an XStreamException
	 * naming its class; a root that passes is then cast to AnalysisResultDto, and that cast throws
	 * ClassCastException unless the root is also an AnalysisResultDto.
	 */
	public static AnalysisResultDto deserialize(InputStream in)
	{
		XStream xstream = new XStream();
		registerConverters( xstream );
		// Restrictions are added after registration and decide which classes fromXML may
		// instantiate while reading the input.
		restrictTypes( xstream );

		Object root = xstream.fromXML(in);
		if (root instanceof AnalysisResultDto_V1){
			return (AnalysisResultDto) root;
		}
		throw new XStreamException("Unexpected data type " + root.getClass());
	}

	private static void restrictTypes(XStream xstream)
	{
		// NONE goes first because adding it clears every permission added before it; only the
		// permissions added after it then decide what may be read.
		xstream.addPermission( NoTypePermission.NONE );
		xstream.addPermission( NullPermission.NULL );
		// Allows the primitive types and their wrapper classes, which the converters above use for
		// every number and boolean.
		xstream.addPermission( PrimitiveTypePermission.PRIMITIVES );
		xstream.allowTypes( new Class[] { String.class, Date.class } );
		xstream.allowTypeHierarchy( Collection.class );
		xstream.allowTypeHierarchy( Map.class );
		xstream.allowTypeHierarchy( Map.Entry.class );
		// The double-star wildcard matches any class under t3.schemaexplorer, including classes in
		// its subpackages and nested classes such as the node and summary types here. A class
		// outside all the listed rules makes fromXML throw ForbiddenClassException.
		xstream.allowTypesByWildcard( new String[] { "t3.schemaexplorer.**" } );
	}

	/**
	 * Returns this object cast to AnalysisResultDto without changing any field; the cast throws
	 * ClassCastException unless this object is an AnalysisResultDto.
	 */
	public AnalysisResultDto migrate()
	{
		return (AnalysisResultDto) this;
	}

	public FieldNode topLevelDoc; // Root of fields hierarchy.
	public String connectionInfoId;
	public String connectionInfo;
	public String userName;
	public String database;
	public String collection;
	/**
	 * Both dates are written and read through XStream's date converter, so their text form is
	 * fixed by that converter.
	 */
	public Date startTimestamp;
	public Date endTimestamp;
	public String path;
	public String file;
	public String queryBase;
	public String sortBase;
	public boolean isSaved;
	/**
	 * Kept as text, unlike the numeric docLimit; marshal writes it through the context and
	 * unmarshal reads it back with getValue.
	 */
	public String limit;
	public int docLimit;
    /**
     * True if separate array elements need not to be stored and analyzed.
     */
    public boolean isOmitArrayElements;
	public boolean isAborted;
	public boolean isError;
    /**
     * Number of documents that were analyzed.
     */
	public long totalDocs;
}
