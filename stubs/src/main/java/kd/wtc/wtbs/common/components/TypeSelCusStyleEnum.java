// Stand-in for the attendance base service's page types of the mobile pop-ups.
package kd.wtc.wtbs.common.components;

public enum TypeSelCusStyleEnum {
    VAAPPLY("vaapply");

    private final String event;

    TypeSelCusStyleEnum(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
