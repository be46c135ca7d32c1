// Stand-in for the attendance base service's current data of several attendance persons.
package kd.wtc.wtbs.business.model.attendperson;

import java.util.HashMap;
import java.util.Map;

public class AttendPersonCurrResult {

    private final Map<Long, AttendPersonCurrModel> persons = new HashMap<>();

    public Map<Long, AttendPersonCurrModel> getPersons() {
        return persons;
    }
}
