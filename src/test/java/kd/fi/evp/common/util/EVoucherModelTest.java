/*
 * Checks the ticket-type lookup tables in EVoucherModel, the names read from the voucher type
 * records, and how XBRL paths and file names are built from an invoice's bookdate, seqno,
 * voucherid or type-specific number.
 */
package kd.fi.evp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.Test;

public class EVoucherModelTest {

    @Test
    public void ticketTypeTablesRoundTrip() {
        // For each of the 11 entries, TICKETTYPEMAP maps the value back to its key, so the two
        // maps are inverses here.
        assertEquals(11, EVoucherModel.EVTABLEMAP.size());
        for (Map.Entry<String, String> entry : EVoucherModel.EVTABLEMAP.entrySet()) {
            assertEquals(entry.getKey(), EVoucherModel.TICKETTYPEMAP.get(entry.getValue()));
            // Derives the expected verify-file stem from the entity name and compares it with
            // underscores removed. For example, evp_invordreceiver becomes invordreceiver, then
            // invord, which matches inv_ord without its underscore.
            assertEquals(entry.getValue().substring(4).replace("receiver", "").replace("_", ""),
                    EVoucherModel.EVP_TO_VERIFYFILENAME.get(entry.getValue()).replace("_", ""));
        }
        assertEquals("inv_ord", EVoucherModel.EVP_TO_VERIFYFILENAME.get(EVoucherModel.EVP_INVORDRECEIVER));
        // The voucher entity has no ticket type.
        assertNull(EVoucherModel.TICKETTYPEMAP.get(EVoucherModel.EVP_VOUCHER));
    }

    @Test
    public void nameMapReadsVoucherTypes() {
        Map<String, String> names = EVoucherModel.getNameMap();
        // Two records give two names, keyed by entity name.
        assertEquals(2, names.size());
        assertEquals("银行对账单", names.get("evp_bkrs"));
    }

    @Test
    public void xbrlPathAndFilename() {
        JSONObject json = new JSONObject();
        json.put("bookdate", "20240315");
        json.put("seqno", "7");
        // The path is type_bookdate_seqno. The file name for bkrs puts _receiver after the type
        // and adds .xml.
        assertEquals("bkrs_20240315_7", EVoucherModel.createXBRLPath("bkrs", json));
        assertEquals("bkrs_receiver_20240315_7.xml", EVoucherModel.createXBRLFilename("bkrs", json));
        json.put("voucherid", "99");
        // Once voucherid is set, the path appends it to seqno with no separator: "7" plus "99"
        // gives 799.
        assertEquals("bkrs_20240315_799", EVoucherModel.createXBRLPath("bkrs", json));
        // With a voucherid and the type efi, the file name becomes
        // efi_bookdate_seqno_voucherid.xml, with no _receiver part.
        assertEquals("efi_20240315_7_99.xml", EVoucherModel.createXBRLFilename("efi", json));
        // createXBRLpath, with a lower-case p, drops the .xml ending, and null gives "".
        assertEquals("efi_20240315_7_99", EVoucherModel.createXBRLpath("efi_20240315_7_99.xml"));
        assertEquals("", EVoucherModel.createXBRLpath(null));
    }

    @Test
    public void filenameReplacesSeqnoForThreeTypes() {
        JSONObject json = new JSONObject();
        json.put("bookdate", "D");
        json.put("seqno", "7");
        json.put("ElectronicInvoiceAirTransportReceiptNumber", "A1");
        json.put("ElectronicInvoiceRailwayETicketNumber", "R1");
        json.put("IdentifyingCode", "B1");
        // For the air, railway and bank-receipt types, the type's own number field takes the place
        // of seqno. The ordinary invoice still uses seqno, 7.
        assertEquals("atr_receiver_D_A1.xml", EVoucherModel.createXBRLFilename(EVoucherModel.ATR_RECEIVER, json));
        assertEquals("rai_receiver_D_R1.xml", EVoucherModel.createXBRLFilename(EVoucherModel.RAI_RECEIVER, json));
        assertEquals("bker_receiver_D_B1.xml", EVoucherModel.createXBRLFilename(EVoucherModel.BKER_RECEIVER, json));
        assertEquals("inv_ord_receiver_D_7.xml", EVoucherModel.createXBRLFilename(EVoucherModel.INV_ORD_RECEIVER, json));
    }
}
