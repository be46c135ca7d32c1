// Stand-in for the form platform's code rules: the next bill number of an entity, as a save would give it.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        return DataStore.nextBillNo(entityNumber);
    }
}
