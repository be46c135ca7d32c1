package kd.wtc.wtabm.business.vaapply.checker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;

/**
 * 休假单校验：重新校验整单的每一行，并重算时长
 */
public class VaBillCheckService extends BillCheckService {

    public VaBillCheckService(ApplyBillCheckEnum checkEnum, UnifyBillEnum billEnum, List<DynamicObject> bills,
                              UnifyBillApplyAttr applyAttr) {
        super(checkEnum, billEnum, bills, applyAttr);
    }

    /**
     * 逐行校验并把时长写回行上（天、小时、单位、按单位的申请时长、归属日期）；哺乳假行保留其明细的时长，未休假的单据不重算（各行为 0）
     */
    @Override
    public BillResponse refresh() {
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("isnotleave")) {
                continue;
            }
            long attFileBoId = bill.getLong("attfile.id");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                VaEntityCheckService checker = VaEntityCheckService.createService(attFileBoId, checkEnum, entry, false, applyAttr);
                BillResponse response = checker.checkBaseSet();
                if (response.getData() instanceof BillApplyTimeResult && entry.getDynamicObjectCollection("vadetailentry").isEmpty()) {
                    BillApplyTimeResult time = (BillApplyTimeResult) response.getData();
                    entry.set("entryvatimeday", time.getValDay());
                    entry.set("entryvatimehour", time.getValHour());
                    entry.set("entryunit", time.getUnit());
                    entry.set("entryapplytime", time.getTimeByUnit());
                    entry.set("owndate", WTCDateUtils.getDayStartTime(entry.getDate("entrystartdate")));
                }
                if (!response.isSuccess()) {
                    messages.addAll(response.getMessage());
                }
            }
        }
        return messages.isEmpty() ? BillResponse.success() : BillResponse.error("", messages);
    }

    /**
     * 每天的哺乳假时长不能超过每天可休的时长
     */
    public static BillResponse checkSpecialTimes(BigDecimal offTimePerDay, List<VaDetailPreviewVo> details) {
        for (VaDetailPreviewVo detail : details) {
            if (detail.getApplyTimeHour().compareTo(offTimePerDay) > 0) {
                return BillResponse.error(VaKDStringHelper.lactationOverDay(WTCDateUtils.date2Str(detail.getDate(), "yyyy-MM-dd"),
                    offTimePerDay));
            }
        }
        return BillResponse.success();
    }
}
