// Stand-in for the attendance base service's base data of a file's rights: a business id and its org.
package kd.wtc.wtbs.common.model.attfileauth;

public class AttFileAuthBase {

    private final long boid;
    private final AttFileAuthBase org;

    public AttFileAuthBase(long boid, AttFileAuthBase org) {
        this.boid = boid;
        this.org = org;
    }

    public long getBoid() {
        return boid;
    }

    public AttFileAuthBase getOrg() {
        return org;
    }
}
