package kd.opmc.epa.business.domain.outservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.control.EntryAp;

/**
 * 扩展点：评估页面的分录渲染
 */
public interface IEvalPageRenderService {

    /**
     * 默认实现：不改动按区域配置生成的分录
     */
    static IEvalPageRenderService getInstance() {
        return (args, entryAp, areaReg, conf) -> Boolean.FALSE;
    }

    /**
     * 区域分录控件生成后调用；返回true表示扩展已自行处理了该分录
     *
     * @param args    自定义控件元数据事件
     * @param entryAp 生成的分录控件
     * @param areaReg 区域注册id
     * @param conf    区域配置
     */
    Boolean afterCreateEntryAp(LoadCustomControlMetasArgs args, EntryAp entryAp, Long areaReg, DynamicObject conf);
}
