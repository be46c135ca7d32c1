/*
 * Mobile page where the user confirms the start and end of one leave entry before the values go
 * back to the calling bill. On the btndetermine click, submitCheck fills a map with the picked
 * dates and runs validations; only when it returns false is the map returned to the parent page
 * and this page closed. submitCheck reads the attendance file id and a Base64-serialized entry
 * from the show parameters. It prepares a VaEntityCheckService bean with the parent page's entity
 * id and then applies either vacation-type base-setting checks or date checks. A true result
 * always means stop and stay open.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.mob.datesel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.components.DateSelCustomConstants;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.web.mobile.DateSelCustomUtil;

/**
 * 类名：VaDateSelCustomPlugin <br>
 * 类描述：请假选择结束日期页面
 */
public class VaDateSelCustomPlugin extends AbstractMobFormPlugin implements DateSelCustomConstants {

    private static final Log LOG = LogFactory.getLog(VaDateSelCustomPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btndetermine");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only btndetermine is handled; other clicks fall through the switch without effect.
        switch (key) {
            case "btndetermine":
                Map<String, String> returnData = new HashMap<>(16);
                LOG.info("VaDateSelCustomPlugin.click.DATERMINE.starttime:{}", System.currentTimeMillis());
                // True means a check failed or a tip was shown, so the page stays open and nothing
                // is returned.
                boolean checkResult = submitCheck(returnData);
                if (checkResult) {
                    return;
                }
                LOG.info("VaDateSelCustomPlugin.click.DATERMINE.endtime:{}", System.currentTimeMillis());
                LOG.info("VaDateSelCustomPlugin.click.DATERMINE.returndata:{}", returnData);
                // The map holds the values that setEntityReturnData wrote during submitCheck.
                getView().returnDataToParent(returnData);
                getView().close();
                break;
        }
    }

    /**
     * Returns true to block submission and false to let the caller return returnData; returnData
     * is filled as a side effect.
     */
    private boolean submitCheck(Map<String, String> returnData) {
        // 假期档案真实业务ID
        Long attFileBo = (Long) getView().getFormShowParameter().getCustomParam("attFileBo");
        // 当前所在分录
        String entryEntityStr = (String) getView().getFormShowParameter().getCustomParam("entryentity");
        // The opener passes the entry as a Base64 string; it is turned back into the entry object
        // that all later checks read.
        DynamicObject entryEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(entryEntityStr);
        // 日期校验
        ApplyBillCheckEnum checkEnum = ApplyBillCheckEnum.VACATION;
        // Writes the start and end date, time text and method fields into returnData under these
        // keys; false stops submission.
        boolean entryReturnDataSuccess = DateSelCustomUtil.setEntityReturnData(getModel(), getView(), returnData,
            entryEntity, "entrystartdate", "entryenddate",
            "entrystarttimetext", "entryendtimetext",
            "entrystartmethod", "entryendmethod");
        if (!entryReturnDataSuccess) {
            return true;
        }
        LOG.info("DateSelCustomPlugin.submitCheck.VAAPPLY.attFileBo:{}", attFileBo);
        LOG.info("DateSelCustomPlugin.submitCheck.VAAPPLY.entryEntity:{}", entryEntity);
        // A true result here also ends submission before any service check runs.
        boolean showTipCheckResult = DateSelCustomUtil.showTipCheck(getView(), returnData, entryEntity, "entrystartdate", "entryenddate");
        if(showTipCheckResult){
            return true;
        }
        // 构造校验服务类，并且初始化依赖参数
        VaEntityCheckService billCommonCheckHelper = WTCAppContextHelper.getBean(VaEntityCheckService.class);
        // The parent page supplies the entity id for the apply attributes.
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView viewNoPlugin = getView().getViewNoPlugin(parentPageId);
        // Without a live parent page there is nowhere to return data, so submission stops.
        if (viewNoPlugin == null) {
            LOG.info("获取父页面ID失败，可能是页面已失效。");
            return true;
        }
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(
            BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()),
            viewNoPlugin.getEntityId());
        // Must run before the check methods below, which work on the file, bill type, check type,
        // entry and apply attributes set here.
        billCommonCheckHelper.initBean(attFileBo, UnifyBillEnum.VA, checkEnum, entryEntity, applyAttr);
        // Entries with a vacation type get base-setting checks; entries without one only get the
        // start/end date check.
        if (entryEntity.get("entryvacationtype") != null) {
            // 获取假期类型基础设置
            DynamicObject baseSetDy = null;
            // An unsuccessful response leaves baseSetDy null, so the lactation shortcut is skipped
            // and checkBaseSet still runs.
            BillResponse response = billCommonCheckHelper.checkAndGetBaseSetDy();
            if (response.isSuccess()) {
                baseSetDy = (DynamicObject) response.getData();
            }
            // Lactation leave returns false right away, bypassing checkBaseSet, so its data is
            // returned unvalidated by it.
            if (baseSetDy != null && StringUtils.equals(baseSetDy.getString("specialdaytype"),
                SpecialVaTypeEnum.LACTATION_TYPE.vaType)) {
                // 哺乳假
                return false;
            }
            // 校验基础设置
            LOG.info("VaDateSelCustomPlugin.submitCheck.entryvacationtype.starttime:{}", System.currentTimeMillis());
            BillResponse billResponse = billCommonCheckHelper.checkBaseSet();
            LOG.info("VaDateSelCustomPlugin.submitCheck.entryvacationtype.endtime:{}", System.currentTimeMillis());
            if (!billResponse.isSuccess()) {
                // Only the first message of a failed response is shown to the user.
                getView().showTipNotification(billResponse.getMessage().get(0));
                return true;
            }
        } else {
            // 校验开始/结束日期分录不能混日期
            BillResponse billResponse = billCommonCheckHelper.checkStartDateAndEndDate();
            if (!billResponse.isSuccess()) {
                getView().showTipNotification(billResponse.getMessage().get(0));
                return true;
            }
        }
        return false;
    }
}
