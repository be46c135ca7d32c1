// Stand-in for the attendance base service's attendance person lookup.
package kd.wtc.wtbs.business.web.attendperson;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrResult;

public class AttendPersonServiceImpl {

    private static final AttendPersonServiceImpl INSTANCE = new AttendPersonServiceImpl();

    public static AttendPersonServiceImpl getInstance() {
        return INSTANCE;
    }

    public AttendPersonCurrResult getCurrentAttPerson(List<Long> attPersonIds) {
        AttendPersonCurrResult result = new AttendPersonCurrResult();
        for (Long id : attPersonIds) {
            DynamicObject person = new HRBaseServiceHelper("bos_user").loadSingle(id);
            if (person != null) {
                result.getPersons().put(id, new AttendPersonCurrModel(id, person.getString("name"), person.getString("gender")));
            }
        }
        return result;
    }
}
