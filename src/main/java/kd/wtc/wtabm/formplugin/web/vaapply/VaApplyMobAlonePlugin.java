/*
 * Drives the standalone mobile vacation application form for the self-service entity and the
 * apply-on-behalf entity. A new bill gets one entry row, an apply type of "0" or "1" chosen by
 * entity id, and a generated bill number. On binding, a self-service bill with an attendance file
 * has that file checked and its layout set from billstyle. Picking an org is rerouted: the normal
 * picker is cancelled and a confirm box shown, and only on Yes does a floating org list open, with
 * the original filters passed along through the page cache. A successful save opens the detail
 * page; a submit opens the feedback page.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.wtabm.common.constants.VaApplyConstants;

/**
 * description 独立表单
 */
public class VaApplyMobAlonePlugin extends AbstractMobFormPlugin
        implements VaApplyMobConstants,
        VaApplyConstants,
        BeforeF7SelectListener{
    private static final Log logger = LogFactory.getLog(VaApplyMobDetailPlugin.class);
    /**
     * One helper per plugin instance, used below to build card headers, generate bill numbers, set
     * display dates and release mutexes.
     */
    private VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // The org control has to be a BasedataEdit; registering here is what lets beforeF7Select
        // intercept its picker.
        BasedataEdit billEdit = this.getView().getControl("org");
        billEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Adds exactly one row to entryentity, so a new bill opens with one vacation entry for the
        // card header to show.
        this.getView().getModel().batchCreateNewEntryRow("entryentity",1);
        vaApplyMobBusiness.showEntryCardHeader(getView());

        String entityId = getView().getEntityId();
        // The entity id fixes the apply type: wtabm_vaapplyself stores "0" and wtabm_vaapply
        // stores "1". showVaApplyDetail and showFeedBackPage later read that value to pick their
        // appearance. Any other entity id leaves applytyperadio and billno unset.
        if ("wtabm_vaapplyself".equals(entityId)) {
            this.getView().getModel().setValue("applytyperadio", "0");
            String billNo = vaApplyMobBusiness.generateOneCodeRule("billno", "wtabm_vaapplyself", this.getView().getModel().getDataEntity());
            getView().getModel().setValue("billno",billNo);

            // Single style is forced only on a bill that is not a change, and only when the system
            // style for vacation bills is single; otherwise billstyle keeps its current value.
            boolean sysSingleStyle = BillStyleService.getInstance().sysSingleStyle(BillTypeEnum.VACATIONBILL);
            boolean isChange = getModel().getDataEntity().getBoolean("ischange");
            if(!isChange && sysSingleStyle){
                getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
            }

        }else if("wtabm_vaapply".equals(entityId)){
            this.getView().getModel().setValue("applytyperadio", "1");
            String billNo = vaApplyMobBusiness.generateOneCodeRule("billno", "wtabm_vaapply", this.getView().getModel().getDataEntity());
            getView().getModel().setValue("billno",billNo);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject mainEntity = this.getModel().getDataEntity();
        // An id of 0 means no attendance file is set, and the check below is then skipped.
        long attFileBo = mainEntity.getLong("attfile.id");


        String entityId = getView().getEntityId();
        if(StringUtils.equals(entityId, "wtabm_vaapplyself") && attFileBo!=0){

            // The flag is true only when applytyperadio is "1". A new self-service bill gets "0"
            // in afterCreateNewData, so for it the flag is false unless the value has since
            // changed.
            boolean needCheckAttFileAuth = "1".equals(mainEntity.getString("applytyperadio"));
            String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(appId, entityId);
            BillEntityCheckService billCommonCheckHelper =
                    VaEntityCheckService.createService(attFileBo, ApplyBillCheckEnum.VACATION,
                            null, needCheckAttFileAuth,unifyBillApplyAttr);
            // 考勤档案权限校验
            BillResponse personResponse = billCommonCheckHelper.checkAttfile();
            // Only the first message of a failed check is shown, and only as a tip; binding still
            // goes on.
            if (!personResponse.isSuccess()) {
                this.getView().showTipNotification(personResponse.getMessage().get(0));
            }

            // Runs only inside this branch, so apply-on-behalf bills and bills without an
            // attendance file keep their panel visibility unchanged.
            showPageStyle();
        }

    }


    /**
     * Hides both panels when billstyle equals the single-style code and shows them for any other
     * value, null included.
     */
    private void showPageStyle() {
        boolean isSingle = WTCStringUtils.equals(getModel().getDataEntity().getString("billstyle"), BillOpenStyleEnum.SINGLE.getCode());
        getView().setVisible(!isSingle, new String[]{"flexpanelap9"});
        getView().setVisible(!isSingle, new String[]{"flexpanelap13"});
    }


    //组织字段F7弹出前先确认是否切换组织
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the org field is intercepted; other base-data pickers open as usual.
        if ("org".equals(beforeF7SelectEvent.getProperty().getName())) {
            logger.info("mobilehome supsign beforeF7Select:{}", beforeF7SelectEvent.getFormShowParameter());
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // The picker's _otherFilters_ is saved as a string in the page cache so
            // confirmCallBack can hand the same filters to the org list it opens. When there are
            // none, nothing is written.
            Object otherFilters = customParams.get("_otherFilters_");
            if (otherFilters != null) {
                this.getView().getPageCache().put("otherFilters", otherFilters.toString());
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeorg", this);
            // 显示确认窗口
            this.getView().showConfirm(ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "VaApplyMobAlonePlugin_2", "wtc-wtabm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            // Cancelling stops the standard picker; the org list opens only after the user
            // confirms in confirmCallBack.
            beforeF7SelectEvent.setCancel(true);


        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取点击的按钮操作结果
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Needs both Yes and the changeorg callback id; Cancel or any other callback leaves org as
        // it is.
        if (MessageBoxResult.Yes.equals(result) && "changeorg".equals(messageBoxClosedEvent.getCallBackId())) {
            // 组织切换确认，则选择新组织
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setLocate(false);
            formShowParameter.setDebugModel(false);
            formShowParameter.setFormId("bos_mobileorglist");
            formShowParameter.setCaption(mainOrgName());
            formShowParameter.getOpenStyle().setNoSwitchFocus(false);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            formShowParameter.getOpenStyle().setClientShowType(ShowType.Floating);
            // The callback id changeorg matches the case handled in closedCallBack, which writes
            // the chosen org back.
            CloseCallBack closeCallBack = new CloseCallBack(this, "changeorg");
            formShowParameter.setCloseCallBack(closeCallBack);
            Map<String, Object> customParam = new HashMap<>();
            // isMulti false keeps the list to a single selection, which closedCallBack relies on
            // when it reads row 0.
            customParam.put("isMulti", Boolean.FALSE);
            customParam.put("mustInput", Boolean.TRUE);
            customParam.put("_F7Style_", 0);
            customParam.put("isOnlyDisplayOrgLeaves", Boolean.FALSE);
            customParam.put("islookup", Boolean.TRUE);
            customParam.put("orgFuncId", "26");
            customParam.put("entityId", "bos_org");
            customParam.put("islockfunc", Boolean.TRUE);
            customParam.put("isOrgBaseAdmin", Boolean.FALSE);
            // Forwards the filters cached by beforeF7Select, so the list is limited as the
            // original picker would have been.
            String otherFilters = this.getView().getPageCache().get("otherFilters");
            if (otherFilters != null) {
                customParam.put("_otherFilters_", otherFilters);
            }
            formShowParameter.setCustomParams(customParam);
            formShowParameter.setShowTitle(true);
            formShowParameter.setShowClose(true);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object orgReturnData;
        switch (actionId) {
            case "changeorg":
                orgReturnData = closedCallBackEvent.getReturnData();
                // Return data is null when the list closes without a choice, and org then stays
                // unchanged.
                if (orgReturnData != null) {
                    // Written before setValue, so any handler run by the value change can already
                    // read the marker.
                    this.getPageCache().put("org", "org");



                    // Takes the primary key of the first selected row; the list was opened
                    // single-select.
                    this.getModel().setValue("org", ((ListSelectedRowCollection) orgReturnData).get(0).getPrimaryKeyValue());
                }
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Changing the attendance file hides the flexpanelbreleave panel; no other property change
        // affects it here.
        if(WTCStringUtils.equals("attfile",propertyName)){
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelbreleave"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // The operation source is cast to FormOperate to read its key; only save and submit are
        // handled.
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case "save":
                // The detail page opens only when save succeeds; a failed save leaves the form
                // open.
                boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if(isSuccess){
                    showVaApplyDetail();
                }
                break;

            case "submit":
                boolean isSuccessSub = afterDoOperationEventArgs.getOperationResult().isSuccess();
                // Display dates are set on the entries whether or not the submit succeeded; the
                // feedback page opens only on success.
                DynamicObject dy = this.getView().getModel().getDataEntity(true);
                DynamicObjectCollection billEntries = dy.getDynamicObjectCollection("entryentity");
                vaApplyMobBusiness.setShowDate(billEntries, this.getModel());
                if(isSuccessSub){
                    showFeedBackPage();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 展示休假详情页面
     */
    public void showVaApplyDetail() {
        // Only "0" picks the self-service appearance and form; any other value, null included,
        // picks the apply-on-behalf ones.
        String applyTypeRadio = ( String ) getView().getModel().getValue( "applytyperadio" );
        String appearanceId;
        String formId;

        if ("0".equals(applyTypeRadio)) {
            appearanceId = "wtabm_vaapplyappro_self";
            formId = "wtabm_vaapplyself";
        } else {
            appearanceId = "wtabm_vaapplyappro";
            formId = "wtabm_vaapply";
        }
        // Opens the detail page for the saved bill id with an empty parameter map.
        BillContainerService.getInstance().openDetailPageOfSave( getView(), appearanceId,
                getModel().getDataEntity().getLong( "id" ), Maps.newHashMap() );
        // Called after the detail page is opened, using the form id that matches the apply type.
        vaApplyMobBusiness.releaseMutexIfIsCurrentUser(this.getModel().getDataEntity().getLong("id"), formId);

    }


    /**
     * 跳转到提交反馈页面
     */
    public void showFeedBackPage() {
        String applyTypeRadio = ( String ) getView().getModel().getValue( "applytyperadio" );
        // Defaults to the apply-on-behalf appearance; only apply type "0" switches to the
        // self-service one.
        String appearanceId = "wtabm_vaapplyappro";
        if ("0".equals(applyTypeRadio)) {
            appearanceId = "wtabm_vaapplyappro_self";
        }
        String applyName = ResManager.loadKDString("休假申请", "VaApplyMobAlonePlugin_0", "wtc-wtabm-formplugin", new Object[0]);
        BillContainerService.getInstance().openSuccessPage(getView(), applyName, appearanceId,
                getModel().getDataEntity().getLong( "id" ));
    }

    /**
     * Localized caption for the org list opened in confirmCallBack.
     */
    private static String mainOrgName() {
        return ResManager.loadKDString("考勤管理组织", "VaApplyMobAlonePlugin_1", "wtc-wtabm-formplugin", new Object[0]);
    }
}
