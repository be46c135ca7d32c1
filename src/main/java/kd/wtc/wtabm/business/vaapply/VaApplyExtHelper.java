/*
 * Offers an extension point for the name a vacation type shows when it carries a quota. It builds
 * a rename event and runs any registered VaTypeQuotaExpService extension on it.
 */
package kd.wtc.wtabm.business.vaapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.wtc.wtabm.business.quota.OnRenameVaTypeEvent;
import kd.sdk.wtc.wtabm.business.quota.VaTypeQuotaExpService;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;

/**
 * 休假申请的二开扩展点
 */
public class VaApplyExtHelper {

    private VaApplyExtHelper() {
    }

    /**
     * 休假类型带额度显示时的重命名扩展；没有扩展时返回 null
     */
    public static OnRenameVaTypeEvent onRenameVaTypeEvent(DynamicObject vaType, long vaTypeId, String billFormId,
                                                          VaQuotaResInfo quotaResInfo) {
        HRPluginProxy<VaTypeQuotaExpService> proxy = HRPlugInProxyFactory.create(null, VaTypeQuotaExpService.class,
            "kd.sdk.wtc.wtabm.business.quota.VaTypeQuotaExpService", null);
        String name = vaType == null ? null : vaType.getString("name");
        // The default new name is the type name followed by the quota text; it stays null when
        // there is no type or no name. quotaResInfo must not be null.
        OnRenameVaTypeEvent event = new OnRenameVaTypeEvent(vaType, vaTypeId, billFormId, quotaResInfo.getQuotaStr(),
            name == null ? null : name + quotaResInfo.getQuotaStr());
        List<Object> results = proxy.callReplace(extension -> {
            extension.onRenameVaType(event);
            return event;
        });
        // No results means no extension ran, so null tells the caller to keep its own name;
        // otherwise the caller gets the event as the extension left it.
        return results.isEmpty() ? null : event;
    }
}
