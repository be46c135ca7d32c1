// Stand-in for the SDK's event that lets an extension rename a vacation type shown with its quota.
package kd.sdk.wtc.wtabm.business.quota;

import kd.bos.dataentity.entity.DynamicObject;

public class OnRenameVaTypeEvent {

    private final DynamicObject vaType;
    private final long vaTypeId;
    private final String billFormId;
    private final String quotaStr;
    private String vaTypeName;
    private boolean cancel;
    private Boolean showQuotas = Boolean.TRUE;

    public OnRenameVaTypeEvent(DynamicObject vaType, long vaTypeId, String billFormId, String quotaStr, String vaTypeName) {
        this.vaType = vaType;
        this.vaTypeId = vaTypeId;
        this.billFormId = billFormId;
        this.quotaStr = quotaStr;
        this.vaTypeName = vaTypeName;
    }

    public long getVaTypeId() {
        return vaTypeId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getQuotaStr() {
        return quotaStr;
    }

    public String getVaTypeName() {
        return vaTypeName;
    }

    public void setVaTypeName(String vaTypeName) {
        this.vaTypeName = vaTypeName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Boolean isShowQuotas() {
        return showQuotas;
    }
}
