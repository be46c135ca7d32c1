// Stand-in for the attendance base service's mobile helpers: the current user, the user's attendance files, the open.
package kd.wtc.wtbs.business.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MobileCommonServiceHelper {

    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    /** A bill page opened from a workflow task shows the task's bill (businessKey). */
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        Object businessKey = parameter.getCustomParam("businessKey");
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() == null && businessKey != null) {
            ((BillShowParameter) parameter).setPkId(Long.valueOf(businessKey.toString()));
        }
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's enabled attendance files: id, number and name. */
    public List<Map<String, String>> getAttFile(Long userId) {
        List<Map<String, String>> files = new ArrayList<>();
        QFilter filter = new QFilter("attperson", "=", userId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(filter.toArray())) {
            Map<String, String> item = new HashMap<>();
            item.put("id", file.getString("id"));
            item.put("number", file.getString("number"));
            item.put("name", file.getString("name"));
            files.add(item);
        }
        return files;
    }
}
