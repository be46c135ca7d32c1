package kd.wtc.wtabm.business.vaapply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtabm.common.entity.vaapply.VaTypeSelectVo;
import kd.wtc.wtbs.business.deduction.UsableQuotaService;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrResult;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailItemPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;

/**
 * 休假申请单服务：休假信息页的打开、休假类型与额度、分录行的显示
 */
public class VaApplyService {

    /** 休假信息页 */
    public static final String VA_INFO_FORM = "wtabm_vainfo";

    private static final String PROJECT = "wtc-wtabm-business";

    /**
     * 打开休假信息页新增一行，关闭时以 newentry 回调
     */
    public static void showAddNewPage(IFormView view, IFormPlugin plugin) {
        showVaInfoPage(view, new CloseCallBack(plugin, "newentry"), OperationStatus.ADDNEW, -1);
    }

    /**
     * 打开休假信息页修改当前行，关闭时以 editrow 回调
     */
    public static void showEditPage(IFormView view, IFormPlugin plugin) {
        int row = view.getModel().getEntryCurrentRowIndex("entryentity");
        if (row >= 0) {
            showVaInfoPage(view, new CloseCallBack(plugin, "editrow"), OperationStatus.EDIT, row);
        }
    }

    static FormShowParameter vaInfoPageParameter(IFormView view, OperationStatus status, int row) {
        DynamicObject bill = view.getModel().getDataEntity();
        VaInfoVo vaInfoVo = new VaInfoVo();
        vaInfoVo.setAttFileBoid(bill.getLong("attfile.id"));
        vaInfoVo.setAttPersonId(bill.getLong("personid.id"));
        vaInfoVo.setParentBillId(bill.getLong("parentid"));
        vaInfoVo.setNotLeave(bill.getBoolean("isnotleave"));
        String billStyle = bill.getString("billstyle");
        vaInfoVo.setBillStyle(BillOpenStyleEnum.SINGLE.getCode().equals(billStyle) ? billStyle : BillOpenStyleEnum.MULTI.getCode());
        vaInfoVo.setRowIndex(row);
        if (row >= 0) {
            DynamicObject entry = view.getModel().getEntryRowEntity("entryentity", row);
            vaInfoVo.setId(entry.getLong("id"));
            String specialVaType = entry.getString("specialvatype");
            vaInfoVo.setSpecialVaType(specialVaType == null ? "" : specialVaType);
            vaInfoVo.setDynamicObjectBase64(SerializationUtils.serializeToBase64(entry));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(VA_INFO_FORM);
        parameter.setStatus(status);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setCustomParam(VaInfoService.VA_INFO_VO_PARAM, SerializationUtils.serializeToBase64(vaInfoVo));
        return parameter;
    }

    private static void showVaInfoPage(IFormView view, CloseCallBack callBack, OperationStatus status, int row) {
        FormShowParameter parameter = vaInfoPageParameter(view, status, row);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /**
     * 行上的开始或结束时间文本：日期，半天加上午或下午，自定义加时刻
     */
    public String getEntryDateStr(Date date, String method) {
        if (date == null) {
            return "";
        }
        WtcTimeRangeBtnTypeEnum type = WtcTimeRangeBtnTypeEnum.getEnumByValue(method);
        if (type == WtcTimeRangeBtnTypeEnum.CUSTOM) {
            return WTCDateUtils.date2Str(date, "yyyy-MM-dd HH:mm");
        }
        String day = WTCDateUtils.date2Str(date, "yyyy-MM-dd");
        if (type == WtcTimeRangeBtnTypeEnum.HALF_UP) {
            return day + " " + kd.bos.dataentity.resource.ResManager.loadKDString("上午", "VaApplyService_0", PROJECT);
        }
        if (type == WtcTimeRangeBtnTypeEnum.HALF_DOWN) {
            return day + " " + kd.bos.dataentity.resource.ResManager.loadKDString("下午", "VaApplyService_1", PROJECT);
        }
        return day;
    }

    /**
     * 各扣额度休假类型的可用额度；isAll 为 false 时只查该行的休假类型
     */
    public Map<Long, VaQuotaResInfo> getQuotaInfo(DynamicObject entry, boolean isAll, UnifyBillApplyAttr applyAttr,
                                                 ApplyBillCheckEnum checkEnum, DynamicObject bill) {
        String typeKey = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "vacationtype.id" : "entryvacationtype.id";
        VaQuotaInfoVo quotaInfoVo = new VaQuotaInfoVo().setAttFileBoid(bill.getLong("attfile.id"))
            .setUseDate(VaBaseService.getInstance().getUseVersionDate(entry, checkEnum))
            .setVacationType(isAll ? 0L : entry.getLong(typeKey)).setApplyAttr(applyAttr);
        return VaBaseService.getInstance().getVaTypeQuotaInfo(quotaInfoVo);
    }

    /**
     * 可申请的休假类型：档案所属组织的有效休假规则中设置了休假方案的类型；变更时只能是原分录的类型
     */
    public static Collection<VaTypeSelectVo> getVaTypes(long attFileBoId, DynamicObject parentBill, long entryParentId,
                                                         String entityId, String appId) {
        Map<Long, VaTypeSelectVo> types = new LinkedHashMap<>();
        if (parentBill != null && entryParentId != 0L) {
            for (DynamicObject entry : parentBill.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("id") == entryParentId) {
                    addType(types, entry.getLong("entryvacationtype.id"));
                }
            }
            return types.values();
        }
        for (DynamicObject rule : new VaAutoOperator().getAllRule(attFileBoId)) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("baseset") != null) {
                    addType(types, entry.getLong("vatype.id"));
                }
            }
        }
        return types.values();
    }

    private static void addType(Map<Long, VaTypeSelectVo> types, long vaTypeId) {
        VaTypeSelectVo type = new VaTypeSelectVo();
        type.setVaTypeId(vaTypeId);
        types.put(vaTypeId, type);
    }

    public AttendPersonCurrModel parseAttendPersonCurrModel(long attPersonId, AttendPersonCurrResult result) {
        return result == null ? null : result.getPersons().get(attPersonId);
    }

    /**
     * 单据副本，各行的归属日期按开始日期重算
     */
    public DynamicObject updateOwnDateByNewDy(DynamicObject bill, UnifyBillApplyAttr applyAttr) {
        DynamicObject copied = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(bill));
        for (DynamicObject entry : copied.getDynamicObjectCollection("entryentity")) {
            entry.set("owndate", WTCDateUtils.getDayStartTime(entry.getDate("entrystartdate")));
        }
        return copied;
    }

    /**
     * 在指定页面上打开该行休假类型的额度分布
     */
    public void openQuotaInfoDetail(DynamicObject bill, DynamicObject entry, UnifyBillApplyAttr applyAttr, IFormView showOn,
                                    ApplyBillCheckEnum checkEnum) {
        long attFileBoId = bill.getLong("attfile.id");
        String typeKey = checkEnum == ApplyBillCheckEnum.VACATIONFORM ? "vacationtype.id" : "entryvacationtype.id";
        VaEntityCheckService checkService = VaEntityCheckService.createService(attFileBoId, checkEnum, entry, false, applyAttr);
        long qtTypeId = VaBaseService.getInstance().getDeductQtType(checkService.getMatchRule());
        List<Object> quotas = new ArrayList<>();
        if (entry.getLong(typeKey) != 0L && qtTypeId != 0L) {
            quotas.addAll(UsableQuotaService.queryUsableQuota(attFileBoId, qtTypeId,
                VaBaseService.getInstance().getUseVersionDate(entry, checkEnum)));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtabm_vaquotainfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("QUOTA_INFO", JSON.toJSONString(quotas));
        showOn.showForm(parameter);
    }

    /**
     * 按休假信息的明细重写分录行的休假明细
     */
    public static void generateVaDetails(VaInfoVo vaInfoVo, DynamicObject entry) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection("vadetailentry");
        details.clear();
        for (VaDetailPreviewVo detail : vaInfoVo.getDetailList()) {
            for (VaDetailItemPreviewVo item : detail.getItemVos()) {
                DynamicObject detailRow = details.addNew();
                detailRow.set("vaentrydate", detail.getDate());
                detailRow.set("vaentrystarttime", item.getStartTime());
                detailRow.set("vaentryendtime", item.getEndTime());
                detailRow.set("vaentrydatetype", detail.getDateType());
                detailRow.set("vaentryapplytimeday", item.getApplyTimeDay());
                detailRow.set("vaentryapplytimehour", item.getApplyTimeHour());
                detailRow.set("vaentryseq", item.getRowSeq());
                detailRow.set("vaentryunit", item.getUnit());
            }
        }
    }
}
