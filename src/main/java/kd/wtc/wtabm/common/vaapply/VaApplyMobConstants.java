package kd.wtc.wtabm.common.vaapply;

/**
 * 移动端休假申请页面常量
 */
public interface VaApplyMobConstants {
}
