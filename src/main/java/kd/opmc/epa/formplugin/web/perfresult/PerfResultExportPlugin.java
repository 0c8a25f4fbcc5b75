/*
 * Export plugin for performance results. afterQueryData collects the ids of the queried results,
 * then loads their overall and level result records and groups them by boid.number into two
 * instance maps. beforeCreateHeaderColumn keeps only flex-column entries that contain the current
 * language name. beforeWriteData takes the first template row as a pattern and expands it into one
 * row per detail record. It does this for the level results, then for the overall results. The
 * maps carry data from afterQueryData to beforeWriteData, so both must run on the same instance in
 * that order.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class PerfResultExportPlugin implements HRExportPlugin {

    private static final Log LOG = LogFactory.getLog(PerfResultExportPlugin.class);

    /**
     * Maps each result number to its epa_overallresult records. It is filled in afterQueryData and
     * consumed in processTplData.
     */
    private final Map<String, List<DynamicObject>> allResultMap = new HashMap<>(16);
    /**
     * Maps each result number to its epa_levelresult records, on the same lifecycle as
     * allResultMap.
     */
    private final Map<String, List<DynamicObject>> levelResultMap = new HashMap<>(16);

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        LOG.info("PerfResultExportPlugin.afterQueryData:{}", SerializationUtils.toJsonString(args));
        List<Map<String, Map<Object, DynamicObject>>> queryDataList = args.getQueryDataList();
        List<Long> resultIds = new ArrayList<>(10);
        // Ids are gathered from the epa_performanceresult part of every query data map, so the
        // detail loads below cover all exported results.
        for (Map<String, Map<Object, DynamicObject>> dataMap : queryDataList) {
            Map<Object, DynamicObject> perfResultData = dataMap.get("epa_performanceresult");
            resultIds.addAll(perfResultData.values().stream().map(resultDy -> resultDy.getLong("id")).collect(Collectors.toList()));
        }

        HRBaseServiceHelper overAllResultHelper = new HRBaseServiceHelper("epa_overallresult");
        DynamicObject[] allResultDys = overAllResultHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid",
                "in", resultIds)});
        // Each map is cleared before it is filled, so records from an earlier call on this
        // instance do not remain.
        allResultMap.clear();
        allResultMap.putAll(Arrays.stream(allResultDys).collect(Collectors.groupingBy(dy -> dy.getString("boid.number"))));

        HRBaseServiceHelper levelResultHelper = new HRBaseServiceHelper("epa_levelresult");
        DynamicObject[] levelResultDys = levelResultHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid",
                "in", resultIds)});
        levelResultMap.clear();
        levelResultMap.putAll(Arrays.stream(levelResultDys).collect(Collectors.groupingBy(dy -> dy.getString("boid.number"))));
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        Lang lang = RequestContext.get().getLang();
        List<ExportHeaderWriterFormat> headerWriterFormats = args.getHeaderWriterFormats();
        for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
            Map<String, List<String>> flexColumn = headerWriterFormat.getFlexColumn();
            Map<String, List<String>> newFlexColumn = new HashMap<>(16);
            flexColumn.forEach((key, value) -> {
                // For each flex column, only the items whose text contains the language name are
                // kept. For example, with language zh_CN, the item "name_zh_CN" stays and
                // "name_en_US" is dropped.
                List<String> newValues = value.stream().filter(item -> item.contains(lang.name()))
                        .collect(Collectors.toList());
                // A key with no matching items is not added to the new map. putAll therefore
                // leaves that key's original list in place.
                if (!CollectionUtils.isEmpty(newValues)) {
                    newFlexColumn.put(key, newValues);
                }
            });
            if (!ObjectUtils.isEmpty(newFlexColumn)) {
                flexColumn.putAll(newFlexColumn);
            }
        }
        args.getFieldCaptions();
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        // 按首行数据的boid.number展开等级结果、综合结果明细数据
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        Map<String, Integer> entityIdStartIndex = args.getEntityIdStartIndex();
        // The start indexes are checked only for presence, to decide which detail kinds are
        // expanded.
        Integer levelResult = entityIdStartIndex.get("epa_levelresult");
        Integer overAllResult = entityIdStartIndex.get("epa_overallresult");
        if (null != levelResult) {
            // processTplData consumes the first row. The row is therefore saved here and put back
            // at index 0, so the overall pass expands the same pattern. For example, [P] with two
            // level records and three overall records becomes [P, L1, L2], and then [L1, L2, O1,
            // O2, O3].
            Map<Integer, Map<String, Object>> patternRow = tplDataRows.get(0);
            processTplData(args, tplDataRows, levelResultMap);
            if (null != overAllResult) {
                tplDataRows.add(0, patternRow);
            }
        }
        if (null != overAllResult) {
            processTplData(args, tplDataRows, allResultMap);
        }
    }

    private void processTplData(BeforeWriteDataEventArgs args,  List<Map<Integer, Map<String, Object>>> tplDataRows, Map<String, List<DynamicObject>> resultMap) {
        // The first template row is removed and used as the pattern. Expanded rows are appended to
        // the end of the list.
        Map<Integer, Map<String, Object>> integerMap = tplDataRows.remove(0);
        // Finds the cell whose key is boid.number. If there is no such cell, an empty map leads to
        // a null number and an early return.
        Map<String, Object> perfNumberFieldMap = integerMap.values().stream().filter(dataInfo -> HRStringUtils.equals((String)dataInfo.get("key"), "boid.number"))
                .findFirst().orElseGet(() -> new HashMap<>());
        String perfNumber = (String) perfNumberFieldMap.get("val");
        if (HRStringUtils.isEmpty(perfNumber)) {
            return;
        }
        // The entry is removed, so a result's details are expanded once. A later pattern with the
        // same number finds nothing.
        List<DynamicObject> allResultDys = resultMap.remove(perfNumber);
        if (ObjectUtils.isEmpty(allResultDys)) {
            return;
        }
        for (DynamicObject allResultDy : allResultDys) {
            Map<Integer, Map<String, Object>> newIntegerMap = new HashMap<>(16);
            for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : integerMap.entrySet()) {
                // Each cell's map is copied, so expanded rows do not share mutable cell maps with
                // the pattern or with each other.
                Map<String, Object> newValue = new HashMap<>(16);
                Map<String, Object> value = integerMapEntry.getValue();
                for (Map.Entry<String, Object> entry : value.entrySet()) {
                    newValue.put(entry.getKey(), entry.getValue());
                }
                String key = (String) newValue.get("key");
                Object val = allResultDy.get(key);
                // Reference values are exported by their name property. All other values are
                // exported as their string form.
                if (val instanceof DynamicObject) {
                    newValue.put("val", ((DynamicObject)val).getString("name"));
                } else {
                    newValue.put("val", allResultDy.getString(key));
                }
                newIntegerMap.put(integerMapEntry.getKey(), newValue);
            }
            tplDataRows.add(newIntegerMap);
        }
        args.setTplDataRows(tplDataRows);
    }
}
