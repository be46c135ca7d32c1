/*
 * Wraps one selectable leave type id as a boxed Long, so it is null until set.
 */
package kd.wtc.wtabm.common.entity.vaapply;


/**
 * 可选的休假类型
 */
public class VaTypeSelectVo {

    private Long vaTypeId;

    public Long getVaTypeId() {
        return vaTypeId;
    }

    public void setVaTypeId(Long vaTypeId) {
        this.vaTypeId = vaTypeId;
    }
}
