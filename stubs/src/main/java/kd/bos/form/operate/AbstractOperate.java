// Stand-in for the form platform's operation: key, type, entity and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String operateType;
    private final LocaleString operateName;
    private String entityId;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String operateType, String operateName, String entityId,
                              OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.operateName = new LocaleString(operateName);
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
