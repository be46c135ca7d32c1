// Stand-in for the attendance base service's unified bill helpers.
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;

public class BillUnifyService {

    /** The current user, who is also a person. */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
