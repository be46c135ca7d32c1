/*
 * Backs the batch leave-bill adjustment form, keeping each entry row's date info and the bill
 * summary in step with edits through BatchVaApplyService, then redrawing the "entryentity" grid.
 * Each row has an "isnotleave" flag: "cancelentry" sets it, and "uncancelentry" clears it after
 * resetting the row from the parent bill's row whose seq is the row index + 1. A grid listener
 * uses the same flag to show either the cancel/modify buttons or the restore button on each row.
 * beforeDoOperation refuses to cancel the last leave row and passes the focused row index to the
 * operation. afterDoOperation puts the flag back when an uncancel fails, and reloads history bills
 * after status-changing operations.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.common.constants.batch.BatchVaApplyConstants;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.web.batchbill.BatchBillTplChangeEdit;

/**
 * 
 * <p>
 * 批量假单更新表单插件
 */
public class BatchVaApplyBillUpdateEdit extends BatchBillTplChangeEdit implements BatchVaApplyConstants {


    /**
     * Service bean taken from the application context and used for the date-info and summary
     * refresh; the other helpers call the static BatchVaApplyService.INSTANCE instead.
     */
    private final BatchVaApplyService batchVaApplyService = WTCAppContextHelper.getBean(BatchVaApplyService.class);

    @Override
    public void initialize() {
        // Registers the operation-column listener before the parent initializes.
        initEntryOpColumn();
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        loadHisBill();
        updateEntryDateInfo();
        // Marks the model unchanged so the values written during binding and the refresh above do
        // not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    protected void setChangeBillOtherData() {
        // 组装假单集中信息和日期信息
        updateEntryDateInfo();
    }

    private void updateEntryDateInfo() {
        // Date info is filled before the summary is recalculated, and only then is the grid pushed
        // to the client.
        batchVaApplyService.fillVaEntryDateInfo(getView(), -1);
        batchVaApplyService.refreshVaInfoSummary(getView());
        getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String changeName = evt.getProperty().getName();
        // Only "changetype" gets extra handling; every other property gets just the parent's
        // handling.
        switch (changeName) {
            case "changetype":
                // 变更类型为失效时，失效所有分录
                this.allEntryLoseEfficacy(evt);
                // 调整变更类型后，集中信息和日期信息需要变更
                updateEntryDateInfo();
                break;
            default:
                // do nothing
                break;
        }
    }


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String opKey = source.getOperateKey();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        final OperateOption option = source.getOption();

        if ("cancelentry".equals(opKey)) {
            // 保留一条数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Keeps only rows still counted as leave (isnotleave false); with 3 rows of which 2
            // are already cancelled this list holds 1 row, so the cancel is refused.
            List<DynamicObject> leaveEntries = entryEntity.stream().filter(entry -> !entry.getBoolean("isnotleave")).collect(Collectors.toList());
            //如果仅有一条有效分录 则不允许失效该分录
            if (leaveEntries.size() < 2){
                this.getView().showTipNotification(ResManager.loadKDString("假单调整需至少保留一条数据，若想全部取消休假可选择假单失效。",
                        "VaUpdateBillEdit_02", "wtc-wtabm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // The focused index goes to the operation as a string option variable, even when the
            // cancel was refused above.
            option.setVariableValue("entryCurrentRowIndex", String.valueOf(entryCurrentRowIndex));
        } else if ("uncancelentry".equals(opKey)) {
            // Resets the row from the parent bill first, then clears the flag locally before the
            // operation runs; afterDoOperation sets the flag back to true if the operation fails.
            cancelLoseEfficacy(entryCurrentRowIndex);
            DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
            // 恢复为休假状态
            if (focusEntry.getBoolean("isnotleave")) {
                focusEntry.set("isnotleave", false);
                option.setVariableValue("entryCurrentRowIndex", String.valueOf(entryCurrentRowIndex));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        // On a null or failed result only "uncancelentry" is rolled back; all failed operations
        // skip the op-column update and the history reload.
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            if ("uncancelentry".equals(opKey)) {
                // 取消失效失败，恢复分录的未休假标记
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    // Bounds check against the current rows; for example, index 3 with only 3 rows
                    // (0–2) leaves everything unchanged.
                    if (entryCurrentRowIndex >= 0
                        && WTCCollections.isNotEmpty(this.getModel().getEntryEntity("entryentity"))
                        && this.getModel().getEntryEntity("entryentity").size() > entryCurrentRowIndex) {
                    DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
                    focusEntry.set("isnotleave", true);
                }
            }
            return;
        }
        updateEntryOpColum(opKey);
        // 单据状态变更后，需要重新加载历史单据
        if (StringUtils.equalsAny(opKey, "submit", "submiteffect", "unsubmit", "discard", "delete")) {
            loadHisBill();
        }

    }

    /**
     * 初始化假单操作列
     */
    private void initEntryOpColumn() {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            // Runs as each row is packaged for display, so button state follows the row's current
            // flag.
            boolean status = pkEvent.getRowData().getBoolean("isnotleave");
            // Only the operation column keyed "operationcolumnap" is adjusted, and the key is
            // compared case-insensitively.
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    switch (operationColItem.getOperationKey()) {
                        case "modifyentrychange":
                        case "cancelentry":
                            // A row still on leave (flag false) shows unlocked modify and cancel
                            // buttons with restore hidden and locked; a cancelled row gets the
                            // reverse.
                            operationColItem.setVisible(status == false);
                            operationColItem.setLocked(status == true);
                            break;
                        case "uncancelentry":
                            operationColItem.setVisible(status == true);
                            operationColItem.setLocked(status == false);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Runs only after a successful operation; the focused row is read before any reset is applied.
     */
    private void updateEntryOpColum(String opKey) {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject focusEntry = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        if ("cancelentry".equals(opKey)) {
            // 失效假单成功
            cancelLoseEfficacy(entryCurrentRowIndex);
            loseEfficacy(focusEntry, entryCurrentRowIndex);
        }
        // Both cancel and uncancel change which rows count as leave, so dates and summary are
        // rebuilt for either one.
        if ("cancelentry".equals(opKey) || "uncancelentry".equals(opKey)) {
            // 失效后，更新集中信息和日期信息
            updateEntryDateInfo();
        }
    }

    /***
     * 变更类型为失效时，失效所有分录
     */
    private void allEntryLoseEfficacy(PropertyChangedArgs evt) {
        // Guards against a missing or empty change set and against a non-String new value before
        // the comparison below.
        boolean changeValue = evt.getChangeSet() != null
                && evt.getChangeSet().length > 0
                && evt.getChangeSet()[0] != null
                && evt.getChangeSet()[0].getNewValue() instanceof String;
        // Only the new value "2" invalidates rows; any other value leaves them as they are.
        if (changeValue && "2".equals(evt.getChangeSet()[0].getNewValue())) {
            // Each row is passed to the service with its own index, from 0 up to the current row
            // count.
            for (int i = 0; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
                this.loseEfficacy(this.getModel().getEntryEntity("entryentity").get(i), i);
            }
        }
    }

    /**
     * 加载历史单据
     */
    private void loadHisBill() {
        // Loads history bills for the current data entity under the form id "wtabm_batchvaupdate".
        BatchBillUnifyService.getInstance().loadHisBill(getView(), getModel().getDataEntity(true),
                "wtabm_batchvaupdate", false);
    }

    /**
     * 失效假单
     *
     * @param entry          失效假单分录
     * @param focusRowIndex 选中分录行
     */
    private void loseEfficacy(DynamicObject entry, Integer focusRowIndex) {
        BatchVaApplyService.INSTANCE.loseEfficacyEntry(this.getModel(), entry, focusRowIndex);
    }

    /**
     * 按原单恢复选中分录的值
     *
     * @param focusRowIndex 选中分录行
     */
    private void cancelLoseEfficacy(int focusRowIndex) {
        // Reads the parent bill id from "parent"; seq is 1-based, so row index 0 matches seq 1.
        long parentId = this.getModel().getDataEntity(true).getLong("parent");
        DynamicObject parentDy = BatchVaApplyService.INSTANCE.loadLeaveSource(parentId, focusRowIndex + 1);
        // Without a source bill the row is left unchanged.
        if (parentDy == null) {
            return;
        }
        Optional<DynamicObject> optional = parentDy.getDynamicObjectCollection("entryentity").stream().filter(e -> {
            return e.getInt("seq") == focusRowIndex + 1;
        }).findFirst();
        if (optional.isPresent()) {
            // The resets run in the model's init mode, closed by endInit, so field writes here are
            // applied as initialization.
            this.getModel().beginInit();
            this.resetFieldValue(optional.get(), NOTSETVALUEKEYS, true, true, false, true, focusRowIndex, -1);
            this.getModel().endInit();
        }
    }
}
