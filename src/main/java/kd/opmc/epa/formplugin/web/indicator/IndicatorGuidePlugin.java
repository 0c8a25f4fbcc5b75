/*
 * Edits one rich-text guide per enabled language and hands the edited text back to the calling
 * form as JSON that maps a language id to its text. Before binding, the JSON from the "indguide"
 * show parameter is parsed, one tab page is built for each enabled language, and the current
 * language's text is shown. Each tab switch saves the editor text under the previous tab key and
 * loads the new tab's text. The "confirm" operation stores the current tab's text, returns the map
 * and closes the form. The page cache keys "LocaleContent" (the JSON map) and "old_tab" (the last
 * active tab) carry state between these events.
 */
package kd.opmc.epa.formplugin.web.indicator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 指标指导心得
 */
public class IndicatorGuidePlugin extends HRDataBaseEdit implements TabSelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Subscribes to the "tabap" container so that tabSelected runs on language switches. Forms
        // without that container get no listener.
        Tab tab = this.getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.setLocale();
        // Clears the changed flag, so text loaded while binding does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    @SuppressWarnings("unchecked")
    private void setLocale() {
        String indGuide = (String)this.getView().getFormShowParameter().getCustomParam("indguide");
        // Caches the raw JSON, which may be null, so tabSelected and afterDoOperation can read and
        // update the same map.
        this.getPageCache().put("LocaleContent", indGuide);
        Map<String, Object> localeContent = HRStringUtils.isNotEmpty(indGuide) ? (Map)SerializationUtils.fromJsonString(indGuide, Map.class) : Maps.newHashMapWithExpectedSize(4);
        RichTextEditor richTextEditor = this.getView().getControl("indguidetext");
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Tab tab = this.getView().getControl("tabap");
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(enabledLangList.size());
        Iterator langIterator = enabledLangList.iterator();

        while(langIterator.hasNext()) {
            EnabledLang enabledLang = (EnabledLang)langIterator.next();
            TabPageAp tabPageAp = new TabPageAp();
            String langId = enabledLang.getId();
            tabPageAp.setKey(langId);
            tabPageAp.setName(new LocaleString(enabledLang.getName()));
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            // Each page map also carries its TabPageAp under the language id key.
            tabPageMap.put(langId, tabPageAp);
            items.add(tabPageMap);
            // The enabled language whose number equals the current Lang name becomes the active
            // tab. Recording it as "old_tab" lets the first switch know where to save the edited
            // text.
            if (((Lang)Lang.get()).name().equals(enabledLang.getNumber())) {
                // With no tab container, the matching text is shown and the method returns at
                // once. Later languages are not iterated and no tab pages are added.
                if (tab == null) {
                    richTextEditor.setText((String)localeContent.get(langId));
                    return;
                }

                tab.activeTab(langId);
                this.getPageCache().put("old_tab", langId);
                richTextEditor.setText((String)localeContent.get(langId));
            }
        }

        tab.addControls(items);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            RichTextEditor edit = this.getView().getControl("indguidetext");
            String pageCache = this.getPageCache().get("LocaleContent");
            Map<String, Object> localeContent;
            // With a cached map, the current tab's text overwrites that language's entry. For
            // example, {"1":"a"} with tab "2" holding "b" returns {"1":"a","2":"b"}.
            if (HRStringUtils.isNotEmpty(pageCache)) {
                localeContent = (Map)SerializationUtils.fromJsonString(pageCache, Map.class);
                Tab tab = this.getView().getControl("tabap");
                String locale = tab.getCurrentTab();
                localeContent.put(locale, edit.getText());
                this.getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
                this.getView().returnDataToParent(SerializationUtils.toJsonString(localeContent));
            } else if (HRStringUtils.isNotEmpty(edit.getText())) {
                localeContent = Maps.newHashMapWithExpectedSize(4);
                Tab tab = this.getView().getControl("tabap");
                String locale = tab.getCurrentTab();
                localeContent.put(locale, edit.getText());
                this.getView().returnDataToParent(SerializationUtils.toJsonString(localeContent));
            }

            // The form closes on confirm whichever branch ran.
            this.getView().close();
        }

    }

    @SuppressWarnings("unchecked")
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String oldKey = this.getPageCache().get("old_tab");
        // Until a previous tab is recorded, nothing is saved and only the new key is stored below.
        if (!HRStringUtils.isEmpty(oldKey)) {
            String tabKey = tabSelectEvent.getTabKey();
            Object contentCache = this.getPageCache().get("LocaleContent");
            Map<String, Object> localeContent = Objects.nonNull(contentCache) ? (Map)SerializationUtils.fromJsonString((String)contentCache, Map.class) : Maps.newHashMapWithExpectedSize(4);
            RichTextEditor richTextEditor = this.getView().getControl("indguidetext");
            String oldContentText = richTextEditor.getText();
            // Saves the text of the tab being left before the shared editor is reused for the new
            // language.
            localeContent.put(oldKey, oldContentText);
            this.getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
            Object text = localeContent.get(tabKey);
            // Missing or empty entries clear the editor, so the previous language's text is not
            // left showing.
            if (!HRObjectUtils.isEmpty(text)) {
                richTextEditor.setText((String)text);
            } else {
                richTextEditor.setText((String)null);
            }
        }

        // Every switch records the selected tab as the one to save under on the next switch.
        this.getPageCache().put("old_tab", tabSelectEvent.getTabKey());
    }
}
