/*
 * Supplies the login, template and config init steps through one BackendInitAdapter. The login
 * step waits for the control board's machine id, logs in with it and stores the result in
 * loginResult. The template and config steps and the accessors all read that stored result, so
 * login must run first; the two later steps throw IllegalStateException when it is missing. The
 * template step passes belt settings to the boards, sets the voucher currency, applies storage
 * tiering and emits the backend endpoints. The config step fetches the print config and
 * advertising, and a failure of either only changes the summary text.
 */
package com.torlarex.runtime;

import com.caltevex.smartrecycling.handler.StorageTieringHandler;
import com.torlarex.backend.init.BackendInitAdapter;
import com.torlarex.backend.init.MachineAssets;
import com.torlarex.backend.init.MachineLogin;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.l88.L88SensorAdapter;
import com.torlarex.smartrecycling.advertising.Advertising;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;

import java.util.function.Consumer;

/**
 * The backend init steps — {@code machineLogin}, {@code machineTemplate} and {@code machineConfig} — as a
 * {@link BackendInitAdapter}.
 */
final class BackendSteps {

    private final Consumer<Event> sink;
    private final Consumer<String> log;
    /**
     * Receives the belt settings from the template step.
     */
    private final L88HardwareInitAdapter boards;
    private final String appVersion;

    /** What the login brought; the later steps read it. */
    private MachineLogin.Result loginResult;

    BackendSteps(Consumer<Event> sink, Consumer<String> log, L88HardwareInitAdapter boards, String appVersion) {
        this.sink = sink;
        this.log = log;
        this.boards = boards;
        this.appVersion = appVersion;
    }

    /** The machine template, or null before the login. */
    DevConfigEntity template() { return loginResult == null ? null : loginResult.template; }

    /** The third-party backend is switched on but has no address. */
    boolean thirdPartyMisconfigured() {
        // False before any login, and false when the third-party backend is off; true only when it
        // is switched on with a null URL.
        return loginResult != null && loginResult.thirdPartyEnabled && loginResult.thirdPartyUrl == null;
    }

    boolean thirdPartyEnabled() { return loginResult != null && loginResult.thirdPartyEnabled; }

    /**
     * Each call builds a new adapter, but every lambda reads and writes this object's single
     * loginResult field.
     */
    BackendInitAdapter adapter() {
        return new BackendInitAdapter(sink)

            .on("machineLogin", () -> {
                // Blocks for up to about 20 s and throws if no id arrives, so the step fails and
                // loginResult keeps whatever value it held before.
                String machineId = awaitMachineId();
                // Replaces any earlier result, so running login again changes what the later steps
                // and the accessors see.
                loginResult = new MachineLogin().login(
                    machineId, appVersion, L88SensorAdapter.get().firmwareVersion());
                // The device code is appended in parentheses only when the login returned one.
                return "machine " + machineId
                    + (loginResult.deviceCode == null ? "" : " (" + loginResult.deviceCode + ")");
            })

            .on("machineTemplate", () -> {
                if (loginResult == null) throw new IllegalStateException("no login, no template");
                // Belt settings and currency each log and return early when the template lacks
                // their data, so this step does not fail over them.
                applyBeltOf();
                applyCurrencyOf();
                if (loginResult.template != null) {
                    StorageTieringHandler.getInstance().applyConfig(loginResult.template.getStorageTiering());
                }
                // Emitted even without a third-party backend; the third-party URL is then passed
                // as null.
                sink.accept(new InputEvent.BackendEndpoints(
                    MachineLogin.standardUrl(), loginResult.thirdPartyUrl));
                if (loginResult.thirdPartyUrl == null)
                    return loginResult.thirdPartyEnabled
                        ? "third-party backend switched on but no address in the template"
                        : "no third-party backend configured";
                return "3rd party " + loginResult.thirdPartyUrl
                    + (loginResult.thirdPartyEnabled ? "" : " (configured but switched off)");
            })

            .on("machineConfig", () -> {
                // Unlike the template step, this one also needs a non-null template.
                if (loginResult == null || loginResult.template == null)
                    throw new IllegalStateException("no template to read");
                MachineAssets assets = new MachineAssets();
                // Each fetch goes through safely, so a failure shows as "print config failed" or
                // "advertising failed" in the summary and the step still succeeds.
                return "config loaded"
                    + " \u00b7 print: " + safely(assets::fetchPrintConfig, "print config")
                    + " \u00b7 ads: " + safely(Advertising::refresh, "advertising");
            });
    }

    /** Passes the template's belt settings to the boards. */
    private void applyBeltOf() {
        // A missing template and a template without hardware settings both leave the belt defaults
        // in place.
        DevConfigEntity.HardwareSetting hardware = loginResult.template == null
            ? null : loginResult.template.getHardwareSetting();
        if (hardware == null) {
            log.accept("[BackendSteps] the template carries no hardware settings "
                + "\u2014 the belt keeps its defaults");
            return;
        }
        // Passes motor position, starting speed and speed after startup in that order.
        boards.applyBeltConfiguration(hardware.getMotorPosition(),
            hardware.getStartingSpeedOfMotor(), hardware.getSpeedAfterMotorStartup());
    }

    /** Sets the currency symbol the template names. */
    private void applyCurrencyOf() {
        if (loginResult.template == null || loginResult.template.getCurrencySymbol() == null) {
            log.accept("[BackendSteps] the configuration names no currency "
                + "\u2014 amounts print without a symbol");
            return;
        }
        VoucherService.setCurrencySymbol(loginResult.template.getCurrencySymbol().getCurrency());
    }

    /** Polls for the machine id for up to 20 s, asking the board for it every 2 s. */
    private static String awaitMachineId() throws InterruptedException {
        // 40 attempts with 500 ms sleeps give the 20 s bound; identity is requested on attempts 0,
        // 4, 8 and so on, that is at once and then every 2 s.
        for (int attempt = 0; attempt < 40; attempt++) {
            String id = L88SensorAdapter.get().machineId();
            // An empty id counts as not yet reported.
            if (id != null && !id.isEmpty()) return id;
            if (attempt % 4 == 0) L88SensorAdapter.get().requestIdentity();
            // An interrupt ends the wait with InterruptedException, which leaves the step.
            Thread.sleep(500);
        }
        throw new IllegalStateException("the control board never reported its machine id");
    }

    /** A failing step is logged and reported, not fatal. */
    private String safely(ThrowingSupplier step, String label) {
        // Catches Throwable, so Errors are also turned into a "failed" label instead of
        // propagating.
        try {
            return step.get();
        } catch (Throwable t) {
            log.accept("[BackendSteps] " + label + " could not be fetched: " + t);
            return label + " failed";
        }
    }

    /**
     * Allows method references that throw checked exceptions, such as the fetches passed to
     * safely.
     */
    @FunctionalInterface
    private interface ThrowingSupplier { String get() throws Exception; }
}
