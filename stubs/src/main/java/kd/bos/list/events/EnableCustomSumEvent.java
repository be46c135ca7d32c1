// Stand-in for the form platform's list custom-sum event.
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean enableCustomSum = true;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    public boolean isEnableCustomSum() {
        return enableCustomSum;
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
