/*
 * Drives a mobile leave change bill that is built from an earlier leave bill, called the parent.
 * When a new bill is bound, afterBindData loads the parent from wtabm_vaapply, copies its header,
 * entry rows and detail sub-rows into the model through copyModel, and copies its attachment
 * records under a newly generated id. The billstate field ("1" to adjust the leave, "2" when no
 * leave was taken) decides which panels show, whether entry times are set to zero and whether
 * hand-over fields are kept. Changing billstate reloads and copies the parent again. Page-cache
 * keys carry the serialized attachment list and several flags between events, and the operation,
 * click and callback handlers open follow-up pages and check entry deletion against change
 * settings.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.wtabm.common.constants.VaApplyConstants;

/**
 * @Description 请假变更移动端插件
 */

public class VaUpdateMobChangePlugin extends AbstractMobFormPlugin implements VaApplyMobConstants,VaApplyConstants {
    /**
     * Page-cache keys for the Base64-serialized attachment list; afterBindData stores the same
     * list under both, and dealAttachAndTotalTimeWhenAdjust rebinds the panel from NEWATTACHMENT.
     */
    public static final String NEWATTACHMENT = "newattachment";
    public static final String OLDATTACHMENT = "oldattachment";
    /**
     * closedCallBack compares the string form of the returned data with this value and skips the
     * refresh when they match.
     */
    public static final String DEL_PAGE = "WTC_DEL_PAGE";
    /**
     * Shared helper instance used by most handlers for layout, time totals and checks.
     */
    private final VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();
    private static final Log logger = LogFactory.getLog(VaUpdateMobChangePlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Every key registered here reaches click(), which first passes it to setUpAndDown and
        // then handles historyflex and flexchangever itself.
        this.addClickListeners(new String[]{"panelup", "paneldown","lbl_up","lbl_down","historyflex","historyap","flexchangever"});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter showParameter = (MobileBillShowParameter)evt.getFormShowParameter();
        Object customParam = showParameter.getCustomParam("businessKey");
        logger.info("VaUpdateMobChangePlugin.preOpenForm.customParam:{}",customParam);
        // A businessKey parameter, when present, becomes the primary key the form loads; for
        // example "123" opens stored bill 123, and a non-numeric value makes Long.parseLong throw.
        if (customParam != null) {
            long pkId = Long.parseLong(showParameter.getCustomParam("businessKey").toString());
            showParameter.setPkId( pkId );
        }
        //修改标题
        showParameter.setCaption( ResManager.loadKDString("变更申请",  "VaUpdateMobChangePlugin_0", "wtc-wtabm-formplugin", new Object[0]));
    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
        Long pkId = (Long) getView().getFormShowParameter().getCustomParam("changeId");
        String entityType = getView().getEntityId();
        // Only a new bill is filled from the parent named by the changeId parameter; a bill opened
        // for editing keeps its stored values.
        if (status.equals(OperationStatus.ADDNEW)) {
            DynamicObject parentDynObj = serviceHelper.loadDynamicObject(new QFilter("id", "=", pkId));
            // The parent's values and attachments are copied only when a changeId was passed.
            if (pkId != null) {
                getModel().setValue("parentid", pkId);
                copyModel(parentDynObj);
                copyAttachment(pkId);
            }
            // Attachments of a new bill are read under the parent's form id rather than this
            // form's id, because they were filed against the parent; for example a parent with
            // ischange false and applytyperadio "0" gives wtabm_vaapplyself.
            entityType = getEntityIdByDyn(parentDynObj);
        }
        IFormView view = this.getView();
        DynamicObject vaApplyChangeBill = view.getModel().getDataEntity(true);
        // isnotleave true maps to state "2" (no leave taken); false maps to "1" (adjust).
        String billState = vaApplyChangeBill.getBoolean("isnotleave") ? "2" : "1";
        DynamicObjectCollection vaApplyChangeBillEntry = vaApplyChangeBill.getDynamicObjectCollection("entryentity");
        // Without a usable changeId, the bill's own id is used, so an existing bill reads its own
        // attachments.
        if (pkId == null || Long.parseLong(pkId.toString()) == 0) {
            pkId = getModel().getDataEntity().getLong("id");
        }
        //缓存原附件
        List<Map<String, Object>> oldAttachment = AttachmentServiceHelper.getAttachments(entityType, pkId, "attachmentpanel");
        String oldAttachCache = SerializationUtils.serializeToBase64(oldAttachment);
        getView().getPageCache().put(OLDATTACHMENT, oldAttachCache);
        // Both keys start with the same list.
        getView().getPageCache().put(NEWATTACHMENT, oldAttachCache);

        //默认折叠头卡
        getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
        // The collapse control is hidden when there are no entry rows or only one; with two or
        // more rows it stays available.
        if (vaApplyChangeBillEntry.size() <= 1) {
            getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
        }

        //隐藏变更版本
        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentitychange");
        // The loop runs once per entryentity row, but it hides flexchangever in the rows of the
        // entryentitychange card.
        for (int i = 0; i < vaApplyChangeBillEntry.size(); i++) {
            cardEntry.setChildVisible(false, i, new String[]{"flexchangever"});
        }
        vaApplyMobBusiness.setVaApproInfo(vaApplyChangeBill,getView(),0);

        // Setting billstate inside beginInit/endInit does not raise propertyChanged, so the parent
        // is not loaded and copied a second time; judgeTreatMethod applies the layout instead.
        getModel().beginInit();
        getModel().setValue("billstate",billState);
        getModel().endInit();
        getView().updateView("billstate");

        judgeTreatMethod(billState);

        //处理置灰改人信息
        DynamicObject entry = getModel().getDataEntity(true);
        String handPerson = entry.getString("handperson");
        Label handPersonLabel = (Label)this.getView().getControl("labelapperson");
        handPersonLabel.setText(handPerson);
        Label handReasonLabel = (Label)this.getView().getControl("labelapreason");
        String labelReason = entry.getString("handreason");
        handReasonLabel.setText(labelReason);
        //缓存
        getView().getPageCache().put("labelapperson",handPerson);
        getView().getPageCache().put("labelreason",labelReason);
        getView().getPageCache().put("isneedhand",entry.getString("isneedhand"));
        showPageStyle();
    }

    /**
     * When billstyle equals the SINGLE open-style code, flexpanelap71 and flexpanelap20 are
     * hidden; any other value, including empty, shows them.
     */
    private void showPageStyle() {
        // 判断移动端页面样式
        boolean isSingle = WTCStringUtils.equals(getModel().getDataEntity().getString("billstyle"),
            BillOpenStyleEnum.SINGLE.getCode());
        // 若为单页
        getView().setVisible(!isSingle, new String[] {"flexpanelap71", "flexpanelap20"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        // Only billstate changes are handled here; other fields fall through to the base class.
        if ("billstate".equals(name)) {
            String billStatus = (String) this.getModel().getValue("billstate");
            treatMethodChanged(billStatus);
        }
    }



    /**
     * Every time the state changes, the parent is reloaded through parentid and copied again, so
     * rows edited on the page are replaced by the parent's values. "1", an empty string or null
     * takes the adjust branch; "2" takes the no-leave branch. Any other value only updates the
     * hand-over panel. The adjust branch copies with change events on and then recalculates dates,
     * leave info and times. The no-leave branch copies inside beginInit/endInit, so field events
     * stay quiet, and then sets times to zero. TREATMENT_METHOD is set while the adjust copy runs
     * and is reset to empty at the end of both branches.
     */
    private void treatMethodChanged(String billState) {
        Label treatMethodTipsLabel = (Label) this.getView().getControl("treatmethodtips");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
        long parentId = (Long) getModel().getValue("parentid");
        DynamicObject parentDynObj = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        if ("1".equals(billState) || "".equals(billState) || billState == null) {
            dealTreatmentChangeBaseInfo(false);
            getView().getPageCache().put("TREATMENT_METHOD", "TREATMENT_METHOD");
            copyModel(parentDynObj);
            vaApplyMobBusiness.showEntryCardHeader(getView());
            vaApplyMobBusiness.refreshApplyTimes(getView());
            DynamicObject mainEntity = getModel().getDataEntity(true);
            DynamicObjectCollection billEntries = mainEntity.getDynamicObjectCollection("entryentity");
            vaApplyMobBusiness.setShowDate(billEntries,getModel());
            vaApplyMobBusiness.setBreLeaveInfo(mainEntity, getView());
            vaApplyMobBusiness.setVaTime(billEntries, getModel());
            getView().updateView("entryentity");
            dealAttachAndTotalTimeWhenAdjust();
        } else if ("2".equals(billState)) {
            dealTreatmentChangeBaseInfo(true);
            getModel().beginInit();
            copyModel(parentDynObj);
            getModel().endInit();
            dealAttachAndTimeWhenNotLeave();
        }
        VaApplyMobBusiness.getInstance().setHandPanelVisible(this.getView(),billState);
        getView().getPageCache().put("TREATMENT_METHOD", "");
    }

    /**
     * Stores the choice in isnotleave, sets the tip text and toggles the panels through
     * flexVisible with the opposite flag.
     */
    private void dealTreatmentChangeBaseInfo(boolean isNotLeave){
        getModel().setValue("isnotleave", isNotLeave);

        Label treatMethodTipsLabel = (Label) this.getView().getControl("treatmethodtips");
        if (!isNotLeave) {
            // Adjusting shows the up/down control and enables the attachment panel.
            getView().setVisible(Boolean.TRUE, new String[]{"flexdownup"});
            getView().setEnable(Boolean.TRUE, new String[]{"attachmentpanel"});
            treatMethodTipsLabel.setText(ResManager.loadKDString( "实际休假时间与原休假单申请的时间不一致，请填写实际休假时间。" , "VaUpdateMobChangePlugin_1" ,
                    "wtc-wtabm-formplugin" ,new Object[0]));
        } else {
            // With no leave taken, the up/down control is hidden only when the cached updown state
            // is "up"; the attachment panel's enabled state is left as it was.
            if("up".equals(getView().getPageCache().get("updown"))){
                getView().setVisible(Boolean.FALSE, new String[]{"flexdownup"});
            }

            treatMethodTipsLabel.setText(ResManager.loadKDString( "实际没有休假，无需维护休假信息，原休假单做失效处理。" , "VaUpdateMobChangePlugin_2" ,
                    "wtc-wtabm-formplugin" ,new Object[0]));
        }
        this.flexVisible(!isNotLeave);
    }



    /**
     * Rebinds the panel from the cached NEWATTACHMENT list, so the attachments captured at bind
     * time return after the state changes, and then lays out the total-time line in vasumtimeflex
     * using the "vaapply" mode.
     */
    private void dealAttachAndTotalTimeWhenAdjust() {
        String newAttachCache = getView().getPageCache().get(NEWATTACHMENT);
        List<Map<String, Object>> newAttachment = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(newAttachCache);
        AttachmentPanel panel = this.getControl("attachmentpanel");
        panel.bindData(newAttachment);

        DynamicObject vaApplyChangeBill = getView().getModel().getDataEntity(true);
        vaApplyMobBusiness.vaTotalTimeLineFeed(vaApplyChangeBill,getView(),"vasumtimeflex","vaapply");
    }



    /**
     * With no leave taken, every row's day and hour time is set to 0.0 before the card fields are
     * adjusted and the approval entity is rebuilt.
     */
    private void dealAttachAndTimeWhenNotLeave() {
        DynamicObject vaApplyChangeBill = getView().getModel().getDataEntity(true);
        DynamicObjectCollection vaApplyChangeBillEntry = vaApplyChangeBill.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < vaApplyChangeBillEntry.size(); index++) {
            getModel().setValue("entryvatimeday", 0.0, index);
            getModel().setValue("entryvatimehour", 0.0, index);
        }
        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
        //隐藏卡片中申请时间
        for (int i = 0; i < vaApplyChangeBillEntry.size(); i++) {
            DynamicObject dyn = vaApplyChangeBillEntry.get(i);
            // 获取休假管控类型
            if (HRStringUtils.equals(dyn.getString("specialvatype"), SpecialVaTypeEnum.LACTATION_TYPE.vaType)) {
                // 哺乳假情况下,隐藏卡片时间字段
                cardEntry.setChildVisible(false, i, new String[] { "entrystarttimetext1" });
                cardEntry.setChildVisible(false, i, new String[] { "entryendtimetext1" });
            }
            else {
                cardEntry.setChildVisible(true, i, new String[] { "entrystarttimetext1" });
                cardEntry.setChildVisible(true, i, new String[] { "entryendtimetext1" });
            }
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        vaApplyMobBusiness.setApproEntity(dataEntity,getModel());
        getView().updateView("entryentity");
        // The total line for this state goes into vasumflex using the "det" mode, unlike the
        // adjust branch.
        vaApplyMobBusiness.vaTotalTimeLineFeed(dataEntity,getView(),"vasumflex","det");
    }

    /**
     * Applies the layout for the state found at bind time, like treatMethodChanged but without
     * reloading or copying the parent, so the values just bound are kept. "1", empty or null means
     * adjust; "2" means no leave; the entry view and hand-over panel are refreshed in every case.
     */
    private void judgeTreatMethod(String billState){
        getModel().getDataEntity(true);
        if ("1".equals(billState) || "".equals(billState) || billState == null) {
            this.dealTreatmentChangeBaseInfo(false);
            vaApplyMobBusiness.refreshApplyTimes(getView());
            DynamicObject dataEntity = getModel().getDataEntity(true);
            vaApplyMobBusiness.setVaTime(dataEntity.getDynamicObjectCollection("entryentity"), getModel());
            this.dealAttachAndTotalTimeWhenAdjust();
        } else if ("2".equals(billState)) {
            this.dealTreatmentChangeBaseInfo(true);
            this.dealAttachAndTimeWhenNotLeave();
        }
        getView().updateView("entryentity");

        //休假处理情况影响参数
        VaApplyMobBusiness.getInstance().setHandPanelVisible(this.getView(),billState);
    }

    /**
     * true shows adjustflex and hides updownflex and invalidflex; false does the reverse.
     */
    private void flexVisible(Boolean isVisible) {
        this.getView().setVisible(!isVisible,new String[]{"updownflex"});
        this.getView().setVisible(!isVisible,new String[]{"invalidflex"});
        this.getView().setVisible(isVisible,new String[]{"adjustflex"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Stops at once if an earlier listener cancelled; the status check below can also cancel,
        // which is why the cancel flag is checked twice.
        if(args.isCancel()){
            return ;
        }
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        vaApplyMobBusiness.billStatusCheckForDetail(operateKey,dataEntity,args,getView());
        if(args.isCancel()){
            return ;
        }

        switch (operateKey){
            case "save" :
            case "submit":
                getView().getFormShowParameter().getStatus();
                // In the adjust state, hand-over fields must pass valiteHandMust, and when that
                // returns false the method stops here; in any other state they are cleared so the
                // stored bill carries no hand-over info.
                String billStatus = (String)this.getModel().getValue("billstate");
                if ( HRStringUtils.equals(billStatus, "1") ){
                    if(!VaApplyMobBusiness.getInstance().valiteHandMust(args,getView())){
                        return;
                    }
                }else {
                    getModel().setValue("isneedhand",false);
                    getModel().setValue("handperson",null);
                    getModel().setValue("handreason",null);
                }

                Object treatMethodGroup = getModel().getValue("billstate");
                // For a no-leave bill, the id falls back from changeId to the bill's own id just
                // as afterBindData does.
                if("2".equals(treatMethodGroup)){
                    Long pkId = (Long) getView().getFormShowParameter().getCustomParam("changeId");
                    if (pkId == null || Long.parseLong(pkId.toString()) == 0) {
                        pkId = dataEntity.getLong("id");
                    }
                    // copyAttachment acts only on a new bill that has no id yet, so the copy made
                    // when the page was bound is not made again.
                    copyAttachment(pkId);
                }
                break;
            // Deleting a card row is checked against the parent's leave settings. The parent row
            // is found through the entryparentid that copyModel stored, and change settings are
            // fetched for that row's start date, end date and leave type. If no parent row
            // matches, nothing is checked and the deletion goes on.
            case "mob_deleteentry" :
                 long parentId = dataEntity.getLong("parentid");
                 DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                 int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                 DynamicObject changeEntry = entries.get(rowIndex);
                 long parentEntryId = changeEntry.getLong("entryparentid");
                 HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
                 DynamicObject parentBillDyn = serviceHelper.loadSingle(parentId);
                 Optional<DynamicObject> first = parentBillDyn.getDynamicObjectCollection("entryentity").stream().filter(et -> (Long) et.getPkValue() == parentEntryId).findFirst();
                 if(first.isPresent()){
                     DynamicObject entryRow = first.get();
                     String authAppIdForFormPlugin = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
                     UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(authAppIdForFormPlugin, this.getView().getEntityId());
                     long attFileBoId = dataEntity.getLong("attfile.id");
                     // The attendance-file permission check applies only when applytyperadio is
                     // "1".
                     boolean needCheckAttFileAuth = "1".equals(dataEntity.getString("applytyperadio"));
                     VaEntityCheckService changeCheckHelper = VaEntityCheckService.createService(attFileBoId, ApplyBillCheckEnum.VACATION, entryRow, needCheckAttFileAuth, applyAttr);
                     Map<Date, DynamicObject> changeSetDyMap = changeCheckHelper.getBillAutoOperator().getChangeSetDy(attFileBoId, entryRow.getDate("entrystartdate"), entryRow.getDate("entryenddate"), entryRow.getLong("entryvacationtype.id"));
                     boolean useStartOrEnd = changeCheckHelper.getUseStartOrEnd();
                     DynamicObject changeSetDy = null;
                     if (MapUtils.isNotEmpty(changeSetDyMap)) {
                         // With keys sorted D1 < D2 < D3, useStartOrEnd true picks D1's setting
                         // and false picks D3's.
                         List<Date> sortedKeys = changeSetDyMap.keySet().stream().sorted().collect(Collectors.toList());
                         changeSetDy = useStartOrEnd ? changeSetDyMap.get(sortedKeys.get(0)): changeSetDyMap.get(sortedKeys.get(sortedKeys.size() - 1));
                     }
                     // With no setting found, the operation is cancelled and a tip says the leave
                     // cannot be changed.
                     if (MapUtils.isEmpty(changeSetDyMap) || changeSetDy == null) {
                         String failMsg = VaKDStringHelper.canNotChange(UnifyBillEnum.VA.getDescriptionStr());
                         getView().showTipNotification(failMsg);
                         args.setCancel(true);
                         return;
                     }
                 }
                break;
            default:
            break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "save" :
                // A successful save opens the change approval view.
                boolean isSuccess = args.getOperationResult().isSuccess();
                if(isSuccess){
                    vaApplyMobBusiness.showVaUpdateAppro(getView());
                }
                break;
            case "submit":
                boolean isSuccessSub = args.getOperationResult().isSuccess();
                // After submit, dates are reformatted for display whether or not it succeeded; the
                // feedback page opens only on success.
                DynamicObjectCollection billEntries = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                vaApplyMobBusiness.setShowDate(billEntries,getModel());
                if(isSuccessSub){
                   vaApplyMobBusiness.showFeedBackPage(getView());
                }
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // Runs for every clicked control, so the expand and collapse keys need no branch of their
        // own.
        vaApplyMobBusiness.setUpAndDown(key,getView(),getModel());

        if("historyflex".equals(key)){
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtabm_vaupdate_his");
            String entityId = getView().getEntityId();
            String type = "update";
            // The history page is told whether this is the self-service form so it can query the
            // right bill type.
            if ("wtabm_vaupdateself".equals(entityId)) {
                type = "updateself";
            }
            showParameter.setCustomParam("type", type);

            Object pkId = getView().getFormShowParameter().getCustomParam("changeId");
            logger.info("VaUpdateMobChangePlugin.click.pkId1:{}",pkId);
            // Uses changeId when it is set and not zero, otherwise the bill's own id.
            if (pkId == null || Long.parseLong(pkId.toString()) == 0) {
                showParameter.setCustomParam("pkId", getModel().getDataEntity().getLong("id"));
                logger.info("VaUpdateMobChangePlugin.click.pkId3:{}",getModel().getDataEntity().getLong("id"));
            }else{
                showParameter.setCustomParam("pkId", pkId);
                logger.info("VaUpdateMobChangePlugin.click.pkId2:{}",pkId);
            }
            this.getView().showForm(showParameter);
        }else if("flexchangever".equals(key)){
            List<Map<String, String>> versionParams = vaApplyMobBusiness.queryChangEver(getView());
            // An empty version list shows a tip instead of the picker; otherwise the picker's
            // result returns through the back_changever callback.
            if (versionParams.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无变更校验数据。" , "VaUpdateMobChangePlugin_4" ,
                        "wtc-wtabm-formplugin" ,new Object[0]));
            } else {
                CloseCallBack versionCallBack = new CloseCallBack(this, "back_changever");
                ComComponentsHelper.getInstance().openNoHelpTypePage(getView(), ResManager.loadKDString("请选择" , "VaUpdateMobChangePlugin_5" , "wtc-wtabm-formplugin" ,new Object[0]), TypeSelCusStyleEnum.VAAPPLY.getEvent(), versionParams, versionCallBack);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId){
            case "back_changever":
                // The selected version's map is handed to setChangEver.
                Map<String, String> returnData = (Map)event.getReturnData();
                vaApplyMobBusiness.setChangEver(getView(), returnData);
                break;
            case "back_callback":
                logger.info("vaupdate callback return");
                Object returnedData = event.getReturnData();
                // String.valueOf turns null into "null", so a page closed with no data still
                // triggers a refresh.
                if(!StringUtils.equals(DEL_PAGE, String.valueOf(returnedData))){
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Acts only on a new bill whose id is still 0, so once it has run the bill has an id and later
     * calls do nothing. It generates a global id and stores it on the bill. It then loads the
     * bos_attachment rows filed under the parent id, copies each one with fbilltype set to this
     * form's type and finterid set to the new id, and saves the copies.
     */
    private void copyAttachment(Long parentId) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW) && getModel().getDataEntity().getLong("id") == 0L) {
            Long pkValue = DB.genGlobalLongId();
            // The id is assigned even if there are no attachments to copy, so the bill keeps the
            // id its copies are stored under.
            getModel().getDataEntity().set("id", pkValue);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
            QFilter filter = new QFilter("finterid", "=", parentId.toString());
            logger.info("VaUpdateMobChangePlugin.copyAttachment.parentId:{}",parentId);
            logger.info("VaUpdateMobChangePlugin.copyAttachment.pkValue:{}",pkValue);
            DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
            logger.info("VaUpdateMobChangePlugin.copyAttachment.originalAttachments:{}",originalAttachments);
            if (originalAttachments == null || originalAttachments.length == 0) return;
            String entityId = getView().getEntityId();
            String type = "wtabm_vaupdate";
            // Every form id other than wtabm_vaupdateself files the copies as wtabm_vaupdate.
            if ("wtabm_vaupdateself".equals(entityId)) {
                type = "wtabm_vaupdateself";
            }
            DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
            for (int i = 0; i < originalAttachments.length; i++) {
                DynamicObject attachment = originalAttachments[i];
                DynamicObject newAttachment = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(attachment, newAttachment);
                newAttachment.set("fbilltype", type);
                newAttachment.set("finterid", pkValue);
                attachments[i] = newAttachment;
            }
            helper.save(attachments);
        }
    }

    /**
     * Copies the parent's header fields, then clears entryentity and rebuilds one row per parent
     * row at the same index, so row i mirrors parent row i. CACHE_KEY_SET_VAL_BY_PARENT stays in
     * the page cache while values are being set. Only wtabm_vaupdate (OTHER) and
     * wtabm_vaupdateself (SELF) are accepted; any other form id throws KDBizException after person
     * and attendance fields were already set.
     */
    private void copyModel(DynamicObject parentDynObj) {
        this.getView().getPageCache().put("CACHE_KEY_SET_VAL_BY_PARENT" , "CACHE_KEY_SET_VAL_BY_PARENT");

        this.getModel().setValue("originalid", parentDynObj.getLong("originalid"));

        this.getView().getModel().setValue("personid", parentDynObj.get("personid"));
        this.getView().getModel().setValue("attfilebasef7", parentDynObj.get("attfilebasef7"));
        this.getView().getModel().setValue("attfile", parentDynObj.get("attfile"));

        String entityId = this.getView().getEntityId();
        BillApplyTypeEnum billApplyTypeEnum = null;
        if ("wtabm_vaupdate".equals(entityId)) {
            billApplyTypeEnum = BillApplyTypeEnum.OTHER;
        }else if ("wtabm_vaupdateself".equals(entityId)) {
            billApplyTypeEnum = BillApplyTypeEnum.SELF;
        }else{
            throw new KDBizException(ResManager.loadKDString("不支持的申请类型。" , "VaUpdateMobChangePlugin_6" , "wtc-wtabm-formplugin" ,new Object[0]));
        }

        this.getView().getModel().setValue("applytyperadio", billApplyTypeEnum.getCode());
        this.getView().getModel().setValue("handperson", parentDynObj.getString("handperson"));
        this.getView().getModel().setValue("handreason", parentDynObj.getString("handreason"));

        this.getView().getModel().deleteEntryData("entryentity");

        this.getModel().setValue("org",parentDynObj.getLong("org.id"));

        this.getModel().setValue("billstyle",parentDynObj.getString("billstyle"));
        DynamicObjectCollection parentEntry = parentDynObj.getDynamicObjectCollection("entryentity");

        DynamicObjectCollection dynamicObjectCollection = getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        // specialvamethod is placed in the cache here and is not removed by this method.
        getView().getPageCache().put("specialvamethod","1");

        for (int index = 0; index < parentEntry.size(); index++) {
            this.getView().getModel().createNewEntryRow("entryentity");
            DynamicObject row = parentEntry.get(index);
            // Formatting with "yyyy-MM-dd HH:mm" drops seconds, so the copied owndate is to the
            // minute; a missing owndate falls back to the current time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat userDateTimeFormat = WTCInteDateUtil.getUserDateTimeFormat();
            userDateTimeFormat.setTimeZone(WTCInteDateUtil.getSysTimeZone().getTimeZone());

            this.getView().getModel().setValue("entrystartmethod", row.get("entrystartmethod"), index);
            this.getView().getModel().setValue("entryendmethod", row.get("entryendmethod"), index);
            this.getView().getModel().setValue("entryreason", row.get("entryreason"), index);
            //定制休假类型 跟 管控方式
            this.getView().getModel().setValue("specialvamethod", row.get("specialvamethod"), index);
            this.getView().getModel().setValue("specialvatype", row.get("specialvatype"), index);
            this.getView().getModel().setValue("specialextjson", row.get("specialextjson"), index);
            long ownTime = row.get("owndate") != null?((Timestamp)row.get("owndate")).getTime():System.currentTimeMillis();
            String ownDate = dateFormat.format(ownTime);
            this.getView().getModel().setValue("owndate", vaApplyMobBusiness.transferString2Date(ownDate,1), index);
            this.getView().getModel().setValue("entryunit", row.get("entryunit"), index);
            this.getView().getModel().setValue("entryvatimeday", row.get("entryvatimeday"), index);
            this.getView().getModel().setValue("entryvatimehour", row.get("entryvatimehour"), index);
            // Keeps the parent row's primary key so mob_deleteentry can find the source row later.
            this.getView().getModel().setValue("entryparentid", row.getPkValue(), index);
            // 按用户时区处理开始、结束时间
            long startTime = ((Timestamp)row.get("entrystartdate")).getTime();
            long endTime = ((Timestamp)row.get("entryenddate")).getTime();
            String startDate = userDateTimeFormat.format(startTime);
            String endDate = userDateTimeFormat.format(endTime);
            this.getView().getModel().setValue("entrystartdate", vaApplyMobBusiness.transferString2Date(startDate,1), index);
            this.getView().getModel().setValue("entryenddate", vaApplyMobBusiness.transferString2Date(endDate,1), index);
            this.getView().getModel().setValue("entryvacationtype", row.get("entryvacationtype"), index);

            // 明细分录拷贝
            DynamicObject newEntry = dynamicObjectCollection.get(index);
            copySubEntry(newEntry,row.getDynamicObjectCollection("vadetailentry"));

            // 将原单分录信息写入当前分录
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // writeInfo2Model runs only when the model actually has a row at this index.
            boolean entryNotNull = WTCCollections.isNotEmpty(entryEntity) && entryEntity.size()>index && entryEntity.get(index)!=null;
            if (entryNotNull) {
                DynamicObject targetEntry = entryEntity.get(index);
                BillCommonService.writeInfo2Model(row, targetEntry, this.getModel(), index);
            }
        }

        this.getView().getPageCache().remove("CACHE_KEY_SET_VAL_BY_PARENT");
    }

    /**
     * A null or empty source list adds nothing. Otherwise each source sub-row is appended as a new
     * vadetailentry row and gets the eight fields set in doSetSubEntry; other fields keep their
     * defaults.
     */
    private void copySubEntry(DynamicObject row, DynamicObjectCollection subEntries) {
        logger.info("VaUpdateMobChangePlugin.copySubEntry.subEntries:{}",SerializationUtils.toJsonString(subEntries));
        if(CollectionUtils.isEmpty(subEntries))return ;
        DynamicObjectCollection subEntriesDyn  = row.getDynamicObjectCollection("vadetailentry");
        for (DynamicObject subEntry : subEntries) {
            DynamicObject subEntryDyn = subEntriesDyn.addNew();
            doSetSubEntry(subEntryDyn,subEntry);
        }
    }

    private void doSetSubEntry(DynamicObject subEntryDyn, DynamicObject subEntry) {
        subEntryDyn.set("vaentrydate",subEntry.get("vaentrydate"));
        subEntryDyn.set("vaentrystarttime",subEntry.get("vaentrystarttime"));
        subEntryDyn.set("vaentryendtime",subEntry.get("vaentryendtime"));
        subEntryDyn.set("vaentrydatetype",subEntry.get("vaentrydatetype"));
        subEntryDyn.set("vaentryapplytimeday",subEntry.get("vaentryapplytimeday"));
        subEntryDyn.set("vaentryapplytimehour",subEntry.get("vaentryapplytimehour"));
        subEntryDyn.set("vaentryseq",subEntry.get("vaentryseq"));
        subEntryDyn.set("vaentryunit",subEntry.get("vaentryunit"));
    }

    /**
     * Picks the parent's form id from two flags: a change bill gives a vaupdate form and a plain
     * bill gives a vaapply form. applytyperadio "0" picks the self variant, and any other value,
     * including null, picks the standard one; for example ischange true with "1" gives
     * wtabm_vaupdate.
     */
    private String getEntityIdByDyn(DynamicObject parentDyn) {
        boolean parentIsChange = parentDyn.getBoolean("ischange");
        String parentApplyType = parentDyn.getString("applytyperadio");
        String entityType = null;
        if (parentIsChange) {
            if(StringUtils.equals(parentApplyType,"0")){
                entityType = "wtabm_vaupdateself";
            }else{
                entityType = "wtabm_vaupdate";
            }
        } else {
            if(StringUtils.equals(parentApplyType,"0")){
                entityType = "wtabm_vaapplyself";
            }else{
                entityType = "wtabm_vaapply";
            }
        }
        return entityType;
    }

}
