/*
 * Mobile form that shows a leave bill's change history as card rows, newest first. Before binding,
 * it reads pkId and type from the show parameters and loads the bill from wtabm_vaupdate, or from
 * wtabm_vaupdateself when type is "updateself". getBillHistory then follows parent and child links
 * among bills with the same creator and person, and setCardEntry writes one card row per bill.
 * preOpenForm only sets the caption.
 */
package kd.wtc.wtabm.formplugin.web.vaupdate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.wtabm.common.constants.VaApplyConstants;

/**休假变更查看历史变更
 */
public class VaUpdateHisPlugin  extends AbstractMobFormPlugin implements VaApplyMobConstants, VaApplyConstants {
    private VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // pkId is cast directly, so the caller must pass it as a Long.
        Long pkId = (Long)this.getView().getFormShowParameter().getCustomParam("pkId");
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        DynamicObject billDyn = new HRBaseServiceHelper("wtabm_vaupdate").loadSingle(pkId);
        // The load from wtabm_vaupdate is replaced only when type is "updateself"; a missing or
        // other type keeps it.
        if (type != null && HRStringUtils.equals(type, "updateself")) {
            billDyn = new HRBaseServiceHelper("wtabm_vaupdateself").loadSingle(pkId);
        }
        List<DynamicObject> billHistoryList = getBillHistory(billDyn);
        setCardEntry(billHistoryList);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileFormShowParameter showParameter = (MobileFormShowParameter)evt.getFormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("变更历史", "VaUpdateHisPlugin_4", "wtc-wtabm-formplugin", new Object[0]));
    }

    private void setCardEntry(List<DynamicObject> billHistoryList) {
        IDataModel model = this.getModel();

        for(int index = 0; index < billHistoryList.size(); ++index) {
            DynamicObject billDy = billHistoryList.get(index);
            // The list is newest first, so the last element is the original: with three bills,
            // indexes 0, 1 and 2 give change counts 2, 1 and 0.
            int changeCount = billHistoryList.size() - index - 1;
            int rowIndex = model.createNewEntryRow("entryentity");
            String name = billDy.getString("personid.name");
            String applyType = billDy.getString("applytyperadio");
            // The "for others" phrase is inserted only when applytyperadio equals the OTHER code;
            // otherwise it is empty, so the title reads correctly either way.
            String applyTypeOther = BillApplyTypeEnum.OTHER.getCode().equals(applyType) ? ResManager.loadKDString("为他人申请", "VaUpdateHisPlugin_5", "wtc-wtabm-formplugin", new Object[0]) : "";
            String changeTitle;
            // Count 0 marks the original bill: it gets the original label and a leave-bill title,
            // and its trestmethodflex child is hidden in that card row.
            if (changeCount == 0) {
                model.setValue("changenum", ResManager.loadKDString("【原单】", "VaUpdateHisPlugin_0", "wtc-wtabm-formplugin", new Object[0]), rowIndex);
                changeTitle = ResManager.loadKDString("{0}的{1}休假单", "VaUpdateHisPlugin_2", "wtc-wtabm-formplugin", new Object[]{name, applyTypeOther});
                CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
                cardEntry.setChildVisible(false, rowIndex, new String[]{"trestmethodflex"});
            } else {
                // Each other row shows its change number, e.g. index 0 of three bills shows change
                // 2, with a change-bill title.
                model.setValue("changenum", ResManager.loadKDString("“第%s次变更”", "VaUpdateHisPlugin_1", "wtc-wtabm-formplugin", new Object[]{changeCount}), rowIndex);
                changeTitle = ResManager.loadKDString("{0}的{1}休假变更单", "VaUpdateHisPlugin_3", "wtc-wtabm-formplugin", new Object[]{name, applyTypeOther});
            }

            model.setValue("changetitle", changeTitle, rowIndex);
            SimpleDateFormat simpleDateFormat = WTCInteDateUtil.getUserSimpleDateFormat();
            String sdate;
            // The start and end texts are set only when the date exists, so a missing date leaves
            // that field blank.
            if (billDy.getDate("startdate") != null) {
                sdate = simpleDateFormat.format(billDy.getDate("startdate"));
                model.setValue("entrystarttimetext", sdate, rowIndex);
            }

            if (billDy.getDate("enddate") != null) {
                sdate = simpleDateFormat.format(billDy.getDate("enddate"));
                model.setValue("entryendtimetext", sdate, rowIndex);
            }

            String vaTotalTimeStr = this.vaApplyMobBusiness.getVaTotalTimeStr(billDy);
            String vaTotalTime = vaTotalTimeStr;
            // A multi-part total is shown one part per line.
            if (vaTotalTimeStr.indexOf(',') != -1) {
                vaTotalTime = vaTotalTimeStr.replace(',', '\n');
            }

            model.setValue("vasumflex", vaTotalTime, rowIndex);
            // The submit date is formatted with the system time zone and the user's format, unlike
            // the start and end dates, which use only the user's date format.
            if (billDy.get("submitdate") != null) {
                String applydate = WTCInteDateUtil.formatBySysTzAndUserFmt(billDy.getDate("submitdate"));
                model.setValue("submitdate", applydate, rowIndex);
            }
        }

    }

    private List<DynamicObject> getBillHistory(DynamicObject billDyn) {
        // Only bills with the same creator and person as the opened bill are candidates, so links
        // to bills outside that set are not followed.
        long creatorId = billDyn.getLong("creator.id");
        long personId = billDyn.getLong("personid.id");
        QFilter creatorFilter = new QFilter("creator", "=", creatorId);
        creatorFilter.and(new QFilter("personid", "=", personId));
        DynamicObject[] dbBillDys = (new HRBaseServiceHelper("wtabm_vaupdate")).loadDynamicObjectArray(creatorFilter.toArray());
        // type is read again and must lead to the same entity as in beforeBindData, so the
        // candidates match the opened bill's kind.
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        if (type != null && HRStringUtils.equals(type, "updateself")) {
            dbBillDys = (new HRBaseServiceHelper("wtabm_vaupdateself")).loadDynamicObjectArray(creatorFilter.toArray());
        }

        List<DynamicObject> allHistoryList = new ArrayList<>(10);
        // The opened bill goes in first; parents are appended after it and children inserted
        // before it, which gives newest-first order.
        allHistoryList.add(billDyn);
        long parentId = billDyn.getLong("parentid");

        // 向前追溯父单
        while (parentId != 0L) {
            // Each pass scans every candidate, and the walk stops if none has the sought id.
            // Example: bill C with parent B, and B with parent A whose parentid is 0, gives [C, B,
            // A].
            boolean breakLoop = true;
            for (DynamicObject dbbill : dbBillDys) {
                if (parentId == dbbill.getLong("id")) {
                    allHistoryList.add(dbbill);
                    parentId = dbbill.getLong("parentid");
                    breakLoop = false;
                }
            }

            if (breakLoop) {
                break;
            }
        }

        // 向后查找变更单
        boolean isnewbill = billDyn.getBoolean("ishavechange");
        // ishavechange on the newest bill found so far says whether a later change exists. Each
        // candidate whose parentid equals that bill's id is put at the front and becomes the
        // current bill.
        while (isnewbill) {
            boolean breakLoop = true;
            for (DynamicObject dbbill : dbBillDys) {
                parentId = dbbill.getLong("parentid");
                if (parentId == billDyn.getLong("id")) {
                    allHistoryList.add(0, dbbill);
                    isnewbill = dbbill.getBoolean("ishavechange");
                    billDyn = dbbill;
                    breakLoop = false;
                }
            }

            // The walk also stops when no candidate names the current bill as parent, even if
            // ishavechange is still true.
            if (breakLoop) {
                break;
            }
        }

        return allHistoryList;
    }
}
