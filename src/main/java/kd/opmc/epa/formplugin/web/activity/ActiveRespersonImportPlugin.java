/*
 * Customises the batch import of assessment objects per activity. Before the import starts, it
 * hides two options on the import form and locks the key fields. It then fixes the import mode to
 * override and the key to perffile plus activity, and offers only those two as override fields.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;

/**
 * 考核活动导入插件：考核对象+考核活动。
 */
public class ActiveRespersonImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(ActiveRespersonImportPlugin.class);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        Field view;
        try {
            // The import form view is read from a field named view that the context's runtime
            // class must declare. If that class lacks it, only the exception message is logged and
            // setup goes on without the UI changes.
            view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView;
            try {
                formView = (FormView)view.get(ctx);
                //隐藏“单据体是否覆盖、导入方式”控件
                formView.setVisible(false, new String[]{"radiofield", "radiofield2"});
                //设置导入键字段不可编辑
                formView.setEnable(false, new String[]{"keyfields"});
                // The form is refreshed so the locked key field is shown as locked.
                formView.updateView("keyfields");
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        }
        // The parent setup always runs, whether or not the reflective step succeeded.
        return super.setContext(rc, ctx, startArgs);
    }

    public String getDefaultImportType() {
        return "override";
    }

    public String getDefaultKeyFields() {
        return "perffile,activity";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        // Only combo items whose value is exactly perffile or activity are kept; for example,
        // items perffile, activity and name yield just the first two.
        return comboItems.stream().filter(comboItem -> comboItem.getValue().equals("perffile") || comboItem.getValue().equals("activity")).collect(Collectors.toList());
    }

}
