/*
 * Detail screen for one Bluetooth device: it shows the device name, a vessel photo, the Wi-Fi
 * state and a security-system checkbox. onCreate binds the views, injects the dependencies,
 * registers a receiver for adapter-off and link-loss broadcasts, loads the profile from
 * TrackApiClient, sets up the photo button and stores the ESN. onResume adds this activity as a
 * BrutoEventListener and restarts deviceSync, whose callbacks update the Wi-Fi labels. A new photo
 * goes picker dialog → permission (code 100 camera, 200 gallery) → onActivityResult →
 * ImageUploadTask → submitVesselPhoto. onStop disconnects, and onDestroy unregisters the receiver
 * and the listener.
 */
package com.ixretra.gofree.track.ux.devices;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.joanzapata.iconify.widget.IconTextView;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.device.BrutoConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceNames;
import com.ixretra.gofree.track.bluetooth.device.BrutoDeviceSync;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoEventListener;
import com.ixretra.gofree.track.bluetooth.bruto.response.WifiResponse;
import com.ixretra.gofree.track.cloud.PhotoUploader;
import com.ixretra.gofree.track.cloud.TrackApiClient;
import com.ixretra.gofree.track.cloud.TrackCallback;
import com.ixretra.gofree.track.cloud.api.ApiCallback;
import com.ixretra.gofree.track.cloud.api.DeviceDetailsResponse;
import com.ixretra.gofree.track.cloud.api.SecuritySwitchResponse;
import com.ixretra.gofree.track.cloud.api.TagResponse;
import com.ixretra.gofree.track.util.DialogCallback;
import com.ixretra.gofree.track.util.DialogUtils;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.common.TimeoutTimer;
import com.ixretra.gofree.track.ux.util.ImageUtils;
import com.ixretra.gofree.track.ux.util.PermissionHelper;
import com.ixretra.gofree.track.ux.wifi.WifiActivity;

import java.util.ArrayList;

public class BLEDeviceDetailActivity extends AppCompatActivity implements BrutoEventListener {

	private static final String TAG = BLEDeviceDetailActivity.class.getSimpleName();
	/**
	 * These fields are filled by app.getComponent().inject(this) in setUpView, so every lifecycle
	 * step that uses them must run after setUpView.
	 */
	BrutoDeviceSync deviceSync;
	BrutoConnectionManager connectionManager;
	SharedPreferences preferences;
	BluetoothConnectionManager deviceManager;

	TrackApiClient vesselService;

	@BindView(R.id.image_vessel)
	ImageView mImageVessel;

	@BindView(R.id.textDeviceName)
	TextView mDeviceName;

	@BindView(R.id.txt_wifi_name)
	TextView mWifiName;

	@BindView(R.id.txvWifiStatus)
	IconTextView txvWifiStatus;

	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@BindView(R.id.pbVesselImage)
	ProgressBar pbVesselImage;

	@BindView(R.id.button_vessel_change_icon)
	ImageButton butVessel;

	@BindView(R.id.checkbox_security_system)
	AppCompatCheckBox chkSecuritySystem;

	/**
	 * Starts as the intent's EXTRAS_DEVICE and is replaced on each resume by deviceManager's
	 * device. The disconnect receiver compares against it, and WifiActivity receives it.
	 */
	private BluetoothDevice device;

	/**
	 * Runs for user taps and also for setChecked calls in loadVesselProfile that change the state,
	 * so each such change sends a switch request to the server.
	 */
	@OnCheckedChanged void onChecked(boolean isChecked) {
		this.updateSecuritySystem(isChecked);
	}

	/**
	 * setUpView must run first: the later steps read injected fields and bound views.
	 */
	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		setUpView();
		loadVesselProfile();
		updateVesselButton();
		saveDeviceEsn();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in setUpView; the receiver stays active from onCreate until the
		// activity is destroyed. So does the listener that onResume adds.
		unregisterReceiver(disconnectReceiver);
		deviceManager.removeListener(this);
	}

	@Override protected void onStop() {
		super.onStop();
		// The connection is dropped whenever the screen leaves view; refreshConnection rebuilds
		// the sync on the next resume.
		connectionManager.disconnect();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array means the request was cancelled. Only a grant repeats the action
		// that asked; a denial does nothing.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		switch (requestCode){
			// These codes match the ones openCamera and openGallery pass to requestPermissions and
			// startActivityForResult.
			case 100:
				openCamera();
				break;
			case 200:
				openGallery();
				break;
			default:{}
		}
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker returns here without any change.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 200){
			//user is returning from picking an image
			Uri selectedImageUri = data.getData();
			Bitmap bm;
			try {
				// ImageUtils decodes the bitmap with a limit of 1280, then rotates it using the
				// EXIF data of the resolved file path. A null bitmap is skipped silently, while
				// any exception shows the upload error dialog.
				bm = ImageUtils.decodeBitmap(this, selectedImageUri, 1280);
				if(bm != null){
					String path = ImageUtils.getFilePath(this, selectedImageUri, false);
					bm = ImageUtils.applyExifRotation(bm, path);
					uploadVesselImage(bm);
				}
			} catch (Exception e) {
				Log.d(TAG, "Failed to resize bitmaps for upload");
				showUploadError();
			}
		} else if(requestCode == 100 && data != null){
			// A camera intent with no output URI returns a small thumbnail bitmap in the "data"
			// extra, and that thumbnail is uploaded.
			Bundle extras = data.getExtras();
			Bitmap b = (Bitmap) extras.get("data");
			uploadVesselImage(b);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// refreshConnection runs first because it may replace `device`, which showDeviceName
		// reads.
		refreshConnection();
		showDeviceName();
	}

	@Override public void onDevicesListed(BluetoothDevice sender, ArrayList<BrutoDeviceInfo> deviceList) {
		//pass
	}

	@OnClick public void changeVesselPhotoAction() {
		showPhotoPicker();
	}

	@OnClick public void handleWifiChange() {
		openWifiSettings();
	}

	@Override public void onWifiNameReceived(BluetoothDevice sender, String currentSsid, String ssidList) {
		updateWifiStatus(sender, currentSsid, ssidList);
	}

	@Override public void onWifiStatusUpdate(BluetoothDevice sender, String wifiName) {
		// When the reported name equals the saved SSID, this builds a TimeoutTimer with 3 and a
		// callback that closes the connection on the UI thread through disconnectLater;
		// TimeoutTimer decides whether and when that callback runs.
		if (wifiName.equals(deviceManager.getWifiInfo().getSsid())){
			TimeoutTimer timerWifiStatusTimeout = new TimeoutTimer(3, "WiFi Status Timeout", errorMessage->disconnectLater(errorMessage));
		}
	}

	@Override public void onRssiChanged(BluetoothDevice sender, int rssi) {
		//pass
	}

	private void setUpView(){
		setContentView(R.layout.activity_device_detail);
		ButterKnife.bind(this);
		setSupportActionBar(mToolbar);
		TrackApp app = (TrackApp) this.getApplication();
		app.getComponent().inject(this);
		this.device = this.getIntent().getParcelableExtra("EXTRAS_DEVICE");

		// One receiver covers adapter state changes and ACL disconnects; it is registered once per
		// onCreate and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(disconnectReceiver, filter);
	}
	private void refreshConnection() {
		final BrutoDeviceInfo deviceInfo = deviceManager.getDeviceInfo();
		device = deviceInfo.getDevice();

		// An empty label gets the unknown-network placeholder.
		if(mWifiName.getText().length() == 0){
			mWifiName.setText( getString(R.string.wifi_unknown) + "  " + getString(R.string.wifi_image_arrow_bigger));
		}
		// The status reads "not connected" until updateWifiStatus reports a matching network.
		txvWifiStatus.setText(getString(R.string.wifi_image_not_connected));

		// With a device: the old connection is dropped, this activity is added as a listener (the
		// only removal is in onDestroy), the title is set, and deviceSync is stopped before it is
		// given the saved Wi-Fi info and started again.
		if (this.device != null) {
			connectionManager.disconnect();
			deviceManager.addListener(this);
			getSupportActionBar().setTitle(BrutoDeviceNames.getDisplayName(this.device));
			deviceSync.stop();
			deviceSync.sync(deviceManager.getWifiInfo());
			deviceSync.start();
		}
	}

	private void openWifiSettings() {
		Intent i = WifiActivity.createIntent(this);
		i.putExtra("EXTRAS_DEVICE", device);
		startActivity(i);
	}

	/**
	 * The spinner is hidden on every path: success, a non-detail response, an invalid or
	 * placeholder response, and an error. A securityStatus of "true" checks the box, any other
	 * non-empty value unchecks it, and null or empty leaves it unchanged.
	 */
	private void loadVesselProfile() {
		pbVesselImage.setVisibility(View.VISIBLE);
		String deviceEsn = deviceManager.getDeviceInfo().getEsn();

		vesselService.fetchDeviceDetails(deviceEsn, new ApiCallback() {
			@Override
			public <T> void onResult(final T response) {

				if (response instanceof DeviceDetailsResponse) {
					DeviceDetailsResponse deviceResponse = (DeviceDetailsResponse) response;

					if (deviceResponse.isValid() && !deviceResponse.isPlaceholder()) {
						if (deviceResponse.imageUrl != null && !deviceResponse.imageUrl.isEmpty()) {
							Glide.with(getApplicationContext())
									.load(deviceResponse.imageUrl)
									.into(mImageVessel);
						} else {
							mImageVessel.setImageResource(R.drawable.image_placeholder);
						}

						pbVesselImage.setVisibility(View.INVISIBLE);

						if (deviceResponse.securityStatus != null && !deviceResponse.securityStatus.isEmpty()) {
							if (deviceResponse.securityStatus.equals("true")) {
								chkSecuritySystem.setChecked(true);
							} else {
								chkSecuritySystem.setChecked(false);
							}
						}
						return;
					}
				}
				pbVesselImage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onError(final Throwable error) {
				Log.d(TAG, "Failed");
				pbVesselImage.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Positive opens the library and negative opens the camera; neutral has no handler, so it only
	 * closes the dialog.
	 */
	private void showPhotoPicker() {
		new MaterialDialog.Builder(this)
				.title(R.string.picker_title)
				.content(R.string.picker_message)
				.positiveText(R.string.picker_library)
				.negativeText(R.string.picker_camera)
				.neutralText(R.string.picker_cancel)
				.buttonsGravity(GravityEnum.CENTER)
				.onPositive((dialog, which) -> onLibrarySelected(dialog, which))
				.onNegative((dialog, which) -> onCameraSelected(dialog, which))
				.show();
	}

	private void onLibrarySelected(MaterialDialog dialog, DialogAction which) {
		openGallery();
	}

	private void onCameraSelected(MaterialDialog dialog, DialogAction which) {
		openCamera();
	}

	private void openGallery() {
		// Load 	the image
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!PermissionHelper.INSTANCE.hasStoragePermission(this)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 200);
				return;
			}
		}

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200);
	}

	private void openCamera() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!PermissionHelper.INSTANCE.hasCameraPermission(this)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
				return;
			}
		}

		Intent loadCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(loadCamera, 100);
	}

	/**
	 * The upload starts in the background while the local bitmap is posted to the calling thread's
	 * looper, so the preview appears whatever the upload's outcome.
	 */
	private void uploadVesselImage(Bitmap bitmap) {
		ImageUploadTask imageUpload = new ImageUploadTask(bitmap, this);
		imageUpload.execute(new String[0]);
		Handler mainHandler = new Handler();
		mainHandler.post(() -> showVesselImage(bitmap));
	}

	/**
	 * Sends the uploaded blob URL with type "PNG" and the device ESN. A TagResponse is applied,
	 * and any error shows the upload error dialog.
	 */
	private void submitVesselPhoto(String blobUrl) {
		String esn = deviceManager.getDeviceInfo().getEsn();
		vesselService.uploadPhoto(blobUrl, "PNG", esn, new ApiCallback() {
			@Override
			public <T> void onResult(final T response) {

				if (response instanceof TagResponse) {
					TagResponse photoResponse = (TagResponse) response;
					photoResponse.apply();
				}
			}
			@Override
			public void onError(final Throwable error) {
				showUploadError();
			}
		});
	}

	private void showDeviceName() {
		if (this.device == null) {
			return;
		}
		String deviceName = BrutoDeviceNames.getDisplayName(this.device);
		mDeviceName.setText(deviceName);
	}

	/**
	 * The error message is ignored; the close runs on the UI thread because the timer callback may
	 * arrive on another thread.
	 */
	private void disconnectLater(final String errorMessage) {
		runOnUiThread(()->closeConnection());
	}

	private void closeConnection() {
		connectionManager.close();
	}

	/**
	 * Acts only when the reported SSID equals the saved one; any other SSID leaves the labels
	 * unchanged. After parsing, a non-null ssid shows "connected" and the network name, and a null
	 * ssid shows "not connected".
	 */
	private void updateWifiStatus(BluetoothDevice sender, String currentSsid, String ssidMessage) {
		String savedWifi = deviceManager.getWifiInfo().getSsid();
		if(currentSsid != null && currentSsid.equals(savedWifi)){
			WifiResponse response = new WifiResponse();
			response.parse(ssidMessage);
			response.normalize();

			Log.d(TAG, "curr wifi status: " + response.ssid + " connected? = " + response.connected);
			if(response.ssid != null){
				txvWifiStatus.setText( getString(R.string.wifi_image_connected) );
				mWifiName.setText(response.ssid + "  " + getString(R.string.wifi_image_arrow_bigger));
			}else{
				txvWifiStatus.setText(getString(R.string.wifi_image_not_connected));
			}
		}
	}

	private void updateVesselButton() {
		// All four channels are 255, which gives an opaque white tint.
		final Integer alpha = 255;
		final Integer red = 255;
		final Integer blue = 255;
		final Integer green = 255;

		butVessel.setColorFilter(Color.argb(alpha, red, green, blue));
		BrutoDeviceInfo deviceInfo = deviceManager.getDeviceInfo();
		int deviceStatus = deviceInfo.getStatus();
		// Status 0 enables and shows the photo button. Any other status disables it and makes it
		// INVISIBLE, which keeps its layout space.
		if(deviceStatus == 0){
			butVessel.setEnabled(true);
			butVessel.setVisibility(View.VISIBLE);
		}else{
			butVessel.setEnabled(false);
			butVessel.setVisibility(View.INVISIBLE);
		}
	}

	private void saveDeviceEsn() {
		BrutoDeviceInfo deviceInfo = deviceManager.getDeviceInfo();
		String esn = deviceInfo.getEsn();
		// apply() stores the ESN asynchronously; a null ESN is stored as null.
		preferences.edit().putString("DeviceESN", esn).apply();
	}

	private void updateSecuritySystem(boolean enable) {
		// A checked box sends "1" and an unchecked one sends "0". On failure the error is only
		// logged and the checkbox keeps its new state.
		final String value = enable ? "1" : "0";
		String esn = deviceManager.getDeviceInfo().getEsn();
		vesselService.switchSecuritySystem(esn, value, new ApiCallback() {
			@Override
			public <T> void onResult(final T response) {

				if (response instanceof SecuritySwitchResponse) {
					SecuritySwitchResponse securityResponse = (SecuritySwitchResponse) response;
					securityResponse.apply();
				}
			}
			@Override
			public void onError(final Throwable error) {
				Log.d(TAG, "Failed");
			}
		});
	}

	private void showVesselImage(Bitmap bitmap){
		mImageVessel.setImageBitmap(bitmap);
	}

	private void showUploadError() {
			// Posted to the UI thread because upload errors arrive from background callbacks, and
			// dialogs need the main thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogCallback callback = new DialogCallback() {
					@Override
					public void onDismiss(){}
				};
				DialogUtils.showAlert(BLEDeviceDetailActivity.this, R.string.alert_device_home_vessel_profile_photo_uploading_error_title, R.string.alert_device_home_vessel_profile_photo_uploading_error_message, callback);
			}
		});
	}

	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);

			// ACL disconnect intents carry no EXTRA_STATE, so the -1 default keeps
			// adapterHasBeenToggledOff false for them.
			int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			Boolean adapterHasBeenToggledOff = (adapterState == BluetoothAdapter.STATE_OFF);
			// Only the link to this screen's device counts, not that of any other Bluetooth device.
			Boolean connectionHasBeenLost = (android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
					&& device.equals(BLEDeviceDetailActivity.this.device));
			// Either case shows one dialog, and any button on it finishes the activity.
			if (adapterHasBeenToggledOff || connectionHasBeenLost) {
				new MaterialDialog.Builder(BLEDeviceDetailActivity.this)
						.title(getString(R.string.bruto_bt_disconnected_alert_title))
						.content(getString(R.string.bruto_bt_disconnected_alert_message))
						.negativeText(getString(R.string.title_dialog_action_ok))
						.onAny((dialog, which) -> onAlertDismissed(dialog, which))
						.buttonsGravity(GravityEnum.END)
						.show();
			}
		}
		private void onAlertDismissed(MaterialDialog dialog, DialogAction which) {
			finish();
		}
	};

	/**
	 * Raw AsyncTask: the erased overrides below cast their arguments and forward them to typed
	 * helpers.
	 */
	private class ImageUploadTask extends AsyncTask {
		Bitmap bitmap;
		Context context;

		ImageUploadTask(Bitmap bitmap, Context context){
			this.bitmap = bitmap;
			this.context = context;
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Runs on the worker thread but only starts PhotoUploader and returns "Completed" at once;
		 * the real outcome comes through the callback. Only a "Complete" result submits the file
		 * path.
		 */
		protected String uploadInBackground(String... params) {
			PhotoUploader.getInstance().start(preferences, bitmap, context, new TrackCallback(){
				@Override public void onResult(String result, String filePath) {
					if(result == "Complete"){
						submitVesselPhoto(filePath);
					}
				}
				@Override public void onError(Throwable error) {
					Log.d(TAG, String.valueOf(error.getLocalizedMessage()));
					showUploadError();
				}
			});
			return "Completed";
		}

		/**
		 * Calls the default onPostExecute, so finishing the task has no visible effect.
		 */
		protected void onUploadComplete(String result) {
			super.onPostExecute(result);
		}

		protected void onUploadProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * The cast holds because uploadVesselImage passes a String[] to execute, and AsyncTask
		 * forwards that same array here.
		 */
		@Override protected Object doInBackground(Object[] objects) {
			return uploadInBackground((String[]) objects);
		}
		@Override protected void onPostExecute(Object o) {
			onUploadComplete((String) o);
		}
		@Override protected void onProgressUpdate(Object[] objects) {
			onUploadProgress((Integer[]) objects);
		}
	}
}
