// Stand-in for the attendance base service's current data of an attendance person.
package kd.wtc.wtbs.business.model.attendperson;

public class AttendPersonCurrModel {

    private final long attPersonId;
    private final String name;
    private final String gender;

    public AttendPersonCurrModel(long attPersonId, String name, String gender) {
        this.attPersonId = attPersonId;
        this.name = name;
        this.gender = gender;
    }

    public long getAttPersonId() {
        return attPersonId;
    }

    public String getName() {
        return name;
    }

    /** "1" male, "2" female, empty when unknown. */
    public String getGender() {
        return gender;
    }
}
