/*
 * Stand-in for the outside XBRL library api.VoucherFileUtil, for running here: it writes an XBRL
 * instance document from voucher JSON, and pulls the XBRL attachment out of an .ofd package or a
 * PDF (the latter through Apache PDFBox).
 */
package api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * @desc XBRL 文件工具（桩）
 */
public class VoucherFileUtil {

    /**
     * 将json转为xbrl实例文档：每个键一个元素，对象列表每项一个元素，按json的键序
     */
    public static String json2Xbrl(String json, String configId) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<xbrl xmlns=\"http://www.xbrl.org/2003/instance\" configId=\"")
                .append(escape(String.valueOf(configId))).append("\">");
        appendObject(xml, root);
        return xml.append("</xbrl>").toString();
    }

    private static void appendObject(StringBuilder xml, JSONObject object) {
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            appendValue(xml, entry.getKey(), entry.getValue());
        }
    }

    private static void appendValue(StringBuilder xml, String name, Object value) {
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                appendValue(xml, name, item);
            }
        } else if (value == null) {
            xml.append('<').append(name).append("/>");
        } else {
            xml.append('<').append(name).append('>');
            if (value instanceof JSONObject) {
                appendObject(xml, (JSONObject) value);
            } else {
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * 从ofd（zip包，附件在 Attachs/ 下）取出xbrl附件写入 xbrlPath
     */
    public static void extractXBRLFromOFD(String ofdFilePath, String xbrlPath) throws IOException {
        try (ZipFile zip = new ZipFile(ofdFilePath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if ((name.startsWith("Attachs/") || name.contains("/Attachs/")) && isXbrl(name)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, Paths.get(xbrlPath), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return;
                }
            }
        }
        throw new IOException("no XBRL attachment in " + ofdFilePath);
    }

    /**
     * 从pdf的内嵌文件取出xbrl写入 xbrlPath
     */
    public static void extractXBRLFromPDF(String pdfFilePath, String xbrlPath) throws IOException {
        try (PDDocument document = Loader.loadPDF(new File(pdfFilePath))) {
            PDNameTreeNode<PDComplexFileSpecification> files =
                    new PDDocumentNameDictionary(document.getDocumentCatalog()).getEmbeddedFiles();
            byte[] bytes = files == null ? null : findXbrl(files);
            if (bytes == null) {
                throw new IOException("no embedded XBRL file in " + pdfFilePath);
            }
            Files.write(Paths.get(xbrlPath), bytes);
        }
    }

    private static byte[] findXbrl(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            for (PDComplexFileSpecification spec : names.values()) {
                String name = spec.getFileUnicode() != null ? spec.getFileUnicode() : spec.getFilename();
                PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode()
                        : spec.getEmbeddedFile();
                if (name != null && isXbrl(name) && file != null) {
                    return file.toByteArray();
                }
            }
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                byte[] bytes = findXbrl(kid);
                if (bytes != null) {
                    return bytes;
                }
            }
        }
        return null;
    }

    private static boolean isXbrl(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".xml") || lower.endsWith(".xbrl");
    }
}
