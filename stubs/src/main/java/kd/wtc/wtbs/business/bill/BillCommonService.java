// Stand-in for the attendance base service's common bill helpers.
package kd.wtc.wtbs.business.bill;

import kd.bos.form.IFormView;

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
}
