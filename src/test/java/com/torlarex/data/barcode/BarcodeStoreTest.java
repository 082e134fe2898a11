/*
 * Checks BarcodeStore's import rules against the DataSourceOperator database and how
 * BarcodeInitAdapter reports a fetch that fails. The first test feeds lists with padded, blank and
 * repeated codes, then a repeated version and a null list; the second stores a list, points the
 * backend at a local port where no fetch succeeds and takes the adapter's report from a queue.
 */
package com.torlarex.data.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.runtime.MachineHosts;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.thirdparty.init.BarcodeInitAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import caltevex.smartrecycling.base.entity.BarCodeInfo;
import caltevex.smartrecycling.base.utils.DataSourceOperator;

@RunWith(RobolectricTestRunner.class)
public class BarcodeStoreTest {

    /**
     * Fills only id, code and name; the id may be null.
     */
    private static BarCodeInfo article(Long id, String code, String name) {
        BarCodeInfo a = new BarCodeInfo();
        a.setId(id);
        a.setBarcode(code);
        a.setName(name);
        return a;
    }

    @Test
    public void aListReplacesTheOldOneOnlyWhenItIsNewAndNotEmpty() {
        // Four entries give 2 articles: " 1 " matches "1", the blank code is dropped, and the
        // later "1" named "again" is the one kept.
        List<BarCodeInfo> list = new ArrayList<>(Arrays.asList(article(99L, " 1 ", "first"), article(null, "2", "two"),
                article(null, "", "blank"), article(7L, "1", "again")));
        BarcodeStore.Outcome outcome = BarcodeStore.importList("2.0", list);
        assertTrue(outcome.changed);
        assertEquals("2 articles, version 2.0", outcome.toString());
        assertEquals("again", DataSourceOperator.getInstance().queryBarCodeInfo("1").getName());

        // The same version 2.0 with a different list changes nothing, and a new version 2.1 with a
        // null list changes nothing either.
        assertFalse(BarcodeStore.importList("2.0", Collections.singletonList(article(null, "3", "three"))).changed);
        assertFalse(BarcodeStore.importList("2.1", null).changed);
        // unchanged() reports the stored version and count, still 2.0 and 2 from the first import.
        assertEquals("unchanged, version 2.0, 2 articles", BarcodeStore.unchanged().toString());
    }

    @Test
    public void aFailedUpdateIsJudgedByTheArticlesOnTheMachine() throws Exception {
        BarcodeStore.importList("2.0", new ArrayList<>(Arrays.asList(article(null, "1", "a"), article(null, "2", "b"))));
        // No backend answers at this local address, so the adapter's fetch fails.
        MachineHosts.setBackendUrl("http://127.0.0.1:9");
        BlockingQueue<HardwareEvent.ParameterReported> reports = new LinkedBlockingQueue<>();
        // Null template and the third party switched off: the adapter must fall back to the
        // standard backend.
        new BarcodeInitAdapter(e -> reports.add((HardwareEvent.ParameterReported) e), () -> null, () -> false)
                .read("barcodeDatabase");
        // Waits up to 15 seconds for the adapter's connection attempt to give up.
        HardwareEvent.ParameterReported report = reports.poll(15, TimeUnit.SECONDS);
        assertFalse(report.ok);
        // The failure detail still starts with the stored count and version from the import above.
        assertTrue(report.detail, report.detail.startsWith("2 articles, version 2.0 — standard backend update failed"));
    }
}
