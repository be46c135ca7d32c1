// Stand-in for the attendance base service's application context: app, bill entity and attendance-file field.
package kd.wtc.wtbs.common.model.bill.unifybill;

import java.io.Serializable;

public class UnifyBillApplyAttr implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;
    private final String entityId;
    private final String attFileF7Key;

    public UnifyBillApplyAttr(String appId, String entityId) {
        this(appId, entityId, "attfile");
    }

    public UnifyBillApplyAttr(String appId, String entityId, String attFileF7Key) {
        this.appId = appId;
        this.entityId = entityId;
        this.attFileF7Key = attFileF7Key;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAttFileF7Key() {
        return attFileF7Key;
    }
}
