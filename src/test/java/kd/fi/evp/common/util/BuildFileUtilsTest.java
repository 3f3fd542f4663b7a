/*
 * Tests the BuildFileUtils jobs that turn queried bill records into voucher and invoice JSON,
 * write that JSON as XBRL, and copy an XBRL attachment out of an OFD or PDF file. The extraction
 * tests first build their input files in a JUnit TemporaryFolder. ofd() writes a zip that holds
 * the XBRL bytes under a chosen entry name. pdf() writes a one-page PDF that may embed those
 * bytes. Every id, name and amount expected here comes from the records the queries return.
 */
package kd.fi.evp.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.evp.entity.OriginBillVo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildFileUtilsTest {

    /**
     * The fixtures embed these exact bytes and the extraction tests compare the output with them
     * byte for byte, so extraction must copy the attachment unchanged. The Chinese text also
     * checks that UTF-8 survives.
     */
    private static final byte[] XBRL = "<xbrl>凭证</xbrl>".getBytes(StandardCharsets.UTF_8);

    /**
     * Each test gets a fresh directory that is deleted afterwards. newFile throws if the name
     * already exists, so a test can call ofd(), and each pdf() variant, only once.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Asks for two bill ids in one call, so the tests also show that one batch answers several
     * bills. The map is keyed by bill id.
     */
    private static Map<Object, JSONObject> vouchers() {
        return BuildFileUtils.getVoucherJson(new HashSet<Object>(Arrays.asList(500L, 601L)));
    }

    @Test
    public void voucherJsonWithEntryTuple() {
        JSONObject json = vouchers().get(500L);
        // Comparing the key list checks both the set of keys and their order, so the returned
        // JSONObject has to keep insertion order.
        assertEquals(Arrays.asList("UnifiedSocialCreditCodeOfAccountingEntity", "NameOfAccountingEntity", "id", "org",
                "NumberOfAccountingDocuments", "PostingDate", "AccountingPeriod", "SummaryOfAccountingDocuments",
                "InformationOfDebitAndCreditEntryTuple"), Arrays.asList(json.keySet().toArray()));
        assertEquals("上海某公司", json.get("NameOfAccountingEntity"));
        // org holds the org id as a Long (7L), while the entity's name is under
        // NameOfAccountingEntity.
        assertEquals(7L, json.get("org"));
        assertEquals("2024-03-15", json.get("PostingDate"));
        // Bill 500 gives the period "2024-03", but bill 601 gives "2024" (checked below). So the
        // period is not rebuilt from PostingDate.
        assertEquals("2024-03", json.get("AccountingPeriod"));
        List<?> tuple = (List<?>) json.get("InformationOfDebitAndCreditEntryTuple");
        assertEquals(2, tuple.size());
        Map<?, ?> debit = (Map<?, ?>) tuple.get(0);
        assertEquals("借", debit.get("DebitOrCredit"));
        assertEquals("应付账款", debit.get("NameOfGeneralLedgerSubject"));
        // BigDecimal.equals also compares scale, so the amount must keep two decimals. A value of
        // 100.5 would fail this check.
        assertEquals(new BigDecimal("100.50"), debit.get("RecordedAmount"));
        // The entry tuple keeps its order, with the debit line ("借") before the credit line ("贷").
        assertEquals("贷", ((Map<?, ?>) tuple.get(1)).get("DebitOrCredit"));
    }

    @Test
    public void voucherJsonWithoutEntriesKeepsShortPeriod() {
        JSONObject json = vouchers().get(601L);
        assertEquals("2024", json.get("AccountingPeriod"));
        // JSONObject.get returns null both for a missing key and for a null value, so this passes
        // either way when the bill has no entries.
        assertNull(json.get("InformationOfDebitAndCreditEntryTuple"));
    }

    @Test
    public void json2XbrlGivesUtf8Xml() {
        // Feeds the voucher JSON back in as text. cfg1 must show up as the configId attribute of
        // the root element.
        String xml = new String(BuildFileUtils.json2Xbrl(JSON.toJSONString(vouchers().get(500L)), "cfg1"),
                StandardCharsets.UTF_8);
        assertTrue(xml.contains("configId=\"cfg1\""));
        assertTrue(xml.contains("<NameOfAccountingEntity>上海某公司</NameOfAccountingEntity>"));
        // Each tuple item becomes its own element, with the item's fields nested inside it.
        assertTrue(xml.contains("<InformationOfDebitAndCreditEntryTuple><DebitOrCredit>借</DebitOrCredit>"));
        // The credit entry must come after the debit entry, so the XML keeps the order of the JSON
        // list.
        assertTrue(xml.indexOf("<DebitOrCredit>贷</DebitOrCredit>") > xml.indexOf("<DebitOrCredit>借</DebitOrCredit>"));
    }

    /**
     * Truncated JSON must come back as KDBizException and not as a raw parser exception.
     */
    @Test(expected = KDBizException.class)
    public void json2XbrlWrapsMalformedJson() {
        BuildFileUtils.json2Xbrl("{\"a\":", "cfg1");
    }

    @Test
    public void extractXbrlFromOfdAndPdf() throws IOException {
        File out = new File(folder.getRoot(), "out.xml");
        // The attachment sits in a nested Doc_0/Attachs/ folder, not at the root Attachs/.
        BuildFileUtils.extractXBRL(ofd("Doc_0/Attachs/voucher.xml").getPath(), out.getPath());
        assertArrayEquals(XBRL, Files.readAllBytes(out.toPath()));
        // The file is deleted so that the PDF check cannot pass on the output left by the OFD
        // extraction.
        out.delete();
        BuildFileUtils.extractXBRL(pdf(true).getPath(), out.getPath());
        assertArrayEquals(XBRL, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void extractXbrlIgnoresOtherEndings() throws IOException {
        File out = new File(folder.getRoot(), "out.xml");
        File ofd = ofd("Doc_0/Attachs/voucher.xml");
        File upper = new File(folder.getRoot(), "voucher.OFD");
        ofd.renameTo(upper);
        BuildFileUtils.extractXBRL(upper.getPath(), out.getPath());
        BuildFileUtils.extractXBRL(folder.getRoot() + "/missing.xml", out.getPath());
        assertFalse(out.exists());
    }

    @Test
    public void extractXbrlWithoutAttachmentThrows() throws IOException {
        String out = folder.getRoot() + "/out.xml";
        // One OFD keeps the XBRL under Doc_0/Res/ instead of Attachs, and one PDF embeds nothing.
        // Both must fail with KDBizException whose message starts with the given prefix.
        for (File file : new File[]{ofd("Doc_0/Res/voucher.xml"), pdf(false)}) {
            try {
                BuildFileUtils.extractXBRL(file.getPath(), out);
                // Failing with the file name shows which of the two inputs did not throw.
                fail(file.getName());
            } catch (KDBizException e) {
                assertTrue(e.getMessage().startsWith("解析xbrl文件失败"));
            }
        }
    }

    /**
     * Writes a zip holding OFD.xml at the root plus one entry, named by the caller, that carries
     * XBRL. The file is always called voucher.ofd, so only one call per test works.
     */
    private File ofd(String entryName) throws IOException {
        File file = folder.newFile("voucher.ofd");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("OFD.xml"));
            zip.write("<ofd:OFD/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(XBRL);
        }
        return file;
    }

    private File pdf(boolean withXbrl) throws IOException {
        // The two variants use different file names, so both can live in the same folder.
        File file = folder.newFile(withXbrl ? "voucher.pdf" : "plain.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            if (withXbrl) {
                // Embeds XBRL through the document catalog: a file spec named voucher.xml holds
                // the stream, and a name tree entry under that same name points to the spec.
                PDComplexFileSpecification spec = new PDComplexFileSpecification();
                spec.setFile("voucher.xml");
                spec.setEmbeddedFile(new PDEmbeddedFile(document, new ByteArrayInputStream(XBRL)));
                PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
                files.setNames(Collections.singletonMap("voucher.xml", spec));
                PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
                names.setEmbeddedFiles(files);
                document.getDocumentCatalog().setNames(names);
            }
            document.save(file);
        }
        return file;
    }

    @Test
    public void invoiceJsonKeepsPresetFieldsByType() {
        Map<Object, JSONObject> map = BuildFileUtils.getInvoiceJson("evp_invordreceiver", Collections.<Object>singleton(500L));
        // Bill 500 gives two invoices. The map is keyed by invoice id (1 and 2), not by the bill
        // id that was passed in.
        assertEquals(2, map.size());
        JSONObject first = map.get(1L);
        // The configured fields come first, under their output names. seqno, bookdate and
        // voucherid follow them.
        assertEquals(Arrays.asList("InvoiceNumber", "Currency", "RedFlag", "DateOfIssue", "seqno", "bookdate", "voucherid"),
                Arrays.asList(first.keySet().toArray()));
        assertEquals("N1", first.get("InvoiceNumber"));
        assertEquals("人民币", first.get("Currency"));
        // RedFlag is a Boolean: invoice 1 gives true and invoice 2 gives false.
        assertEquals(true, first.get("RedFlag"));
        // The issue date is written as yyyy-MM-dd, and a missing date gives "" instead of null
        // (invoice 2, below).
        assertEquals("2024-03-05", first.get("DateOfIssue"));
        // bookdate is compact yyyyMMdd text, not the dashed form used for DateOfIssue.
        assertEquals("20240315", first.get("bookdate"));
        // The voucher id comes back as the string "10", not as a number.
        assertEquals("10", first.get("voucherid"));
        assertEquals(false, map.get(2L).get("RedFlag"));
        assertEquals("", map.get(2L).get("DateOfIssue"));
    }

    @Test
    public void invoiceJsonByPkId() {
        // Here the ids passed in are invoice ids themselves, so invoice 3 is both the query key
        // and the map key.
        Map<Object, JSONObject> map = BuildFileUtils.getInvoiceJsonByPkId("evp_invordreceiver", Collections.<Object>singleton(3L));
        assertEquals(Collections.singleton(3L), map.keySet());
        assertEquals("美元", map.get(3L).get("Currency"));
    }

    @Test
    public void bankStatementJsonWithReconcileDetails() {
        // Bill 800 gives bank statement record 40, and the map is keyed by that record id.
        JSONObject json = BuildFileUtils.getInvoiceJson("evp_bkrs", Collections.<Object>singleton(800L)).get(40L);
        // The month is two-digit text, "03".
        assertEquals("03", json.get("MonthOfBankReconciliationStatement"));
        assertEquals("6222", json.get("BankAccount"));
        assertEquals("20240331", json.get("bookdate"));
        List<?> details = (List<?>) json.get("InformationOfReconcileDetailsTuple");
        assertEquals(2, details.size());
        JSONObject detail = (JSONObject) details.get(0);
        assertEquals("2024-03-02", detail.get("DateOfBookkeeping"));
        assertEquals("S1", detail.get("BusinessSerialNumber"));
        // Detail amounts are strings that keep their scale ("100.50"), unlike the BigDecimal in
        // the voucher JSON.
        assertEquals("100.50", detail.get("TransactionAmount"));
        // A detail with no bookkeeping date gives "", the same as DateOfIssue.
        assertEquals("", ((JSONObject) details.get(1)).get("DateOfBookkeeping"));
    }

    @Test
    public void xbrlUrlsOfPooledUndeletedRecords() {
        // Of bills 500 and 501 only one record comes back (id 1), so not every bill id yields an
        // entry. billid points back to 500.
        Map<Object, OriginBillVo> map = BuildFileUtils.getXbrlurls("evp_invordreceiver",
                new HashSet<Object>(Arrays.asList(500L, 501L)));
        assertEquals(Collections.singleton(1L), map.keySet());
        OriginBillVo vo = map.get(1L);
        assertEquals(500L, vo.getBillid());
        assertEquals("x1", vo.getXbrlurl());
        assertEquals("f1", vo.getFileurl());
        assertEquals("s1", vo.getSourceXbrl());
        OriginBillVo bkrs = BuildFileUtils.getXbrlurls("evp_bkrs", Collections.<Object>singleton(800L)).get(40L);
        assertEquals("xb", bkrs.getXbrlurl());
        // Bank statements carry no source XBRL, so that field stays null.
        assertNull(bkrs.getSourceXbrl());
    }

    @Test
    public void notPoolDynsGivesUnpooledUndeletedRecords() {
        List<DynamicObject> dyns = BuildFileUtils.notPoolDyns("evp_invordreceiver");
        assertEquals(1, dyns.size());
        // Casting the Long result to long picks assertEquals(long, long). Mixing 2L with a Long
        // would make the call ambiguous between the long and Object versions.
        assertEquals(2L, (long) dyns.get(0).getLong("id"));
    }
}
