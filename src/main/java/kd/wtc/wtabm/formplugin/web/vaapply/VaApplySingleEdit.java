/*
 * Chooses between a single-page layout and the full layout for the vacation application bill, and
 * redraws the single page when its content may have changed. A new bill is switched to the single
 * style only when the system setting allows it, the applicant is applying for themselves and the
 * bill is not a change bill. After binding, the stored "billstyle" value decides which containers
 * are visible.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * <h1>假期申请单据卡片界面</h1>
 */
public class VaApplySingleEdit extends HRCoreBaseBillEdit {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        //系统开启了卡片界面模式、本人申请且非变更单时,设置为卡片模式
        boolean sysSingleStyle = BillStyleService.getInstance().sysSingleStyle(BillTypeEnum.VACATIONBILL);
        boolean selfApply = BillApplyTypeEnum.SELF.getCode().equals(getModel().getValue("applytyperadio"));
        // A change bill always keeps the default style, whatever the other two checks return.
        boolean isChange = getModel().getDataEntity().getBoolean("ischange");
        if (!isChange && sysSingleStyle && selfApply) {
            getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        showPageStyle();
    }

    private void showPageStyle() {
        // Both visibility calls use this one flag, so exactly one of the two layouts is shown.
        boolean isSingle = WTCStringUtils.equals(getModel().getDataEntity().getString("billstyle"), BillOpenStyleEnum.SINGLE.getCode());
        getView().setVisible(isSingle,"single_flex");
        getView().setVisible(!isSingle,"advconap","advcontoolbarap","sumflex","entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();//字段标识
        boolean isSingle = WTCStringUtils.equals(getModel().getDataEntity().getString("billstyle"), BillOpenStyleEnum.SINGLE.getCode());
        // Only a change to the attachment field triggers a redraw, and only in the single style.
        if (isSingle && WTCStringUtils.equals(propertyName,"attfile")){
            VaApplyService.showSinglePageInContainer(getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        // The page is redrawn only when a status-changing operation succeeds; a null result or a
        // failed one leaves the view as it is.
        if (StringUtils.equalsAny(operateKey,"submit","unsubmit","submit-audit","submiteffect","discard")
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            VaApplyService.showSinglePageInContainer(getView());
        }
    }
}
