/*
 * Runs the edit form of a vacation adjustment bill that is created from an earlier vacation apply
 * bill, named by the "parentid" custom parameter. preOpenForm takes a data mutex on that parent
 * for the "update" action and pageRelease releases it, so the two calls bracket the page's life.
 * When a new bill is bound, the parent's header fields, entry rows, detail sub-rows and
 * attachments are copied in, and then the change-history list and the controls are set up.
 * Switching between normal and non-leave mode through billstate or isnotleave rebuilds the entries
 * from the parent and either zeroes or recalculates their durations. Save and submit operations
 * rewrite the entries first, and deleting a row is checked against the parent entry's change data.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;

/**
 * Field and entry values live in the form model. The page cache holds the hand-over fields while
 * non-leave mode hides them.
 */
public class VaUpdateBillEdit extends HRCoreBaseBillEdit {

    private static final Log LOG = LogFactory.getLog(VaUpdateBillEdit.class);

    /**
     * Bound to the "wtabm_vaupdate" entity and used only by the ancestor and descendant walks for
     * the history list. copyModel and propertyChanged build their own local helpers for
     * "wtabm_vaapply" instead.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaupdate");

    /**
     * Shared across all instances and used when a row is deleted, to load the parent apply bill
     * with its entries.
     */
    private static final VaApplyServiceHelper VA_APPLY_SERVICE_HELPER = WTCAppContextHelper.getBean(VaApplyServiceHelper.class);

    VaApplyService vaApplyService = WTCAppContextHelper.getBean(VaApplyService.class);

    /**
     * The lock is only attempted when a parentid is passed. If requireMutex fails, opening is
     * cancelled with the message it wrote into errMsg, and pageRelease later releases the same id,
     * entity and action triple.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        Long parentId = (Long) billShowParameter.getCustomParam("parentid");
        if (parentId != null) {
            StringBuilder errMsg = new StringBuilder();
            boolean require = WTCBillViewUtils.requireMutex(String.valueOf(parentId), "wtabm_vaapply", "update", errMsg);
            if (!require) {
                evt.setCancel(true);
                evt.setCancelMessage(errMsg.toString());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * For a new bill the parent's data is copied before the history list, bill state and control
     * states are set up, so those later steps see the copied values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getModel().beginInit();
        // 界面状态
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus status = formShowParameter.getBillStatus();

        // Only a new bill copies from the parent, and it needs a parentid here because
        // copyAttachment calls parentId.toString().
        if (status.equals(BillOperationStatus.ADDNEW)) {
            Long parentId = (Long) formShowParameter.getCustomParam("parentid");
            copyModel(parentId);
            BillUnifyService.setPersonInfo(getView());
            copyAttachment(parentId);
        }
        // 数据状态
        getModel().updateEntryCache(getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
        getModel().endInit();
        getView().updateView("attachflex");
        this.loadHisInfo();
        // Derives billstate from isnotleave. setDataChanged(false) then marks the model as
        // unchanged after all these programmatic writes.
        loadBillState();
        getModel().setDataChanged(false);
        // 初始隐藏、锁定一些控件
        getView().setVisible(Boolean.FALSE, "lab_changeperson");
        getView().setEnable(Boolean.FALSE, "attfilebasef7", "org");

        Long id = (Long) this.getModel().getValue("id");
        // The attendance-file change info runs for new bills and for bills without a saved id,
        // that is null or 0.
        if (status.equals(BillOperationStatus.ADDNEW) || id == null || id == 0L) {
            BillCommonService billCommonService = new BillCommonService();
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService.getAuthAppIdForFormPlugin(getView()), getView().getEntityId(), "attfilebasef7");
            billCommonService.showAttFileChangeInfoAndUpdate(getView(), getView().getModel(), unifyBillApplyAttr);
        }
        boolean isNotLeave = (Boolean) getModel().getValue("isnotleave");
        dealIsNeedHand(isNotLeave);
    }

    /**
     * Maps isnotleave true to "2" and false to "1". propertyChanged maps "2" back to true, and
     * because the values then agree, no further write is triggered.
     */
    private void loadBillState() {
        boolean isNotLeave = (Boolean) getModel().getValue("isnotleave");
        getModel().setValue("billstate", isNotLeave ? "2" : "1");
    }

    /**
     * setBizChanged takes the property's ordinal, so the loop walks properties by index and clears
     * the business-changed flag of each property named in propNames. Any other properties keep
     * their flags.
     */
    private void cancelStateChanged(List<String> propNames) {
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection properties = getModel().getDataEntity().getDataEntityType().getProperties();

        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = properties.get(i);
            String name = iDataEntityProperty.getName();
            if (HRStringUtils.isNotEmpty(name) && propNames.contains(name)) {
                dataEntityState.setBizChanged(i, false);
            }
        }
    }

    /**
     * 拷贝附件
     */
    private void copyAttachment(Long parentId) {
        // The bill gets a freshly generated global id before it is saved, so the copied attachment
        // rows can point at this id through finterid instead of at the parent. The id is assigned
        // even when the parent has no attachments.
        Long pkValue = DB.genGlobalLongId();
        getModel().getDataEntity().set("id", pkValue);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("finterid", "=", parentId.toString());
        DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
        if (originalAttachments == null || originalAttachments.length == 0) {
            return;
        }
        DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
        // Each copy takes every field of the original, then fbilltype is overwritten with this
        // form's id and finterid with the new bill id.
        for (int i = 0; i < originalAttachments.length; i++) {
            DynamicObject attachment = originalAttachments[i];
            DynamicObject newAttachment = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(attachment, newAttachment);
            newAttachment.set("fbilltype", this.getView().getFormShowParameter().getFormId());
            newAttachment.set("finterid", pkValue);
            attachments[i] = newAttachment;
        }
        // The copies are stored at once, during binding, before the bill itself is ever saved.
        helper.save(attachments);
    }

    /**
     * Handles only events with a non-empty change set. A billstate change is turned into an
     * isnotleave change, which in turn rebuilds the entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (args.getChangeSet() != null && args.getChangeSet().length > 0) {
            // Writes isnotleave only when it differs from the chosen state. For example, picking
            // "2" while isnotleave is false sets it to true, which fires the isnotleave branch as
            // its own event.
            if (StringUtils.equals("billstate", name)) {
                boolean isNotLeave = (Boolean) getModel().getValue("isnotleave");
                String billState = (String) args.getChangeSet()[0].getNewValue();
                boolean changeNotLeave = StringUtils.equals(billState, "2");
                if (isNotLeave != changeNotLeave) {
                    getModel().setValue("isnotleave", changeNotLeave);
                }
            }
            // The parentid must point to an existing apply bill, since the loaded object and its
            // entries are used without a null check.
            if (StringUtils.equals("isnotleave", name)) {
                long parentId = (long) getModel().getValue("parentid");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
                DynamicObject parentDynObj = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
                DynamicObjectCollection parentEntry = parentDynObj.getDynamicObjectCollection("entryentity");

                // Clears all rows and creates exactly as many as the parent has, because copyEntry
                // fills rows by index and expects each one to exist.
                getModel().deleteEntryData("entryentity");
                getModel().batchCreateNewEntryRow("entryentity", parentEntry.size());
                copyEntry(parentEntry);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                boolean isNotLeave = (Boolean) getModel().getValue("isnotleave");
                dealIsNeedHand(isNotLeave);
                // In non-leave mode every row's apply time, day time and hour time, and the header
                // apply time, become 0. Otherwise durations are recalculated from the freshly
                // copied rows.
                if (isNotLeave) {
                    for (int index = 0; index < entryEntity.size(); index++) {
                        getModel().setValue("entryapplytime", 0, index);
                        getModel().setValue("entryvatimeday", 0, index);
                        getModel().setValue("entryvatimehour", 0, index);
                    }
                    getModel().setValue("applytime", 0);
                } else {
                    //重新校验所有校验项，生成休假信息，只改申请时长
                    refreshApplyTimes();
                }
                //自选界面单据
                dealSingle(entryEntity);
                //如果能休哺乳假，做出哺乳假这一天
                vaApplyService.dealBreastfeedingLeave(getView());
                //休假类型汇总
                VaApplyService.summaryVaTypeTime(getView());
                //若启用配额账户带出可休假期
                vaApplyService.handleVisForQuota(getView());
            }
            return;
        }
    }

    // 单张打开方式且有分录时，在容器中显示明细界面
    private void dealSingle(DynamicObjectCollection entryEntity) {
        // billstyle comes from the parent through copyModel. An empty entry collection never opens
        // the single-page view.
        String billStyle = getModel().getDataEntity().getString("billstyle");
        if (StringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode()) &&
                WTCCollections.isNotEmpty(entryEntity)) {
            VaApplyService.showSinglePageInContainer(getView());
        }
    }

    /**
     * Entering non-leave mode saves isneedhand, handperson and handreason as strings in the page
     * cache, then clears and hides isneedhand and zeroes applytime. Leaving it restores the person
     * and reason only when the cached flag is "true". For example, a cache of isneedhand "true"
     * and handreason "r" brings both back, but an empty cache just shows the field again.
     */
    private void dealIsNeedHand(boolean isNotLeave) {
        DynamicObject dataEntity = getModel().getDataEntity();
        IPageCache pageCache = getView().getPageCache();
        if (isNotLeave) {
            Map<String, String> handInfoMap = WTCCollections.modifiableMap("isneedhand", String.valueOf(dataEntity.getBoolean("isneedhand")));
            handInfoMap.put("handperson", dataEntity.getString("handperson"));
            handInfoMap.put("handreason", dataEntity.getString("handreason"));
            pageCache.put(handInfoMap);
            this.getModel().setValue("isneedhand", false);
            this.getView().setVisible(false, "isneedhand");
            this.getModel().setValue("applytime", 0);
        } else {
            String isNeedHandStr = pageCache.get("isneedhand");
            if (WTCStringUtils.isNotEmpty(isNeedHandStr) && Boolean.parseBoolean(isNeedHandStr)) {
                this.getModel().setValue("isneedhand", true);
                this.getModel().setValue("handperson", pageCache.get("handperson"));
                this.getModel().setValue("handreason", pageCache.get("handreason"));
            }
            this.getView().setVisible(true, "isneedhand");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Only the isnotleave flag is reset, so other edits still count as changes when the form
        // closes.
        super.beforeClosed(event);
        //非请休/手工请休变更数据还原
        cancelStateChanged(Collections.singletonList("isnotleave"));
    }

    /**
     * Collects the ids of the adjustment chain and shows them in the "wtbs_rimlesslist" list
     * inside the "flexformhis" container. A bill with parentid 0 gets no history.
     */
    private void loadHisInfo() {
        long parentId = getModel().getDataEntity().getLong("parentid");
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        boolean isHaveChange = getModel().getDataEntity().getBoolean("ishavechange");
        if (parentId == 0L) {
            return;
        }

        // The order is ancestors nearest-first, then this bill, then descendants. For example,
        // current bill C with parent B, where B has ischange true and parent A, while A has
        // ischange false, gives [B, A, C].
        List<Long> list = new ArrayList<>();
        this.getParentIdList(list, parentId);
        list.add(pkValue);
        if (isHaveChange) {
            this.getChildIdList(list, pkValue);
        }

        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        QFilter filter = new QFilter("id", "in", list);

        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setBillFormId(getView().getFormShowParameter().getFormId());

        lsp.setFormId("wtbs_rimlesslist");
        lsp.getOpenStyle().setTargetKey("flexformhis");
        lsp.setHasRight(true);

        // The bill number and the caller's wtcbill_hasright parameter are passed on to the list
        // form.
        lsp.setCustomParam("billno", getModel().getDataEntity().getString("billno"));
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        lsp.setCustomParam("wtcbill_hasright", formShowParameter.getCustomParam("wtcbill_hasright"));
        getView().showForm(lsp);

    }

    /**
     * 取父亲的单据ID
     */
    private void getParentIdList(List<Long> list, Long parentId) {
        // Adds parentId only if a wtabm_vaupdate record with that id exists, and keeps climbing
        // only while the found record has ischange true.
        DynamicObject parentDynObj = serviceHelper.queryOne(String.join(",", "ischange", "parentid"), new QFilter("id", "=", parentId));
        if (parentDynObj != null) {
            boolean isChange = parentDynObj.getBoolean("ischange");
            list.add(parentId);
            if (isChange) {
                Long id = parentDynObj.getLong("parentid");
                this.getParentIdList(list, id);
            }
        }
    }

    /**
     * 取儿子的单据ID
     */
    private void getChildIdList(List<Long> list, Long id) {
        // queryOne returns a single record whose parentid equals id, so at most one child is
        // followed per level. The walk goes on while that child has ishavechange true.
        DynamicObject childDyn = serviceHelper.queryOne(String.join(",", "id", "ishavechange"), new QFilter("parentid", "=", id));
        if (childDyn != null) {
            boolean isHaveChange = childDyn.getBoolean("ishavechange");
            long childId = (long) childDyn.getPkValue();
            list.add(childId);
            if (isHaveChange) {
                this.getChildIdList(list, childId);
            }
        }
    }

    //界面拷贝上张单据数值
    private void copyModel(Long parentId) {
        // The parent must exist, since its fields are read without a null check.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
        DynamicObject parentDynObj = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        getModel().setValue("parentid", parentId);
        getModel().setValue("originalid", parentDynObj.getLong("originalid"));
        getModel().setValue("attfile", parentDynObj.get("attfile"));
        getModel().setValue("personid", parentDynObj.get("personid"));
        getModel().setValue("attfilebasef7", parentDynObj.get("attfilebasef7"));
        getModel().setValue("org", parentDynObj.get("org"));
        this.getView().updateView("attfilebasef7");

        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        boolean isNeedHand = parentDynObj.getBoolean("isneedhand");
        this.getModel().setValue("isneedhand", isNeedHand);
        this.getModel().setValue("handperson", parentDynObj.getString("handperson"));
        this.getModel().setValue("handreason", parentDynObj.getString("handreason"));
        // applytyperadio is derived from this form's id, not copied from the parent.
        String applyTypeRadio = getApplyTypeRadio();
        this.getModel().setValue("applytyperadio", applyTypeRadio);
        this.getModel().setValue("attfilebasef7", parentDynObj.getLong("attfilebasef7.id"));
        FieldEdit handPerson = (FieldEdit) this.getView().getControl("handperson");
        FieldEdit handReason = (FieldEdit) this.getView().getControl("handreason");
        // The hand-over person and reason are shown and made mandatory only when the parent needed
        // a hand-over.
        this.getView().setVisible(isNeedHand, new String[]{"handperson", "handreason"});
        handPerson.setMustInput(isNeedHand);
        handReason.setMustInput(isNeedHand);
        this.getView().updateView("fieldsetpanelap21");

        getModel().setValue("isnotleave", parentDynObj.getBoolean("isnotleave"));
        getModel().setValue("startdatestr", parentDynObj.getString("startdatestr"));
        getModel().setValue("enddatestr", parentDynObj.getString("enddatestr"));
        getModel().setValue("billstyle", parentDynObj.getString("billstyle"));
        DynamicObjectCollection parentEntry = parentDynObj.getDynamicObjectCollection("entryentity");
        // Appends one empty entry row per parent row straight to the data entity, so copyEntry can
        // fill them by matching index.
        for (int index = 0; index < parentEntry.size(); index++) {
            dynamicObjectCollection.addNew();
        }
        copyEntry(parentEntry);
    }

    private String getApplyTypeRadio() {
        // Only the "wtabm_vaupdateself" form yields "0", and every other form yields "1". In
        // deleterow, "1" turns on the attendance-file authority check.
        String entityId = getView().getFormShowParameter().getFormId();
        //0 员工自主变更请休 1 变更请休
        if (StringUtils.equals(entityId, "wtabm_vaupdateself")) {
            return "0";
        }
        return "1";
    }

    /**
     * Row i of the parent fills row i of this bill, so this bill needs at least as many rows as
     * the parent. Top-level fields go through the model, while detail sub-rows are appended to the
     * data entity directly. updateCache then brings the model's cache in line with those direct
     * writes.
     */
    private void copyEntry(DynamicObjectCollection parentEntry) {
        for (int index = 0; index < parentEntry.size(); index++) {
            DynamicObject entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(index);
            DynamicObject row = parentEntry.get(index);
            this.copyEntryProp(row, index, true);
            copySubEntry(entry, row.getDynamicObjectCollection("vadetailentry"));
        }
        getModel().updateCache();
    }

    /**
     * 复制分录属性
     *
     * @param row     分录行
     * @param index   分录索引
     * @param isParen 是否是拷贝父类信息
     */
    private void copyEntryProp(DynamicObject row, int index, boolean isParen) {
        // entryapplytime is shown in the row's own unit: unit "A" takes the day value, and any
        // other unit takes the hour value. For example, unit "A" with 1.5 days and 12 hours gives
        // 1.5.
        String entryUnit = row.getString("entryunit");
        getModel().setValue("entryvacationtype", row.getLong("entryvacationtype.id"), index);
        getModel().setValue("entryapplytime", StringUtils.equals("A", entryUnit) ? row.getBigDecimal("entryvatimeday") : row.getBigDecimal("entryvatimehour"), index);
        getModel().setValue("entryvatime", row.getBigDecimal("entryvatime"), index);
        getModel().setValue("entryreason", row.getString("entryreason"), index);
        getModel().setValue("entrystartdate", row.getDate("entrystartdate"), index);
        getModel().setValue("entryenddate", row.getDate("entryenddate"), index);
        getModel().setValue("owndate", row.getDate("owndate"), index);
        getModel().setValue("entryunit", entryUnit, index);
        getModel().setValue("entrystartmethod", row.getString("entrystartmethod"), index);
        getModel().setValue("entryendmethod", row.getString("entryendmethod"), index);
        getModel().setValue("entryvatimeday", row.getBigDecimal("entryvatimeday"), index);
        getModel().setValue("entryvatimehour", row.getBigDecimal("entryvatimehour"), index);
        getModel().setValue("entryvalidtimehour", row.getBigDecimal("entryvalidtimehour"), index);
        getModel().setValue("entryvalidtimeday", row.getBigDecimal("entryvalidtimeday"), index);

        getModel().setValue("entrystarttimetext", VaApplyService.getDateStr(row, true), index);
        getModel().setValue("entryendtimetext", VaApplyService.getDateStr(row, false), index);

        // Copying from the parent links each row to the parent's entry primary key. Re-copying
        // this bill's own rows keeps the link they already hold, which deleterow later uses to
        // find the parent entry.
        if (isParen) {
            getModel().setValue("entryparentid", row.getLong("id"), index);
        } else {
            getModel().setValue("entryparentid", row.getLong("entryparentid"), index);
        }

        // 复制特殊休假属性
        getModel().setValue("specialvatype", row.get("specialvatype"), index);
        getModel().setValue("specialvamethod", row.get("specialvamethod"), index);
        getModel().setValue("specialextjson", row.get("specialextjson"), index);
        getModel().setValue("isdisposable", row.get("isdisposable"), index);

        // 若拷贝了多行，则需要判断行索引是否存在，存在则需要设置分录数据
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        boolean entryNotNull = WTCCollections.isNotEmpty(entryEntity) && entryEntity.size() > index && entryEntity.get(index) != null;
        if (entryNotNull) {
            DynamicObject targetEntry = entryEntity.get(index);
            BillCommonService.writeInfo2Model(row, targetEntry, getModel(), index);
        }
    }

    /**
     * row is the target entry. Detail rows are appended without clearing existing ones, and an
     * empty or null source adds nothing.
     */
    private void copySubEntry(DynamicObject row, DynamicObjectCollection subEntries) {
        if (CollectionUtils.isEmpty(subEntries)) {
            return;
        }
        DynamicObjectCollection subEntriesDyn = row.getDynamicObjectCollection("vadetailentry");
        for (DynamicObject subEntry : subEntries) {
            DynamicObject subEntryDyn = subEntriesDyn.addNew();
            this.doSetSubEntry(subEntryDyn, subEntry);
        }
    }

    /**
     * Eight fields are copied. Any others, such as the sub-row's id, stay as the new sub-row had
     * them.
     */
    private void doSetSubEntry(DynamicObject subEntryDyn, DynamicObject subEntry) {
        subEntryDyn.set("vaentrydate", subEntry.get("vaentrydate"));
        subEntryDyn.set("vaentrystarttime", subEntry.get("vaentrystarttime"));
        subEntryDyn.set("vaentryendtime", subEntry.get("vaentryendtime"));
        subEntryDyn.set("vaentrydatetype", subEntry.get("vaentrydatetype"));
        subEntryDyn.set("vaentryapplytimeday", subEntry.get("vaentryapplytimeday"));
        subEntryDyn.set("vaentryapplytimehour", subEntry.get("vaentryapplytimehour"));
        subEntryDyn.set("vaentryseq", subEntry.get("vaentryseq"));
        subEntryDyn.set("vaentryunit", subEntry.get("vaentryunit"));
    }

    /**
     * 新增状态下拦截撤销、保存前拷贝分录，删除分录行前校验是否可变更
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Unsubmit on an unsaved bill is cancelled with a tip. Save and submit variants first push
        // every row's values back through the model.
        super.beforeDoOperation(args);
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus pageStatus = formShowParameter.getBillStatus();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        if (BillOperationStatus.ADDNEW.equals(pageStatus)) {
            if (HRStringUtils.equals("unsubmit", operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "VaUpdateBillEdit_01", "wtc-wtabm-formplugin"));
                args.setCancel(true);
            }

            if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("submit", operateKey) || HRStringUtils.equals("submit-audit", operateKey) || HRStringUtils.equals("submiteffect", operateKey)) {
                getModel().updateEntryCache(getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"));
                copyEntryEntity(getModel().getDataEntity().getDynamicObjectCollection("entryentity"));
            }
        }
        // With fewer than two rows only a tip is shown, and the row is not removed here.
        if (StringUtils.equals("deleterow", operateKey)) {
            long parentId = dataEntity.getLong("parentid");
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            if (entries.size() < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("假单调整需至少保留一条数据，若想全部取消休假可选择假单失效。", "VaUpdateBillEdit_02", "wtc-wtabm-formplugin"));
                return;
            }
            // The current row is matched to a parent entry by its entryparentid. If no parent
            // entry matches, the check is skipped and the row is removed directly.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject changeEntry = entries.get(rowIndex);
            long parentEntryId = changeEntry.getLong("entryparentid");
            DynamicObject parentBillDyn = VA_APPLY_SERVICE_HELPER.loadSingle(parentId);
            DynamicObjectCollection parentEntries = parentBillDyn.getDynamicObjectCollection("entryentity");

            Optional<DynamicObject> first = parentEntries.stream().filter(et -> (Long) et.getPkValue() == parentEntryId).findFirst();
            if (first.isPresent()) {
                DynamicObject entryRow = first.get();
                String authAppIdForFormPlugin = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(
                        authAppIdForFormPlugin,
                        getView().getEntityId()
                );

                long attFileBoId = dataEntity.getLong("attfile" + ".id");
                // needCheckAttFileAuth is true only for applytyperadio "1", which is any form
                // other than the self-service one.
                boolean needCheckAttFileAuth = "1".equals(dataEntity.getString("applytyperadio"));

                VaEntityCheckService changeCheckHelper = VaEntityCheckService.createService(
                        attFileBoId, ApplyBillCheckEnum.VACATION, entryRow, needCheckAttFileAuth, applyAttr
                );
                Map<Date, DynamicObject> changeSetDyMap = changeCheckHelper.getBillAutoOperator().getChangeSetDy(attFileBoId, entryRow.getDate("entrystartdate"), entryRow.getDate("entryenddate"), entryRow.getLong("entryvacationtype.id"));
                boolean useStartOrEnd = changeCheckHelper.getUseStartOrEnd();

                DynamicObject changeSetDy = null;
                if (MapUtils.isNotEmpty(changeSetDyMap)) {
                    // Keys are sorted ascending. For keys d1<d2<d3, useStartOrEnd true picks d1's
                    // entry and false picks d3's. An empty map or a null pick blocks the deletion
                    // with a "can not change" tip.
                    List<Date> sortedKeys = changeSetDyMap.keySet().stream().sorted().collect(Collectors.toList());
                    changeSetDy = useStartOrEnd ? changeSetDyMap.get(sortedKeys.get(0)) : changeSetDyMap.get(sortedKeys.get(sortedKeys.size() - 1));
                }

                if ((MapUtils.isEmpty(changeSetDyMap)) || changeSetDy == null) {
                    String failMsg = VaKDStringHelper.canNotChange(UnifyBillEnum.VA.getDescriptionStr());
                    getView().showTipNotification(failMsg);
                    return;
                }
            }
            // Deletes the row by the index read above, after the checks have passed.
            getModel().deleteEntryRow("entryentity", rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equalsAny(operateKey, "submit", "submiteffect", "unsubmit", "discard", "delete")) {
            this.loadHisInfo();
        }
        if (StringUtils.equalsAny(operateKey, "deleterow")) {
            getView().updateView("entryentity");
            //若启用配额账户带出可休假期
            vaApplyService.handleVisForQuota(getView());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        Long parentId = (Long) this.getView().getFormShowParameter().getCustomParam("parentid");
        if (parentId != null) {
            DataMutex dataMutex = DataMutex.create();
            dataMutex.release(parentId.toString(), "wtabm_vaapply", "update");
        }
    }

    /**
     * 拷贝新的分录项
     */
    private void copyEntryEntity(DynamicObjectCollection entryEntity) {

        // Each row is written onto itself at its own index with isParen false, so its parent link
        // is kept. Each detail sub-row is passed as both source and target of doSetSubEntry.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject row = entryEntity.get(index);

            this.copyEntryProp(row, index, false);
            DynamicObjectCollection subEntries = row.getDynamicObjectCollection("vadetailentry");
            for (DynamicObject subEntry : subEntries) {
                this.doSetSubEntry(subEntry, subEntry);
            }
        }
    }

    //申请时重新校验单据
    private void refreshApplyTimes() {
        // Checks only the current bill. The durations read afterwards are the row values on the
        // same data entity once refresh() has returned.
        DynamicObject billDyn = this.getModel().getDataEntity();
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(
                BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()),
                getView().getEntityId()
        );
        BillCheckService vaBillCheckService = new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, Collections.singletonList(billDyn), applyAttr);
        BillResponse billResponse = vaBillCheckService.refresh();

        // 对应校验后单据, 刷新申请时长
        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject row = entryEntity.get(index);
            String entryUnit = row.getString("entryunit");
            // The shown apply time follows the row unit, as in copyEntryProp, so unit "A" shows
            // days and any other unit shows hours.
            BigDecimal entryApplyTimeShow = StringUtils.equals("A", entryUnit) ? row.getBigDecimal("entryvatimeday") : row.getBigDecimal("entryvatimehour");
            getModel().setValue("entryapplytime", entryApplyTimeShow, index);
        }

        // The check result is only logged. The loop above has already run, whether or not the
        // check succeeded.
        LOG.info("重新校验所有校验项并生成休假信息结果：{}，提示信息：{}", billResponse.isSuccess(), billResponse.getMessage());
    }
}
