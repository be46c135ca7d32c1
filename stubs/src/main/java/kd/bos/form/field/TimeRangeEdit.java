// Stand-in for the form platform's time-range editor: its two time fields come from the metadata.
package kd.bos.form.field;

public class TimeRangeEdit extends DateRangeEdit {
}
