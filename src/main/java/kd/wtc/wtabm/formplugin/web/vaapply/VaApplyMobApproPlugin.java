/*
 * Drives the mobile view page of a vacation application bill. preOpenForm fixes the bill id and
 * forces view mode, and beforeBindData then loads the bill and sets which panels are visible from
 * its status and the flagWorkFlow parameter. Clicks on the registered controls go to
 * VaApplyMobBusiness, and tblmodity is first checked against the stored bill. beforeDoOperation
 * routes "modify" to the edit page and "update" to a change page, each after a status check and an
 * attachment check. afterDoOperation moves to another page after a successful delete, submit or
 * unsubmit.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtabm.common.constants.VaApplyConstants;

public class VaApplyMobApproPlugin extends AbstractMobFormPlugin implements VaApplyMobConstants, VaApplyConstants {

    /**
     * One logger is shared by all instances. It records the resolved ids and the target pages of
     * every navigation.
     */
    private final static Log logger = LogFactory.getLog(VaApplyMobApproPlugin.class);

    /**
     * Resolved once per plugin instance and reused by the bind, click and operation handlers.
     */
    private VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys reach beforeClick and click. beforeClick acts only on tblmodity, while
        // click passes every one of them to setUpAndDown.
        String[] fields = new String[] {"panelup", "paneldown", "lbl_up","lbl_down","tblmodity","tblchange"};
        this.addClickListeners(fields);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter)evt.getFormShowParameter();
        long pkId;
        // The page can be opened with a businessKey custom parameter instead of a pkId, and that
        // parameter must hold a Long. Otherwise pkId must be set, because it is parsed from its
        // string form. If neither is present, the else branch dereferences null.
        if(formShowParameter.getPkId() == null && formShowParameter.getCustomParam("businessKey") != null){
            pkId = (Long)formShowParameter.getCustomParam("businessKey");
        }else {
            pkId = Long.parseLong(formShowParameter.getPkId().toString());
        }
        logger.info("VaApplyMobApproPlugin.preOpenForm.pkId:{}",pkId);
        // Writing the id back as a long means getPkId later returns a Long, which the (Long) cast
        // in the modify branch of beforeDoOperation depends on. The page is always opened
        // read-only, whatever status the caller passed.
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("休假申请","VaApplyMobApproPlugin_0", "wtc-wtabm-formplugin", new Object[0]));
        formShowParameter.setPkId(pkId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The entity is loaded with its entries, because initPage counts the entryentity rows to
        // decide whether panelup is shown.
        DynamicObject vaApplyBill = this.getModel().getDataEntity(true);
        vaApplyMobBusiness.setVaApproInfo(vaApplyBill,this.getView(),0);
        vaApplyMobBusiness.setApproEntity(vaApplyBill,this.getModel());
        this.initPage(vaApplyBill);
        // Runs after initPage, so any visibility it sets is applied last.
        VaApplyMobBusiness.getInstance().setHandVisible(getView());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Before the modify button acts, the bill is looked up again by id. If it no longer exists
        // in storage, an error is shown and the click is cancelled, so the user cannot continue
        // from a page that is out of date.
        if (StringUtils.equals("tblmodity",key)){
            //获取主单id
            long pkValue = this.getModel().getDataEntity().getLong("id");
            VaApplyServiceHelper vaApplyServiceHelper = new VaApplyServiceHelper();
            DynamicObject dynamicObject = vaApplyServiceHelper.queryOriginalOne("id", new QFilter("id", "=", pkValue));
            if (dynamicObject==null){
                this.getView().showErrorNotification(VaKDStringHelper.dataNotExistFail());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        vaApplyMobBusiness.setUpAndDown(key,this.getView(),getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter)this.getView().getFormShowParameter();
        String applyType = (String)this.getView().getModel().getValue("applytyperadio");
        DynamicObject vaUpdateBill = this.getModel().getDataEntity(true);
        // billStatusCheck may cancel the operation. In that case nothing below runs, including the
        // attachment checks and the page navigation.
        vaApplyMobBusiness.billStatusCheck(operateKey, vaUpdateBill, args, this.getView());
        if(args.isCancel()){ return;}
        switch (operateKey){
            case "modify":
                String type= "wtabm_vaapply";
                // An applytyperadio value of "0" selects the self form id. Any other value, null
                // included, keeps the generic id. The chosen id names the mutex that is released
                // for the current user before the edit page opens.
                if ("0".equals(applyType)) {
                    type= "wtabm_vaapplyself";
                }
                // If judgeAttFile returns false, the operation is cancelled before any mutex is
                // released or page is opened.
                if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.VACATIONBILL.getBillName())) {
                    args.setCancel(true);
                    return;
                }
                vaApplyMobBusiness.releaseMutexIfIsCurrentUser((Long)formShowParameter.getPkId(),type);
                this.showVaApplyMob();
                break;
            case "update":
                if(!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.VACATIONBILL.getBillName())){
                    args.setCancel(true);
                    return;
                }
                // The server decides whether the bill may be changed, within the app resolved for
                // this view. On failure only the first message is shown, and the operation is
                // cancelled.
                BillResponse billResponse = VaApplyService.couldChange(
                        vaUpdateBill.getPkValue(), this.getView().getEntityId(), BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()));
                if(!billResponse.isSuccess()) {
                    this.getView().showTipNotification(billResponse.getMessage().get(0));
                    args.setCancel(true);
                    return;
                }
                long pkId = this.getModel().getDataEntity().getLong("id");
                BillCommonService billCommonService = new BillCommonService();
                BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(this.getModel().getDataEntity(true));
                // A SELF apply type opens the self change form. Any other result, null included,
                // opens the generic change form.
                String openChangePage =  billApplyTypeEnum == BillApplyTypeEnum.SELF?"wtabm_vaupdateself_change":"wtabm_vaupdate_change";
                Map<String,Object> customParams = Maps.newHashMap();
                // The change page receives the id of this bill under the key changeId.
                customParams.put("changeId",pkId);
                logger.info("点击变更跳转页面.pkId:{}, openChangePage:{}",pkId,openChangePage);
                BillContainerService.getInstance().openChangePage(this.getView(), openChangePage, customParams);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Navigation happens only when the operation succeeded. Operations that fail, or have
        // other keys, leave the page as it is.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            logger.info("删除成功跳转。");
            BillContainerService.getInstance().returnSource(this.getView());
        }else if("submit".equals(operateKey) && operationResult.isSuccess()){
            String applyType = (String)this.getView().getModel().getValue("applytyperadio");
            String type = "wtabm_vaapplyappro";
            // Uses the same "0" to self mapping as the edit page, but with the approval form ids
            // for the success page.
            if ("0".equals(applyType)){
                type = "wtabm_vaapplyappro_self";
            }
            String applyName = ResManager.loadKDString("休假申请","VaApplyMobApproPlugin_0", "wtc-wtabm-formplugin", new Object[0]);
            long pkValue = this.getModel().getDataEntity().getLong("id");
            logger.info("提交成功跳转查看页， applyName:{}, type:{}, id:{}", applyName, type, pkValue);
            BillContainerService.getInstance().openSuccessPage(this.getView(),applyName,type,pkValue);
        }else if ("unsubmit".equals(operateKey) && operationResult.isSuccess()){
            String applyType = (String)this.getView().getModel().getValue("applytyperadio");
            String type = "0".equals(applyType) ? "wtabm_vaapplyappro_self":"wtabm_vaapplyappro";
            Map<String, Object> customParams = new HashMap<>(2);
            // Passing FALSE makes initPage on the opened detail page skip the workflow panels.
            customParams.put("flagWorkFlow", Boolean.FALSE);
            customParams.put("flagFromMyBill", Boolean.TRUE);
            long pkValue = this.getModel().getDataEntity().getLong("id");
            logger.info("撤销成功跳转， type:{}, id:{}", type, pkValue);
            BillContainerService.getInstance().openDetailPage(this.getView(),type,pkValue,customParams);
        }
    }

    public void initPage(DynamicObject mainEntity){
        String billStatus = mainEntity.getString("billstatus");
        // Every managed panel is hidden first, and each later step only reveals or hides on top of
        // that. The order of the steps below therefore decides the final result.
        this.getView().setVisible(false,"headerflex","buttonflex","changebuttonflex","approvalflex","leftflex","rightflex","unsubmitbuttonflex");
        // For status A or G the header, buttons and approval panels are shown, even when the page
        // was not opened from workflow.
        if("A".equals(billStatus) || "G".equals(billStatus)){
            this.getView().setVisible(true,"headerflex","buttonflex","approvalflex");
        }
        // A caller passing Boolean.FALSE (after unsubmit) gets no side panels or workflow-driven
        // visibility.
        Object flagWorkFlow = this.getView().getFormShowParameter().getCustomParam("flagWorkFlow");
        // Any value other than null and Boolean.FALSE counts as a workflow open. For example, TRUE
        // on a non-editable bill with status C shows the header, approval and change button, and
        // status D shows the unsubmit button instead.
        if (flagWorkFlow != null && !Boolean.FALSE.equals(flagWorkFlow)) {
            this.getView().setVisible(true, new String[]{"leftflex"});
            this.getView().setVisible(true, new String[]{"rightflex"});
            boolean editable = MobileCommonServiceHelper.getInstance().isEditable(this.getModel());
            if (editable) {
                this.getView().setVisible(true, new String[]{"headerflex","buttonflex","approvalflex"});
            }else {
                this.getView().setVisible(true, new String[]{"headerflex","approvalflex"});
                if("C".equals(billStatus)){
                    this.getView().setVisible(true, new String[]{"changebuttonflex"});
                }else if("D".equals(billStatus)){
                    this.getView().setVisible(true, new String[]{"unsubmitbuttonflex"});
                }
            }
        }
        // Status A always ends with the header and buttons shown and the approval panel hidden,
        // overriding what the earlier steps set.
        if ("A".equals(billStatus)){
            this.getView().setVisible(true,"headerflex","buttonflex");
            this.getView().setVisible(false,"approvalflex");
        }
        // With zero or one entry rows there is nothing to page through, so the up control is
        // hidden. paneldown is hidden in every case.
        if(mainEntity.getDynamicObjectCollection("entryentity").size() <= 1){
            this.getView().setVisible(false,"panelup");
        }
        this.getView().setVisible(false,"paneldown");
        String billStyle = mainEntity.getString("billstyle");
        // flexpanelap20 is hidden when the bill style is single-day or when the apply type is "2".
        // Either condition alone is enough.
        if(WTCStringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())){
            // 如果是单天的假期可以设置字段不可见
            this.getView().setVisible(false, "flexpanelap20");
        }
        // 申请类型为2时隐藏
        String applyType = mainEntity.getString("applytyperadio");
        if("2".equals(applyType)){
            this.getView().setVisible(false, "flexpanelap20");
        }
    }

    private void showVaApplyMob() {
        // The generic edit form is the default. An apply type of "0" switches to the self variant.
        String targetFormId = "wtabm_vaapplymob";
        String applyType = (String) this.getView().getModel().getValue("applytyperadio");
        if ("0".equals(applyType)) {
            targetFormId = "wtabm_vaapplymob_self";
        }
        long pkId = this.getModel().getDataEntity().getLong("id");
        Map<String, Object> customParams = new HashMap<>(2);
        // The edit page is always opened with isAbnormal set to false, along with the id of this
        // bill.
        customParams.put("isAbnormal", false);
        logger.info("跳转修改页， targetFormId:{}, pkId:{}, customParams:{}", targetFormId, pkId, customParams);
        BillContainerService.getInstance().openEditPage(this.getView(), targetFormId, pkId, customParams);
    }
}
