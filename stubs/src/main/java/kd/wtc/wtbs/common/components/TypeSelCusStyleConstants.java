// Stand-in for the attendance base service's constants of the mobile type-select pop-up.
package kd.wtc.wtbs.common.components;

public interface TypeSelCusStyleConstants {
}
