/*
 * Backs the batch vacation info page. The date and type-rule checks answer the page with a
 * BillResponse. initEditVaInfoForm copies one existing bill row back into the page when that row
 * is edited. checkVaInfoRows runs at confirm and checks each listed person against the parent
 * bill. Both the edit path and the confirm path need the bill passed in Base64-serialized form
 * together with the edited row index: as show parameters when editing, and as operation options
 * when confirming.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.util.Tuples;

/**
 * 批量假单信息页：日期与休假类型规则的校验、修改一行时的初始化，以及确定时每人的校验
 */
public class BatchVaInfoService {

    /**
     * 日期范围：已选、开始不晚于结束、开始与结束方式匹配
     */
    public BillResponse checkBatchVaDateRange(IDataModel model) {
        // File id 0 and no auth check are passed because this only compares the page's dates and
        // start/end methods. checkApplySpan stays false, so the attendance file's validity span is
        // never loaded here.
        return VaEntityCheckService.createService(0L, ApplyBillCheckEnum.VACATIONFORM, model.getDataEntity(), false, null)
            .checkStartDateAndEndDate();
    }

    /**
     * 休假日期与休假类型规则：已选休假类型和日期，且申请方式是该类型允许的
     */
    public BillResponse checkDateRule(IDataModel model) {
        // passCheckTime yields a pair of pass flag and message; on failure that message becomes
        // the single error.
        Tuples.Tuple2<Boolean, String> pass = WtcTimeRangeControlService.getInstance().passCheckTime(model.getDataEntity(),
            ApplyBillCheckEnum.VACATIONFORM, BillTypeEnum.VACATIONBILL.getBillName());
        return pass.item1 ? BillResponse.success() : BillResponse.error(pass.item2);
    }

    /**
     * 修改一行：由单据数据包（sourcedataentity）和行号带入该行的人员、休假信息和时长
     */
    public void initEditVaInfoForm(IFormView view) {
        // The row index may arrive as a number or a string, so it is turned into text before
        // parsing.
        DynamicObject bill = SerializationUtils.deSerializeFromBase64(view.getFormShowParameter().getCustomParam("sourcedataentity"));
        Object rowIndex = view.getFormShowParameter().getCustomParam("entryCurrentRowIndex");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(Integer.parseInt(String.valueOf(rowIndex)));
        // Only the first vacation detail of the row feeds the page.
        DynamicObject sub = row.getDynamicObjectCollection("subentryentity").get(0);
        IDataModel model = view.getModel();
        // beginInit and endInit bracket the copying so the values are set as initial data rather
        // than as user edits.
        model.beginInit();
        BatchVaPropertyHelper.getBillModelPropertyMap().forEach((page, billField) -> {
            // Bill paths with more than two segments are read from the sub-entry and two-segment
            // paths from the row, always by their last segment. For example,
            // entryentity.subentryentity.entrystartdate reads sub.get("entrystartdate").
            String[] path = billField.split("\\.");
            Object value = (path.length > 2 ? sub : row).get(path[path.length - 1]);
            // Page keys prefixed with entryentity. go into row 0 of the page grid; that row is
            // created on first use, and later keys reuse it.
            if (page.startsWith("entryentity.")) {
                if (model.getEntryRowCount("entryentity") == 0) {
                    model.createNewEntryRow("entryentity");
                }
                model.setValue(page.substring("entryentity.".length()), value, 0);
            } else {
                model.setValue(page, value);
            }
        });
        // The file's display name is not in the property map, so it is copied into row 0
        // separately.
        model.setValue("attfilename", row.get("attfilebasef7.textname"), 0);
        model.endInit();
        // The time-range control is filled after endInit from the file, the start and end of the
        // detail, and the detail itself.
        VaInfoVo vaInfoVo = new VaInfoVo();
        vaInfoVo.setAttFileBoid(row.getLong("attfile.id"));
        vaInfoVo.setStartDate(sub.getDate("entrystartdate"));
        vaInfoVo.setEndDate(sub.getDate("entryenddate"));
        CustomControl timeRange = view.getControl("wtctimerange");
        timeRange.setData(VaInfoService.initWtcTimeRangeModel(vaInfoVo, sub));
    }

    /**
     * 确定：信息页的每个人按其档案校验并算出时长，写在行上（checksuccess 为是否通过）；
     * 对照选项中的父单（parentbillmodel，修改时除去该行 entryCurrentRowIndex）；返回不通过的人与原因
     */
    public List<String> checkVaInfoRows(DynamicObject info, OperateOption option) {
        // Both options must be present; a missing row index makes Integer.parseInt throw.
        DynamicObject bill = SerializationUtils.deSerializeFromBase64(option.getVariableValue("parentbillmodel"));
        int editRow = Integer.parseInt(option.getVariableValue("entryCurrentRowIndex"));
        List<String> errors = new ArrayList<>();
        for (DynamicObject row : info.getDynamicObjectCollection("entryentity")) {
            BillResponse response = BatchVaApplyService.INSTANCE.checkVaInfo(row.getLong("attfile.id"), info,
                ApplyBillCheckEnum.VACATIONFORM, bill, editRow);
            // The computed time is copied whenever the response carries one, even on failure, so a
            // person can show a duration and still be marked as failed.
            BillApplyTimeResult time = (BillApplyTimeResult) response.getData();
            if (time != null) {
                row.set("unit", time.getUnit());
                row.set("vatimeday", time.getValDay());
                row.set("vatimehour", time.getValHour());
                row.set("applytime", time.getTimeByUnit());
            }
            row.set("checksuccess", response.isSuccess());
            if (!response.isSuccess()) {
                // Only failures are returned; personError puts the person in front of the first
                // error message.
                errors.add(BatchVaApplyService.INSTANCE.personError(row, response.topErrMsg()));
            }
        }
        return errors;
    }
}
