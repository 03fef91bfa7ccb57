package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.StringHelpers;
import t3.utils.document.FieldType;

/**
 * An object representing a single node in the analysis report.
 * This acts as a shared parent for fields and instances.
 */
public abstract class AnalysisNode {
    /**
     * Null only for the root field of a report; getNodePath and createFromDto both depend on this
     * to find the top of the tree.
     */
    AnalysisNode parent;
    long nCount = 0;
    double globalP = 0;
    long nContainingDocuments = 0;

    /**
     * Kept non-null: the setter and loadFromDto both pass input through nullToEmpty, so a null
     * comment is stored as an empty string.
     */
    private String plaintextComment = "";

    /* Set up without parent. */
    protected AnalysisNode() {
        parent = null;
    }

    /* Set up with parent. */
    AnalysisNode(AnalysisNode parent) {
        this.parent = parent;
    }

    /**
     * Gets the parent, i.e. the enclosing node of this node.
     * Will be null for top-level documents.
     * @return The parent node, or null for top-level documents.
     */
    public final AnalysisNode getParent() {
        return parent;
    }

    /**
     * Gets the amount of times this object has been observed.
     * @return The amount.
     */
    public final long getCount() {
        return nCount;
    }

    /**
     * The P(N) of this node's containing document P(D) having this node's structure S,
     * written P(N):=P[N(D)==S) as an abbreviation.
     * @return The P(N) value.
     */
    public final double getGlobalProbability() {
        return globalP;
    }

    /**
     * Compute the global P(N) value from the local P(X_N) values.
     */
    public abstract void computeGlobalProbability();

    /**
     * Compute all local P(C=X) values of this node.
     */
    abstract void computeLocalProbabilities();

    /**
     * Whether this node has children.
     * @return true if this node has children.
     */
    public abstract boolean hasChildren();

    /**
     * Gets the number of documents containing this fields whose count is described by getCount().
     * @return The amount of containing documents.
     */
    public long getNumberContainingDocuments() {
        return nContainingDocuments;
    }

    /**
     * Counts each call, so a document must call this once per node it contains or the
     * containing-document count will be inflated.
     */
    public void addContainingDocument() {
        nContainingDocuments++;
    }

    /**
     * Returns chain of parents starting from top-most.
     * This will always start with the root node and always include this node.
     * @return Chain of nodes.
     */
    public List<AnalysisNode> getNodePath() {
        // Inserting at index 0 while walking upward makes the result root-first; a node at depth 3
        // yields [root, child, grandchild, this].
        List<AnalysisNode> path = new ArrayList<>();
        for (AnalysisNode curr = this; curr != null; curr = curr.getParent()) {
            path.add(0, curr);
        }
        return path;
    }

    /** Export in DTO format. */
    public abstract AnalysisResultDto_V1.AnalysisNode storeInDto();
    /**
     * Subclasses call this first and then add their own fields, so the shared counters and comment
     * are written the same way for every node kind.
     */
    protected final void storeInDto(AnalysisResultDto_V1.AnalysisNode dto) {
        dto.comments = plaintextComment;
        dto.containingDocumentCount = nContainingDocuments;
        dto.count = nCount;
        dto.globalProbability = globalP;
    }

    /** Get comments attached to this node in plaintext. */
    public String getPlaintextComments() {
        return StringHelpers.nullToEmpty(plaintextComment);
    }

    /** Set comments attached to this node in plaintext. */
    public void setPlaintextComments(final String comments) {
        plaintextComment = StringHelpers.nullToEmpty(comments);
    }

    /** Load from DTO format. */
    public void loadFromDto(AnalysisResultDto_V1.AnalysisNode dto) {
        plaintextComment = StringHelpers.nullToEmpty(dto.comments);
        nContainingDocuments = dto.containingDocumentCount;
        nCount = dto.count;
        globalP = dto.globalProbability;
    }

    /** Create from DTO format. */
    public static AnalysisNode createFromDto(AnalysisNode parent, AnalysisResultDto_V1.AnalysisNode dto) {
        // Field DTOs are checked before instance DTOs; any other DTO subtype is rejected with
        // NotImplementedException.
        AnalysisNode node;
        if (dto instanceof AnalysisResultDto_V1.FieldNode) {
            AnalysisResultDto_V1.FieldNode fieldDto = (AnalysisResultDto_V1.FieldNode) dto;
            // The field name must be set in the constructor before loading counters, since it is
            // not part of the shared node data.
            node = new FieldNode(parent, fieldDto.name).loadFromDto(fieldDto);
        } else if (dto instanceof AnalysisResultDto_V1.InstanceNode) {
            // An instance DTO needs a FieldNode parent, so the cast throws ClassCastException if
            // the parent passed in is not a field.
            InstanceNode instance = InstanceNodeFactory.fromField((FieldNode)parent, FieldType.fromString(((AnalysisResultDto_V1.InstanceNode)dto).type));
            instance.loadFromDto(dto);
            node = instance;
        } else {
            throw new NotImplementedException();
        }
        return node;
    }
}
