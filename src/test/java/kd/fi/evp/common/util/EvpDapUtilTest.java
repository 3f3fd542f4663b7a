/*
 * Checks how EvpDapUtil links vouchers to bills. It covers the bills found one step up and one
 * step down from a voucher's bill, voucher-to-voucher pairs, and bill maps keyed by entity name.
 * Most results have the shape entity → bill id → set of voucher ids.
 */
package kd.fi.evp.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class EvpDapUtilTest {

    /**
     * A mutable one-element HashSet per bill, so map equality compares contents whatever set type
     * the code returns.
     */
    private static Map<Long, Set<Object>> bills(long billId, Object voucherId) {
        Map<Long, Set<Object>> map = new HashMap<>();
        map.put(billId, new HashSet<>(Collections.singleton(voucherId)));
        return map;
    }

    /**
     * The bill 500 of a voucher, its source 300 and its target 700.
     */
    private static Map<String, Map<Long, Set<Object>>> oneStepEachWay(Object voucherId) {
        // The source 300 and the target 700 are both credited to the same voucher as bill 500. No
        // bill two steps away is expected.
        Map<String, Map<Long, Set<Object>>> expected = new HashMap<>();
        expected.put("ap_finapbill", bills(500, voucherId));
        expected.put("pm_purorderbill", bills(300, voucherId));
        expected.put("ap_paybill", bills(700, voucherId));
        return expected;
    }

    @Test
    public void linkUpBillsWalksOneStepEachWayAndAddsBankJournals() {
        Map<String, Map<Long, Set<Object>>> expected = oneStepEachWay(10L);
        // getLinkUpBills also adds bank journal 900, which the ext variant below does not.
        expected.put("cas_bankjournal", bills(900, 10L));
        assertEquals(expected, EvpDapUtil.getLinkUpBills(Collections.singletonList(10L)));
    }

    @Test
    public void extLinkUpBillsWalksOneStepEachWay() {
        assertEquals(oneStepEachWay(1001L), EvpDapUtil.getExtLinkUpBills(Collections.<Object>singletonList(1001L)));
    }

    @Test
    public void xhVchIdMapPairsOnlyVouchersOnTheSameBill() {
        Map<Long, Object> map = EvpDapUtil.getXhVchIdMap(new HashSet<Object>(Arrays.asList(1001L, 1002L)));
        // Of 1001 and 1002, only 1001 gets a pair. The map is keyed by the other voucher id, 10.
        assertEquals(Collections.singletonMap(10L, 1001L), map);
    }

    @Test
    public void rationBillSkipsDeletedAndKeepsLargerId() {
        Map<String, Map<String, String>> map = EvpDapUtil.getRationBill(new HashSet<>(Arrays.asList("10", "11")));
        // Voucher ids go in as strings. For bill 500 of evp_invordreceiver, only "11" remains.
        assertEquals(Collections.singletonMap("evp_invordreceiver", Collections.singletonMap("500", "11")), map);
    }

    @Test
    public void aiMainBills() {
        Map<String, Map<Long, Long>> ai = EvpDapUtil.getAiMainBills(new HashSet<>(Arrays.asList(10L, 20L)));
        // Each entity maps bill id to voucher id: 500 to 10 under ap_finapbill and 600 to 20 under
        // ar_finarbill.
        assertEquals(Collections.singletonMap(500L, 10L), ai.get("ap_finapbill"));
        assertEquals(Collections.singletonMap(600L, 20L), ai.get("ar_finarbill"));
        assertEquals(2, ai.size());
    }

    @Test
    public void evpMainBills() {
        Map<String, Map<Long, String>> evp = EvpDapUtil.getEvpMainBills(Collections.singleton("1001"));
        // The string voucher id "1001" maps back to bill 500 under ap_finapbill.
        assertEquals(Collections.singletonMap("ap_finapbill", Collections.singletonMap(500L, "1001")), evp);
    }
}
