/*
 * Hides or shows four row actions in an entry grid's operation column, depending on whether each
 * row has an executescheme value. setOperatorVisble registers a package-data listener, so the
 * change is applied row by row as the grid packages its data. initOperationcolumn then edits that
 * row's formatted OperationColItem list in place.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.operatecol.OperationColItem;

public class ExcuterSchemePermissionUtils {


    public static void setOperatorVisble(EntryGrid entryGrid, Long schemeId) {

        entryGrid.addPackageDataListener(pkEvent -> {
            // This is read for every packaged cell, but only cells whose source is the
            // OperationColumn keyed operationcolumnap are changed.
            boolean executescheme = pkEvent.getRowData().get("executescheme") == null;
            if (pkEvent.getSource() instanceof OperationColumn) {
                if ("operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    // The formatted value is cast to a list of OperationColItem, and the
                    // visibility set on those items decides what that row renders.
                    initOperationcolumn(executescheme, (List<OperationColItem>) pkEvent.getFormatValue());
                }
            }
        });
    }

    /**
     * 设置个人执行方案操作列按钮的可见性
     * 未关联方案时隐藏，否则显示
     */
    public static void initOperationcolumn(boolean scheme,List<OperationColItem> operationColItems){
        // A true scheme means the row has no executescheme value, so the four keys are hidden;
        // otherwise they are set visible. Key matching ignores case, and items with other keys are
        // never touched.
        for (OperationColItem operationColItem : operationColItems) {
            //不关联方案
            if(scheme){
                if ("donothing_modify".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible(false);
                }
                if ("donothing_delete".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible(false);
                }
                if ("setpermission".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible(false);
                }
                if ("permissionset".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible(false);
                }
                continue;
            }
            if ("donothing_modify".equalsIgnoreCase(operationColItem.getOperationKey())) {
                operationColItem.setVisible(true);
            }
            if ("donothing_delete".equalsIgnoreCase(operationColItem.getOperationKey())) {
                operationColItem.setVisible(true);
            }
            if ("setpermission".equalsIgnoreCase(operationColItem.getOperationKey())) {
                operationColItem.setVisible(true);
            }
            if ("permissionset".equalsIgnoreCase(operationColItem.getOperationKey())) {
                operationColItem.setVisible(true);
            }
        }
    }
}
