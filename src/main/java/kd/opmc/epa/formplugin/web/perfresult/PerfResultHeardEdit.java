/*
 * Fills the header of a performance-result page after data binding. It picks a source record,
 * copies person, position, employee and affiliation values into labels and model fields, hides
 * labels (and their icons) whose text is empty, and looks up the person's direct superior to show
 * a name and portrait. When the bound result has no performance file, the source is the file whose
 * id the grandparent view holds in its page cache under "perfId", and that id is written back into
 * the result; otherwise the bound result is the source. setDefValue runs last so the model's
 * reference fields follow the chosen source.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

/**
 * @ClassName PerfResultHeardEdit
 * @Desc 绩效结果页面表头
 **/
public class PerfResultHeardEdit extends HRDataBaseEdit {

    /**
     * PICTUREFIELD is a model field that receives the person's headsculpture value; the other
     * constants are keys of header label controls and of the superior image control.
     */
    private static final String PICTUREFIELD = "headsculpture";
    private static final String LABELAPNAME = "labelapname";
    private static final String LABELAPNO = "labelapno";
    private static final String EMPLYEETYPE = "emplyeetype";
    private static final String LABELAPTEST = "labelaptest";
    private static final String LABELAPCOMPANY = "labelapcompany";
    private static final String LABELAPCENTER = "labelapcenter";
    private static final String LABELAPJOB = "labelapjob";
    private static final String LABELAPGROUP = "labelapgroup";
    private static final String LABELAPORG = "labelaporg";
    private static final String IMAGEAP = "imageap";
    private static final String SUPERIORNAME = "superiorname";

    /**
     * Shared instance used only on the fallback path, to load performance files by id.
     */
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    /**
     * Rebuilds the header from the bound entity each time the form's data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterCreateNewData(e);
        initDetailHead();
    }


    /**
     * 初始化页面头部
     */
    private void initDetailHead() {
        DynamicObject perfResultDateEntity = this.getView().getModel().getDataEntity();
        // perffilef7 is the result's performance-file reference; an empty value selects the
        // fallback path below.
        DynamicObject perfObject = perfResultDateEntity.getDynamicObject("perffilef7");
        // 头部数据来源：无绩效档案时取首页缓存的档案，否则取当前单据
        DynamicObject dataEntity;
        // The home view sits two levels up and must hold a numeric "perfId" in its page cache,
        // since Long.parseLong throws NumberFormatException otherwise.
        if (ObjectUtils.isEmpty(perfObject)) {
            IFormView homeView = this.getView().getParentView().getParentView();
            Long perfId = Long.parseLong(homeView.getPageCache().get("perfId"));
            List<Long> perfIds = new ArrayList<>(10);
            perfIds.add(perfId);
            DynamicObject[] perfList = ACTIVITY_DOMAIN_SERVICE.getPerffileListByIds(perfIds);
            // If no file is found for the cached id, the header is left as is and setDefValue is
            // skipped.
            if (ObjectUtils.isEmpty(perfList)) {
                return;
            }
            // The first returned file becomes the source for every later lookup, and its id is
            // written into perffilef7 so the result is linked to it.
            dataEntity = perfList[0];
            this.getModel().setValue("perffilef7", perfId);
            // The group label and pmdorg come from the file's org; pmdorg is the field
            // PerfResultList restricts to the user's permitted orgs.
            lableSetText(LABELAPGROUP, dataEntity.getDynamicObject("org").getString("name"));
            this.getModel().setValue("pmdorg", dataEntity.getDynamicObject("org").getPkValue());
        } else {
            // Here the result itself is the source, while the group label and pmdorg still come
            // from its linked file's org.
            dataEntity = perfResultDateEntity;
            lableSetText(LABELAPGROUP, perfObject.getDynamicObject("org").getString("name"));
            this.getModel().setValue("pmdorg", perfObject.getDynamicObject("org").getPkValue());
        }
        //person
        DynamicObject personObject = dataEntity.getDynamicObject("person");
        if (!ObjectUtils.isEmpty(personObject)) {
            // headsculpture is copied as-is into the model field; name goes to both a label and
            // the model, number only to a label.
            this.getView().getModel().setValue(PICTUREFIELD, personObject.get("headsculpture"));
            lableSetText(LABELAPNAME, personObject.getString("name"));
            lableSetText(LABELAPNO, personObject.getString("number"));
            this.getModel().setValue("name", personObject.getString("name"));
        }
        //empposrel
        DynamicObject empposrelObject = dataEntity.getDynamicObject("empposrel");
        if (!ObjectUtils.isEmpty(empposrelObject)) {
            // Each position attribute is written to its label and, when blank, hidden together
            // with its icon (except the position type, which has none); for example an empty
            // company.name hides both labelapcompany and companyicon.
            lableSetText(EMPLYEETYPE, empposrelObject.getString("postype.name"));
            checkHeadText(empposrelObject.getString("postype.name"), EMPLYEETYPE);
            lableSetText(LABELAPCENTER, empposrelObject.getString("adminorg.name"));
            checkHeadText(empposrelObject.getString("adminorg.name"), LABELAPCENTER, "adminorgicon");
            lableSetText(LABELAPCOMPANY, empposrelObject.getString("company.name"));
            checkHeadText(empposrelObject.getString("company.name"), LABELAPCOMPANY, "companyicon");
            lableSetText(LABELAPJOB, empposrelObject.getString("position.name"));
            checkHeadText(empposrelObject.getString("position.name"), LABELAPJOB, "jobicon");
        }
        //employee
        DynamicObject employeeObject = dataEntity.getDynamicObject("employee");
        if (!ObjectUtils.isEmpty(employeeObject)) {
            // Labor relation status is hidden the same way when empty.
            lableSetText(LABELAPTEST, employeeObject.getString("laborrelstatus.name"));
            checkHeadText(employeeObject.getString("laborrelstatus.name"), LABELAPTEST);
        }
        //affiliation
        DynamicObject affiliateadminorgObject = dataEntity.getDynamicObject("affiliateadminorg");
        if (!ObjectUtils.isEmpty(affiliateadminorgObject)) {
            // No emptiness check here; a null name is shown as an empty label by lableSetText.
            lableSetText(LABELAPORG, affiliateadminorgObject.getString("name"));
        }
        //superior直接上级
        if (!ObjectUtils.isEmpty(personObject)) {
            Long personId = personObject.getLong("id");
            List<Long> personIds = new ArrayList<>(Collections.singletonList(personId));
            // The service answers per person id with a list of row maps keyed by dotted field
            // names such as superior.name.
            Map<Long, List<Map<String, Object>>> resultMap = IHRPIWorkRoleService.getInstance().getDirectSuperior(personIds);
            // The superior block is hidden first and shown only once a superior entry exists, so a
            // person without one leaves it hidden.
            this.getView().setVisible(Boolean.FALSE, "superior");
            if (!ObjectUtils.isEmpty(resultMap)) {
                List<Map<String, Object>> list = resultMap.get(personId);
                if (!ObjectUtils.isEmpty(list)) {
                    // Only the first listed superior is shown.
                    Map<String, Object> superiorMap = list.get(0);
                    lableSetText(SUPERIORNAME, String.valueOf(superiorMap.get("superior.name")));
                    // The portrait is set only when a value exists, converted to a full image URL;
                    // otherwise the image control keeps its current content.
                    if (!ObjectUtils.isEmpty(superiorMap.get("superior.headsculpture"))) {
                        Image image = this.getControl(IMAGEAP);
                        image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(superiorMap.get("superior.headsculpture"))));
                    }
                    this.getView().setVisible(Boolean.TRUE, "superior");
                }
            }
        }
        // Reached on both paths, but not after the early return when no file is found.
        setDefValue(dataEntity);
    }


    /**
     * Copies reference ids from the source into the model by dotted "x.id" reads; with the bound
     * result as source each field is set to its own id, and with a file as source the result takes
     * the file's person, position, employee, affiliation and depemp.
     */
    private void setDefValue(DynamicObject dataEntity) {
        this.getModel().setValue("person", dataEntity.getLong("person.id"));
        this.getModel().setValue("empposrel", dataEntity.getLong("empposrel.id"));
        this.getModel().setValue("employee", dataEntity.getLong("employee.id"));
        this.getModel().setValue("affiliateadminorg", dataEntity.getLong("affiliateadminorg.id"));
        this.getModel().setValue("depemp", dataEntity.getLong("depemp.id"));
    }


    /**
     * Hides every given control key when value is null or empty; it never makes a control visible
     * again.
     */
    private void checkHeadText(String value, String... name) {
        if (HRStringUtils.isEmpty(value)) {
            this.getView().setVisible(Boolean.FALSE, name);
        }
    }

    /**
     * 设置label控件
     *
     * @param key
     * @param text
     */
    private void lableSetText(String key, String text) {
        IFormView view = this.getView();
        Label label = view.getControl(key);
        // A control key absent from the form is skipped without error.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        // Null becomes an empty string, so a missing value clears any previous text.
        label.setText(text == null ? "" : text);
    }


}
