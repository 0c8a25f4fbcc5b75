// Stand-in for the host workflow engine's group of approval records.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
}
