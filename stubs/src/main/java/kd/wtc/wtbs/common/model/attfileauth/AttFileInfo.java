// Stand-in for the attendance base service's rights info of an attendance file.
package kd.wtc.wtbs.common.model.attfileauth;

public class AttFileInfo {

    private final AttFileAuthBase attFile;

    public AttFileInfo(AttFileAuthBase attFile) {
        this.attFile = attFile;
    }

    public AttFileAuthBase getAttFile() {
        return attFile;
    }
}
