/*
 * Runs a three-stage connection check for one Bluetooth device and shows each stage as one of
 * three progress rings plus a status line. Stage one opens a BLE service. Stage two discovers its
 * services and opens a serial port over it. Stage three sends the ESN command and reads the
 * device's ESN from the reply, which is then checked against the cloud access API; the answer
 * picks a dialog or opens the device detail screen. Each stage replaces the shared progressTimer
 * and timeoutTimer, and a deadline or failure leads to a retry, settings or close dialog. Async
 * results are moved onto the UI thread before they touch task fields or views.
 */
package com.ixretra.gofree.track.ux.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.ixretra.ble.callback.CallbackResult;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixretra.ble.BleDevice;
import com.ixretra.ble.service.BleSerialPort;
import com.ixretra.ble.service.BleService;
import com.ixretra.ble.service.async.DiscoverServicesTask;
import com.ixretra.ble.service.async.OpenBleServiceTask;
import com.ixretra.ble.service.async.OpenSerialPortTask;
import com.ixretra.ble.task.CancellableTask;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.TrackFlags;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceNames;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoEventListener;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.device.bruto.CommandSender;
import com.ixretra.gofree.track.device.bruto.HeartBeat;
import com.ixretra.gofree.track.bluetooth.bruto.response.EnsResponse;
import com.ixretra.gofree.track.cloud.TrackApiClient;
import com.ixretra.gofree.track.cloud.api.AccessPinsResponse;
import com.ixretra.gofree.track.cloud.api.AccessRequestResponse;
import com.ixretra.gofree.track.cloud.api.ApiCallback;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.common.TimeoutTimer;
import com.ixretra.gofree.track.ux.wifi.WifiActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class BrutoDeviceChecksActivity
        extends
            AppCompatActivity
        implements BrutoEventListener
{
    /**
     * Tag for lifecycle and stage logs. The connection steps log under the separate
     * "DeviceChecksConnection" tag.
     */
    private final static String logTag = "BrutoDeviceChecksActivity";
    /**
     * Created with the activity on the main thread, so the runnables posted through it run there.
     * These include the short delays before discovery and serial-port opening, and the status text
     * updates.
     */
    private final Handler handler = new Handler();
    /**
     * Request code for the enable-Bluetooth prompt, matched again in onActivityResult.
     */
    private final Integer requestEnableCode = 1;
    /**
     * Compared with failureCount in onPairingFailed. The first stage-one timeout makes the count
     * 1, which is below 2, so the retry dialog appears. The second makes it 2, which reaches the
     * limit and shows the forget-device dialog. restartStages does not reset the count, so it
     * carries across retries.
     */
    private final int maxAttempts = 2;
    /**
     * Process-wide counter shared by every instance. Each onCreate takes its current value as
     * instanceId and then increments it, so the first instance is 0. The id is used only in log
     * lines to tell instances apart.
     */
    static int instanceCount;
    private int instanceId;
    /**
     * Handles for the three async steps. Each is set to null when its callback runs and is
     * cancelled by cancelConnectionTasks, so a non-null handle means that step is still pending.
     */
    private CancellableTask connectTask;
    private CancellableTask discoverTask;
    private CancellableTask serialPortTask;
    /**
     * Set only after a successful connect. It is kept so that disconnectBleService can drop the
     * link on retry, back-press or destroy.
     */
    private BleService bleService;
    private int failureCount = 0;
    /**
     * Holds only the most recently built dialog, and onPause dismisses only that one.
     */
    private MaterialDialog dialog;
    private BluetoothDevice device;
    /**
     * Ring animation and deadline for the current stage. Each stage start completes and replaces
     * them.
     */
    private ProgressTimer progressTimer;
    private TimeoutTimer timeoutTimer;
    /**
     * The injected fields are null until the inject call in onCreate has run.
     */
    @Inject
    SharedPreferences prefs;
    @Inject
    BluetoothConnectionManager deviceConnection;
    @Inject
    TrackApiClient deviceAccessApi;
    @Inject
    CommandSender commandSender;
    @Inject
    HeartBeat heartBeat;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.text_device_name)
    TextView mDeviceName;
    @BindView(R.id.innerCircleProgressView)
    CircleProgressView innerProgressView;
    @BindView(R.id.middleCircleProgressView)
    CircleProgressView middleProgressView;
    @BindView(R.id.outerCircleProgressView)
    CircleProgressView outerProgressView;
    @BindView(R.id.statusText)
    TextView mStatusText;

    /**
     * Releases connection work at once instead of waiting for onDestroy, which makes the same two
     * calls. Both calls null their fields, so running them a second time does nothing.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        cancelConnectionTasks();
        disconnectBleService();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bruto_device_checks);
        // instanceId is read before the shared counter is incremented, so each instance keeps the
        // value the counter had when it was created.
        instanceId = instanceCount;
        instanceCount += 1;
        Log.d("DeviceChecksConnection",
                "BrutoDeviceChecksActivity :: onCreate -> " + instanceId);
        // Must run before the ring views below are styled, because those fields are filled by this
        // bind.
        ButterKnife.bind(this);
        // color circle themes
        innerProgressView.setBarColor(
                ContextCompat.getColor(getApplicationContext(), R.color.ring_inner_start),
                ContextCompat.getColor(getApplicationContext(), R.color.ring_inner_end));
        middleProgressView.setBarColor(
                ContextCompat.getColor(getApplicationContext(), R.color.ring_middle_start),
                ContextCompat.getColor(getApplicationContext(), R.color.ring_middle_end));
        outerProgressView.setBarColor(
                ContextCompat.getColor(getApplicationContext(), R.color.ring_outer_start),
                ContextCompat.getColor(getApplicationContext(), R.color.ring_outer_end));
        // Use dependency injection
        ((TrackApp) getApplication()).getComponent().inject(this);
        // Grab the selected BluetoothDevice object from the extras
        device = (BluetoothDevice) getIntent()
                .getParcelableExtra("EXTRAS_DEVICE");
        // The device comes from the "EXTRAS_DEVICE" extra and is null if the extra is missing.
        // connectDevice checks for that later and abandons the attempt.
        deviceConnection.setDeviceNames(new BrutoDeviceNames(device));
        setSupportActionBar(mToolbar);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(logTag, "onPause...");
        // Dismisses the current dialog when the screen leaves the foreground. The next onResume
        // starts the stages again and can raise a new one.
        if(dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Every resume restarts the whole check from stage one. That includes coming back from
     * Bluetooth settings, the enable-Bluetooth prompt or the Wi-Fi screen, unless the screen is
     * closing.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(logTag, "onResume...");
        if(isFinishing())
        {
            return;
        }
        // A running Bluetooth discovery scan competes with connection attempts for the radio, so
        // it is stopped before stage one.
        stopBluetoothDiscovery();
        showConfigStep("");
        // Registers this instance for device state and command callbacks before the stages start.
        deviceConnection.setListener(this);
        restartStages();
    }

    /**
     * A declined enable-Bluetooth prompt closes the checks instead of asking again on resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == requestEnableCode && resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }

    /**
     * Timers and the heartbeat stop while the activity is not visible. Connection tasks and the
     * BLE service are released on back-press, and whichever way the screen closes, at destroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(logTag, "onStop...");
        cancelTimers();
    }

    @Override
    protected void onDestroy()
    {
        // Last release of the connection tasks and the BLE service. It is harmless if back-press
        // already released them.
        super.onDestroy();
        cancelConnectionTasks();
        disconnectBleService();
    }

    /**
     * Clears all three rings, so rings left full by an earlier attempt do not carry over into a
     * restart.
     */
    private void resetProgressViews()
    {
        innerProgressView.setValue(0);
        middleProgressView.setValue(0);
        outerProgressView.setValue(0);
    }

    private void startBleConnection()
    {
        // A retry or resume drops the link and tasks of the attempt before.
        cancelConnectionTasks();
        disconnectBleService();
        // The callback passes straight to onBleConnected, which moves onto the UI thread. The
        // returned handle is kept so that a later restart, back-press or destroy can cancel the
        // attempt.
        connectTask = OpenBleServiceTask.openBleServiceAsync(new BleDevice(device),
                getApplicationContext(), (error, connection) -> onBleConnected(error, connection));
    }

    /**
     * Runs after a successful connect, waits 100 ms through the handler and then starts discovery.
     * Success chains into startSerialPort. Failure only logs and shows the debug dialog; the stage
     * stays the same, so the stage-two deadline later ends in onSppTimeout.
     */
    private void startServiceDiscovery(final BleService connection)
    {
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                discoverTask = DiscoverServicesTask.discoverServicesAsync(connection,
                        exception -> onServicesDiscovered(connection, exception));
            }

            private CallbackResult onServicesDiscovered(final BleService connection,
                    final Exception exception)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Cleared first, because the task has finished and cancelConnectionTasks
                        // should no longer touch it.
                        discoverTask = null;
                        if(exception != null)
                        {
                            Log.d("DeviceChecksConnection"
                                    , "connectDevice :: "
                                            + "discoverServicesAsync failed ~> "
                                            + exception.getLocalizedMessage());
                            showDebugErrorIfEnabled("Failed to discover Track services!\n"
                                    + exception.getLocalizedMessage());
                        } else
                        {
                            startSerialPort(connection);
                        }
                    }
                });
                return null;
            }
        }, 100);
    }

    /**
     * Waits 100 ms after discovery and then opens a serial port over the discovered service. On
     * success it hands both to the connection manager and starts stage three. On failure it only
     * logs and shows the debug dialog, so the stage-two deadline is left to expire.
     */
    private void startSerialPort(final BleService connection)
    {
        handler.postDelayed(new Runnable()
        {

            private CallbackResult onSerialPortOpened(
                    final BleService connection, final BleSerialPort serialPort,
                    final Exception exception)
            {
                BrutoDeviceChecksActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The open attempt has finished, so its handle is dropped before the
                        // result is handled.
                        serialPortTask = null;
                        if(exception != null)
                        {
                            Log.d("DeviceChecksConnection"
                                    , "connectDevice :: BleSerialPort :: openAsync failed ~> "
                                            + exception.getLocalizedMessage()
                                            + " -> this = "
                                            + BrutoDeviceChecksActivity.this.instanceId);
                            showDebugErrorIfEnabled("Failed to open serial port to Track device!\n"
                                    + exception.getLocalizedMessage());
                        } else
                        {
                            Log.d("DeviceChecksConnection"
                                    , "connectDevice :: serial port opened -> this = "
                                            + BrutoDeviceChecksActivity.this.instanceId);
                            // The service and port go to the shared connection manager before
                            // stage three begins.
                            deviceConnection.setBleService(connection);
                            deviceConnection.setSerialPort(serialPort);
                            startStageThree();
                        }
                    }
                });
                return null;
            }

            @Override
            public void run()
            {
                Log.d("DeviceChecksConnection"
                        , "connectDevice :: discoverServicesAsync completed ");
                // A new port wrapper is built for each attempt around the service that was just
                // discovered.
                final BleSerialPort serialPort = new BleSerialPort(
                        connection);
                serialPortTask = OpenSerialPortTask.openAsync(serialPort,
                        exception -> onSerialPortOpened(connection,
                                serialPort, exception));
            }
        }, 100);
    }

    /**
     * Handles the BLE connect result on the UI thread. On error it shows step 1.5 and the debug
     * dialog but leaves the stage-one deadline running, so that deadline then reaches
     * onPairingFailed. On success the service is stored, stage two starts and its ring begins, and
     * discovery follows.
     */
    private CallbackResult onBleConnected(final Throwable error,
            final BleService connection)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                connectTask = null;
                if(error != null)
                {
                    Log.d("DeviceChecksConnection"
                            , "connectDevice :: openBleServiceAsync failed ~> "
                                    + error.getLocalizedMessage());
                    showConfigStep("bruto.config.1.5");
                    showDebugErrorIfEnabled("Failed to connect to Track device\n"
                            + error.getLocalizedMessage());
                } else
                {
                    Log.d("DeviceChecksConnection"
                            , "connectDevice :: Connected ble service ");
                    // Stored before the later steps so that any retry or exit can disconnect this
                    // link.
                    bleService = connection;
                    startStageTwo();
                    startServiceDiscovery(connection);

                }
            }
        });
        return null;
    }

    /**
     * Nulls the field after disconnecting, so repeated calls from back-press, destroy and restarts
     * are harmless.
     */
    private void disconnectBleService()
    {
        if(bleService != null)
        {
            Log.d("DeviceChecksConnection", "Disconnected from opened bluetooth le service");
            bleService.disconnect();
            bleService = null;
        }
    }

    /**
     * Restarts from stage one after a one-second delay. The new Handler binds to the calling
     * thread; the callers here are lifecycle and dialog callbacks on the main thread. Rings are
     * reset and timers cancelled before connecting, and cancelling the timers also stops the
     * heartbeat.
     */
    private void restartStages()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(logTag, "doStageOne");
                resetProgressViews();
                cancelTimers();
                connectDevice(true);
            }
        }, 1000);
    }

    private void stopBluetoothDiscovery()
    {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // Cancels any scan in progress. Calling it while no scan is running has no effect.
        adapter.cancelDiscovery();
    }

    private void connectDevice(boolean statusChange)
    {
        Log.d(logTag, "connectDevice");
        // Without a device there is nothing to connect, so no timers start and the screen stays
        // idle.
        if(device == null)
        {
            Log.d(logTag, "** BT Device is null, abandoning connection");
            return;
        }
        // With Bluetooth off, the system prompt is shown and this attempt ends. When that prompt
        // closes, onResume starts the stages again, or onActivityResult closes the screen if the
        // user declined.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, requestEnableCode);
            return;
        }
        // The title shows the device's display name, and the separate name label is hidden.
        String deviceName = BrutoDeviceNames.getDisplayName(device);
        getSupportActionBar().setTitle(deviceName);
        mDeviceName.setVisibility(View.INVISIBLE);
        // init progress timer
        progressTimer = new ProgressTimer(innerProgressView, 0, "inner");
        timeoutTimer = new TimeoutTimer(20, "BTConnectionTimeout", message -> {
            onConnectionTimeout(message);
        });
        showConfigStep("bruto.config.1.1");
        startBleConnection();
        Log.d(logTag, "Connecting to BT device ~> " + device.getName());
    }

    /**
     * The timer's message is ignored. A stage-one timeout is always treated as a pairing failure.
     */
    private void onConnectionTimeout(String message)
    {
        onPairingFailed();
    }

    /**
     * Can run twice for one attempt: once from onBleConnected and once from the state-3 callback.
     * Each call completes the current ring, cancels the current deadline and starts a fresh middle
     * ring and deadline.
     */
    private void startStageTwo()
    {
        Log.d(logTag, "** doStageTwo");
        if(progressTimer != null)
        {
            progressTimer.complete();
        }
        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
        progressTimer = new ProgressTimer(middleProgressView, 0, "middle");
        // The stage-two deadline sends the user straight to the forget-device dialog, without
        // going through the retry count.
        timeoutTimer = new TimeoutTimer(40, "SPPConnectionTimeout", message -> {
            onSppTimeout(message);
        });
        showConfigStep("bruto.config.2.1");
    }

    private void showConfigStep(String resourceKey)
    {
        showResourceMessage(resourceKey, "");
    }

    /**
     * Looks up resourceKey as a string resource name in the app package and returns quietly when
     * no such resource exists. The key with ".debug" appended is logged together with
     * resourceDebugStatus. For example, "bruto.config.2.4" with an ESN puts the ESN only into the
     * logged text, while the screen shows the plain resource string.
     */
    private void showResourceMessage(String resourceKey, String resourceDebugStatus)
    {
        int resourceId = getResources().getIdentifier(resourceKey, "string", "com.ixretra.gofree.track");
        int resourceDebugId = getResources().getIdentifier(resourceKey
                + ".debug", "string", "com.ixretra.gofree.track");
        if(resourceId == 0)
        {
            return;
        }
        final String status = (String) getResources().getText(resourceId);
        final String statusDebug = getResources().getText(resourceDebugId)
                + resourceDebugStatus;
        Log.d(logTag, statusDebug);
        // Posted through the main-thread handler, so callers on any thread, such as the device
        // state listener, can update the status text.
        handler.post(() -> updateStatusText(status));
    }

    /**
     * The message is ignored. A stage-two or SPP deadline goes directly to the forget-device
     * dialog.
     */
    private void onSppTimeout(String message)
    {
        showPairingFailedDialog();
    }

    /**
     * Completes the middle ring and starts the outer ring with a deadline of 40. That one deadline
     * covers both the ESN read and the cloud access check that follows it. The command sender is
     * reset before the ESN command is queued and started; onCommandResponse starts it again
     * whenever it has stopped.
     */
    private void startStageThree()
    {
        Log.d(logTag, "** doStageThree");
        if(progressTimer != null)
        {
            progressTimer.complete();
        }
        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
        }
        progressTimer = new ProgressTimer(outerProgressView, 0, "outer");
        timeoutTimer = new TimeoutTimer(40, "ESN and Cloud", message -> {
            onEsnTimeout(message);
        });
        showConfigStep("bruto.config.2.3");
        // get ESN from BT_SSP
        Log.d(logTag, "** Sending get ESN command over BT_SSP");
        commandSender.reset();
        commandSender.send(deviceConnection.getEsnCommand());
        commandSender.start();
    }

    /**
     * The message is ignored. An ESN or cloud deadline shows the same dialog as an API error.
     */
    private void onEsnTimeout(String message)
    {
        onApiFailure();
    }

    /**
     * Does nothing unless the activity window has focus, for example while another dialog is
     * showing. In that case the failure is not counted either. Otherwise the first counted failure
     * offers a retry, and the failure that reaches maxAttempts shows the forget-device dialog.
     */
    private void onPairingFailed()
    {
        Log.d(logTag, "** showBTErrorDialog!");
        if(!hasWindowFocus())
        {
            return;
        }
        // Check to see if we have failed enough times to give up
        failureCount += 1;
        if(failureCount >= maxAttempts)
        {
            showPairingFailedDialog();
            return;
        }
        Log.d(logTag,
                "** Failed to pair to the device, asking user to try again or cancel");
        runOnUiThread(() -> {
            showPairingRetryDialog();
        });
    }

    private void showPairingFailedDialog()
    {
        // Same focus rule as the other failure paths. The dialog is built on the UI thread because
        // timer callbacks can reach this method.
        if(!hasWindowFocus())
        {
            return;
        }

        Log.d(logTag,
                "** showPairingFailedErrorDialog ~> Asking the user to forget there BT device from settings");
        runOnUiThread(() -> {
            showForgetDeviceDialog();
        });
    }

    /**
     * Offers three choices: Retry restarts from stage one, Settings opens the system Bluetooth
     * settings, and Cancel closes the screen.
     */
    private void showForgetDeviceDialog()
    {
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.bruto_bt_forget_alert_title))
                .content(getString(R.string.bruto_bt_forget_alert_message)
                        + getString(R.string.bruto_bt_forget_alert_message_2))
                .positiveText(getString(R.string.bruto_bt_retry))
                .negativeText(getString(R.string.bruto_bt_settings))
                .neutralText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onRetryFromForget(materialDialog, dialogAction))
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onOpenBluetoothSettings(materialDialog, dialogAction))
                .onNeutral((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> finishOnClose(materialDialog, dialogAction)).show();
    }

    /**
     * Only opens settings. When the user comes back, onResume starts the stages again.
     */
    private void onOpenBluetoothSettings(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        openBluetoothSettings();
    }

    private void onRetryFromForget(MaterialDialog materialDialog,
            DialogAction dialogAction)
    {
        restartStages();
    }

    /**
     * Shown after a counted pairing failure while the count is still below maxAttempts. Retry
     * restarts from stage one and Cancel closes the screen.
     */
    private void showPairingRetryDialog()
    {
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.bruto_bt_title))
                .content(getString(R.string.bruto_config_1_5))
                .positiveText(getString(R.string.bruto_bt_retry))
                .negativeText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onRetryFromPairing(materialDialog, dialogAction))
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onUserCancel(materialDialog, dialogAction)).show();
    }

    private void onRetryFromPairing(MaterialDialog materialDialog,
            DialogAction dialogAction)
    {
        restartStages();
    }

    private void onUserCancel(MaterialDialog materialDialog,
            DialogAction dialogAction)
    {
        Log.d(logTag, "** User chose to cancel");
        finish();
    }

    /**
     * Opens the system Bluetooth settings screen, which leaves this activity paused and stopped.
     */
    private void openBluetoothSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    /**
     * Must run on the UI thread; showStatus reaches it through a handler post.
     */
    private void setStatusText(String status)
    {
        mStatusText.setText(status);
    }

    /**
     * Shared by the ESN deadline and by both cloud API error callbacks. It shows nothing while the
     * window lacks focus.
     */
    private void onApiFailure()
    {
        if(!hasWindowFocus())
        {
            return;
        }

        Log.d(logTag,
                "** showAPIErrorDialog ~> ESN access check failed");
        runOnUiThread(() -> {
            showApiErrorDialog();
        });
    }

    /**
     * Retry here restarts the whole check from stage one, not only the cloud request.
     */
    private void showApiErrorDialog()
    {
        dialog = new MaterialDialog.Builder(this)
                .title("API Error")
                .content("Something went wrong")
                .positiveText(getString(R.string.bruto_bt_retry))
                .negativeText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onRetryStages(materialDialog, dialogAction))
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> finishOnApiError(materialDialog, dialogAction)).show();
    }

    private void onRetryStages(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        restartStages();
    }

    private void finishOnApiError(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        finish();
    }

    /**
     * The status line is updated even without window focus, but the dialog is shown only when the
     * window has focus. Its only action closes the screen.
     */
    private void showUnregisteredDialog()
    {
        showConfigStep("bruto.config.3.6");
        if(!hasWindowFocus())
        {
            return;
        }
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.bruto_esnstatus_unknown_alert_title))
                .content(getString(R.string.bruto_esnstatus_unknown_alert_message))
                .negativeText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> finishOnDismiss(materialDialog, dialogAction)).show();
    }

    private void finishOnDismiss(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        finish();
    }

    /**
     * Configure Now marks the device for configuration and opens Wi-Fi setup. Returning from that
     * screen runs onResume, which starts the stages again.
     */
    private void showNotConfiguredDialog()
    {
        showConfigStep("bruto.config.3.5");
        if(!hasWindowFocus())
        {
            return;
        }
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.bruto_esnstatus_alert_title))
                .content(getString(R.string.bruto_esnstatus_alert_message))
                .positiveText(getString(R.string.bruto_configNow))
                .negativeText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onConfigureNow(materialDialog, dialogAction))
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> finishOnCancel(materialDialog, dialogAction)).show();
    }

    private void finishOnCancel(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        finish();
    }

    /**
     * The next access-pins result sets this flag back to false in checkDeviceAccess.
     */
    private void onConfigureNow(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        // Opens configure now...
        deviceConnection.getDeviceInfo().setConfigureMode(true);
        openWifiSetup();
    }

    private void openWifiSetup()
    {
        // Starting Wi-Fi setup stops this activity, and onStop cancels the timers and the
        // heartbeat.
        startActivity(WifiActivity.createIntent(this));
    }

    /**
     * Same effect as setStatusText. It is reached through the handler post in showResourceMessage
     * and must run on the UI thread.
     */
    private void updateStatusText(String status)
    {
        mStatusText.setText(status);
    }

    /**
     * Stops and drops the current ring and deadline, and also stops the heartbeat. onStop and
     * every restart therefore halt the heartbeat that begins after an ESN read.
     */
    private void cancelTimers()
    {
        if(progressTimer != null)
        {
            progressTimer.cancelTimer();
            progressTimer = null;
        }
        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        heartBeat.stop();
    }

    /**
     * Does nothing; the debug dialog's OK action has no follow-up.
     */
    private static void ignoreDialog(MaterialDialog materialDialog, DialogAction dialogAction)
    {
    }

    private void openDeviceDetail()
    {
        // Passes the device on under the same extra key that onCreate reads.
        Intent intent = new Intent(this, BLEDeviceDetailActivity.class);
        intent.putExtra("EXTRAS_DEVICE", device);
        startActivity(intent);
    }

    private void finishOnClose(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        finish();
    }

    /**
     * Asks the cloud API for the access pins of this ESN. Any result stops the deadline and fills
     * the outer ring. An AccessPinsResponse is then checked in a fixed order: unauthorised, not
     * configured, unregistered, authorised. If none of these matches, or the result is of another
     * type, nothing further happens and the screen stays as it is.
     */
    private void checkDeviceAccess(String esn)
    {
        Log.d(logTag, "** Checking device access for ESN ~> " + esn);
        Log.d("DeviceChecksConnection"
                , "** Checking device access for ESN ~> " + esn);
        deviceAccessApi.fetchAccessPins(esn, new ApiCallback()
        {
            @Override
            public <T> void onResult(T result)
            {
                Log.d(logTag, "** Got access response ~> " + result.toString());
                if(timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                }
                if(progressTimer != null)
                {
                    progressTimer.complete();
                }
                if(result instanceof AccessPinsResponse)
                {
                    // still checking authorisation...
                    Log.d(logTag,
                            "** response instanceof DeviceAccessPINsResponse success");
                    deviceConnection.getDeviceInfo().setConfigureMode(false);
                    AccessPinsResponse response = (AccessPinsResponse) result;
                    // The unauthorised check comes first, so if a response passes more than one
                    // check, only the first match in this chain takes effect.
                    if(response.isUnauthorised())
                    {
                        Log.d(logTag, "** Unauthorised Bruto response");
                        // unauthorised device
                        showNotAuthorizedDialog(esn);
                    } else if(response.isNotConfigured())
                    {
                        Log.d(logTag, "** Not configured Bruto response");
                        showNotConfiguredDialog();
                    } else if(response.isUnregistered())
                    {
                        Log.d(logTag, "** Un registered Bruto response");
                        showUnregisteredDialog();
                    } else if(response.isAuthorised(esn))
                    {
                        Log.d(logTag, "** is authorised response");
                        // authorised device
                        if(response.pins.length > 0)
                        {
                            if(response.pins[0].role
                                    .equalsIgnoreCase("admin"))
                            {
                                deviceConnection.getDeviceInfo()
                                        .setAdminType(0);
                                Log.d(logTag, "** Admin type " + 0);
                            } else
                            {
                                deviceConnection.getDeviceInfo()
                                        .setAdminType(1);
                                Log.d(logTag, "** Admin type " + 1);
                            }
                        }

                        openDeviceDetail();
                    }
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // An error stops the ring without filling it, unlike a result, and then shows the
                // API error dialog.
                if(timeoutTimer != null)
                {
                    timeoutTimer.cancel();
                }
                if(progressTimer != null)
                {
                    progressTimer.cancelTimer();
                }
                onApiFailure();
            }
        });
    }

    /**
     * The Request Access button sends an access request instead of repeating the pins check.
     */
    private void onRetryAccess(String esn, MaterialDialog materialDialog, DialogAction dialogAction)
    {
        requestAuthorization(esn);
    }

    /**
     * The status line is updated even without window focus, but the dialog is shown only when the
     * window has focus.
     */
    private void showNotAuthorizedDialog(String esn)
    {
        showConfigStep("bruto.config.3.4");
        if(!hasWindowFocus())
        {
            return;
        }
        dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.bruto_notauth_alert_title))
                .content(getString(R.string.bruto_notauth_alert_message))
                .positiveText(getString(R.string.bruto_requestAccess))
                .negativeText(getString(R.string.title_dialog_action_cancel))
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> onRetryAccess(esn, materialDialog, dialogAction))
                .onNegative((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> finishOnNotAuthorized(materialDialog, dialogAction)).show();
    }

    private void finishOnNotAuthorized(MaterialDialog materialDialog, DialogAction dialogAction)
    {
        finish();
    }

    /**
     * Sends an access request for the ESN. An AccessRequestResponse chooses between the approved
     * and denied title and message, and either dialog closes the screen on any button. The result
     * is dropped when the window lacks focus, and an error shows the API error dialog.
     */
    private void requestAuthorization(String esn)
    {
        deviceAccessApi.requestDeviceAccess(esn, "1", new ApiCallback()
        {
            @Override
            public <T> void onResult(T result)
            {
                if(!hasWindowFocus())
                {
                    return;
                }
                if(result instanceof AccessRequestResponse)
                {
                    AccessRequestResponse response = (AccessRequestResponse) result;
                    String title = getString(R.string.bruto_authrequest_alert_title);
                    String message = getString(R.string.bruto_authrequest_alert_message);
                    if(!response.isApproved())
                    {
                        title = getString(R.string.bruto_authrequest_denied_alert_title);
                        message = getString(R.string.bruto_authrequest_denied_alert_message);
                    }
                    dialog = new MaterialDialog.Builder(BrutoDeviceChecksActivity.this)
                            .title(title)
                            .content(message)
                            .neutralText(BrutoDeviceChecksActivity.this.getString(R.string.title_dialog_action_ok))
                            .onAny((MaterialDialog materialDialog, DialogAction dialogAction)
                                    -> finishOnOk(materialDialog, dialogAction))
                            .buttonsGravity(GravityEnum.END)
                            .show();
                }
            }

            private void finishOnOk(MaterialDialog materialDialog, DialogAction dialogAction)
            {
                finish();
            }

            @Override
            public void onError(Throwable t)
            {
                onApiFailure();
            }
        });
    }

    /**
     * With the flag off, BLE failures are only logged, and the stage deadlines decide what the
     * user sees.
     */
    private void showDebugErrorIfEnabled(String message)
    {
        if(!TrackFlags.DEBUG_ENABLED)
        {
            return;
        }
        runOnUiThread(() -> showDebugErrorDialog(message));
    }

    private void showDebugErrorDialog(String message)
    {
        dialog = new MaterialDialog.Builder(this)
                .title("Debug error")
                .content(message)
                .positiveText("OK")
                .buttonsGravity(GravityEnum.END)
                .onPositive((MaterialDialog materialDialog, DialogAction dialogAction)
                        -> ignoreDialog(materialDialog, dialogAction)).show();
    }

    /**
     * Cancels and nulls each pending step handle, so calling it again after everything has
     * finished does nothing.
     */
    private void cancelConnectionTasks()
    {
        Log.d("DeviceChecksConnection", "cancelConnectionAsyncTasks()");
        if(connectTask != null)
        {
            connectTask.cancel();
            connectTask = null;
            Log.d("DeviceChecksConnection", "cancelled ble connection task");
        }
        if(discoverTask != null)
        {
            discoverTask.cancel();
            discoverTask = null;
            Log.d("DeviceChecksConnection", "cancelled service discpovery task");
        }
        if(serialPortTask != null)
        {
            serialPortTask.cancel();
            serialPortTask = null;
            Log.d("DeviceChecksConnection",
                    "cancelled serial port open task");
        }
    }

    /**
     * Maps device state codes to status keys. States 3 and 4 also advance to stages two and three,
     * which can repeat stage changes already made by the task callbacks. State -1 logs and then
     * falls through to -2, so both show step 1.5. Any other value keeps status as the empty key.
     */
    @Override
    public void onDeviceStateChanged(BluetoothDevice device, int state)
    {
        String status = "";
        switch(state)
        {
            case 0 :
                Log.d(logTag, "** BT device state changed to STATE_NONE");
                status = "bruto.config.1.1";
                break;
            case 2 :
                Log.d(logTag, "** BT device state changed to STATE_CONNECTING");
                status = "bruto.config.1.2";
                break;
            case 3 :
                Log.d(logTag, "** BT device state changed to STATE_CONNECTED");
                status = "bruto.config.1.4";
                startStageTwo();
                break;
            case 4 :
                Log.d(logTag, "** BT device state changed to STATE_BT_SPP_CONNECTED");
                status = "bruto.config.2.2";
                startStageThree();
                break;
            case -1 :
                Log.d(logTag, "** BT device state changed to STATE_CONNECTION_FAILED");
                // fall through
            case -2 :
                Log.d(logTag, "** BT device state changed to STATE_CONNECTION_LOST");
                status = "bruto.config.1.5";
                break;
        }
        showConfigStep(status);
    }

    @Override
    public void onCommandSent(BluetoothDevice device,
            final String command)
    {
        Log.d(logTag, "** command sent ~> " + command);
    }

    /**
     * After the response is handled, the sender is started again if it has stopped, so later
     * queued commands keep being sent.
     */
    @Override
    public void onCommandResponse(BluetoothDevice device,
            final String command, final String response)
    {
        Log.d(logTag, "** Command response received ~> \n\r" + command);
        Log.d(logTag, "** Command response ~> " + response);
        handleCommandResponse(device, command, response);
        if(!commandSender.isRunning())
        {
            commandSender.start();
        }
    }

    /**
     * Acts only when the reply belongs to the current ESN command; a null or different command
     * string is ignored. The ESN is parsed from the raw reply, shown with step 2.4, stored on the
     * device info, checked against the cloud, and then the heartbeat starts. Each matching reply
     * repeats all of these steps.
     */
    private void handleCommandResponse(BluetoothDevice device,
            final String command, final String response)
    {
        String expectedCommand = deviceConnection.getEsnCommand()
                .getCommandString();
        Log.d(logTag, "** Processing command ~> " + command);
        Log.d(logTag, "** With response ~> " + response);
        if(command == null || !command.equals(expectedCommand))
        {
            return;
        }
        EnsResponse commandResponse = new EnsResponse();
        commandResponse.setRawResponse(response);
        commandResponse.parse();
        showResourceMessage("bruto.config.2.4", commandResponse.esn);
        deviceConnection.getDeviceInfo().setEsn(commandResponse.esn);
        // check device access
        checkDeviceAccess(commandResponse.esn);
        // enable heartbeat
        Log.d(logTag, "** Starting device BT heart beat");
        heartBeat.start();
    }

    @Override
    public void onDevicesListed(BluetoothDevice device,
            ArrayList<BrutoDeviceInfo> devices)
    {
        // Each entry replaces the one before it on the status line, so the last device in the list
        // stays visible. An empty list leaves the text unchanged.
        for(BrutoDeviceInfo deviceInfo : devices)
        {
            showStatus(deviceInfo.toString());
        }
    }

    private void showStatus(String status)
    {
        handler.post(() -> setStatusText(status));
    }

    /**
     * Animates one ring using a java.util.Timer. Each one-shot tick waits 500 ms on the timer
     * thread and adds one to progress. The UI thread then animates to the new value and schedules
     * the next tick. Starting from 0, the ring passes 100 after about 101 ticks, or roughly 50
     * seconds, and then stops rescheduling.
     */
    private class ProgressTimer
    {
        final CircleProgressView progressView;
        final String tag;
        /**
         * Set only by cancelTimer and checked before scheduling. This matters because a cancelled
         * java.util.Timer throws if it is asked to schedule again.
         */
        boolean stopped;
        int progress = 0;
        private final Timer timer;

        ProgressTimer(CircleProgressView progressView, int progress, String tag)
        {
            this.progressView = progressView;
            this.progress = progress;
            timer = new Timer();
            stopped = false;
            // Adds the creation time in milliseconds to the stage name, so the logs can tell rings
            // from different attempts apart.
            this.tag = tag + ":" + (new Date().getTime());
            scheduleTick();
        }

        private void scheduleTick()
        {
            if(progress > 100 || stopped)
            {
                return;
            }
            timer.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                    // Runs on the timer thread; the UI thread reads the value afterwards when it
                    // applies the tick.
                    progress += 1;
                    Log.d(logTag, "circling with: " + tag);
                    notifyTickOnUiThread();
                }
            }, 500);
        }

        private void notifyTickOnUiThread()
        {
            BrutoDeviceChecksActivity.this.runOnUiThread(this::applyTick);
        }

        private void applyTick()
        {
            progressView.setValueAnimated(progress, 500);
            scheduleTick();
        }

        /**
         * On the UI thread, runOnUiThread runs applyTick at once. The ring is set to 100 and a
         * tick may be scheduled, and cancelTimer then discards it together with the timer.
         */
        public void complete()
        {
            setProgress(100);
            notifyTickOnUiThread();
            cancelTimer();
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }

        /**
         * Safe to call more than once: only the first call cancels the timer, which discards its
         * scheduled ticks and ends its thread.
         */
        public void cancelTimer()
        {
            if(stopped)
            {
                return;
            }
            timer.cancel();
            stopped = true;
            Log.d(logTag, "stopping progress timer:" + tag);
        }
    }
}
