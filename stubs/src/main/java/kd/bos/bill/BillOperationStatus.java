// Stand-in for the form platform's bill page status.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;

    public OperationStatus toOperationStatus() {
        return OperationStatus.valueOf(name());
    }
}
