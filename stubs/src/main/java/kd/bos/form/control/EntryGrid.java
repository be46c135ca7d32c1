// Stand-in for the form platform's entry grid: selection and package-data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class EntryGrid extends AbstractGrid {

    public int[] getSelectRows() {
        int[] rows = (int[]) state().get("selectRows");
        return rows == null ? new int[0] : rows.clone();
    }

    public void selectRows(int... rows) {
        state().put("selectRows", rows.clone());
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), rows[rows.length - 1]);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return (List<Consumer<PackageDataEvent>>) state().computeIfAbsent("packageDataListeners",
            k -> new ArrayList<Consumer<PackageDataEvent>>());
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        getPackageDataListeners().add(listener);
    }

    public void setPageIndex(int pageIndex) {
        state().put("pageIndex", pageIndex);
    }
}
