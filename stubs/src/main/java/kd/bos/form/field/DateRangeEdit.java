// Stand-in for the form platform's date-range editor: its two date fields come from the metadata.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        return config().getString("start");
    }

    public String getEndDateFieldKey() {
        return config().getString("end");
    }
}
