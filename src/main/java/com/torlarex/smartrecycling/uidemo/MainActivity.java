/*
 * Builds the machine's screen in code and ties it to one machine runtime that is shared across the
 * process. onCreate fixes the backend URL, reuses or creates the runtime, can swap in simulated
 * hardware, and lays out the status, buttons, camera preview and adverts. It then subscribes to
 * the event bus and starts initialisation. Button presses become input events through the sink,
 * which reaches the runtime's algorithm, and every bus event redraws the status text on the UI
 * thread. onDestroy undoes the subscription, adverts and preview, and closes the runtime only when
 * the activity is finishing.
 */
package com.torlarex.smartrecycling.uidemo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.torlarex.backend.BackendEnvironment;
import com.torlarex.runtime.MachineHosts;
import com.torlarex.runtime.MachineRuntime;
import com.torlarex.smartrecycling.advertising.Advertising;
import com.torlarex.smartrecycling.algorithm.EventBus;
import com.torlarex.smartrecycling.algorithm.deposit.DepositState;
import com.torlarex.smartrecycling.events.Event;
import com.torlarex.smartrecycling.events.InputEvent;
import com.torlarex.smartrecycling.events.PayoutKind;
import com.torlarex.ui.maintenance.MaintenanceActivity;

import eu.smartrecycling.base.logging.RvmLogger;

import java.util.function.Consumer;

/**
 * The machine's screen: the status, the camera picture, the advertising banner and the two
 * deposit buttons. The extra {@link #EXTRA_BACKEND_URL} points it at a backend; {@link #EXTRA_SIMULATE}
 * runs it on the simulated machine.
 */
public class MainActivity extends ComponentActivity {

    public static final String EXTRA_BACKEND_URL = "backendUrl";
    public static final String EXTRA_SIMULATE = "simulate";

    private MachineRuntime runtime;
    private TextView status;
    /**
     * Kept in a field so that onDestroy can unsubscribe the very object that onCreate subscribed;
     * the listener ignores the event and rereads the whole status on the UI thread.
     */
    private final EventBus.Listener showStatus = e -> runOnUiThread(this::showStatus);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String backend = getIntent().getStringExtra(EXTRA_BACKEND_URL);
        // A URL passed in the intent wins; without one, the URL comes from the build flags. Either
        // way it is set before the runtime is reused or created below.
        MachineHosts.setBackendUrl(backend != null ? backend : BackendEnvironment.baseUrl(BuildConfig.IS_TEST,
                BuildConfig.IS_SG_SERVER, BuildConfig.SG_SERVER_HOST_DEV, BuildConfig.SG_SERVER_HOST_PRO,
                BuildConfig.SERVER_HOST_DEV, BuildConfig.SERVER_HOST_PRO));
        // One runtime per process: a recreated screen takes the running one.
        Consumer<Event> sink = e -> MachineRuntime.current().algorithm().submit(e);
        // The sink looks up MachineRuntime.current() on every event rather than capturing a
        // runtime, so it reaches whichever runtime is current when the event arrives, including
        // one that create has not yet returned.
        runtime = MachineRuntime.current() != null ? MachineRuntime.current()
                : MachineRuntime.create(getApplicationContext(), sink, RvmLogger::i, BuildConfig.VERSION_NAME);
        // With the simulate extra, the simulated machine is attached to the algorithm and replaces
        // the runtime's hardware; its commands only go to the log.
        if (getIntent().getBooleanExtra(EXTRA_SIMULATE, false)) {
            SimulatedMachine sim = new SimulatedMachine(command -> RvmLogger.i("[SimulatedMachine] " + command));
            sim.attach(runtime.algorithm());
            runtime.useHardware(sim);
        }

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.WHITE);
        status = new TextView(this);
        status.setTypeface(Typeface.MONOSPACE);
        status.setTextColor(Color.BLACK);
        screen.addView(status);
        LinearLayout buttons = new LinearLayout(this);
        // A deposit starts only when none runs, so a second press opens no second transaction log.
        buttons.addView(button("Start deposit", () -> {
            if (runtime.algorithm().state() == DepositState.IDLE) sink.accept(new InputEvent.DepositStarted());
        }));
        // Unlike start, finish is sent without checking the state, so the algorithm alone decides
        // what a finish outside a deposit does.
        buttons.addView(button("Finish: voucher", () -> sink.accept(new InputEvent.DepositFinished(PayoutKind.VOUCHER))));
        // The operator's way in: the template's operator code opens maintenance.
        EditText code = new EditText(this);
        code.setHint("Operator code");
        // Digits only, and masked like a password.
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        buttons.addView(code);
        buttons.addView(button("Maintenance", () -> {
            // The runtime's maintenance part judges the code; a wrong code only shows a toast and
            // opens nothing.
            if (runtime.maintenance().accepts(code.getText().toString())) {
                startActivity(new Intent(this, MaintenanceActivity.class));
            } else {
                Toast.makeText(this, "Wrong operator code", Toast.LENGTH_SHORT).show();
            }
        }));
        screen.addView(buttons);
        // The camera draws on the preview only while its surface is valid.
        SurfaceView preview = new SurfaceView(this);
        runtime.vision().attachPreview(this, preview);
        // Status and buttons take their natural height, and the preview and the adverts each have
        // height 0 with weight 1, so they split the remaining height evenly.
        screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout adverts = new FrameLayout(this);
        screen.addView(adverts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);

        runtime.algorithm().events().subscribe(showStatus);
        // Draws the status once at once, since nothing may arrive on the bus until initialisation
        // starts.
        showStatus();
        Advertising.playInto(adverts);
        // The screensaver may start only while no deposit runs and the door is not reported
        // blocked.
        Advertising.enableScreensaver(this, () -> runtime.algorithm().state() == DepositState.IDLE
                && !runtime.status().isDoorBlocked());
        // Started last, after the status listener is subscribed, so events that initialisation
        // publishes redraw the status.
        runtime.startInit();
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private void showStatus() {
        runtime.status().report(status::setText);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Advertising.onUserInteraction();
    }

    @Override
    protected void onDestroy() {
        // Without this, bus events would keep writing into the TextView of a destroyed screen.
        runtime.algorithm().events().unsubscribe(showStatus);
        Advertising.stop();
        runtime.vision().detachPreview();
        // isFinishing is false when the screen is only being recreated, for example on a
        // configuration change; the runtime then stays open and the next onCreate takes it through
        // MachineRuntime.current().
        if (isFinishing()) runtime.close();
        super.onDestroy();
    }
}
