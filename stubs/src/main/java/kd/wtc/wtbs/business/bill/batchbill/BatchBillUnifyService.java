// Stand-in for the attendance base service's batch bill service: the per-row result form of a failed batch check.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

public class BatchBillUnifyService {

    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    /** The result form of the failed rows (one error a row) among the bill's rows; null for a bill of one row or no error. */
    public FormShowParameter getBatchBillCheckResultForm(Object source, OperationResult result, IPageCache pageCache,
                                                         int entryRowCount) {
        ArrayList<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (entryRowCount < 2 || messages.isEmpty()) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtbs_batchbillcheckresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("共{0}条，成功{1}条，失败{2}条", "BatchBillUnifyService_0",
            "wtc-wtbs-business", entryRowCount, entryRowCount - messages.size(), messages.size()));
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
