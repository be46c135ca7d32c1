// Stand-in for the attendance base service's day a shift time refers to.
package kd.wtc.wtbs.common.model.shift;

public enum RefDateType {
    TODAY("0"), NEXTDAY("1");

    public final String code;

    RefDateType(String code) {
        this.code = code;
    }
}
