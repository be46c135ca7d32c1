// Stand-in for the SDK's extension point that may rename a vacation type shown with its quota.
package kd.sdk.wtc.wtabm.business.quota;

public interface VaTypeQuotaExpService {

    void onRenameVaType(OnRenameVaTypeEvent event);
}
