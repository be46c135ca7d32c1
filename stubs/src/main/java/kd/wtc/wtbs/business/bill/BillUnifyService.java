// Stand-in for the attendance base service's unified bill service.
package kd.wtc.wtbs.business.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class BillUnifyService {

    private BillUnifyService() {
    }

    /** The applicant of the bill is the person of its attendance file. */
    public static void setPersonInfo(IFormView view) {
        IDataModel model = view.getModel();
        long personId = model.getDataEntity().getLong("attfile.attperson.id");
        if (personId != 0L && personId != model.getDataEntity().getLong("personid.id")) {
            model.setValue("personid", personId);
        }
    }
}
