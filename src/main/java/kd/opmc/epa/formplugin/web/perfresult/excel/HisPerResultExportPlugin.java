/*
 * Adjusts the confirmation tip shown before an export by swapping one localized counting word for
 * another, after the default handler has built the tip.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HisPerResultExportPlugin implements HRExportPlugin {

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);
        String oldTips = args.getTips();
        // String.replace swaps every occurrence, and both words come from the same resource
        // bundle, so each language gets its own pair of words.
        String newTips = oldTips.replace(ResManager.loadKDString("张", "HisPerResultExportPlugin_0", "opmc-epa-formplugin",
                        new Object[0]), ResManager.loadKDString("条", "HisPerResultExportPlugin_1", "opmc-epa-formplugin",
                        new Object[0]));

        args.setTips(newTips);
    }
}
