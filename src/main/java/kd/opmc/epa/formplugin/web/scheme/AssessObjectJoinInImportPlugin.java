/*
 * Adjusts the batch import of assessment objects joining a scheme so that rows are matched on
 * perfile and scheme and written by override. When the import context is set, it reaches the
 * import form's view through reflection, hides two radio fields and locks the key field selector,
 * then hands over to the base class.
 */
package kd.opmc.epa.formplugin.web.scheme;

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
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

public class AssessObjectJoinInImportPlugin extends BatchImportPlugin {

    private final static Log LOGGER = LogFactory.getLog(AssessObjectJoinInImportPlugin.class);
    private final static String SCHEME_NUMBER = "scheme.number";
    AssessSchemeApplicationService assessSchemeApplicationService = AssessSchemeApplicationService.getInstance();


    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // The view is read from ImportContext's declared field named view. If the field is
            // absent or cannot be read, the error is only logged, the form stays unchanged and the
            // import still proceeds.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (FormView) view.get(ctx);
                formView.setVisible(false, "radiofield", "radiofield2");
                formView.setEnable(false, "keyfields");
                formView.getFormShowParameter().getCustomParam("schemeId");
                formView.updateView("keyfields");
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        }
        return super.setContext(rc, ctx, startArgs);
    }

    @Override
    public String getDefaultImportType() {
        return "override";// 默认是以覆盖的方式导入
    }


    @Override
    public String getDefaultKeyFields() {
        // Comma-separated key fields used to match imported rows to existing records; they match
        // the two override fields kept below.
        return "perfile,scheme";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Starts from the base class's options and keeps only the entries whose value is perfile
        // or scheme, in their original order.
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        // 只保留对象和考核方案字段
        List<ComboItem> newComboItems = comboItems
                .stream().filter(comboItem -> comboItem.getValue().equals("perfile") || comboItem.getValue().equals("scheme"))
                .collect(Collectors.toList());
        return newComboItems;
    }

}
