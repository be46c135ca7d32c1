/*
 * Shows a vacation-change bill read-only on mobile, inside approval and "my bill" flows.
 * preOpenForm works out the primary key and forces view status. beforeBindData fills approval info
 * and records through the shared vaApplyMobBusiness, then initPage sets panel visibility from bill
 * status, the workflow flag and the apply type. Clicks run an existence check, entry navigation
 * and a history popup, and beforeDoOperation opens change or edit pages once a status check
 * passes. afterDoOperation navigates after a successful delete, submit or unsubmit. Throughout, an
 * applytyperadio value of "0" picks the "self" variant of each target form id.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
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

public class VaUpdateMobApproPlugin extends AbstractMobFormPlugin implements VaApplyMobConstants, VaApplyConstants {
    private static final Log logger = LogFactory.getLog(VaUpdateMobApproPlugin.class);
    /**
     * Obtained once per plugin instance and shared by beforeBindData, click and beforeDoOperation;
     * its calls take the view and model as arguments.
     */
    private VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys raise beforeClick and click; "tblmodity" gets the existence check,
        // "historyflex" opens the history form, and every key goes to setUpAndDown.
        this.addClickListeners(new String[]{"panelup", "paneldown", "lbl_up", "lbl_down","tblmodity","tblchange","historyflex"});
    }

    /**
     * 打开表单监听器
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        MobileBillShowParameter formShowParameter= (MobileBillShowParameter)e.getFormShowParameter();
        long pkId;
        // The businessKey fallback applies only when no pkId was passed; the cast requires that
        // parameter to be stored as a Long, while a passed pkId is converted through its string
        // form.
        if(formShowParameter.getPkId() == null && formShowParameter.getCustomParam("businessKey")!=null){
            pkId = (Long)formShowParameter.getCustomParam("businessKey");
        }else {
            pkId = Long.parseLong(formShowParameter.getPkId().toString());
        }
        logger.info("VaUpdateMobApproPlugin.preOpenForm.pkId:{}",pkId);
        // Writing the key back as a primitive long autoboxes it to Long, which is what
        // beforeDoOperation later casts getPkId() to when releasing the mutex.
        formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formShowParameter.setCaption(ResManager.loadKDString("休假变更申请","VaUpdateMobApproPlugin_0", "wtc-wtabm-formplugin", new Object[0]));
        formShowParameter.setPkId(pkId);
    }
    /**
     * 绑定数据监听器
     *@desc:绑定数据弹出该方法
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject vaApplyBill = getModel().getDataEntity(true);
        // 设置申请单的审核相关信息
        vaApplyMobBusiness.setVaApproInfo(vaApplyBill, getView(),1);
        // 设置审批记录
        vaApplyMobBusiness.setApproEntity(vaApplyBill, getModel());
        // 初始化界面显示
        initPage(vaApplyBill);
        // 设置审批流
        VaApplyMobBusiness.getInstance().setHandVisible(getView());
    }
    /**
     * Example: status "C" opened from workflow and not editable ends with header, approval, change
     * buttons and both side panels shown; status "A" without the flag ends with only header and
     * buttons.
     */
    public void initPage(DynamicObject mainEntity) {
        String billStatus = mainEntity.getString("billstatus");
        // Every panel that later steps may show is hidden first, so each call starts from the same
        // state and only the matching conditions turn panels back on.
        getView().setVisible(Boolean.FALSE,new String[]{"headerflex","buttonflex","changebuttonflex","approvalflex","leftflex","rightflex","unsubmitbuttonflex"});
        //暂存和重新申请界面
        if("A".equals(billStatus) || "G".equals(billStatus)){
            getView().setVisible(Boolean.TRUE,new String[]{"headerflex","buttonflex","approvalflex"});
        }
        //移动审批跳转参数
        Object flagWorkFlow = getView().getFormShowParameter().getCustomParam("flagWorkFlow");
        // Only a workflow entry shows the side panels; whether it is editable then picks edit
        // buttons or the change/unsubmit buttons by status.
        // A caller passing Boolean.FALSE (after unsubmit) gets no side panels or workflow-driven visibility.
        if(flagWorkFlow != null && !Boolean.FALSE.equals(flagWorkFlow)){
            getView().setVisible(Boolean.TRUE,new String[]{"leftflex"});
            getView().setVisible(Boolean.TRUE,new String[]{"rightflex"});
            // Editability is read from the model, so the same bill status can show the edit
            // buttons for one user and the change or unsubmit buttons for another.
            boolean editable = MobileCommonServiceHelper.getInstance().isEditable(getModel());
            if(editable){
                getView().setVisible(Boolean.TRUE,new String[]{"headerflex","buttonflex","approvalflex"});
            } else {
                getView().setVisible(Boolean.TRUE,new String[]{"headerflex","approvalflex"});
                if("C".equals(billStatus) ){
                    getView().setVisible(Boolean.TRUE,new String[]{"changebuttonflex"});
                } else if("D".equals(billStatus) || "B".equals(billStatus)){
                    getView().setVisible(Boolean.TRUE,new String[]{"unsubmitbuttonflex"});
                }
            }
        }
        // This runs after the workflow block, so a draft always ends with approvalflex hidden even
        // when the workflow branch made it visible.
        if("A".equals(billStatus)){
            getView().setVisible(Boolean.TRUE,new String[]{"headerflex","buttonflex"});
            getView().setVisible(Boolean.FALSE,new String[]{"approvalflex"});
        }
        // With one entry or none there is no other entry to move to, so the up panel is hidden;
        // setUpAndDown handles later moves between entries.
        if(mainEntity.getDynamicObjectCollection("entryentity").size()<=1){
            getView().setVisible(Boolean.FALSE,new String[]{"panelup"});
        }

        // The down panel starts hidden whatever the entry count.
        getView().setVisible(Boolean.FALSE,new String[]{"paneldown"});

        String billStyle = mainEntity.getString("billstyle");
        //如果是单次-自己则隐藏假期字段
        if (WTCStringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())) {
            // 如果是单次，根据单据界面隐藏假期字段
            String entityId = this.getView().getEntityId();
            // The holiday panel is hidden here only when both conditions hold: single-style bill
            // and the self form.
            if (WTCStringUtils.equals("wtabm_vaupdateself", entityId)) {
                this.getView().setVisible(false,new String[]{"flexpanelap821"});
            }
        }
        String applyType = mainEntity.getString("applytyperadio");
        // Apply type "2" hides the holiday panel and a second panel whatever the bill style, so
        // this can hide flexpanelap821 even when the single-style check did not.
        if("2".equals(applyType)){
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap821","flexpanelap201"});
        }

    }
    /**
     * 修改前校验原单是否存在
     */
    @Override
    public void beforeClick(BeforeClickEvent e){
        super.beforeClick(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if (StringUtils.equals("tblmodity", key)) {
            // The check uses the id of the bill on screen; queryOriginalOne fetches only the id
            // field, enough to test existence.
            long pkValue = getModel().getDataEntity().getLong("id");
            VaApplyServiceHelper vaApplyServiceHelper = new VaApplyServiceHelper();
            DynamicObject dynamicObject = vaApplyServiceHelper.queryOriginalOne("id",new QFilter("id", "=", pkValue));
            if(dynamicObject == null){
                // Cancelling here stops the click event, so no change action runs for a bill that
                // no longer exists.
                this.getView().showErrorNotification(VaKDStringHelper.dataNotExistFail());
                e.setCancel(true);
            }
        }
    }

    /**
     * 点击监听器
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        // Runs for every registered key before the history check, including "historyflex" itself.
        vaApplyMobBusiness.setUpAndDown(key, getView(), getModel());
        if ("historyflex".equals(key)) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            String apType = (String)getView().getModel().getValue("applytyperadio");
            String type = "update";
            // Apply type "0" opens history in "updateself" mode; any other value, including null,
            // uses "update".
            if("0".equals(apType)){
                type = "updateself";
            }
            showParameter.setCustomParam("type",type);
            showParameter.setFormId("wtabm_vaupdate_his");
            showParameter.setCustomParam("pkId",getModel().getDataEntity().getLong("id"));
            getView().showForm(showParameter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter)this.getView().getFormShowParameter();
        String applyType = (String)getView().getModel().getValue("applytyperadio");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // billStatusCheck may cancel args; returning at once skips both the change and edit
        // branches for a bill in the wrong status.
        vaApplyMobBusiness.billStatusCheck(operateKey, dataEntity, args, getView());
        if (args.isCancel()) {
            return;
        }
        switch (operateKey){
            //点击变更
            case "update":
                // A false result from the attachment check returns before the change check and
                // before any page opens.
                if(!MobileCommonServiceHelper.getInstance().judgeAttFile(getView(), BillTypeEnum.VACATIONBILL.getBillName())){
                    return;
                }

                DynamicObject vaUpdateBill = this.getModel().getDataEntity(true);
                // 判断当前单据是否可变更
                BillResponse billResponse = VaApplyService.couldChange(
                    vaUpdateBill.getPkValue(), this.getView().getEntityId(),
                    BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()));
                // Only the first message of a failed response is shown to the user.
                if (!billResponse.isSuccess()) {
                    this.getView().showTipNotification(billResponse.getMessage().get(0));
                    return ;
                }

                MobileBillShowParameter mobileShowParameter = new MobileBillShowParameter();
                mobileShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                long pkId = dataEntity.getLong("id");
                logger.info("VaUpdateMobApproPlugin.click.pkId:{}",pkId);
                Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
                customParams.put("changeId",pkId);
                BillCommonService billCommonService = new BillCommonService();
                // The change page is chosen from the bill's own data through billChangeOpenType,
                // whereas the edit branch below chooses from applytyperadio alone.
                BillApplyTypeEnum billApplyTypeEnum = billCommonService.billChangeOpenType(getModel().getDataEntity(true));
                String openChangePage = billApplyTypeEnum == BillApplyTypeEnum.SELF ? "wtabm_vaupdateself_change" : "wtabm_vaupdate_change";
                logger.info("点击变更跳转页面, openChangePage:{}, pkId:{}, customParams:{}",openChangePage,pkId,customParams);
                BillContainerService.getInstance().openChangePage(getView(), openChangePage,customParams);
                break;
            case "modify":
                String type = "wtabm_vaupdate";
                if("0".equals(applyType)){
                    type = "wtabm_vaupdateself";
                }
                if(!MobileCommonServiceHelper.getInstance().judgeAttFile(getView(), BillTypeEnum.VACATIONBILL.getBillName())){
                    return;
                }
                // The mutex is released for the form id that matches the apply type before the
                // edit page opens on the same bill id.
                vaApplyMobBusiness.releaseMutexIfIsCurrentUser((Long) formShowParameter.getPkId(), type);
                String targetFormId = "wtabm_vaupdate_change";
                if ("0".equals(applyType)) {
                    targetFormId = "wtabm_vaupdateself_change";
                }
                long editPkId = dataEntity.getLong("id");
                Map<String, Object> editParams = Maps.newHashMapWithExpectedSize(2);
                editParams.put("changeId",editPkId);
                logger.info("点击编辑跳转页面, targetFormId:{}, pkId:{}, customParams:{}",targetFormId,editPkId,editParams);
                // Edit opens the change form with the current id both as the record key and as
                // changeId, the same parameter the update branch passes.
                BillContainerService.getInstance().openEditPage(getView(), targetFormId, editPkId, editParams);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Navigation happens only on success; a failed operation keeps the user on this page.
        if("delete".equals(operateKey) && operationResult.isSuccess()) {
            logger.info("变更单删除后页面跳转");
            BillContainerService.getInstance().returnSource(this.getView());
        } else if("submit".equals(operateKey) && operationResult.isSuccess()){
            String applyType = (String)getView().getModel().getValue("applytyperadio");
            // The success page points at the approval form that matches the apply type, so "0"
            // leads to the self approval form.
            String type = "wtabm_vaupdateappro";
            if("0".equals(applyType)){
                type = "wtabm_vaupdateappro_self";
            }
            String applyName = ResManager.loadKDString("休假变更申请", "VaUpdateMobApproPlugin_0", "wtc-wtabm-formplugin", new Object[0]);
            long pkId = this.getModel().getDataEntity().getLong("id");
            logger.info("变更单提交成功后跳转：applyName:{}, type:{}, pkId:{}", applyName,type,pkId);
            BillContainerService.getInstance().openSuccessPage(getView(), applyName, type, pkId);
        } else if("unsubmit".equals(operateKey) && operationResult.isSuccess()){
            String applyType = (String)getView().getModel().getValue("applytyperadio");
            String targetFormIdOne = "wtabm_vaupdateappro";
            if ("0".equals(applyType)) {
                targetFormIdOne = "wtabm_vaupdateappro_self";
            }
            long pkId = this.getModel().getDataEntity().getLong("id");
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
            // initPage on the reopened page reads this FALSE flag, so the bill shows without its
            // workflow panels.
            customParams.put("flagWorkFlow",Boolean.FALSE);
            customParams.put("flagFromMyBill",Boolean.TRUE);
            logger.info("撤销成功跳转页面，targetFormId:{}, pkId:{}, customParams:{}",targetFormIdOne,pkId,customParams);
            BillContainerService.getInstance().openDetailPage(getView(), targetFormIdOne, pkId,customParams);
        }
    }

}
