// Stand-in for the form platform's bill show parameter: a form opened on one bill (pkId) or on a new one.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        super.setStatus(billStatus.toOperationStatus());
    }

    @Override
    public void setStatus(OperationStatus status) {
        super.setStatus(status);
        this.billStatus = BillOperationStatus.valueOf(status.name());
    }
}
