// Stand-in for the attendance base service's common bill helpers.
package kd.wtc.wtbs.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** The app whose rights apply to the form: the one it was opened in, else the attendance app. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        return appId == null ? "wtam" : appId;
    }

    /** Copies the values of the same-named fields of a child page's data onto a bill row. */
    public static void writeInfo2Model(DynamicObject source, DynamicObject targetRow) {
        for (IDataEntityProperty property : targetRow.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name) && !(property instanceof DynamicCollectionProperty)
                && source.containsProperty(name)) {
                targetRow.set(name, source.get(name));
            }
        }
    }

    /**
     * Fills the maps by the attendance-file number of each imported bill ("attfilebasef7": {"number": ...}): the file,
     * its person, and its current version when the current user has rights on the file's org.
     */
    public void initBillImportData(IFormView view, List<Map<String, Object>> rows, Map<String, DynamicObject> numberAndTop1,
                                   Map<String, DynamicObject> numberAndPerson, Map<String, DynamicObject> numberAndAttFileBo) {
        for (Map<String, Object> row : rows) {
            Object attFileBase = row.get("attfilebasef7");
            Object number = attFileBase instanceof Map ? ((Map<?, ?>) attFileBase).get("number") : null;
            DynamicObject attFile = number == null ? null
                : new HRBaseServiceHelper("wtp_attfile").loadDynamicObject(new QFilter("number", "=", number));
            if (attFile == null) {
                continue;
            }
            numberAndAttFileBo.put(number.toString(), attFile);
            numberAndPerson.put(number.toString(), attFile.getDynamicObject("attperson"));
            QFilter perm = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("org", "=", attFile.getLong("org.id")));
            if (new HRBaseServiceHelper("perm_userorg").loadDynamicObject(perm) != null) {
                numberAndTop1.put(number.toString(), attFile.getDynamicObject("currentversion"));
            }
        }
    }

    /** Why a bill cannot be made on the attendance file (not found or not enabled), or empty. */
    public String judgeAttFile(DynamicObject attFileBo, String billName) {
        if (attFileBo == null) {
            return ResManager.loadKDString("考勤档案不存在，无法申请{0}。", "BillCommonService_0", "wtc-wtbs-business", billName);
        }
        if (!"1".equals(attFileBo.getString("enable"))) {
            return ResManager.loadKDString("考勤档案“{0}”已失效，无法申请{1}。", "BillCommonService_1", "wtc-wtbs-business",
                attFileBo.getString("name"), billName);
        }
        return "";
    }

    /** Writes the same-named fields of a source row that the bill row has not filled yet onto it, through the model. */
    public static void writeInfo2Model(DynamicObject source, DynamicObject targetRow, IDataModel model, int row) {
        for (IDataEntityProperty property : targetRow.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"seq".equals(name) && !(property instanceof DynamicCollectionProperty)
                && source.containsProperty(name) && targetRow.get(name) == null) {
                model.setValue(name, source.get(name), row);
            }
        }
    }

    /** A bill on an older version of its attendance file moves to the current version; the label tells of it. */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr applyAttr) {
        DynamicObject bill = model.getDataEntity();
        long current = bill.getLong("attfile.currentversion.id");
        if (current == 0L || current == bill.getLong(applyAttr.getAttFileF7Key() + ".id")) {
            return;
        }
        model.setValue(applyAttr.getAttFileF7Key(), current);
        Label label = view.getControl("lab_changeperson");
        label.setText(ResManager.loadKDString("考勤档案已变更为最新版本。", "BillCommonService_2", "wtc-wtbs-business"));
        view.setVisible(Boolean.TRUE, "lab_changeperson");
    }

    /** Whether the form was opened from a workflow task, which gives the bill as businessKey. */
    public boolean sourceWF(IFormView view) {
        return view.getFormShowParameter().getCustomParam("businessKey") != null;
    }

    /**
     * Which change page the current user gets for the bill: a batch bill's own, the person's own (SELF) when the bill's
     * person is the current user, however it was applied for, and else the one for others.
     */
    public BillApplyTypeEnum billChangeOpenType(DynamicObject bill) {
        if (BillApplyTypeEnum.BATCH.getCode().equals(bill.getString("applytyperadio"))) {
            return BillApplyTypeEnum.BATCH;
        }
        Long userId = RequestContext.get().getCurrUserId();
        return userId != null && userId == bill.getLong("personid.id") ? BillApplyTypeEnum.SELF : BillApplyTypeEnum.OTHER;
    }
}
