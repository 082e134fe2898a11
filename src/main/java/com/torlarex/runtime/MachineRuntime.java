/*
 * Builds and holds the machine's object graph: the board adapter, a composite hardware port with
 * each init adapter registered under its step names, vision, size calibration, deposit ports, the
 * RvmAlgorithm and its event subscribers. create builds the runtime, hands its algorithm to
 * RvmSession and keeps it as current, so a later create replaces the earlier one. The algorithm
 * talks to a swappable port that wraps the real hardware, so useHardware can substitute another
 * port without rebuilding the algorithm. startInit opens the boards and passes a callback that
 * starts the monitors and submits InitRequested; close stops those parts and closes the boards
 * last.
 */
package com.torlarex.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltevex.smartrecycling.handler.StorageTieringHandler;
import com.torlarex.data.barcode.BarcodeArticleLookup;
import com.torlarex.data.entity.DevConfigEntity;
import com.torlarex.data.init.NetworkInitAdapter;
import com.torlarex.domain.payment.PaymentTerminalType;
import com.torlarex.hardware.deposit.AndroidTimerPort;
import com.torlarex.hardware.deposit.L88DepositPorts;
import com.torlarex.hardware.deposit.L88SensorBridge;
import com.torlarex.hardware.init.L88DoorMonitor;
import com.torlarex.hardware.init.L88HardwareInitAdapter;
import com.torlarex.hardware.init.L88ManualControls;
import com.torlarex.hardware.init.L88PhotoEyeMonitor;
import com.torlarex.hardware.init.PaymentInitAdapter;
import com.torlarex.logic.dimension.PinholeSizeModel;
import com.torlarex.smartrecycling.aicamera.AiCameraInitAdapter;
import com.torlarex.smartrecycling.algorithm.RvmAlgorithm;
import com.torlarex.smartrecycling.algorithm.deposit.DepositConfig;
import com.torlarex.smartrecycling.algorithm.hardware.CompositeHardwarePort;
import com.torlarex.smartrecycling.algorithm.hardware.HardwareParameters;
import com.torlarex.smartrecycling.algorithm.hardware.HardwarePort;
import com.torlarex.smartrecycling.algorithm.host.RvmSession;
import com.torlarex.smartrecycling.algorithm.maintenance.MaintenanceEntry;
import com.torlarex.smartrecycling.algorithm.port.Ports;
import com.torlarex.smartrecycling.algorithm.signal.EntranceLightPolicy;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.HardwareEvent;
import com.torlarex.smartrecycling.events.HardwareParameter;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.SignalColour;
import com.torlarex.smartrecycling.printer.PrinterInitAdapter;
import com.torlarex.thirdparty.init.BarcodeInitAdapter;

import eu.smartrecycling.base.logging.LogPaths;
import eu.smartrecycling.base.logging.RvmLogger;

import java.util.List;
import java.util.function.Consumer;

/**
 * Wires the machine together: boards, init adapters, vision, the algorithm and its event subscribers.
 */
public final class MachineRuntime {

    /** The runtime last created in this process. */
    private static volatile MachineRuntime current;

    /**
     * The same instance is given to vision, which is how calibration sees camera results.
     */
    private final SizeCalibrationRun calibration;
    private final L88HardwareInitAdapter boards;

    /** The backend init steps: login, template, configuration. */
    private BackendSteps backend;

    private final MachineStatus status;

    private final MaintenanceEntry maintenance;

    /** The real hardware, and the swappable port the algorithm uses. */
    private final CompositeHardwarePort realHardware;
    /**
     * The algorithm holds this wrapper, so changing its target redirects every later hardware
     * call.
     */
    private final SwappableHardwarePort hardware;

    private final L88DoorMonitor doorMonitor;

    private final L88PhotoEyeMonitor eyeMonitor;

    private final L88SensorBridge sensorBridge;

    private final RvmAlgorithm algorithm;

    private final MachineVision vision;

    public static MachineRuntime create(Context context, Consumer<Event> sink, Consumer<String> log,
            String appVersion) {
        RvmLogger.i("[MachineRuntime.create] starting " + appVersion + " — logs in " + LogPaths.logDir());
        MachineRuntime runtime = new MachineRuntime(context, sink, log, appVersion);
        // RvmSession gets the algorithm before the runtime is published as current.
        RvmSession.set(runtime.algorithm);
        current = runtime;
        return runtime;
    }

    /** The running machine, or null before one was created. */
    public static MachineRuntime current() {
        return current;
    }

    private MachineRuntime(Context context, Consumer<Event> sink, Consumer<String> log, String appVersion) {
        boards = new L88HardwareInitAdapter(context, sink, log);
        // Movement is allowed on the boards before any adapter is registered.
        boards.setMovementAllowed(true);
        // Created before the composite port because its adapter and method references are
        // registered there.
        backend = new BackendSteps(sink, log, boards, appVersion);
        // Each adapter is registered under the init step names it answers.
        realHardware = new CompositeHardwarePort(sink::accept)
            .register(boards, L88HardwareInitAdapter.parameters())
            .register(new PrinterInitAdapter(context, sink), "printer")
            .register(new AiCameraInitAdapter(sink), "aiCamera")
            .register(new NetworkInitAdapter(context, MachineHosts::backendUrl, sink), "network",
                "server")
            .register(backend.adapter(), "machineLogin", "machineTemplate", "machineConfig")
            .register(new BarcodeInitAdapter(sink, backend::template, backend::thirdPartyEnabled), "barcodeDatabase")
            .register(new PaymentInitAdapter(PaymentTerminalType.DISABLED, () -> null, sink), "paymentTerminal");
        // Starts out pointing at the real composite port.
        hardware = new SwappableHardwarePort(realHardware);
        // One config supplies the bins to the deposit ports and is also passed to the algorithm.
        DepositConfig config = new DepositConfig();

        L88DepositPorts depositPorts = new L88DepositPorts(sink,
            config.plasticBin, config.aluminiumBin);

        vision = new MachineVision(log, sink);
        // Pause notices from the hardware port stop or resume inference in vision.
        hardware.onDetectionPause(vision::setInferencePaused);
        calibration = new SizeCalibrationRun(
            new PinholeSizeModel(PinholeSizeModel.EUROPE_2026_09_12), log);
        vision.setCalibrationRun(calibration);
        // The deposit ports are built from vision and an Android timer port, then passed to the
        // algorithm.
        Ports ports = depositPorts.ports(vision, new AndroidTimerPort(sink));

        List<HardwareParameter> boardParameters = HardwareParameters.all();
        algorithm = new RvmAlgorithm(ports, config, hardware, boardParameters);

        // Created here but started only in startInit.
        doorMonitor = new L88DoorMonitor(sink);
        eyeMonitor = new L88PhotoEyeMonitor(sink);
        sensorBridge = new L88SensorBridge(sink);
        algorithm.events().subscribe(new BarcodeArticleLookup(sink)::onEvent);

        algorithm.events().subscribe(new PayoutHandler(context, log));
        // One recorder is shared: vision records into it and the transaction log is built on it.
        TransactionVideo video = new TransactionVideo(log);
        vision.setVideoRecorder(video);
        algorithm.events().subscribe(new TransactionLog(video)::accept);
        algorithm.events().subscribe(LogContext::follow);

        status = new MachineStatus(appVersion);
        algorithm.events().subscribe(status);
        // The keepalive's tick is the heartbeat of the storage tiering.
        algorithm.events().subscribe(e -> {
            // Only the keepalive timer's expiry triggers a heartbeat; expiry of any other timer is
            // ignored.
            if (e instanceof InputEvent.TimerExpired && RvmAlgorithm.KEEPALIVE_TIMER.equals(((InputEvent.TimerExpired) e).name)) {
                StorageTieringHandler.getInstance().onHeartbeat();
            }
        });

        // The maintenance code is the operator password from the template.
        maintenance = new MaintenanceEntry(() -> {
            // Evaluated on each request, so the code is null before the login and when the
            // template has no hardware settings.
            DevConfigEntity template = template();
            return template == null || template.getHardwareSetting() == null
                ? null : template.getHardwareSetting().getOperatorLoginPassword();
        });
        // Delayed light actions are posted on the main looper, so they run on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new EntranceLightPolicy(algorithm.events(),
            color -> L88ManualControls.entranceLight(colourOf(color)),
            (delayMs, action) -> mainHandler.postDelayed(action, delayMs));
    }

    /** Maps a signal colour to the entrance light; anything else is red. */
    private static L88ManualControls.EntranceColor colourOf(SignalColour colour) {
        // Everything but GREEN and BLUE maps to RED; a null colour would throw in the switch.
        switch (colour) {
            case GREEN: return L88ManualControls.EntranceColor.GREEN;
            case BLUE:  return L88ManualControls.EntranceColor.BLUE;
            default:    return L88ManualControls.EntranceColor.RED;
        }
    }

    public SizeCalibrationRun calibration() { return calibration; }

    public MachineStatus status() { return status; }

    public MaintenanceEntry maintenance() { return maintenance; }

    public RvmAlgorithm algorithm() { return algorithm; }

    /** The machine template, or {@code null} before the login. */
    public DevConfigEntity template() { return backend == null ? null : backend.template(); }

    /**
     * False when no backend exists or it reports no misconfiguration.
     */
    public boolean isThirdPartyMisconfigured() { return backend != null && backend.thirdPartyMisconfigured(); }

    public L88HardwareInitAdapter boards() { return boards; }

    /** Swaps in another hardware port; null restores the real hardware. */
    public void useHardware(HardwarePort port) {
        // Null and useRealHardware both restore the real composite port.
        hardware.use(port == null ? realHardware : port);
    }

    public void useRealHardware() { hardware.use(realHardware); }

    public MachineVision vision() { return vision; }

    /** Opens the boards, then starts the monitors and asks the algorithm to initialise. */
    public void startInit() {
        // The monitors, the sensor bridge and the init request run only in the callback given to
        // open.
        boards.open(() -> {
            doorMonitor.start();
            eyeMonitor.start();
            sensorBridge.start();
            // Submitted after the monitors have started, so they are running when initialisation
            // begins.
            algorithm.submit(new HardwareEvent.InitRequested());
        });
    }

    public void close() {
        // Vision and the monitors stop before the boards close, and the keepalive is stopped only
        // when one exists.
        vision.detachPreview();
        doorMonitor.stop();
        eyeMonitor.stop();
        sensorBridge.stop();
        if (algorithm.keepalive() != null) algorithm.keepalive().stop();
        // The boards are closed last, after the parts that use them have stopped.
        boards.close();
    }
}
