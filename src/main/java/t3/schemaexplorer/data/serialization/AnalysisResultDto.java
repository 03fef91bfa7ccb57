/*
 * Names the current result DTO by extending AnalysisResultDto_V1 without adding members.
 */
package t3.schemaexplorer.data.serialization;

public class AnalysisResultDto extends AnalysisResultDto_V1 {
}
