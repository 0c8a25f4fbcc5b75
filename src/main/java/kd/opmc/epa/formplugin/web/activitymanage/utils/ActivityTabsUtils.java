/*
 * Keeps a navigation list in a child entry view in step with a stack of opened tab pages. Each row
 * of itementryentity holds a caption, a select flag and the page id of one opened page, and that
 * page is found again through view.getView. addEntryEntityItem appends one selected row for a
 * newly opened page. The two selectEntryEntityItem overloads and closeActivityPermissPage go back
 * to a clicked row: they fire the before-close event on the pages of later rows, remove those rows
 * and mark the clicked row as selected. When rows remain, each of these three methods then hides
 * the children panel and shows currentap on the last row's page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.util.ReflectionUtils;

public class ActivityTabsUtils {

    /**
     * 分录实体
     */
    private static final String ITEM_ENTRY_ENTITY = "itementryentity";

    /**
     * 选中状态字段
     */
    private static final String SELECT = "select";

    /**
     * 文本字段
     */
    private static final String TEXT_FIELD = "textfield";

    /**
     * tabs页面标识
     */
    private static final String TABS_PAGE_ID = "tabspageid";

    /**
     * 内容面板
     */
    private static final String CHILDREN = "children";

    /**
     * 审批进度视图
     */
    private static final String CURRENTAP = "currentap";



    /**
     * 添加分录一行
     * @param view 父级视图
     * @param entryPageId 父级列表标识
     * @param selfPageId 子级页面标识
     * @param text 页面文本
     */
    public static void addEntryEntityItem(IFormView view,String entryPageId,String selfPageId,String text) {
        // If no entry view is open under entryPageId, the call changes nothing.
        IFormView entryView = view.getView(entryPageId);
        if(entryView == null) {
            return;
        }
        IDataModel model = entryView.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        // Clearing every select flag first leaves the new row as the only selected row.
        for (int i = 0;i < rows.size();i ++) {
            model.setValue(SELECT,"0",i);
        }
        // This creates exactly one row. The loop fills it with the caption, the selected flag and
        // the page id that later lookups use to reach the page.
        int[] newRow = model.batchCreateNewEntryRow(ITEM_ENTRY_ENTITY,1);
        for (int i : newRow) {
            model.setValue(TEXT_FIELD,text,i);
            model.setValue(SELECT,"1",i);
            model.setValue(TABS_PAGE_ID,selfPageId,i);
        }
        // Refreshing the entry control and sending the entry view's actions through the parent
        // view push the new row to the client.
        entryView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(entryView);
    }

    /**
     * 点击分录选中一行
     * @param view 父级视图
     * @param entryPageId 页面标识
     * @param clickRow 选择的行
     * @return true 可以关闭 false 不可以关闭
     */
    public static boolean selectEntryEntityItem(IFormView view,String entryPageId,int clickRow) {
        // A missing entry view returns false, which callers read as "cannot close".
        IFormView entryView = view.getView(entryPageId);
        if(entryView == null) {
            return false;
        }
        IDataModel model = entryView.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        List<Integer> beRemoved = new ArrayList<>(16);
        // Only rows after clickRow are checked, in order. For example, with rows 0 to 3 and
        // clickRow 1, rows 2 and 3 are visited. A row whose page is no longer found is neither
        // closed nor removed.
        for (int i = 0;i < rows.size();i ++) {
            if(i > clickRow) {
                DynamicObject row = rows.get(i);
                String pageIdStr = row.getString(TABS_PAGE_ID);
                IFormView tabsModel = view.getView(pageIdStr);
                if(tabsModel != null) {
                    BeforeClosedEvent e = new BeforeClosedEvent(tabsModel);
                    //Access the FormPlugin
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy)tabsModel.getService(FormViewPluginProxy.class);
                    // Lets the child page's plugins veto the close. On a veto this returns false
                    // right away. Pages already closed earlier in the loop stay closed, their
                    // rows are deleted and the current selection is kept.
                    pluginProxy.fireBeforeClosed(e);
                    if(e.isCancel()) {
                        model.deleteEntryRows(ITEM_ENTRY_ENTITY,beRemoved.stream().mapToInt(Integer::intValue).toArray());
                        entryView.updateView(ITEM_ENTRY_ENTITY);
                        view.sendFormAction(entryView);
                        return false;
                    }else {
                        // Each page is closed as soon as it accepts, before the next row is asked.
                        tabsModel.close();
                        beRemoved.add(i);
                    }
                }
            }
        }
        // Every removed index is greater than clickRow, so clickRow still points at the same row
        // after the deletion below.
        for (int i = 0;i < rows.size();i ++) {
            model.setValue(SELECT,"0",i);
        }
        int[] removedRows = beRemoved.stream().mapToInt(Integer::intValue).toArray();
        model.deleteEntryRows(ITEM_ENTRY_ENTITY,removedRows);

        model.setValue(SELECT,"1",clickRow);
        entryView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(entryView);
        // The collection is read again after the deletion. Its last row is clickRow unless a later
        // row was kept because its page was not found.
        DynamicObjectCollection rows1 = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        if(!rows1.isEmpty()) {
            DynamicObject dynamicObject = rows1.get(rows1.size() - 1);
            IFormView lastView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if(lastView != null) {
                // On the last row's page, the children panel is hidden and the currentap view is
                // shown.
                lastView.setVisible(false, CHILDREN);
                lastView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastView);
            }
        }
        return true;
    }

    /**
     * 点击分录选中一行
     * @param view 父级视图
     * @param entryPageId 页面标识
     * @param clickRow 选择的行
     */
    public static void selectEntryEntityItem(IFormView view,String entryPageId,int clickRow,IFormPlugin formPlugin,boolean forcedClose) {
        // formPlugin receives the confirm callback. When forcedClose is true, the change check is
        // skipped and the later pages are closed directly.
        IFormView entryView = view.getView(entryPageId);
        if(entryView == null) {
            return;
        }
        IDataModel model = entryView.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ITEM_ENTRY_ENTITY);

        List<Integer> beRemoved = new ArrayList<>(16);

        // When forcedClose is false, the first later page whose before-close event is cancelled
        // stops the method. Nothing has been closed or removed at that point, and a confirm is
        // shown on the entry view. The answer reaches formPlugin under the callback id breadclose.
        if(!forcedClose) {
            //判断当前节点后续的页面是否有改变
            for (int i = 0;i < rows.size();i ++) {
                if(i > clickRow) {
                    DynamicObject row = rows.get(i);
                    String pageIdStr = row.getString(TABS_PAGE_ID);
                    IFormView tabsModel = view.getView(pageIdStr);
                    if(tabsModel != null) {
                        BeforeClosedEvent e = new BeforeClosedEvent(tabsModel);
                        //Access the FormPlugin
                        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)tabsModel.getService(FormViewPluginProxy.class);
                        pluginProxy.fireBeforeClosed(e);
                        if(e.isCancel()) {
                            // The button captions are remapped: Cancel becomes "return to editing"
                            // and Yes becomes "exit directly".
                            Map<Integer,String> btnNameMaps = new HashMap<>();
                            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑","ActivityTabsUtils_0","opmc-epa-formplugin"));
                            btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出","ActivityTabsUtils_1","opmc-epa-formplugin"));
                            String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","ActivityTabsUtils_2","opmc-epa-formplugin"));
                            entryView.showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                    new ConfirmCallBackListener("breadclose", formPlugin), btnNameMaps);
                            return;
                        }
                    }
                }
            }
        }

        // This loop clears every select flag and handles each later row. It does not fire
        // before-close again; it looks up onClose on the page's runtime class and calls it by
        // reflection. getDeclaredMethod finds only methods declared on that exact class, not
        // inherited ones.
        for (int i = 0;i < rows.size();i ++) {
            model.setValue(SELECT,"0",i);
            if(i > clickRow) {
                DynamicObject row = rows.get(i);
                String pageIdStr = row.getString(TABS_PAGE_ID);
                IFormView tabsModel = view.getView(pageIdStr);
                if(tabsModel != null) {
                    try {
                        Method onClose = tabsModel.getClass().getDeclaredMethod("onClose");
                        ReflectionUtils.makeAccessible(onClose);
                        onClose.invoke(tabsModel);
                        // Drops the page cache entries tied to the closed page. One is the
                        // workFlowPageId key built from its page id; the other is the key named by
                        // its workFlowPageIdcacheKey show parameter, when that parameter is set.
                        entryView.getPageCache().remove("workFlowPageId"+tabsModel.getPageId());
                        if(tabsModel.getFormShowParameter().getCustomParam("workFlowPageIdcacheKey") != null) {
                            entryView.getPageCache().remove((String) tabsModel.getFormShowParameter().getCustomParam("workFlowPageIdcacheKey"));
                        }
                    } catch (NoSuchMethodException noSuchMethodException) {
                        noSuchMethodException.printStackTrace();
                    } catch (IllegalAccessException illegalAccessException) {
                        illegalAccessException.printStackTrace();
                    } catch (InvocationTargetException invocationTargetException) {
                        invocationTargetException.printStackTrace();
                    }
                    beRemoved.add(i);
                }
            }
        }
        int[] removedRows = beRemoved.stream().mapToInt(Integer::intValue).toArray();
        // As in the other overload, only indices above clickRow are deleted, so setting select on
        // clickRow afterwards marks the clicked row.
        model.deleteEntryRows(ITEM_ENTRY_ENTITY,removedRows);
        model.setValue(SELECT,"1",clickRow);
        entryView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(entryView);
        // The last remaining row, normally clickRow, gets its children panel hidden and currentap
        // shown.
        DynamicObjectCollection rows1 = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        if(!rows1.isEmpty()) {
            DynamicObject dynamicObject = rows1.get(rows1.size() - 1);
            IFormView lastView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if(lastView != null) {
                lastView.setVisible(false, CHILDREN);
                lastView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastView);
            }
        }
    }

    /**
     * 关闭当前绩效权限申请页面
     * @param view 父级视图
     * @param entryPageId 页面标识
     * @param clickRow 选择的行
     * @param isCardEntry 为"true"时不删除后续分录行
     */
    public static void closeActivityPermissPage(IFormView view,String entryPageId,int clickRow,String isCardEntry){
        // A missing entry view makes this a no-op.
        IFormView entryView = view.getView(entryPageId);
        if(entryView == null) {
            return;
        }
        IDataModel model = entryView.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        List<Integer> beRemoved = new ArrayList<>(16);

        // Later pages are only asked through before-close; this method never closes them itself. A
        // cancel from any of them returns at once, leaving the rows and selection untouched.
        for (int i = 0;i < rows.size();i ++) {
            if(i > clickRow) {
                DynamicObject row = rows.get(i);
                String pageIdStr = row.getString(TABS_PAGE_ID);
                IFormView tabsModel = view.getView(pageIdStr);
                if(tabsModel != null) {
                    BeforeClosedEvent e = new BeforeClosedEvent(tabsModel);
                    //Access the FormPlugin
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy)tabsModel.getService(FormViewPluginProxy.class);
                    pluginProxy.fireBeforeClosed(e);
                    if(e.isCancel()) {
                        return;
                    }else {
                        beRemoved.add(i);
                    }
                }
            }
        }
        // Select flags are cleared on all rows so that only clickRow ends up selected.
        for (int i = 0;i < rows.size();i ++) {
            model.setValue(SELECT,"0",i);
        }
        int[] removedRows = beRemoved.stream().mapToInt(Integer::intValue).toArray();
        // When isCardEntry is "true", the later rows stay in the list with their flags cleared.
        // The last row may then be a later page rather than clickRow, and the panel switch below
        // applies to that page.
        if(!"true".equals(isCardEntry)){
            model.deleteEntryRows(ITEM_ENTRY_ENTITY,removedRows);
        }
        model.setValue(SELECT,"1",clickRow);
        entryView.updateView(ITEM_ENTRY_ENTITY);
        view.sendFormAction(entryView);
        // The rows are read again so that the last-row lookup sees the list after any deletion.
        DynamicObjectCollection rows1 = model.getEntryEntity(ITEM_ENTRY_ENTITY);
        if(!rows1.isEmpty()) {
            DynamicObject dynamicObject = rows1.get(rows1.size() - 1);
            IFormView lastView = view.getView(dynamicObject.getString(TABS_PAGE_ID));
            if(lastView != null) {
                lastView.setVisible(false, CHILDREN);
                lastView.setVisible(true, CURRENTAP);
                view.sendFormAction(lastView);
            }
        }
    }
}
