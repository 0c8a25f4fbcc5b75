/*
 * Lays out the scopes of one scheme as a list of embedded cards, with a row of clickable tab
 * headers. After binding, each scope of the scheme named by the "schemeId" parameter gets its own
 * flex panel, and an epa_objectscope_card form is shown into that panel. The add-scope button
 * opens epa_objectscope modally. Every child form closes back under the callback id
 * "epa_objectscope", and the value it returns decides whether the cards are reloaded, a deletion
 * is reported or a new card is appended.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

/**
 * @desc: 评估对象范围-动态表单
 */
public class ObjectScopeDynamicPlugin extends AbstractFormPlugin implements ObjectScopeConstants {

    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE =
            ObjectScopeApplicationService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE =
            AssessSchemeApplicationService.getInstance();

    /**
     * Keys of the three clickable tab headers; each maps to a page of "datatabap" by swapping its
     * trailing "ap" for "tab".
     */
    private static final String[] TAB_AP_ARRAY = {"objscopeap", "joinap", "notjoinap"};

    @Override
    public void initialize() {
        super.initialize();
        // Click listeners are registered at initialize so that click receives events from these
        // headers.
        this.addClickListeners(TAB_AP_ARRAY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData(true);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        // Clicks from any other control are ignored.
        boolean isTabSelect = Arrays.stream(TAB_AP_ARRAY).anyMatch(tabAp -> tabAp.equals(source.getKey()));
        if (!isTabSelect) {
            return;
        }
        // 动态设置页签样式
        for (String tabAp : TAB_AP_ARRAY) {
            boolean isSelected = HRStringUtils.equals(tabAp, source.getKey());
            Map <String, Object> tabApMap = new HashMap<>(16);
            // bc 为页签背景色，fc 为字体颜色，选中页签使用主题色
            tabApMap.put("bc", isSelected ? "themeColor|10" : "");
            tabApMap.put("fc", isSelected ? "themeColor" : "");
            this.getView().updateControlMetadata(tabAp, tabApMap);
        }
        Tab dataTab = this.getControl("datatabap");
        // The page key is the header key minus its last two characters plus "tab": "joinap"
        // becomes "jointab" and "objscopeap" becomes "objscopetab".
        dataTab.activeTab(source.getKey().substring(0, source.getKey().length() - 2) + "tab");
    }

    /**
     * With ref true new panels are added for the cards; with false, used after "setdefault", the
     * card forms are only shown again into panels with matching keys. An empty scope list adds
     * nothing.
     */
    private void initData(boolean ref) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject[] dys = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        if (ObjectUtils.isEmpty(dys)) {
            return;
        }
        List<Long> ids = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        addScopeCardPanel(ids, ref);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation of this form passes through the scheme status check, which may cancel
        // it.
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("addscope".equals(args.getOperateKey())) {
            // A new scope has no primary key and no target container, so the form opens modally
            // with null for both.
            addShowForm("epa_objectscope", null, OperationStatus.ADDNEW, ShowType.Modal, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the callback id shared by all child forms is handled, and a null return value does
        // nothing.
        if (returnData != null && "epa_objectscope".equals(actionId)) {
            String data = String.valueOf(returnData);
            switch (data) {
                case "setdefault":
                    // A card changed the default group, so the cards are shown again without
                    // adding panels.
                    initData(false);
                    break;
                case "deletescope":
                    // A card finished deleting its scope; only a notice is shown here.
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "删除成功", "ObjectScopeDynamicPlugin_0", "opmc-epa-formplugin", new Object[0]));
                    break;
                default:
                    // Any other value is taken as the id of the scope just added, which gets one
                    // more card.
                    Long id = (Long) returnData;
                    List<Long> list = Collections.singletonList(id);
                    addScopeCardPanel(list, true);
                    break;
            }
        }
    }

    private void addScopeCardPanel(List<Long> ids, boolean ref) {
        Container contentap = this.getControl("objscopepanel");
        List<Map<String, Object>> controls = new ArrayList<>(10);
        for (Long l : ids) {
            long id = l;
            // Each panel key is "cardap" followed by the scope id, for example "cardap1001" for id
            // 1001, and the card form is shown into that panel through the same key as its target.
            FlexPanelAp cardAp = new HRFlexPanelAp.Builder("cardap" + id).setShrink(1).build();
            Map<String, Object> control = cardAp.createControl();
            controls.add(control);
            addShowForm("epa_objectscope_card", id, OperationStatus.VIEW, ShowType.InContainer, cardAp.getKey());
        }
        // All panels are added to "objscopepanel" in one call, after every card form has been
        // requested.
        if (ref) {
            contentap.addControls(controls);
        }
    }

    /**
     * All child forms share the callback id "epa_objectscope", so closedCallBack tells them apart
     * by the value they return; pkId and targetKey are null for the modal add form.
     */
    private void addShowForm(String FormId, Long pkId, OperationStatus status, ShowType showType, String targetKey) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(FormId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_objectscope"));
        this.getView().showForm(showParameter);
    }
}
