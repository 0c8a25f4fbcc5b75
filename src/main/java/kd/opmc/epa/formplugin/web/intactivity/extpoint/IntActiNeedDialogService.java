/*
 * Extension point that reports whether the interview activity needs a dialog.
 */
package kd.opmc.epa.formplugin.web.intactivity.extpoint;

/**
 * @description 面试活动-是否需要弹框
 */
public interface IntActiNeedDialogService {

	public Boolean isNeedDialog();
}
