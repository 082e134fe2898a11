/*
 * Exercises the machine's startup exchange with a backend served in-process by BackendStandIn:
 * login fills the session, the device identity and config files, then print config, advert
 * caching, barcode list import with version report, teaching an article to the third party and
 * switching the list source to it. Barcode and network checks go through read(), which calls a
 * port's read(id) and takes the next ParameterReported event from the queue that sink fills.
 * Static state such as MachineHosts' backend URL, UserSession.DEVICE_TOKEN and DeviceIdentity is
 * written by these calls and asserted later, so the steps of the first test depend on their order.
 */
package com.torlarex.backend.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlarex.data.barcode.BarcodeStore;
import com.torlarex.data.init.NetworkInitAdapter;
import com.torlarex.domain.session.DeviceIdentity;
import com.torlarex.domain.session.UserSession;
import com.torlarex.runtime.MachineHosts;
import com.torlarex.smartrecycling.advertising.AdvertisingRepository;
import com.torlarex.smartrecycling.advertising.AdvertisingSlot;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.thirdparty.init.BarcodeInitAdapter;
import com.torlarex.thirdparty.init.ThirdPartyBarcodes;
import com.torlarex.thirdparty.init.ThirdPartyArticleTeach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import backend.BackendStandIn;
import caltevex.smartrecycling.base.common.StoragePaths;
import caltevex.smartrecycling.base.utils.FileUtil;

/** Login, template, print config, adverts, barcode list and article upload against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * Every adapter built in this class posts into this queue through sink, and read() takes
     * reports from it in arrival order.
     */
    private final BlockingQueue<HardwareEvent.ParameterReported> reports = new LinkedBlockingQueue<>();
    /**
     * The cast means the adapters here are expected to post only ParameterReported events.
     */
    private final Consumer<Event> sink = e -> reports.add((HardwareEvent.ParameterReported) e);

    /**
     * Port 0 is passed and the port the backend then reports goes into MachineHosts, so each later
     * client in the test reaches this instance; callers close it with try-with-resources.
     */
    private static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn(0, Paths.get("stubs/backend/data"));
        MachineHosts.setBackendUrl("http://127.0.0.1:" + backend.port());
        return backend;
    }

    /**
     * Returns the next queued report, or null when none arrives within 10 seconds.
     */
    private HardwareEvent.ParameterReported read(com.torlarex.smartrecycling.algorithm.hardware.HardwarePort port,
                                                 String id) throws InterruptedException {
        // The barcode adapter takes one update at a time and ends one just after reporting it.
        Thread.sleep(200);
        port.read(id);
        return reports.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void machineLoginTemplateAssetsAndBarcodeList() throws Exception {
        try (BackendStandIn backend = start()) {
            // Besides the returned fields, login writes the session token, the static identity
            // fields and the config files checked below; the third argument ends up as the
            // firmware version.
            MachineLogin.Result login = new MachineLogin().login("0CA1F2E3D4C5", "3007", "L88-CB 2.4.1");
            assertEquals("L88-0001", login.deviceCode);
            // The token from the login result is copied into the static session.
            assertEquals(login.deviceToken, UserSession.DEVICE_TOKEN);
            assertEquals("dev-7f3a9c21", DeviceIdentity.YYY_DEVICE_ID);
            assertEquals("L88-CB 2.4.1", DeviceIdentity.FIRMWARE_VERSION);
            assertEquals("http://127.0.0.1:" + backend.port(), login.thirdPartyUrl);
            assertFalse(login.thirdPartyEnabled);
            assertEquals("4711", login.template.getHardwareSetting().getOperatorLoginPassword());
            // The server config file written by login keeps the backend's settings as JSON text.
            assertTrue(FileUtil.readFileSdcardFile(StoragePaths.SERVER_CONFIG).contains("\"currency\":\"€\""));
            assertTrue(FileUtil.readFileSdcardFile(StoragePaths.CLIENT_DEVICE_INFO).contains("L88-0001"));

            // The print config call returns a count of settings and writes the ticket config file
            // checked next.
            assertEquals("5 settings", new MachineAssets().fetchPrintConfig());
            assertTrue(new File(StoragePaths.PRINT_TICKET_CONFIG).isFile());
            // First refresh: none of the three entries is on disk yet, so all three are
            // downloaded; the second refresh finds all three cached and downloads none.
            assertEquals("3 entries, 0 cached, 3 downloaded", new AdvertisingRepository().refresh());
            assertEquals("3 entries, 3 cached, 0 downloaded", new AdvertisingRepository().refresh());
            // Of the three entries, two are playable in BANNER and one in SCREEN.
            assertEquals(2, AdvertisingRepository.playable(AdvertisingSlot.BANNER).size());
            assertEquals(1, AdvertisingRepository.playable(AdvertisingSlot.SCREEN).size());

            // The standard backend: the list is imported and its version reported back, then kept.
            BarcodeInitAdapter standard = new BarcodeInitAdapter(sink, () -> login.template, () -> false);
            // The third supplier, () -> false, keeps the standard backend as the list source; the
            // template comes from the first login.
            HardwareEvent.ParameterReported first = read(standard, "barcodeDatabase");
            // The detail is passed as the assertion message so a failed import shows its reason.
            assertTrue(first.detail, first.ok);
            assertEquals("12 articles, version 1.0 from the standard backend", first.detail);
            // The backend stores the version each device code reported, here the one just
            // imported.
            assertEquals("1.0", backend.reportedVersion("L88-0001"));
            // A second read with the same version on the backend leaves the 12 stored articles
            // untouched.
            assertEquals("unchanged, version 1.0, 12 articles from the standard backend",
                    read(standard, "barcodeDatabase").detail);

            // A taught article goes to the third party, which then hands out the longer list.
            Map<String, Object> article = new HashMap<>();
            article.put("barcode", "4000000000130");
            article.put("name", "Taught 0.5 l");
            article.put("material", "P");
            article.put("weightMin", 20);
            article.put("weightMax", 30);
            // The article is sent with the currently stored version 1.0; the backend answers by
            // raising its list to 1.1.
            new ThirdPartyArticleTeach().send(login.template.getThirdPartyApiServer(), BarcodeStore.currentVersion(), article);
            assertEquals("1.1", backend.articles().get("version").getAsString());
            // The enabled flag reaches the machine only through a new login result, so login runs
            // again.
            backend.setThirdPartyEnabled(true);
            MachineLogin.Result again = new MachineLogin().login("0CA1F2E3D4C5", "3007", "L88-CB 2.4.1");
            assertTrue(again.thirdPartyEnabled);
            // This adapter's third supplier reads the new flag, which selects the third party as
            // source.
            BarcodeInitAdapter vendor = new BarcodeInitAdapter(sink, () -> again.template, () -> again.thirdPartyEnabled);
            // 13 articles: the 12 standard ones plus the taught one, at the backend's new version
            // 1.1.
            assertEquals("13 articles, version 1.1 from the 3rd party", read(vendor, "barcodeDatabase").detail);

            // The URL is read through MachineHosts::backendUrl at each check rather than fixed
            // here.
            NetworkInitAdapter network = new NetworkInitAdapter(RuntimeEnvironment.getApplication(), MachineHosts::backendUrl, sink);
            assertTrue(read(network, "network").ok);
            assertTrue(read(network, "server").ok);
            // After the backend closes, the URL stays the same but nothing answers, so the server
            // check turns false.
            backend.close();
            assertFalse(read(network, "server").ok);
            // The fetch fails, but the 13 articles on the machine still make a usable list.
            HardwareEvent.ParameterReported failed = read(standard, "barcodeDatabase");
            // The failed fetch still reports ok, because the detail is built from the stored count
            // and version.
            assertTrue(failed.ok);
            assertTrue(failed.detail, failed.detail.startsWith("13 articles, version 1.1 — standard backend update failed"));
        }
    }

    @Test
    public void loginRefusalsAndUnsignedVendorCallsSayWhy() throws Exception {
        try (BackendStandIn backend = start()) {
            // An unregistered machine id is refused with an IllegalStateException whose message
            // names the id.
            assertEquals("login rejected: machine 0CA1F2E3D4C9 is not registered", refusal("0CA1F2E3D4C9"));
            // A blank id of one space gets its own message rather than the unregistered-machine
            // text.
            assertEquals("no machine id — the control board has not reported yet", refusal(" "));
            // An empty firmware string is accepted for this registered id.
            MachineLogin.Result login = new MachineLogin().login("0CA1F2E3D4C6", "3007", "");
            // The device id used to sign third-party calls now differs from the one login set, so
            // the backend refuses the request below.
            DeviceIdentity.YYY_DEVICE_ID = "not-the-device-id";
            try {
                new ThirdPartyBarcodes().fetch(login.template.getThirdPartyApiServer(), "1.0");
                // AssertionError is not an IllegalStateException, so an answered request escapes
                // the catch and fails the test.
                throw new AssertionError("a badly signed request was answered");
            } catch (IllegalStateException e) {
                assertEquals("third-party barcode list failed: bad signature", e.getMessage());
            }
            try {
                // An empty ThirdPartyApiServer entity is refused with a message instead of a
                // request being sent.
                new ThirdPartyArticleTeach().send(new DevConfigEntity.ThirdPartyApiServer(), "1.0", new HashMap<>());
                throw new AssertionError("sent without a server");
            } catch (IllegalStateException e) {
                assertEquals("no third-party server in the template", e.getMessage());
            }
        }
    }

    /**
     * Returns the exception message, or "accepted" when login succeeds, so each refusal compares
     * as one string.
     */
    private static String refusal(String machineId) {
        try {
            new MachineLogin().login(machineId, "3007", "");
            return "accepted";
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }
}
