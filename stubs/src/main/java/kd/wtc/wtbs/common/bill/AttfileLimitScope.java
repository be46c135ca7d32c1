// Stand-in for the attendance base service's scope data of an attendance file: the org it belongs to.
package kd.wtc.wtbs.common.bill;

public class AttfileLimitScope {

    private final String orgNumber;

    public AttfileLimitScope(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }
}
