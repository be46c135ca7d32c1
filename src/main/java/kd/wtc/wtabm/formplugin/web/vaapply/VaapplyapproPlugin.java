/*
 * Deprecated approval form plugin for leave requests; its registerListener override does nothing.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 休假申请单（审批），已弃用
 */
@Deprecated
public class VaapplyapproPlugin extends AbstractFormPlugin {
	public static long pkId = 0L;
	private static final Log logger = LogFactory.getLog(VaapplyapproPlugin.class);

	public void registerListener(EventObject eventObject) {
		
	}
	
}
