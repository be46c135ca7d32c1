/*
 * List of vacation types that, when opened with isShowQuota set to "true", appends each type's
 * quota text to its name and always sorts rows by number. beforePackageData builds one quota query
 * from the custom parameters and the parent page's entity id and stores the result in vaQuotasMap,
 * keyed by vacation type id. packageData then reads that shared map for every cell of the name
 * column, so the map must be filled before rows are packaged. An extension event may rename or
 * cancel the quota text per row.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.vatype;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.wtc.wtabm.business.quota.OnRenameVaTypeEvent;
import kd.wtc.wtabm.business.vaapply.VaApplyExtHelper;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class VaTypeList extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(VaTypeList.class);
    /**
     * Stays null when quotas are not requested, which tells packageData to leave every cell
     * unchanged.
     */
    private Map<Long, VaQuotaResInfo> vaQuotasMap = null;
    VaBaseService vaBaseService = VaBaseService.getInstance();

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isShowQuota = (String) formShowParameter.getCustomParam("isShowQuota");
        // Only the exact string "true" loads quotas; any other value or a missing parameter skips
        // the query.
        if ("true".equals(isShowQuota)) {
            // In quota mode each id parameter must be a numeric string, since Long.parseLong
            // throws otherwise; the dates use yyyy-MM-dd.
            long attFileBoId = Long.parseLong((String) formShowParameter.getCustomParam("attFileBoId"));
            long attFileVId = Long.parseLong((String) formShowParameter.getCustomParam("attFileVId"));
            long personId = Long.parseLong((String) formShowParameter.getCustomParam("personId"));
            long billId = Long.parseLong((String) formShowParameter.getCustomParam("billId"));
            long parentBillId = Long.parseLong((String) formShowParameter.getCustomParam("parentBillId"));
            Date useDate = WTCDateUtils.str2Date((String) formShowParameter.getCustomParam("useDate"), "yyyy-MM-dd");
            Date startDate = WTCDateUtils.str2Date((String) formShowParameter.getCustomParam("startDate"), "yyyy-MM-dd");
            Date endDate = WTCDateUtils.str2Date((String) formShowParameter.getCustomParam("endDate"), "yyyy-MM-dd");
            // The parent page's entity id and this list's app id form the apply attributes of the
            // query.
            IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            String entityId = parentView.getEntityId();
            String appId = getView().getFormShowParameter().getAppId();
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, entityId);
            // The vacation type on the query object is set to 0L, with file, person and bill ids
            // and the use date chained on the same object.
            VaQuotaInfoVo vaQuotaInfoVo = new VaQuotaInfoVo().setBillId(billId).setParentBillId(parentBillId)
                .setUseDate(useDate).setAttPersonId(personId).setVacationType(0L).setAttFileVid(attFileVId).setApplyAttr(applyAttr);
            vaQuotaInfoVo.setAttFileBoid(attFileBoId);
            vaQuotaInfoVo.setStartDate(startDate);
            vaQuotaInfoVo.setEndDate(endDate);
            // One service call per load gives the quota info for all types, so packageData needs
            // no further queries.
            vaQuotasMap = vaBaseService.getVaTypeQuotaInfo(vaQuotaInfoVo);
        }

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        if (vaQuotasMap == null) {
            return;
        }
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the name column is rewritten; other columns keep their default formatting.
        if ("name".equals(fieldKey)) {
            DynamicObject rowData = evt.getRowData();
            long id = rowData.getLong("id");
            // Types missing from the map keep their plain name.
            VaQuotaResInfo vaQuotaResInfo = vaQuotasMap.get(id);
            if (vaQuotaResInfo != null) {
                String billFormId = (String) getView().getFormShowParameter().getCustomParam("billFormId");
                // Default text is the name followed directly by the quota string, e.g. name "A"
                // and quota "(2)" give "A(2)".
                String quotaStr = rowData.getString("name") + vaQuotaResInfo.getQuotaStr();
                // A null event keeps the joined text; a cancelled event restores the bare name;
                // otherwise the event's name replaces it.
                OnRenameVaTypeEvent onRenameVaTypeEvent = VaApplyExtHelper.onRenameVaTypeEvent(rowData, id, billFormId, vaQuotaResInfo);
                if (onRenameVaTypeEvent != null) {
                    if (!onRenameVaTypeEvent.isCancel()) {
                        quotaStr = onRenameVaTypeEvent.getVaTypeName();
                    } else {
                        quotaStr=rowData.getString("name");
                    }
                }
                evt.setFormatValue(quotaStr);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // Results are ordered by the number field, overriding other sorting.
        evt.setOrderBy("number");
    }
}
