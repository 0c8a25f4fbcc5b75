/*
 * Default implementation of the dialog extension point, which always answers that the dialog is
 * needed.
 */
package kd.opmc.epa.formplugin.web.intactivity.extpoint.impl;

import kd.opmc.epa.formplugin.web.intactivity.extpoint.IntActiNeedDialogService;

/**
 * @description 面试活动-是否需要弹框
 */
public class IntActiNeedDialogServiceImpl implements IntActiNeedDialogService {

	@Override
	public Boolean isNeedDialog() {
		return true;
	}
}
