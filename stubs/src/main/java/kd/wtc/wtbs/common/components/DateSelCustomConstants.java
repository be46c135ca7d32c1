// Stand-in for the attendance base service's constants of the mobile date-select page.
package kd.wtc.wtbs.common.components;

public interface DateSelCustomConstants {
}
