/*
 * List plugin for leave-change bills. After binding it hides four toolbar items. It clears the
 * main-org and custom filters, orders rows by id ascending, turns off custom sums and hands data
 * loading to VaUpdateListChangeProvider, which labels each row. A hyperlink click is always
 * cancelled and handled here instead: the clicked bill is reloaded through VaApplyServiceHelper,
 * its ischange and applytyperadio fields pick which form to open in a new main tab in view state,
 * and nothing opens when the bill is the one already shown or the parent view cannot be found.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 休假变更列表插件
 */
public class VaUpdateBillList extends HRCoreBaseBillList {
    /**
     * 绑定数据完成之后的事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏工具栏按钮
        getView().setVisible(Boolean.FALSE, "tblsubmiteffect", "tbldel",
                "viewflowchart", "baritemap");
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Both the main-org filter and the custom filters are emptied. Ascending id gives the
        // query order that VaUpdateListChangeProvider depends on when it treats the first row as
        // the original bill.
        event.setMainOrgQFilter(null);
        event.setCustomQFilters(Lists.newArrayList());
        event.setOrderBy("id asc");
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // Set after the parent call, so custom sums end up off whatever the parent decided.
        args.setEnableCustomSum(false);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every data fetch for this list goes through this provider, which adds the edit label and
        // the date strings to each row.
        args.setListDataProvider(new VaUpdateListChangeProvider());
    }

    /**
     * 单据超链接单击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first stops the platform's default open. Every path below either opens the
        // form itself or returns with nothing opened.
        args.setCancel(true);
        BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        VaApplyServiceHelper vaApplyServiceHelper = VaApplyServiceHelper.INSTANCE;
        // The full bill is loaded by the row's key so its ischange, applytyperadio and billno
        // fields can drive the choices below.
        DynamicObject billDyn = vaApplyServiceHelper.queryOne(primaryKeyValue);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(primaryKeyValue);
        showParameter.setStatus(OperationStatus.VIEW);
        //用页签方式打开单据
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 是否 带休假变更的假单
        if (billDyn.getBoolean("ischange")) {
            // 变更单的表单id
            String pageId = "wtabm_vaupdateself";
            // 申请类型为：其他人
            if (StringUtils.equals("1", billDyn.getString("applytyperadio"))) {
                // Applicant type "1" (for someone else) selects the general change form; any other
                // value keeps the self-service one.
                pageId = "wtabm_vaupdate";
            }
            showParameter.setFormId(pageId);
        }
        // 非变更单：按申请类型打开休假申请单
        else {
            // For plain leave bills the test is on "0" instead: only "0" selects the self-service
            // apply form, and any other value, including null, selects the general one.
            if (StringUtils.equals("0", billDyn.getString("applytyperadio"))) {
                showParameter.setFormId("wtabm_vaapplyself");
            } else {
                showParameter.setFormId("wtabm_vaapply");
            }
        }
        // 当前点击的单据号
        String curBillNo = billDyn.getString("billno");
        // 当前打开单据的单号
        String billNo = (String) getView().getFormShowParameter().getCustomParam("billno");
        // 点击的就是当前打开的单据
        if (StringUtils.equals(curBillNo, billNo)) {
            // A tip naming the bill number is shown instead of opening the same bill again.
            getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
            args.setCancel(true);
            return;
        }
        // The parent page is looked up without plugins, and its custom parameters are read below;
        // if it is gone, nothing is opened.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        //父视图为空，则不打开表单
        if (parentView == null) {
            return;
        }
        // 父视图的假单编辑权限参数
        String hasRight = (String) parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
        // 当前列表的假单编辑权限参数
        String listHasRight = (String) getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
        // 有权限时以查看状态打开
        if (StringUtils.equals("1", hasRight) || StringUtils.equals("1", listHasRight)) {
            // If either the parent or this list carries wtcbill_hasright "1", the flag is passed
            // on and the form is marked as having rights, still in view state.
            showParameter.setCustomParam("wtcbill_hasright", "1");
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
        }
        showParameter.setCustomParam("billopenfrom", parentView.getFormShowParameter().getCustomParam("billopenfrom"));
        getView().showForm(showParameter);
    }
}
