/*
 * Builds a printable PDF of indicator assessment tables for selected evaluation objects, stores it
 * as a temporary file and returns its URL. buildIndicatorPrintPdf gathers one list of text lines
 * per object: a header, each area's name, then that area's indicators by entryseq. Objects with no
 * indicators are dropped. The pages go to pdf, which writes the PDF bytes by hand: the fixed
 * catalog, pages and font objects first, then a page object and a content stream per page, then
 * the cross-reference table. hex and write keep every emitted byte ASCII.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 评估对象指标考核表的打印：每个评估对象一页（姓名、档案编号，考核表各区域及其指标），合成一个PDF上传
 */
public class ActEvalObjPrintPaintDomainService {

    private static final ActEvalObjPrintPaintDomainService INSTANCE = new ActEvalObjPrintPaintDomainService();

    /** 上传的临时文件保留时间（秒） */
    private static final int FILE_TIMEOUT = 7200;

    private ActEvalObjPrintPaintDomainService() {
    }

    public static ActEvalObjPrintPaintDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估对象的指标考核表打印为一个PDF，返回其地址；考核表都没有指标时没有可打印的，为null
     */
    public String buildIndicatorPrintPdf(Object[] evalObjIds) {
        List<List<String>> pages = new ArrayList<>();
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper("epa_genareaindicator");
        HRBaseServiceHelper areaHelper = new HRBaseServiceHelper("epa_areareg");
        // Objects come in query order. Ids that match nothing are simply absent, and each object
        // becomes at most one page.
        for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            List<String> lines = new ArrayList<>();
            lines.add(ResManager.loadKDString("指标考核表：{0} {1}", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business",
                    evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")));
            // The counter runs across all areas of one object and restarts for the next object, so
            // areas with 2 and 3 indicators number them 1 to 5.
            int indicatorCount = 0;
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                // An area whose registration no longer loads still gets a line, left blank, so its
                // indicators stay under a heading.
                DynamicObject areaReg = areaHelper.queryOne(DynamicObjectRefUtils.toId(area.get("areareg")));
                lines.add(areaReg == null ? "" : areaReg.getString("name"));
                DynamicObject[] indicators = indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", area.getLong("areains"))});
                // Query results are sorted by entryseq so the printed order follows the entry
                // sequence rather than the storage order.
                Arrays.sort(indicators, Comparator.comparingInt(indicator -> indicator.getInt("entryseq")));
                for (DynamicObject indicator : indicators) {
                    indicatorCount++;
                    lines.add(ResManager.loadKDString("{0}. {1}  权重：{2}%  分值：{3}", "ActEvalObjPrintPaintDomainService_1",
                            "opmc-epa-business", indicatorCount, indicator.getString("indctrname"), text(indicator, "weight"),
                            text(indicator, "indctrscore")));
                }
            }
            // An object whose areas hold no indicators yields no page, even though its header and
            // area lines were built.
            if (indicatorCount > 0) {
                pages.add(lines);
            }
        }
        // Null when no object has any indicator, so no empty PDF is uploaded.
        if (pages.isEmpty()) {
            return null;
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                ResManager.loadKDString("指标考核表.pdf", "ActEvalObjPrintPaintDomainService_2", "opmc-epa-business"),
                new ByteArrayInputStream(pdf(pages)), FILE_TIMEOUT);
    }

    private static String text(DynamicObject indicator, String field) {
        // A missing weight or score prints as a dash instead of the word null.
        return indicator.get(field) == null ? "-" : indicator.getString(field);
    }

    /**
     * PDF：每页一组文字行，用阅读器自带的宋体（STSong-Light，UniGB-UCS2-H 编码，文字为UCS-2 十六进制串）
     */
    private static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // Kids are predicted object numbers. Five fixed objects come first, then each page takes
        // two numbers (page object and content stream), so page i is object 6 + 2i: 6, 8, 10 and
        // so on.
        for (int i = 0; i < pages.size(); i++) {
            kids.append(6 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 5 0 R >>");
        objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
                + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        for (List<String> lines : pages) {
            // Starts text at x 50, y 800 on the 842-point-high page, in 12-point font with
            // 18-point leading; each T* after Tj moves down one line.
            StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 800 Td 18 TL\n");
            for (String line : lines) {
                content.append('<').append(hex(line)).append("> Tj T*\n");
            }
            content.append("ET");
            // When this page object is added the list holds 5 + 2i entries, so it becomes object 6
            // + 2i. The content stream added next becomes 7 + 2i, which is size + 2. Font resource
            // F1 points at object 3, the Type0 font.
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (objects.size() + 2) + " 0 R >>");
            // Length uses the character count. Every line is hex-encoded, so the content is pure
            // ASCII and its character count equals its byte count.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            // Each object's byte offset is recorded before the object is written, so the xref
            // entries point at the start of its 'n 0 obj' line.
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        // Entry 0 is the standard free-list head. Size counts it, hence objects.size() + 1.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (Integer offset : offsets) {
            // Each entry is a 10-digit offset, generation 00000, n, a space and a newline: the
            // fixed 20-byte form the PDF format requires.
            table.append(String.format("%010d 00000 n \n", offset));
        }
        write(out, table + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each UTF-16 char becomes four uppercase hex digits, matching the two-byte UCS-2
            // encoding named in the font; for example, A becomes 0041.
            hex.append(String.format("%04X", (int) c));
        }
        return hex.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Every string passed here is ASCII, since text lines arrive hex-encoded, so US_ASCII
        // drops no characters.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
