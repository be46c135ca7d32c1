// Stand-in for the attendance base service's unified bill helpers.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.Tuple;

public class BillUnifyService {

    /** The current user, who is also a person. */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Runs a status operation of a list on each selected bill in the bill form (the list's own, or the one the
     * resolver names for the bill): the bill's plug-ins run as if the user did it there, and what the bill form showed
     * of a failed one comes back in the result. Other operations are not handled (false).
     */
    public static Tuple<Boolean, OperationResult> opTargetBillForm(BeforeDoOperationEventArgs args, IListView view,
                                                                   Function<DynamicObject, String> formResolver) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (!Arrays.asList("submit", "unsubmit", "audit", "submiteffect", "delete").contains(operateKey)) {
            return new Tuple<>(false, null);
        }
        OperationResult result = new OperationResult();
        for (ListSelectedRow row : args.getListSelectedData()) {
            DynamicObject bill = new HRBaseServiceHelper(view.getEntityId()).loadSingle(row.getPrimaryKeyValue());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(formResolver == null || bill == null ? view.getBillFormId() : formResolver.apply(bill));
            parameter.setPkId(row.getPrimaryKeyValue());
            AbstractFormView billView = SessionManager.open(parameter, (AbstractFormView) view);
            List<String> shown = billView.getNotifications();
            int before = shown.size();
            OperationResult billResult = billView.invokeOperation(operateKey);
            if (!billResult.isSuccess()) {
                result.setSuccess(false);
                shown.subList(before, shown.size()).forEach(result::addErrorInfo);
            }
            SessionManager.remove(billView.getPageId());
        }
        return new Tuple<>(true, result);
    }

    /** The tip shown after an operation succeeded on a bill list. */
    public static String getOpSuccessTip(String billFormId, String operateKey) {
        switch (operateKey) {
            case "submit":
                return ResManager.loadKDString("提交成功。", "BillUnifyService_0", "wtc-wtbs-business");
            case "unsubmit":
                return ResManager.loadKDString("撤销成功。", "BillUnifyService_1", "wtc-wtbs-business");
            case "delete":
                return ResManager.loadKDString("删除成功。", "BillUnifyService_2", "wtc-wtbs-business");
            default:
                return "";
        }
    }

    /** The applicant of the bill is the person of its attendance file. */
    public static void setPersonInfo(IFormView view) {
        IDataModel model = view.getModel();
        long personId = model.getDataEntity().getLong("attfile.attperson.id");
        if (personId != 0L && personId != model.getDataEntity().getLong("personid.id")) {
            model.setValue("personid", personId);
        }
    }

    /** The current version ids of the user's enabled attendance files. */
    public static List<Long> getCurrUserAttFileTop1Ver(Long userId, String appId, String entityId, String propKey) {
        List<Long> versions = new ArrayList<>();
        QFilter filter = new QFilter("attperson", "=", userId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(filter.toArray())) {
            if (file.getLong("currentversion.id") != 0L) {
                versions.add(file.getLong("currentversion.id"));
            }
        }
        return versions;
    }
}
