/*
 * Lets a mobile user edit up to five daily time ranges and hands them back to the calling form as
 * a VaLactationTimeStorage with five start/end slot pairs, where a start of -1 marks an unused
 * slot. The ranges arrive as JSON in the "selcusstyle" custom parameter and are unpacked into rows
 * of the "entryentity" card entry before binding. Add and delete operations are capped at five
 * rows and floored at one row, and every row is relabelled after each change. On confirm, the rows
 * are read back into slots, unset rows are dropped, the rest are packed into the leading slots and
 * validated before being returned; on cancel, the original storage is returned unchanged.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.util.StringUtils;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoTimeFiledVo;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;

public class VaApplyMobTimePlugin extends AbstractMobFormPlugin implements VaApplyMobConstants {


    /**
     * Shared business helper; this plugin uses it only to remove the selected card row after a
     * delete operation.
     */
    private final VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();


    /**
     * Without these listeners the OK and Cancel buttons would never reach click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    /**
     * Builds the card rows from the stored ranges before the view binds, so the user sees the
     * ranges chosen earlier.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Row 0 is created up front, so the first slot can be written at index 0 without creating
        // a row, while each later slot creates its own row.
        getView().getModel().batchCreateNewEntryRow("entryentity", 1);
        TimeRangeEdit timeRangeEdit = (TimeRangeEdit) this.getView().getControl("timerangefield");
        // The parameter is a JSON string here, but the same key is parsed again in click, so both
        // places must agree on the VaLactationTimeStorage layout.
        String jsonStr = (String) this.getView().getFormShowParameter().getCustomParam("selcusstyle");
        if (StringUtils.isNotEmpty(jsonStr)) {//存在之前设置过时间范围
            // A start of -1 in any slot means the slot was never filled, so it gets no row.
            VaLactationTimeStorage lactationTimeStorage = JSON.parseObject(jsonStr, VaLactationTimeStorage.class);
            //填充第一条数据
            if(lactationTimeStorage.getTimeStartOne() != -1) {
                this.getModel().setValue(timeRangeEdit.getStartDateFieldKey(), lactationTimeStorage.getTimeStartOne(), 0);
                this.getModel().setValue(timeRangeEdit.getEndDateFieldKey(), lactationTimeStorage.getTimeEndOne(), 0);
            }
            //填充第二条数据
            if (lactationTimeStorage.getTimeStartTwo() != -1) {
                // The target row index is the slot position minus one; leftShiftTimeStorage packs
                // saved ranges into the leading slots, which keeps the row count and the written
                // index in step.
                this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                this.getModel().setValue(timeRangeEdit.getStartDateFieldKey(), lactationTimeStorage.getTimeStartTwo(), 1);
                this.getModel().setValue(timeRangeEdit.getEndDateFieldKey(), lactationTimeStorage.getTimeEndTwo(), 1);
            }
            //填充第三条数据
            if (lactationTimeStorage.getTimeStartThree() != -1) {
                this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                this.getModel().setValue(timeRangeEdit.getStartDateFieldKey(), lactationTimeStorage.getTimeStartThree(), 2);
                this.getModel().setValue(timeRangeEdit.getEndDateFieldKey(), lactationTimeStorage.getTimeEndThree(), 2);
            }
            //填充第四条数据
            if (lactationTimeStorage.getTimeStartFour() != -1) {
                this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                this.getModel().setValue(timeRangeEdit.getStartDateFieldKey(), lactationTimeStorage.getTimeStartFour(), 3);
                this.getModel().setValue(timeRangeEdit.getEndDateFieldKey(), lactationTimeStorage.getTimeEndFour(), 3);
            }
            //填充第五条数据
            if (lactationTimeStorage.getTimeStartFive() != -1) {
                this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                this.getModel().setValue(timeRangeEdit.getStartDateFieldKey(), lactationTimeStorage.getTimeStartFive(), 4);
                this.getModel().setValue(timeRangeEdit.getEndDateFieldKey(), lactationTimeStorage.getTimeEndFive(), 4);
            }
        }
        // At least two rows are always shown: with no stored ranges, the single row from above
        // gets a blank second row, and with one stored range, a blank row is added after it.
        if (getView().getModel().getEntryEntity("entryentity").size() < 2) {
            this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
        }
        // Rows are labelled only after all of them exist, because the labels come from row
        // positions.
        showEntryCard(getView());
    }

    /**
     * Relabels the rows after an add or delete so the numbered names stay consecutive.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "newentry":
                showEntryCard(this.getView());
                break;
            case "mob_deleteentry":
                // The row count is read after the operation has run, and the row is then removed
                // by the business helper only if more than one row remains, so the form never
                // drops to zero ranges.
                int rowCount = this.getModel().getEntryEntity("entryentity").getRowCount();
                if (rowCount == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少保留1个时间范围配置。", "VaApplyMobDetailPlugin_6", "wtc-wtabm-formplugin", new Object[0]));
                    return;
                }
                // The labels must be rebuilt after deletion; otherwise a deleted "2" would leave
                // rows named 1, 3, 4.
                vaApplyMobBusiness.deleteEntry(this.getView());
                showEntryCard(this.getView());
                break;
            default:
                break;
        }

    }


    /**
     * Cancels an add once five rows exist, because the storage object has only five slots and
     * click ignores any row past index 4.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "newentry":
                int rowCount = this.getModel().getEntryEntity("entryentity").getRowCount();
                if (rowCount == 5) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多增加5个时间范围设置。",
                            "VaApplyMobDetailPlugin_7", "wtc-wtabm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * OK turns the rows into a storage object and returns it to the parent; Cancel returns the
     * original value.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control eventSources = (Control) evt.getSource();
        String key = eventSources.getKey();
        switch (key) {
            case "btn_ok":
                CardEntry freeEntryentity = this.getView().getControl("entryentity");
                // The row list is taken from the card control, and the field values are then read
                // from the model by the same index.
                DynamicObject[] entitys = freeEntryentity.getEntryData().getDataEntitys();
                //获取之前保存的存储值
                String jsonStr = (String) this.getView().getFormShowParameter().getCustomParam("selcusstyle");
                // A fresh storage object is filled, copying only the four non-range fields from
                // the incoming JSON so they survive the round trip; the range slots are rebuilt
                // from the rows.
                VaLactationTimeStorage lactationTimeStorage = new VaLactationTimeStorage();
                if (StringUtils.isNotEmpty(jsonStr)) {
                    VaLactationTimeStorage vaLactationTimeStorage = JSON.parseObject(jsonStr, VaLactationTimeStorage.class);
                    lactationTimeStorage.setOffTimePerDay(vaLactationTimeStorage.getOffTimePerDay());
                    lactationTimeStorage.setFetuses(vaLactationTimeStorage.getFetuses());
                    lactationTimeStorage.setBornDate(vaLactationTimeStorage.getBornDate());
                    lactationTimeStorage.setLactationEndDate(vaLactationTimeStorage.getLactationEndDate());
                }
                // Holds the ranges in row order so they can be filtered and checked as a list,
                // apart from the fixed slots.
                List<VaInfoTimeFiledVo> vaInfoVoList = new ArrayList<>(10);
                TimeRangeEdit timeRangeEdit = (TimeRangeEdit) this.getView().getControl("timerangefield");
                // Each row index maps to one slot (0 to slot one, up to 4 to slot five), and each
                // range is also appended to the list.
                for (int index = 0; index < entitys.length; index++) {
                    switch (index) {
                        case 0:
                            // Field values are cast straight to Integer, so the time range field
                            // must store whole-number values.
                            lactationTimeStorage.setTimeStartOne((Integer) this.getModel().getValue(timeRangeEdit.getStartDateFieldKey(), index));
                            lactationTimeStorage.setTimeEndOne((Integer) this.getModel().getValue(timeRangeEdit.getEndDateFieldKey(), index));
                            VaInfoTimeFiledVo vaInfoTimeFiledVo = new VaInfoTimeFiledVo();
                            vaInfoTimeFiledVo.setTimeStart(lactationTimeStorage.getTimeStartOne());
                            vaInfoTimeFiledVo.setTimeEnd(lactationTimeStorage.getTimeEndOne());
                            vaInfoVoList.add(vaInfoTimeFiledVo);
                            break;
                        case 1:
                            lactationTimeStorage.setTimeStartTwo((Integer) this.getModel().getValue(timeRangeEdit.getStartDateFieldKey(), index));
                            lactationTimeStorage.setTimeEndTwo((Integer) this.getModel().getValue(timeRangeEdit.getEndDateFieldKey(), index));
                            VaInfoTimeFiledVo vaInfoTimeFiledVoTwo = new VaInfoTimeFiledVo();
                            vaInfoTimeFiledVoTwo.setTimeStart(lactationTimeStorage.getTimeStartTwo());
                            vaInfoTimeFiledVoTwo.setTimeEnd(lactationTimeStorage.getTimeEndTwo());
                            vaInfoVoList.add(vaInfoTimeFiledVoTwo);
                            break;
                        case 2:
                            lactationTimeStorage.setTimeStartThree((Integer) this.getModel().getValue(timeRangeEdit.getStartDateFieldKey(), index));
                            lactationTimeStorage.setTimeEndThree((Integer) this.getModel().getValue(timeRangeEdit.getEndDateFieldKey(), index));
                            VaInfoTimeFiledVo vaInfoTimeFiledVoThree = new VaInfoTimeFiledVo();
                            vaInfoTimeFiledVoThree.setTimeStart(lactationTimeStorage.getTimeStartThree());
                            vaInfoTimeFiledVoThree.setTimeEnd(lactationTimeStorage.getTimeEndThree());
                            vaInfoVoList.add(vaInfoTimeFiledVoThree);
                            break;
                        case 3:
                            lactationTimeStorage.setTimeStartFour((Integer) this.getModel().getValue(timeRangeEdit.getStartDateFieldKey(), index));
                            lactationTimeStorage.setTimeEndFour((Integer) this.getModel().getValue(timeRangeEdit.getEndDateFieldKey(), index));
                            VaInfoTimeFiledVo vaInfoTimeFiledVoFour = new VaInfoTimeFiledVo();
                            vaInfoTimeFiledVoFour.setTimeStart(lactationTimeStorage.getTimeStartFour());
                            vaInfoTimeFiledVoFour.setTimeEnd(lactationTimeStorage.getTimeEndFour());
                            vaInfoVoList.add(vaInfoTimeFiledVoFour);
                            break;
                        case 4:
                            lactationTimeStorage.setTimeStartFive((Integer) this.getModel().getValue(timeRangeEdit.getStartDateFieldKey(), index));
                            lactationTimeStorage.setTimeEndFive((Integer) this.getModel().getValue(timeRangeEdit.getEndDateFieldKey(), index));
                            VaInfoTimeFiledVo vaInfoTimeFiledVoFive = new VaInfoTimeFiledVo();
                            vaInfoTimeFiledVoFive.setTimeStart(lactationTimeStorage.getTimeStartFive());
                            vaInfoTimeFiledVoFive.setTimeEnd(lactationTimeStorage.getTimeEndFive());
                            vaInfoVoList.add(vaInfoTimeFiledVoFive);
                            break;
                        default:
                            break;
                    }
                }
                //去除未设置开始时间的行
                for (Iterator<VaInfoTimeFiledVo> iterator = vaInfoVoList.iterator(); iterator.hasNext() && vaInfoVoList.size() > 1; ) {
                    if (iterator.next().getTimeStart() == -1) {
                        iterator.remove();
                    }
                }
                // Writing the filtered list back leaves no empty slot between filled slots.
                leftShiftTimeStorage(lactationTimeStorage, vaInfoVoList);
                // When validation fails, only the first message is shown and the form stays open
                // with the user's rows intact, because break leaves the switch before the return
                // and close.
                BillResponse emptyResponse = VaInfoService.checkSpecialTimes(vaInfoVoList);
                if (!emptyResponse.isSuccess()) {
                    this.getView().showTipNotification(emptyResponse.getMessage().get(0));
                    break;
                }
                // The parent receives the object itself, not JSON, as the data returned from this
                // form.
                this.getView().returnDataToParent(lactationTimeStorage);
                this.getView().close();
                break;
            case "btn_cancel":
                // Cancel ignores any edits and parses the same parameter again, so the parent gets
                // back what it passed in.
                String originalJson = (String) this.getView().getFormShowParameter().getCustomParam("selcusstyle");
                // With no incoming JSON, a new empty storage is returned, so the parent always
                // gets a non-null object.
                VaLactationTimeStorage vaLactationTimeStorage = new VaLactationTimeStorage();
                if (StringUtils.isNotEmpty(originalJson)) {
                    vaLactationTimeStorage = JSON.parseObject(originalJson, VaLactationTimeStorage.class);
                }
                this.getView().returnDataToParent(vaLactationTimeStorage);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * <h2>设置卡片分录的时间范围名称</h2>
     *
     * @param iFormView 当前界面
     */
    public void showEntryCard(IFormView iFormView) {
        CardEntry entryGrid = iFormView.getControl("entryentity");
        DynamicObject[] entryDatas = entryGrid.getEntryData().getDataEntitys();
        IDataModel model = iFormView.getModel();
        for (int index = 0; index < entryDatas.length; index++) {
            // The label is built from a localized pattern with a 1-based row number, so row index
            // 2 becomes "时间范围3"; Locale.ROOT keeps the digits the same in every locale.
            String billEntryName = String.format(Locale.ROOT, ResManager.loadKDString("时间范围%d", "VaApplyMobBusiness_41", "wtc-wtabm-business", new Object[0]), index + 1);
            model.setValue("timerange", billEntryName, index);
        }
    }

    /**
     * <h2>对右移的时间区间数据进行左移</h2>
     *
     * @param timeStorageVo 时间数据集
     * @param vaInfoVoList  去除空数据后的集合
     */
    private void leftShiftTimeStorage(VaLactationTimeStorage timeStorageVo, List<VaInfoTimeFiledVo> vaInfoVoList) {
        //初始赋默认空值
        timeStorageVo.setTimeStartOne(-1);
        // Every slot is reset to -1 first, so a slot the list does not reach never keeps a value
        // read from a dropped row.
        timeStorageVo.setTimeEndOne(-1);

        timeStorageVo.setTimeStartTwo(-1);
        timeStorageVo.setTimeEndTwo(-1);

        timeStorageVo.setTimeStartThree(-1);
        timeStorageVo.setTimeEndThree(-1);

        timeStorageVo.setTimeStartFour(-1);
        timeStorageVo.setTimeEndFour(-1);

        timeStorageVo.setTimeStartFive(-1);
        timeStorageVo.setTimeEndFive(-1);
        //循环进行左移赋值
        for (int index = 0; index < vaInfoVoList.size(); index++) {
            // List position decides the slot: if the rows held starts [480, -1, 600], the list is
            // [480, 600], so slot one gets 480, slot two gets 600, and slots three to five stay
            // -1.
            VaInfoTimeFiledVo vaInfoTimeFiledVo = vaInfoVoList.get(index);
            switch (index) {
                case 0:
                    timeStorageVo.setTimeStartOne(vaInfoTimeFiledVo.getTimeStart());
                    timeStorageVo.setTimeEndOne(vaInfoTimeFiledVo.getTimeEnd());
                    break;
                case 1:
                    timeStorageVo.setTimeStartTwo(vaInfoTimeFiledVo.getTimeStart());
                    timeStorageVo.setTimeEndTwo(vaInfoTimeFiledVo.getTimeEnd());
                    break;
                case 2:
                    timeStorageVo.setTimeStartThree(vaInfoTimeFiledVo.getTimeStart());
                    timeStorageVo.setTimeEndThree(vaInfoTimeFiledVo.getTimeEnd());
                    break;
                case 3:
                    timeStorageVo.setTimeStartFour(vaInfoTimeFiledVo.getTimeStart());
                    timeStorageVo.setTimeEndFour(vaInfoTimeFiledVo.getTimeEnd());
                    break;
                case 4:
                    timeStorageVo.setTimeStartFive(vaInfoTimeFiledVo.getTimeStart());
                    timeStorageVo.setTimeEndFive(vaInfoTimeFiledVo.getTimeEnd());
                    break;
                default:
                    break;
            }
        }
    }
}
