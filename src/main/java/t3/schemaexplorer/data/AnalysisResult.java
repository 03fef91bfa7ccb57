/*
 * Holds one schema analysis: connection and query metadata, timing, sampling limit, abort and
 * error flags, and the root FieldNode of the tree of fields and instances. Once the tree has been
 * filled, computeStats walks it top down so that every node computes its probabilities after its
 * parent has. saveToFile and readFromFile carry the whole state through AnalysisResultDto, written
 * as a single zip entry, and reading falls back to the unzipped file. augmentWithExistingReport
 * copies plaintext comments from an earlier report onto matching nodes of this one, matching
 * fields by raw name and instances by type.
 */
package t3.schemaexplorer.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.serialization.AnalysisResultDto;
import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/** The result of analyzing a schema. */
public class AnalysisResult {

    /**
     * Kept as a UUID here. storeInDto turns it into its string form and loadFromDto parses it
     * back, and a null id stays null both ways.
     */
    private UUID connectionInfoId;
    private String connectionInfo;
    private String userName;
    private String database;
    private String collection;
    private Date startTimestamp;
    private Date endTimestamp;
    private String path = "";
    private String file = "";
    /**
     * Query and sort are stored in the DTO through toString and parsed back with
     * JsonParserMongoDB. A parse failure restores an empty LinkedHashMap instead.
     */
    private Object queryBase = null;
    private Object sortBase = null;
    /**
     * Becomes true after a successful saveToFile or readFromFile, and is also written into the
     * DTO.
     */
    private boolean isSaved = false;
    private AnalysisLimit limit = AnalysisLimit.ALL_DOCS;
    /**
     * Starts at -1 and is stored and restored unchanged, whatever limit mode is set.
     */
    private int nDocLimit = -1;
    private boolean isOmitArrayElements;
    /// Was the analysis aborted, and is only a partial analysis available?
    private boolean isAborted = false;
    /// Was an error thrown during analysis, and is only a partial analysis available?
    private boolean isError = false;
    /**
     * Stays -1 until setTotalDocs is called. It is independent of getNumDocsAnalyzed, which reads
     * the root node's count.
     */
    private long totalDocs= -1;

    /**
     * Root of the tree, with a null parent. It can be null after loadFromDto when the DTO held no
     * root, which getNumDocsAnalyzed and storeInDto handle.
     */
    public FieldNode topLevelDoc;

    /**
     * Only the id, short string and user name are copied from the ConnectionInfo. The root is
     * named from database and collection, so database "shop" and collection "orders" give
     * "[shop.orders]".
     */
    public AnalysisResult(ConnectionInfo connectionInfo, String database, String collection) {
        this.connectionInfoId = connectionInfo.getId();
        this.connectionInfo = connectionInfo.toShortString();
        this.userName = connectionInfo.getUserName();
        this.database = database;
        this.collection = collection;

        topLevelDoc = new FieldNode(null, "[" + database + "." + collection + "]");
    }

    /* Just for unserialization. Leaves undefined things, must be manually entered. */
    private AnalysisResult() {
    }

    public String getUserName() {
        return userName;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public UUID getConnectionInfoId() {
        return connectionInfoId;
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public Object getQueryBase() {
        return queryBase;
    }

    public void setQueryBase(Object queryBase) {
        this.queryBase = queryBase;
    }

    public Object getSortBase() {
        return sortBase;
    }

    public void setSortBase(Object sortBase) {
        this.sortBase = sortBase;
    }

    /**
     * ArrayDeque push and pop make this a stack, so the walk is depth-first. A child is pushed
     * only after its parent has computed, so parent values are always ready when the child is
     * popped.
     */
    public void computeStats() {
        /* Compute from the top down. */
        ArrayDeque<AnalysisNode> q = new ArrayDeque<>();

        /* Doc is present trivially. */
        topLevelDoc.inDocumentP = 1.0;
        // The root is not computed: every analysed document is an instance of it, so all its
        // probabilities are fixed at 1.
        topLevelDoc.parentMemberP = 1.0;
        topLevelDoc.globalP = 1.0;

        /* Push the top-level object, if any. */
        ObjectInstanceNode globalObject = topLevelDoc.getObjectInstance();
        // Without an object instance on the root, nothing below it is computed and only the three
        // root values are set.
        if (globalObject != null) {
            q.push(globalObject);
        }

        /* Do the same thing for all descendants. */
        while (q.size() > 0) {
            AnalysisNode currNode = q.pop();

            /* Compute probabilities in all cases. */
            currNode.computeLocalProbabilities();
            // Global comes after local because the global P(N) is derived from the node's local
            // P(X_N) values.
            currNode.computeGlobalProbability();

            /* Push if field for its instances .*/
            if (currNode instanceof FieldNode) {
                FieldNode fieldNode = (FieldNode) currNode;
                // A field's instances are pushed only now, after the field's own values exist.
                for (InstanceNode instance : fieldNode.instances.values())
                    q.push(instance);
            }

            /* Push if object for its fields. */
            else if (currNode instanceof ObjectInstanceNode) {
                ObjectInstanceNode object = (ObjectInstanceNode) currNode;
                 for (FieldNode field : object.getFields())
                    q.push(field);
            }

            /* Push if array for its element summaries and elements by index. */
            else if (currNode instanceof ArrayInstanceNode) {
                ArrayInstanceNode array = (ArrayInstanceNode) currNode;

                // The element-type summary field is pushed together with the per-index fields, so
                // both views of the elements receive probabilities.
                q.push(array.getElementTypeSummaries());
                for (FieldNode elementsAtIndex : array.getIndexBasedElements())
                    q.push(elementsAtIndex);
            }
        }
    }

    /**
     * Serialize to file.
     *
     * @param fileName The path to write the report to.
     * @throws Exception On filesystem errors.
     */
    public void saveToFile(String fileName) throws Exception {
        // The DTO is serialized into memory first. If serialization throws, the target file has
        // not yet been opened or truncated.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            AnalysisResultDto dto = new AnalysisResultDto();
            storeInDto(dto);
            dto.serialize(stream);

            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fileName))) {
                // The entry name must match the one readFromFile looks up.
                zip.putNextEntry(new ZipEntry("3t.results"));
                IOUtils.write(stream.toByteArray(), zip);
                zip.closeEntry();
                zip.flush();
            }
        }
        // Reached only if no exception was thrown. The DTO captured the earlier isSaved value, and
        // readFromFile sets it to true on load anyway.
        isSaved = true;
    }

    /**
     * Deserialize from file.
     * @param fileName The path to read from.
     * @return The deserialized analysis report.
     * @throws IllegalArgumentException If deserialization from the file failed.
     */
    public static AnalysisResult readFromFile(String fileName) throws IllegalArgumentException {
        /* Open file */
        final File zipFile = new File(fileName).getAbsoluteFile();
        // Assigned on every path that does not throw, so the flag below is always set on a real
        // result.
        AnalysisResult result;

        /* Try to open zip, but fall back to reading the file unzipped. */
        try {
            try (ZipFile zip = new ZipFile(zipFile)) {
                try (InputStream in = zip.getInputStream(zip.getEntry("3t.results"))) {
                    AnalysisResultDto dto = AnalysisResultDto.deserialize(in);
                    result = AnalysisResult.loadFromDto(dto);
                }
            }
        } catch (ZipException zex) {
            Logger.warn(zex, "Unable to unzip source file `" + new File(fileName).getAbsolutePath() + "`.");

            try {
                // Fallback: the file is read as a plain serialized DTO without a zip wrapper.
                try (InputStream in = new FileInputStream(zipFile)) {
                    AnalysisResultDto dto = AnalysisResultDto.deserialize(in);
                    result = AnalysisResult.loadFromDto(dto);
                }
            } catch (Exception unpackError) {
                // Any failure in the fallback, including one from the parser, surfaces as
                // IllegalArgumentException with the original message appended.
                throw new IllegalArgumentException("Could not unpack source file `"
                    + new File(fileName).getAbsolutePath() + "`.\n\n" + unpackError.getMessage());
            }
        } catch (IOException io) {
            // Covers I/O failures other than a bad zip, for example a missing or unreadable file.
            Logger.error(io, "Unable to read from source file `" + new File(fileName).getAbsolutePath() + "`.");
            throw new IllegalArgumentException("Could not read from result file:\n\n" + io.getMessage());
        } catch (Exception ex) {
            // Catches anything else, such as errors from deserialize or loadFromDto inside the zip
            // branch.
            Logger.error(ex, "Unable to read saved scheme analysis.");
            throw new IllegalArgumentException("An error occurred while reading from source file `"
                + new File(fileName).getAbsolutePath() + "`.\n\n" + ex.getMessage());
        }

        // Overrides whatever isSaved value the file held, since the report now exists on disk.
        result.isSaved = true;
        return result;
    }

    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Date startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getFormattedStartTimestamp() {
        // Uses MEDIUM date and time styles in the default FORMAT locale, so the text varies
        // between machines.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT));
        return df.format(startTimestamp);
    }

    public Date getEndTimestamp() {
        return endTimestamp;
    }

    public String getFormattedEndTimestamp() {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT));
        return df.format(endTimestamp);
    }

    public void setEndTimestamp(Date endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * The result is in milliseconds. For example, a start of 10:00:00.000 and an end of
     * 10:00:02.500 give 2500.
     */
    public long getDuration() {
        Calendar start = Calendar.getInstance();
        start.setTime(startTimestamp);
        Calendar end = Calendar.getInstance();
        end.setTime(endTimestamp);
        return end.getTimeInMillis() - start.getTimeInMillis();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public AnalysisLimit getLimit() {
        return limit;
    }

    public void setLimit(AnalysisLimit limit) {
        this.limit = limit;
    }

    public void setDocLimit(final int nDocLimit) {
        this.nDocLimit = nDocLimit;
    }

    public boolean isOmitArrayElements() {
        return isOmitArrayElements;
    }

    public void setOmitArrayElements(final boolean isOmitArrayElements) {
        this.isOmitArrayElements = isOmitArrayElements;
    }

    public void setAborted(final boolean aborted) {
        this.isAborted = aborted;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(final boolean isError) {
        this.isError = isError;
    }

    public int getDocLimit() {
        return nDocLimit;
    }

    /** Get the number of docs sampled. */
    public long getNumDocsAnalyzed() {
        // The root's count is the number of documents it observed. With no tree, the result is 0.
        if (topLevelDoc == null)
            return 0;
        else
            return topLevelDoc.getCount();
    }

    /** Get the number of total docs available in the collection. */
    public long getTotalDocs() {
        return totalDocs;
    }

    public void setTotalDocs(long totalDocs) {
        this.totalDocs = totalDocs;
    }

    public void storeInDto(final AnalysisResultDto dto) {
        // Each non-primitive value is converted to a string or DTO form, and nulls are preserved
        // through Optional.
        dto.connectionInfoId = Optional.ofNullable(connectionInfoId).map(UUID::toString).orElse(null);
        dto.connectionInfo = connectionInfo;
        dto.collection = collection;
        dto.userName = userName;
        dto.database = database;
        dto.startTimestamp = startTimestamp;
        dto.endTimestamp = endTimestamp;
        dto.path = path;
        dto.file = file;
        dto.queryBase = Optional.ofNullable(queryBase).map(Object::toString).orElse(null);
        dto.sortBase = Optional.ofNullable(sortBase).map(Object::toString).orElse(null);
        dto.isSaved = isSaved;
        // The enum is stored by constant name. loadFromDto uses Enum.valueOf, which needs that
        // exact name, so renaming an AnalysisLimit constant makes older files fail to load.
        dto.limit = Optional.ofNullable(limit).map(Enum::toString).orElse(null);
        dto.docLimit = nDocLimit;
        dto.isOmitArrayElements = isOmitArrayElements;
        dto.isAborted = isAborted;
        dto.isError = isError;
        dto.totalDocs = totalDocs;
        // The root serializes its own subtree.
        dto.topLevelDoc = Optional.ofNullable(topLevelDoc).map(x -> x.storeInDto()).orElse(null);
    }

    public static AnalysisResult loadFromDto(final AnalysisResultDto dto) {
        // The private constructor leaves every field unset, so each one is assigned explicitly
        // below.
        AnalysisResult result = new AnalysisResult();

        result.connectionInfoId = Optional.ofNullable(dto.connectionInfoId).map(UUID::fromString).orElse(null);
        result.connectionInfo = dto.connectionInfo;
        result.collection = dto.collection;
        result.userName = dto.userName;
        result.database = dto.database;
        result.startTimestamp = dto.startTimestamp;
        result.endTimestamp = dto.endTimestamp;
        result.path = dto.path;
        result.file = dto.file;
        try {
            // A query that cannot be parsed becomes an empty map rather than failing the whole
            // load.
            result.queryBase = new JsonParserMongoDB().parse(dto.queryBase);
        } catch (JsonParseException e) {
            result.queryBase = new LinkedHashMap<>();
        }
        try {
            result.sortBase = new JsonParserMongoDB().parse(dto.sortBase);
        } catch (JsonParseException e) {
            result.sortBase = new LinkedHashMap<>();
        }
        result.isSaved = dto.isSaved;
        // A missing limit yields null rather than the ALL_DOCS default used by new results.
        result.limit = Optional.ofNullable(dto.limit).map(x -> Enum.valueOf(AnalysisLimit.class, x)).orElse(null);
        result.nDocLimit = dto.docLimit;
        result.isOmitArrayElements = dto.isOmitArrayElements;
        result.isAborted = dto.isAborted;
        result.isError = dto.isError;
        result.totalDocs = dto.totalDocs;
        // The tree is rebuilt with a null parent. The root DTO must be a field DTO, or the cast
        // fails.
        result.topLevelDoc = Optional.ofNullable(dto.topLevelDoc).map(x -> (FieldNode)AnalysisNode.createFromDto(null, x)).orElse(null);

        return result;
    }

    public void augmentWithExistingReport(final AnalysisResult existingReport) {
        // Only comments move across; counts and probabilities of this report stay as they are. The
        // roots must share a raw name, such as "[shop.orders]", or nothing is copied.
        augmentWithExistingNode(existingReport.topLevelDoc, topLevelDoc);
    }

    /**
     * Recursion alternates between field pairs and instance pairs. Both checks run, but a node is
     * either a field or an instance, so at most one branch applies.
     */
    private void augmentWithExistingNode(AnalysisNode source, AnalysisNode target) {
        if (source instanceof FieldNode && target instanceof FieldNode) {
            final FieldNode sourceField = (FieldNode)source;
            // The maps below are built with Collectors.toMap, which throws IllegalStateException
            // on a duplicate key, such as two instances of one type under a field.
            final FieldNode targetField = (FieldNode)target;

            /* Only compare like fields. */
            if (sourceField.getRawName() == null || !sourceField.getRawName().equals(targetField.getRawName()))
                return;

            /* Update data from this node. */
            transferFieldData(sourceField, targetField);

            /* Find matching instances. */
            Map<FieldType, InstanceNode> targetInstances = targetField.getInstances().stream()
                .collect(Collectors.toMap(e -> e.getType(), e -> e));

            /* Match and iterate instances. */
            sourceField.getInstances().forEach(sourceInstance -> {
                // Source instances with no target of the same type are skipped. Target instances
                // with no source keep their own comments.
                InstanceNode targetInstance = targetInstances.get(sourceInstance.getType());
                if (targetInstance == null)
                    return;
                augmentWithExistingNode(sourceInstance, targetInstance);
            });
        }

        if (source instanceof InstanceNode && target instanceof InstanceNode) {
            final InstanceNode sourceInstance = (InstanceNode)source;
            final InstanceNode targetInstance = (InstanceNode)target;

            /* Only compare like types. */
            if (sourceInstance.getType() != targetInstance.getType())
                return;

            /* Update data from this node. */
            transferInstanceData(sourceInstance, targetInstance);

            /* Descend into objects. */
            if (sourceInstance instanceof ObjectInstanceNode && targetInstance instanceof ObjectInstanceNode) {
                // These casts repeat the checked instance references under their object types.
                final ObjectInstanceNode sourceObj = (ObjectInstanceNode)source;
                final ObjectInstanceNode targetObj = (ObjectInstanceNode)target;

                /* Find matching fields. */
                Map<String, FieldNode> targetFields = targetObj.getFields().stream()
                    .collect(Collectors.toMap(e -> e.getRawName(), e -> e));

                /* Match and iterate fields. */
                sourceObj.getFields().forEach(sourceField -> {
                    // Fields are matched by raw name, and unmatched fields on either side are left
                    // alone.
                    FieldNode targetField = targetFields.get(sourceField.getRawName());
                    if (targetField == null)
                        return;
                    augmentWithExistingNode(sourceField, targetField);
                });
            }

            /* Descend into numbers. */
            if (sourceInstance instanceof NumericGroupInstance && targetInstance instanceof NumericGroupInstance) {
                NumericGroupInstance sourceNumber = (NumericGroupInstance)source;
                NumericGroupInstance targetNumber = (NumericGroupInstance)target;

                /* Compute number of possible matching targets. */
                int N = targetNumber.getChildren().length;
                // Strata are paired by position only when both sides have the same number of them.
                // For example, 4 source strata and 5 target strata transfer nothing below this
                // instance.
                int M = sourceNumber.getChildren().length;

                /* Recurse into all strata if they match. */
                if (N == M) {
                    for (int i = 0; i < N; i++) {
                        augmentWithExistingNode(sourceNumber.getChildren()[i], targetNumber.getChildren()[i]);
                    }
                }
            }

            /* Descend into arrays. */
            if (sourceInstance instanceof ArrayInstanceNode && targetInstance instanceof ArrayInstanceNode) {
                final ArrayInstanceNode sourceArr = (ArrayInstanceNode)source;
                // The per-index fields are named by their index, "0", "1" and so on, so matching
                // is by position. The element-type summary field is not visited, so its comments
                // are not carried over.
                final ArrayInstanceNode targetArr = (ArrayInstanceNode)target;

                /* Find matching fields. */
                Map<String, FieldNode> targetFields = targetArr.getIndexBasedElements().stream()
                    .collect(Collectors.toMap(e -> e.getRawName(), e -> e));

                /* Match and iterate fields. */
                sourceArr.getIndexBasedElements().forEach(sourceField -> {
                    FieldNode targetField = targetFields.get(sourceField.getRawName());
                    if (targetField == null)
                        return;
                    augmentWithExistingNode(sourceField, targetField);
                });
            }
        }
    }

    private void transferInstanceData(InstanceNode sourceInstance, InstanceNode targetInstance) {
        // Only the plaintext comment is carried over to the instance.
        targetInstance.setPlaintextComments(sourceInstance.getPlaintextComments());
    }

    private void transferFieldData(FieldNode sourceField, FieldNode targetField) {
        // Only the plaintext comment is carried over to the field.
        targetField.setPlaintextComments(sourceField.getPlaintextComments());
    }
}
