// Stand-in for the HR base layer's bill list plug-in base, on the platform's list plug-in.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseBillList extends AbstractListPlugin {
}
