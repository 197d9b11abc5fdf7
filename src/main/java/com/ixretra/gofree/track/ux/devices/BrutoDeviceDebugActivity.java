/*
 * Opens a Bluetooth link to the device passed in the launching intent and runs a fixed script of
 * five commands over it, writing every event to a status text view. onStart builds the connection
 * and the queue once, and onResume connects when the connection reports state 0. When the state
 * callback reports 4, the first command is scheduled. Each command response is then shown and
 * triggers the next command 500 ms later, so commands go out strictly one after another in queue
 * order. All text reaches the view through a Handler, so callbacks from any thread only post work.
 */
package com.ixretra.gofree.track.ux.devices;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoCommand;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoCommands;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceListener;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceNames;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoEventListener;
import com.ixretra.gofree.track.bluetooth.bruto.response.EnsResponse;
import com.ixretra.gofree.track.bluetooth.bruto.response.WifiResponse;
import com.ixretra.gofree.track.connection.BrutoConnection;

import java.util.ArrayList;

public class BrutoDeviceDebugActivity extends AppCompatActivity
    implements BrutoEventListener
{

  private static final String TAG = BrutoDeviceDebugActivity.class.getSimpleName();
  @BindView(R.id.text_device_name)
  TextView mDeviceName;
  private BluetoothDevice bluetoothDevice;
  private BrutoConnection connection;
  private BrutoDeviceListener listener;
  /**
   * The queue stays null until initConnection runs in onStart, and it is consumed from the head.
   */
  private ArrayList<BrutoCommand> commandQueue;

  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.statusText)
  TextView mStatusText;

  /**
   * A no-argument Handler binds to the looper of the thread that constructs the activity, which is
   * the main thread. Posting through it keeps all view updates on that thread.
   */
  private final Handler handler = new Handler();

  private void postStatus(String s) {
    handler.post(() -> appendStatus(s));
  }

  /**
   * The command string is matched against the ENS and WIFI commands; anything else, including a
   * null command, is shown raw. For an ENS reply this posts two lines in order, "ENS: " plus the
   * esn and then "IEMI: " plus the imei, because the Handler runs posts first in, first out.
   */
  private void handleReceived(BluetoothDevice device, String command, String response) {
    String ensCommand = BrutoCommands.INSTANCE.getEnsCommand().getCommandString();
    String wifiCommand = BrutoCommands.INSTANCE.getWifiCommand().getCommandString();

    String message;
    if ((command != null) && command.equals(ensCommand)) {
      final EnsResponse ens = new EnsResponse();
      ens.parse(response);
      ens.validate();
      postStatus("ENS: " + ens.esn);
      message = "IEMI: " + ens.imei;
    } else if ((command != null) && command.equals(wifiCommand)) {
      final WifiResponse wifi = new WifiResponse();
      wifi.parse(response);
      wifi.validate();
      postStatus("WIFI: SSID " + wifi.ssid);
      message = "WIFI: Connected " + wifi.connected;
    } else {
      message = "rcvd: " + response;
    }
    postStatus(message);

  }

  private void appendStatus(String s) {
    mStatusText.append("\n" + s);
  }

  /**
   * The method returns silently when the intent carried no device or when onStart has not built a
   * connection yet. The name label is set before connect is called.
   */
  private void connect(boolean isSecure) {
    if (bluetoothDevice == null) {
      return;
    }
    if (connection == null) {
      return;
    }

    mDeviceName.setText(
        BrutoDeviceNames.getDisplayName(bluetoothDevice) + " (" + bluetoothDevice.getAddress() + ")");

    connection.connect(bluetoothDevice, isSecure);
  }

  /**
   * The connection, listener and queue are created only once, so a later onStart neither replaces
   * the connection nor refills a queue that is already partly sent.
   */
  private void initConnection() {
    if (connection == null) {
      if (listener == null) {
        listener = new BrutoDeviceListener(this);
      }
      connection = new BrutoConnection(this, listener);
      // queue some commands to test
      commandQueue = new ArrayList<>();
      commandQueue.add(BrutoCommands.INSTANCE.getFirstCheckCommand());
      commandQueue.add(BrutoCommands.INSTANCE.getSecondCheckCommand());
      commandQueue.add(BrutoCommands.INSTANCE.getEnsCommand());
      commandQueue.add(BrutoCommands.INSTANCE.getWifiCommand());
      commandQueue.add(BrutoCommands.INSTANCE.getFinalCheckCommand());
    }
  }

  /**
   * An empty queue ends the chain. After the fifth response nothing more is sent.
   */
  private void scheduleNextCommand() {
    if (commandQueue.isEmpty()) {
      return;
    }

    // Waits 500 ms before sending each command, on the UI thread whichever thread reports.
    handler.postDelayed(this::sendNextCommand, 500);
  }

  private void sendNextCommand() {
    // The head is removed, so the commands go out in the order they were added. getBytes uses the
    // platform default charset.
    BrutoCommand cmd = commandQueue.remove(0);
    String msg = cmd.getCommandString();
    Log.d(TAG, "prepared command: " + msg);

    byte[] bytes = msg.getBytes();
    connection.send(bytes);
  }

  /**
   * State 4 is the only one that starts sending. For example, state 3 posts "Connected", while a
   * value with no case posts an empty string, which appends a blank status line.
   */
  @Override public void onDeviceStateChanged(BluetoothDevice device, int state) {
    String sState = "";
    switch (state) {
      case 3:
        sState = "Connected";
        break;
      case 4:
        sState = "SPP Connected";
        scheduleNextCommand();
        break;
      case 2:
        sState = "Connecting...";
        break;
      case 0:
        sState = "Not connected...";
        break;
      default:
        break;
    }

    postStatus(sState);
  }

  @Override public void onCommandSent(BluetoothDevice device, String command) {
    postStatus("sent: " + command);
  }

  @Override
  public void onCommandResponse(BluetoothDevice device, String command, String message) {
    // The reply is shown before the next command is queued. The next command therefore goes out
    // only after the previous one has answered, and at most one command is in flight through this
    // path.
    handleReceived(device, command, message);
    scheduleNextCommand();
  }

  @Override
  public void onDevicesListed(BluetoothDevice device, ArrayList<BrutoDeviceInfo> devices) {
    // Each device info becomes its own status line. An empty list posts nothing.
    for (BrutoDeviceInfo info : devices) {
      postStatus(info.toString());
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bruto_device_checks);
    ButterKnife.bind(this);
    // The extra is null when the launcher omitted it. connect then returns without connecting.
    bluetoothDevice = getIntent().getParcelableExtra("EXTRAS_DEVICE");

    setSupportActionBar(mToolbar);
  }

  @Override protected void onResume() {
    super.onResume();
    // Before onStart has built a connection, this does nothing. A connection in any state other
    // than 0 is left as it is, so resuming during a live session does not reconnect.
    if (connection != null && connection.getState() == 0) {
      connection.prepare();
      connect(true);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // onStart runs before onResume, so the connection exists by the time onResume checks its
    // state.
    initConnection();
  }

  /** The link ends with the screen. */
  @Override protected void onDestroy() {
    super.onDestroy();
    // This makes the same prepare call that onResume makes before connecting. The field is not
    // cleared here.
    if (connection != null) {
      connection.prepare();
    }
  }
}
