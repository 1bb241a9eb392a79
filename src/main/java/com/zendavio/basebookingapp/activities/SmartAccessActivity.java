/*
 * Runs the screen that sends a begin-trip or end-trip smart access command for one reservation,
 * and closes once the command has taken effect. If the reservation has questions, a fragment
 * collects answers first. Tapping the key then uploads any answer photos to Cloudinary, posts the
 * answers and, once every post has returned, sends the command. The command goes over Bluetooth LE
 * when a token handshake with the scanned device has succeeded, otherwise over HTTP when online
 * and allowed, otherwise after a timed wait for Bluetooth. Each result is checked against the
 * reservation, reloaded when online, and failures open dialogs that retry, escalate after repeated
 * timeouts or let the user ignore failed conditions on the next attempt; fields such as
 * onKeyClicked, isWaitingForBLE, timeouts and ignoreConditions carry this state between
 * asynchronous callbacks.
 */
package com.zendavio.basebookingapp.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.TimeoutError;
import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zendavio.androidtools.GeneralTools;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.analytics.AnalyticsReservationAction;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.configurations.CloudinaryCredentials;
import com.zendavio.basebookingapp.configurations.GeneralConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.smart_access_ble.BLEConverter;
import com.zendavio.basebookingapp.smart_access_ble.BLETools;
import com.zendavio.basebookingapp.smart_access_ble.BluetoothLEService;
import com.zendavio.basebookingapp.smart_access_ble.MyBLEDevice;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandOptions;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCommand;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessCondition;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessMessage;
import com.zendavio.cocosoftrestapi.enums.smart_access.SmartAccessResult;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostQuestionAnswer;
import com.zendavio.cocosoftrestapi.requests.PostSmartAccessCommand;
import com.zendavio.iboxx_ble.SmartAccessMessages;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import pl.tajchert.nammu.Nammu;

/**
 * Location callbacks come from the superclass hierarchy. Here they only gate Bluetooth scanning,
 * since individual location fixes are ignored.
 */
public class SmartAccessActivity extends AbstractLocationListenerActivity {

    /**
     * Intent extra key for the serializable wrapper that holds the reservation, the command and
     * the question definitions. onCreate reads it without a null check, so the caller must always
     * supply it.
     */
    public static final String EXTRA_DATA = "data";
    /**
     * Request code for the system prompt that turns Bluetooth on. onActivityResult matches it to
     * tell a refusal apart from other results.
     */
    private static final int REQUEST_ENABLE_BT = 1221;

    /**
     * Number of answer posts still outstanding. sendAnswers counts it up, and each post callback
     * counts it down through goOnIfReady.
     */
    private int requests = 0;
    /**
     * Set when a command attempt starts. goOn reports the milliseconds elapsed since then to
     * analytics.
     */
    private DateTime startDate;
    private QuestionActivityDataWrapper questionActivityDataWrapper;
    /**
     * Answers delivered by the question fragment. It stays null when the reservation has no
     * questions, and sendImagesIfNeeded treats that as nothing to upload.
     */
    private ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers;
    private BluetoothLEService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Device matched by scanning. It must be set before the service binds, because
     * onServiceConnected connects to it.
     */
    private BluetoothDevice mDevice;
    private QuestionFragment questionFragment;
    private AlertDialog errorDialog;
    /**
     * Previous rejected result shown in a dialog. It is compared with the next one to detect the
     * same conditions failing twice in a row.
     */
    private SmartAccessCommandResult lastResult;
    /**
     * True while a command waits for the Bluetooth handshake. Both the timer and the token
     * response check it, so only one of them carries the command on.
     */
    private boolean isWaitingForBLE = false;
    /**
     * Kept so that onDestroy can cancel a pending wait.
     */
    private Timer waitForBLETimer;
    /**
     * True while a command is in progress, and it blocks back and home navigation. setLoading
     * writes it too, so ending the loading state re-enables navigation.
     */
    private boolean onKeyClicked = false;
    /**
     * Looked up lazily by logMessage, and only when debugging.
     */
    private TextView logView;
    /**
     * Options of the command sent most recently. They are passed to the converter together with
     * the Bluetooth response that answers them.
     */
    private SmartAccessCommandOptions lastSentSmartAccessCommandOptions;
    /**
     * Built lazily by getCloudinary and reused for every upload.
     */
    private Cloudinary cloudinary;
    private ImageView imageViewKey;
    /**
     * One task instance serves the whole screen. An AsyncTask can execute only once, so
     * sendImagesIfNeeded checks its status before a second run. Uploads run off the main thread,
     * and the answers are posted afterwards from onPostExecute.
     */
    private AsyncTask<QuestionDefinitionAdapter.QuestionAnswerTemp, Void, ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp>> uploadImagesForQuestionAnswerTempTask = new AsyncTask<QuestionDefinitionAdapter.QuestionAnswerTemp, Void, ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp>>() {

        @Override
        protected ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> doInBackground(QuestionDefinitionAdapter.QuestionAnswerTemp... answers) {
            ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> realAnswers = new ArrayList<>();
            // Without valid credentials no upload is tried, and the answers pass through with no
            // image URLs added.
            if (hasValidCloudinaryCredentials()) {
                for (QuestionDefinitionAdapter.QuestionAnswerTemp questionAnswerTemp : answers) {
                    for (String imageUri : questionAnswerTemp.getImageUris())
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Downsamples while decoding to cut memory use and upload size. The
                            // decoder rounds this factor down to a power of two, so a 4000 by 3000
                            // photo decodes to about 1000 by 750.
                            options.inSampleSize = 5;
                            ContentResolver cr = getContentResolver();
                            try {
                                // Image URIs arrive as strings, so each is parsed and read through
                                // the content resolver. A missing file lands in the inner catch.
                                InputStream inputStream = cr.openInputStream(Uri.parse(imageUri));
                                Bitmap bmp;
                                try {
                                    bmp = BitmapFactory.decodeStream(inputStream, null, options);
                                } finally {
                                    // Closing in finally releases the stream even if decoding
                                    // throws.
                                    inputStream.close();
                                }

                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // Re-encodes the bitmap as JPEG at quality 80 into memory, so the
                                // bytes go to the uploader without a temporary file.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                                byte[] byteArray = byteArrayOutputStream.toByteArray();

                                // The public id groups uploads by item and reservation. The
                                // answer's comment travels as the caption in the upload context.
                                Map uploadResult = getCloudinary().uploader().upload(byteArray, ObjectUtils.asMap("public_id", createPublicId(), "context", "caption=" + questionAnswerTemp.getComment()));
                                // The url entry of the response map is recorded on the answer, so
                                // generateRealAnswers can copy it into the posted answer.
                                questionAnswerTemp.addImageUrl((String) uploadResult.get("url"));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception ex) {
                            // Any other exception for this image, whether from decoding,
                            // compressing or uploading, is logged, and the loop moves on to the
                            // next image.
                            ex.printStackTrace();
                        }
                    // The answer is added after its images, so it is kept whether or not they
                    // uploaded.
                    realAnswers.add(questionAnswerTemp);
                }
            } else {
                for (QuestionDefinitionAdapter.QuestionAnswerTemp questionAnswerTemp : answers)
                    realAnswers.add(questionAnswerTemp);
            }
            return realAnswers;
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> result) {
            super.onPostExecute(result);
            sendAnswers(result);
        }
    };

    /**
     * Conditions the user agreed to skip, plus those added after the second timeout. They are sent
     * with every later command and are never removed while the screen lives.
     */
    private HashSet<SmartAccessCondition> ignoreConditions = new HashSet<>();

    /**
     * Counts consecutive attempts that ended without a definite answer. A Rejected result resets
     * it, and showTimeoutDialog escalates based on its value.
     */
    private int timeouts = 0;
    /**
     * Placeholder listener so the dialog builder creates the buttons. The real listeners are
     * attached after the dialog is shown.
     */
    private DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };
    /**
     * Becomes true only after the device accepts the token, not on the raw GATT connection.
     * sendSmartAccess uses Bluetooth only while this is true.
     */
    private boolean bleConnected = false;
    /**
     * Routes service broadcasts to their handlers. The action names must match those in
     * makeGattUpdateIntentFilter, or a branch never fires.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zendavio.iboxx_ble.ACTION_GATT_CONNECTED".equals(action)) {
                onBLEConnected();
            } else if ("com.zendavio.iboxx_ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                onBLEDisconnected();
            } else if ("com.zendavio.iboxx_ble.ACTION_TOKEN_SENT".equals(action)) {
                onTokenSent();
            } else if ("com.zendavio.iboxx_ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                onServicesDiscovered();
            } else if ("com.zendavio.iboxx_ble.ACTION_READ_RSSI".equals(action)) {
                onRSSIRead(intent.getIntExtra("EXTRA_RSSI", -1));
            } else if ("com.zendavio.iboxx_ble.ACTION_SMART_ACCESS_COMMAND_SENT".equals(action)) {
                onSmartAccessCommandSent();
            } else if ("com.zendavio.iboxx_ble.ACTION_NEW_SMART_ACCESS_RESPONSE_RECEIVED".equals(action)) {
                // A response that fails to parse is handled as an Unknown result.
                byte[] sar = intent.getByteArrayExtra("value");
                // The payload is logged as hex before parsing, so a malformed response can still
                // be inspected in the debug log.
                log("BLE New value received [" + sar.length + "]\n" + BLETools.toHexString(sar));
                try {
                    // Parses the protobuf response header. A well-formed header is converted and
                    // then evaluated like an HTTP result.
                    SmartAccessMessages.SmartAccessResponseHeader smartAccessResponseHeader = SmartAccessMessages.SmartAccessResponseHeader.parseFrom(sar);
                    onNewSmartAccessResponseReceived(smartAccessResponseHeader);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    onSmartAccessCommandResultReceived(new SmartAccessCommandResult.Builder()
                            .setSmartAccessResult(SmartAccessResult.Unknown)
                            .setExecutionTimeUtc(DateTime.now(DateTimeZone.UTC))
                            .build());

                }
            } else if ("com.zendavio.iboxx_ble.ACTION_NEW_TOKEN_RESPONSE_RECEIVED".equals(action)) {
                byte[] sar = intent.getByteArrayExtra("value");
                log("BLE New value received [" + sar.length + "]\n" + BLETools.toHexString(sar));
                try {
                    // The token response decides whether the Bluetooth link can be used. A parse
                    // failure is only logged, so bleConnected stays false and a waiting command
                    // falls back when its timer fires.
                    SmartAccessMessages.TokenResponse tokenResponse = SmartAccessMessages.TokenResponse.parseFrom(sar);
                    onNewTokenResponseReceived(tokenResponse);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();

                }
            }
        }
    };
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binding happens only after a device match, so mDevice is set by now. The service
            // connects to that device with the reservation's smart access data, and the outcome
            // arrives through the broadcasts above.
            if (isMinApiLevel18()) {
                mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
                mBluetoothLeService.initialize();
                mBluetoothLeService.connect(mDevice, questionActivityDataWrapper.getReservation().getSmartAccess());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference stops sendSmartAccess from choosing Bluetooth.
            mBluetoothLeService = null;
        }
    };
    /**
     * Scan results may arrive off the main thread, so each one is posted to the main thread before
     * it touches screen state.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBLEDeviceFound(device, scanRecord);
                        }
                    });
                }
            };
    /**
     * Each of these flags makes sure one step of the setup chain (enable Bluetooth, location
     * permission, location) starts at most once across repeated onResume calls.
     */
    private boolean hasAskedForLocation = false;
    private boolean hasAskedForLocationPermission = false;
    private boolean hasAskedForBluetooth = false;

    /**
     * Lists the same eight actions the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_READ_RSSI");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_TOKEN_SENT");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_SMART_ACCESS_COMMAND_SENT");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_NEW_SMART_ACCESS_RESPONSE_RECEIVED");
        intentFilter.addAction("com.zendavio.iboxx_ble.ACTION_NEW_TOKEN_RESPONSE_RECEIVED");
        return intentFilter;
    }

    /**
     * Called once per finished answer post, and sends the command when the count reaches zero. For
     * example, three answers set the count to 3, and only the third callback starts communication.
     */
    private void goOnIfReady() {
        requests--;
        if (requests <= 0)
            startDeviceCommunication();
    }

    /**
     * Maps temporary answers to API entities one to one. It keeps the question number, answer,
     * reservation id, comment and any uploaded image URLs.
     */
    private ArrayList<QuestionAnswer> generateRealAnswers(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        ArrayList<QuestionAnswer> realAnswers = new ArrayList<>();
        for (QuestionDefinitionAdapter.QuestionAnswerTemp questionAnswerTemp : answers) {
            QuestionAnswer questionAnswer = new QuestionAnswer(questionAnswerTemp.getQuestionNo(), questionAnswerTemp.getAnswer(), questionAnswerTemp.getReservationId(), questionAnswerTemp.getComment());
            questionAnswer.setImageUrls(questionAnswerTemp.getImageUrls());
            realAnswers.add(questionAnswer);
        }
        return realAnswers;
    }

    /**
     * Posts every answer and sends the command only after all posts have returned. Errors count as
     * returned just like successes, so a failed answer never blocks the command.
     */
    public void sendAnswers(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        requests = 0;
        ArrayList<QuestionAnswer> realAnswers = generateRealAnswers(answers);
        for (QuestionAnswer questionAnswer : realAnswers) {
            requests++;
            PostQuestionAnswer postQuestionAnswer = new PostQuestionAnswer(this, questionAnswer) {
                @Override
                public void deliverRequestError(RequestError requestError) {
                    goOnIfReady();
                }

                @Override
                protected void deliverResponse(String s) {
                    goOnIfReady();
                }
            };
            addRequestToQueue(postQuestionAnswer);
        }

    }

    public void onCallCallcenterClicked(View view) {
        setLastUIAction("onCallCallcenterClicked");
        onCallcenterButtonClicked();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a command is in progress, so the screen cannot close between
        // sending and learning the result.
        if (!onKeyClicked) {
            super.onBackPressed();
            useBackTransition();
        }
    }

    /**
     * Re-reads the Bluetooth prerequisites and adapter, then sends again with the current
     * ignoreConditions. The try again, yes and already done buttons in the dialogs all come
     * through here.
     */
    public void onRetryClicked(View view) {
        setLastUIAction("onRetryClicked");
        initializeBluetooth();
        startDeviceCommunication();
    }

    /**
     * Called once the command has taken effect. It reports the outcome with the attempt's
     * duration, stores the reservation and closes with VCS_SENT.
     */
    private void goOn() {
        String durationSuffix = "";
        if (startDate != null) {
            // Measures milliseconds since the latest startDeviceCommunication, so after a retry
            // only the last attempt counts. For example, a start 4200 ms earlier gives the suffix
            // ", time: 4200".
            Long duration = DateTime.now().getMillis() - startDate.getMillis();
            durationSuffix = ", time: " + duration;
        }
        // Start commands are tracked as started, and every other command as ended.
        if (questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.start)
            trackReservationEvent(AnalyticsReservationAction.started, AnalyticsTools.getReservationIdLabel(questionActivityDataWrapper.getReservation()) + durationSuffix);
        else
            trackReservationEvent(AnalyticsReservationAction.ended, AnalyticsTools.getReservationIdLabel(questionActivityDataWrapper.getReservation()) + durationSuffix);

        saveReservation(questionActivityDataWrapper.getReservation());
        // VCS_SENT carries the reservation as last loaded, so the caller sees the new
        // usage state.
        setResult(SendVCSForReservationActivity.VCS_SENT, getIntent().putExtra("reservation", questionActivityDataWrapper.getReservation()));
        useNextTransition();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_access);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) findViewById(R.id.smart_access_lottie_animation_view);
        // LIGHTEN keeps the lighter of the animation and the accent colour in each channel.
        lottieAnimationView.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.LIGHTEN));

        // Every later step reads the reservation and the command from this wrapper.
        questionActivityDataWrapper = (QuestionActivityDataWrapper) getIntent().getSerializableExtra(EXTRA_DATA);

        int titleStart = R.string.start_end_start_reservation_title;
        int titleEnd = R.string.start_end_end_reservation_title;
        // Key manager devices get their own titles. Null capabilities keep the default ones.
        if (questionActivityDataWrapper.getReservation().getDeviceCapabilities() != null &&
                questionActivityDataWrapper.getReservation().getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            titleStart = R.string.start_end_km_start_reservation_title;
            titleEnd = R.string.start_end_km_end_reservation_title;
        }

        imageViewKey = (ImageView) findViewById(R.id.smart_access_imageView_key);
        imageViewKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyClicked();
            }
        });

        // Only start and end are handled, and each sets a matching key image.
        switch (questionActivityDataWrapper.getCommand()) {
            case start:
                setTitle(getString(titleStart));
                imageViewKey.setImageResource(R.drawable.unlock_car_button);
                break;
            case end:
                setTitle(getString(titleEnd));
                imageViewKey.setImageResource(R.drawable.lock_car_button);
                break;
        }

        // Only checks prerequisites and fetches the adapter. Scanning waits for the permission
        // chain that onResume starts.
        initializeBluetooth();

        // The question fragment appears only when the reservation defines questions; otherwise
        // answers stays null.
        if (!questionActivityDataWrapper.getQuestionDefinitionArrayList().isEmpty()) {
            // A recreated screen keeps the restored fragment, which may await a photo.
            questionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.smart_access_main);
            if (questionFragment == null)
                showQuestionsFragment();
        }
    }

    /**
     * Logs each missing prerequisite to the debug log. It fetches the adapter only when all of
     * them hold: API level 18, Bluetooth allowed by configuration, a device with Bluetooth, and a
     * smart access token. If any is missing, the adapter keeps its previous value, null on the
     * first call, so onResume never prompts or scans and commands can only go over HTTP or time
     * out.
     */
    private void initializeBluetooth() {
        Nammu.init(this);
        if (!getRuntimeConfiguration().getReservationConfiguration().getUseSmartAccessBLE()) {
            log("SmartAccess BLE is turned off in AppKonf");
        }
        if (questionActivityDataWrapper.getReservation().getDeviceCapabilities() == null || !questionActivityDataWrapper.getReservation().getDeviceCapabilities().hasBluetooth()) {
            log("iBoxx has no BLE");
        }
        if (questionActivityDataWrapper.getReservation().getSmartAccess() == null) {
            log("No smartAccess object sent to smartphone");
        } else if (questionActivityDataWrapper.getReservation().getSmartAccess().getToken() == null) {
            log("No smartAccess token sent to smartphone");
        }
        if (isMinApiLevel18() &&
                getRuntimeConfiguration().getReservationConfiguration().getUseSmartAccessBLE() &&
                questionActivityDataWrapper.getReservation().getDeviceCapabilities() != null &&
                questionActivityDataWrapper.getReservation().getDeviceCapabilities().hasBluetooth() &&
                questionActivityDataWrapper.getReservation().getSmartAccess() != null &&
                questionActivityDataWrapper.getReservation().getSmartAccess().getToken() != null) {
            log("Everything is ready for BLE!");
            // Missing hardware support is only logged, and the adapter is still fetched.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                log("No BLE!");
            }
            if (isMinApiLevel18()) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so broadcasts are handled only
        // while the screen is in front.
        registerInternalReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // The enable prompt is shown at most once per screen, and a refusal is handled in
        // onActivityResult.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !hasAskedForBluetooth) {
            askForBLE();
        }
        // Returning from the enable prompt resumes the screen again, which reaches this branch
        // once Bluetooth is on and moves on to the location permission.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            onBLEEnabled();
        }
    }

    private void askForBLE() {
        hasAskedForBluetooth = true;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground. It is started again only from
        // onLocationAvailable.
        scanLeDevice(false);
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * First link in the chain: Bluetooth on, then location permission, then location, then scan.
     * Each step is asked for only once.
     */
    private void onBLEEnabled() {
        if (!hasAskedForLocationPermission)
            requestLocationPermission();
    }

    @Override
    public void requestLocationPermission() {
        hasAskedForLocationPermission = true;
        super.requestLocationPermission();
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        if (!hasAskedForLocation)
            startListeningForLocationUpdates();
    }

    @Override
    public void onLocationPermissionRefused() {
        log("location permission refused");
        super.onLocationPermissionRefused();
        showError("Sorry no ble, without location", "Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstalledAppDetails();
            }
        });
    }

    @Override
    public void onLocationAvailable() {
        super.onLocationAvailable();
        hasAskedForLocation = true;
        scanLeDevice(true);
    }

    @Override
    public void onLocationUnavailable() {
        log("location unavailable");
        super.onLocationUnavailable();
        hasAskedForLocation = true;
        showError("Sorry no ble, without location", "Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListeningForLocationUpdates();
            }
        });
    }

    @Override
    protected void onUpdateLocation(Location location) {

    }

    /**
     * Matches devices whose advertised name contains the reservation's Qnr. The first match stops
     * scanning and binds the service, which then connects. Any exception while matching skips that
     * device.
     */
    private void onBLEDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        if (device != null) {
            MyBLEDevice bleDevice = new MyBLEDevice(device, scanRecord);
            try {
                String bleDeviceName = bleDevice.getName();
                if (bleDeviceName.contains(questionActivityDataWrapper.getReservation().getSmartAccess().getQnr())) {
                    log("BLE Found device " + bleDeviceName);
                    scanLeDevice(false);
                    mDevice = device;
                    Intent gattServiceIntent = new Intent(this, BluetoothLEService.class);
                    // The service is created on bind if needed.
                    bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onBLEConnected() {
        log("BLE connected");
    }

    /**
     * Only an accepted token response sets the flag back to true, so a reconnect must repeat the
     * handshake before Bluetooth is used again.
     */
    public void onBLEDisconnected() {
        bleConnected = false;
        log("BLE disconnected");
    }

    public void onTokenSent() {
        log("BLE Token sent");
    }

    public void onServicesDiscovered() {
        log("BLE Services discovered");
    }

    public void onRSSIRead(int rssi) {

    }

    /**
     * A rejected token shows a dialog with cancel and help but no retry. An accepted one marks the
     * link usable and, if a command is waiting, restarts it so it goes over Bluetooth right away.
     */
    private void onNewTokenResponseReceived(SmartAccessMessages.TokenResponse tokenResponse) {
        log("BLE new token response: " + BLETools.toString(tokenResponse));
        if (tokenResponse.getStatus() != SmartAccessMessages.TokenResponse.TokenReponseStatus.OK) {
            log("BLE Connection ERROR: " + tokenResponse.getMessage());
            showErrorDialog("Error", tokenResponse.getMessage().name(), R.drawable.ic_smart_access_fuel_card, true, false, true);
        } else {
            bleConnected = true;
            log("BLE Connection OK!");
            if (isWaitingForBLE) {
                // The flag is cleared first, so the pending timer callback finds nothing to do.
                isWaitingForBLE = false;
                startDeviceCommunication();
            }
        }
    }

    private void onNewSmartAccessResponseReceived(SmartAccessMessages.SmartAccessResponseHeader smartAccessResponse) {
        // Converts the response using the options of the command just sent, then handles it like
        // an HTTP result.
        onSmartAccessCommandResultReceived(BLEConverter.fromBLESmartAccessResponseHeader(lastSentSmartAccessCommandOptions, smartAccessResponse));
    }

    private void onSmartAccessCommandSent() {
        log("BLE onSmartAccessCommandSent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding throws when the service was never bound, for example when no device was found,
        // and that case is ignored.
        try {
            unbindService(mServiceConnection);
        } catch (Exception ex) {

        }
        mBluetoothLeService = null;
        // Cancelling keeps a pending wait from resending after the screen is gone.
        if (waitForBLETimer != null)
            waitForBLETimer.cancel();
    }

    /**
     * Does nothing without an adapter or below API 18. Start and stop use the same callback
     * object, so the stop matches the running scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (isMinApiLevel18() && mBluetoothAdapter != null) {
            if (enable) {
                log("BLE START scanning for device");
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                log("BLE STOP scanning for device");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED means the user declined. The dialog's action opens the prompt again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            showError("Sorry no ble", "Settings", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForBLE();
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean useHomeAsBack() {
        return !onKeyClicked;
    }

    /**
     * Locks navigation and shows the loading state. When online, answer photos are uploaded and
     * the answers posted first, and the command follows once those posts return. When offline, the
     * command is sent at once and the answers are not posted.
     */
    private void onKeyClicked() {
        onKeyClicked = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setLoading(true);

        if (GeneralTools.isOnline(this)) {
            sendImagesIfNeeded(answers);
        } else {
            startDeviceCommunication();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        onKeyClicked = loading;
        LottieAnimationView lottieAnimationView = (LottieAnimationView) findViewById(R.id.smart_access_lottie_animation_view);
        imageViewKey.setEnabled(!loading);
        if (loading) {
            imageViewKey.setAlpha(0.3f);
            lottieAnimationView.playAnimation();
        } else {
            imageViewKey.setAlpha(1f);
            lottieAnimationView.cancelAnimation();
        }
    }

    @Override
    protected void onBaseInitialized() {
        if (Tools.isReservationOver(questionActivityDataWrapper.getReservation(), CacheAdapter.loadLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation()))) {
            showReservationDetails(questionActivityDataWrapper.getReservation(), false, false, -1, true);
            finish();
        }
    }

    /**
     * Removes the question fragment after answering. questionFragment must already be set, either
     * restored in onCreate or created by showQuestionsFragment.
     */
    public void hideQuestionsFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(questionFragment);
        transaction.commit();
    }

    /**
     * Replaces whatever is in the main container, so a second call does not stack fragments.
     */
    public void showQuestionsFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        questionFragment = QuestionFragment.newInstance(questionActivityDataWrapper);
        transaction.replace(R.id.smart_access_main, questionFragment);
        transaction.show(questionFragment);
        transaction.commit();
    }

    @Override
    public void onQuestionsAnswered(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        this.answers = answers;
        hideQuestionsFragment();
    }

    /**
     * Entry point for every attempt. It restarts the duration clock and the loading state, then
     * lets sendSmartAccess choose a transport.
     */
    private void startDeviceCommunication() {
        startDate = DateTime.now();
        setLoading(true);
        sendSmartAccess();
    }

    /**
     * Builds BeginTrip or EndTrip options with any ignored conditions, then picks a transport. It
     * uses Bluetooth after a successful handshake, otherwise HTTP when online and the
     * configuration allows it, otherwise a timed wait for Bluetooth. The wait takes two calls to
     * this method: the first schedules the timer, and the timer's call, if it is still waiting,
     * gives up with an Unknown result.
     */
    private void sendSmartAccess() {
        SmartAccessCommandOptions options = null;
        if (questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.start) {
            options = new SmartAccessCommandOptions(SmartAccessCommand.BeginTrip, null);
        } else {
            options = new SmartAccessCommandOptions(SmartAccessCommand.EndTrip, null);
        }
        // The set is copied into a list, so later additions do not change options already sent.
        if (ignoreConditions != null && !ignoreConditions.isEmpty()) {
            options.setIgnoreConditions(new ArrayList<SmartAccessCondition>(ignoreConditions));
        }
        // Kept for decoding the Bluetooth response that answers this command.
        lastSentSmartAccessCommandOptions = options;
        //if already connected send via BLE
        if (bleConnected && mBluetoothLeService != null) {
            // Any wait in progress ends here, because the command now goes out.
            isWaitingForBLE = false;
            if (isMinApiLevel18()) {
                sendCommandViaBLE(options);
            }
        } else
            if (GeneralTools.isOnline(this) && getRuntimeConfiguration().getReservationConfiguration().getUseSmartAccessGSM()) {
                // HTTP path. Clearing the flag makes any pending timer do nothing.
                isWaitingForBLE = false;
                PostSmartAccessCommand postSmartAccessCommand = new PostSmartAccessCommand(this, questionActivityDataWrapper.getReservation().getId(), options) {
                    // Handles failures by kind. Gone or not found means the reservation no longer
                    // exists, a timeout leaves the outcome unknown, and a server error shows its
                    // message with retry; any other error only stops loading.
                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        log(requestError);
                        setLoading(false);
                        onKeyClicked = false;
                        if (requestError.getVolleyError() != null && requestError.getVolleyError().networkResponse != null && (requestError.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_GONE || requestError.getVolleyError().networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND)) {
                            showErrorDialog(getErrorDialogTitle(), "The reservation does not exist.", R.drawable.ic_info_warning, true, false, true);
                        } else if (requestError.getVolleyError() != null && requestError.getVolleyError() instanceof TimeoutError) {
                            // The outcome is unknown, so the timeout is counted, an Unknown result
                            // is cached, and the timeout dialog decides which options come next.
                            setLoading(false);
                            timeouts++;
                            SmartAccessCommandResult result = new SmartAccessCommandResult.Builder()
                                    .setSmartAccessResult(SmartAccessResult.Unknown)
                                    .setExecutionTimeUtc(DateTime.now(DateTimeZone.UTC))
                                    .build();
                            CacheAdapter.saveLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation(), result);
                            showTimeoutDialog(result);
                        } else if (requestError.getCocosoftErrorResponse() != null) {
                            showErrorDialog(getErrorDialogTitle(), requestError.getCocosoftErrorResponse().getMessage(), R.drawable.ic_info_warning, true, true, true);
                        }
                    }

                    // A server answer is evaluated the same way as a Bluetooth one.
                    @Override
                    protected void deliverResponse(SmartAccessCommandResult smartAccessCommandResult) {
                        log(smartAccessCommandResult);
                        onSmartAccessCommandResultReceived(smartAccessCommandResult);
                    }

                    // Allows 35000 ms for the server to return the command result before a
                    // TimeoutError.
                    @Override
                    public int getTimeout() {
                        return 35000;
                    }
                };
                addRequestToQueue(postSmartAccessCommand);
            } else {
                //wait for BLE connection
                if (!isWaitingForBLE) {
                    // First pass: waits for the configured general timeout in milliseconds. If the
                    // token handshake succeeds first, onNewTokenResponseReceived clears the flag
                    // and the timer's callback does nothing.
                    isWaitingForBLE = true;
                    setLoading(true);
                    final Timer timer = new Timer();
                    waitForBLETimer = timer;
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer is one-shot, and cancelling it from its own task
                                    // ends its thread after the single run.
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Still waiting means no handshake happened. This
                                            // second call takes an earlier branch if Bluetooth or
                                            // the network is usable now; otherwise the branch
                                            // below gives up.
                                            if (isWaitingForBLE) {
                                                sendSmartAccess();
                                            }
                                        }
                                    });

                                }
                            },
                            getRuntimeConfiguration().getGeneralConfiguration().getTimeout().intValue()
                    );
                } else {
                    // Second pass after a wait with no Bluetooth: records an Unknown result and
                    // lets the timeout dialog offer the next step.
                    isWaitingForBLE = false;
                    timeouts++;
                    SmartAccessCommandResult result = new SmartAccessCommandResult.Builder()
                            .setSmartAccessResult(SmartAccessResult.Unknown)
                            .setExecutionTimeUtc(DateTime.now(DateTimeZone.UTC))
                            .build();
                    CacheAdapter.saveLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation(), result);
                    showTimeoutDialog(result);
                }
            }
    }

    /**
     * Builds the Bluetooth message from the converted options, the service's current challenge and
     * the reservation's decoded session key, and hands it to the service. It is reached only while
     * bleConnected is true.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendCommandViaBLE(SmartAccessCommandOptions smartAccessCommandOptions) {
        SmartAccessMessages.SmartAccessMessage command = BLETools.createSmartAccessMessage(BLEConverter.fromGSMSmartAccessCommandOptions(smartAccessCommandOptions), mBluetoothLeService.getChallenge(), questionActivityDataWrapper.getReservation().getSmartAccess().getBase64DecodedSessionKey());
        mBluetoothLeService.sendSmartAccessMessage(command);
    }

    /**
     * API 18 is the first level with the Bluetooth LE calls used here.
     */
    private boolean isMinApiLevel18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }


    /**
     * Caches only Accepted results, for later checks such as onBaseInitialized. Online, it reloads
     * the reservation so its usage state can confirm an Unknown result; offline, it evaluates
     * against the reservation already held.
     */
    private void onSmartAccessCommandResultReceived(SmartAccessCommandResult smartAccessCommandResult) {
        log(smartAccessCommandResult);
        if (smartAccessCommandResult.getSmartAccessResult() == SmartAccessResult.Accepted)
            CacheAdapter.saveLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation(), smartAccessCommandResult);
        if (GeneralTools.isOnline(this)) {
            loadReservation(smartAccessCommandResult);
        } else {
            checkIfSmartAccessWasSuccessful(questionActivityDataWrapper.getReservation(), smartAccessCommandResult);
        }
    }

    /**
     * Shorthand without yes, no or already done buttons.
     */
    private void showErrorDialog(String title, String message, int imageRes, boolean cancelEnabled, boolean tryAgain, boolean helpEnabled) {
        showErrorDialog(title, message, imageRes, cancelEnabled, tryAgain, helpEnabled, null, null, null);
    }

    /**
     * Builds a non-cancelable dialog whose buttons come from the flags and listeners. Buttons are
     * first created with placeholder listeners and given their real listeners after show, so a tap
     * does not close the dialog by itself; each handler dismisses it when needed. Later settings
     * win: already done replaces yes and try again on the positive button, and no replaces cancel
     * on the negative one.
     */
    private void showErrorDialog(String title, String message, int imageRes, boolean cancelEnabled, boolean tryAgain, boolean helpEnabled, View.OnClickListener yesListener, View.OnClickListener noListener, View.OnClickListener alreadyDoneListener) {
        AlertDialog.Builder builder = createAlertDialogBuilder();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_smart_access_problem, null);
        ImageView imageViewSmartAccessProblem = (ImageView) view.findViewById(R.id.dialog_smart_access_problem_imageView);
        imageViewSmartAccessProblem.setImageResource(imageRes);
        paintIconInView(imageViewSmartAccessProblem);
        TextView textViewSmartAccessProblem = (TextView) view.findViewById(R.id.dialog_smart_access_problem_textView);
        textViewSmartAccessProblem.setText(message);
        builder.setView(view);
        builder.setTitle(title);
        builder.setCancelable(false);
        if (cancelEnabled)
            builder.setNegativeButton(R.string.smart_access_problem_action_cancel, emptyListener);
        if (tryAgain)
            builder.setPositiveButton(R.string.smart_access_problem_action_try_again, emptyListener);
        if (helpEnabled)
            builder.setNeutralButton(R.string.smart_access_problem_action_help, emptyListener);
        if (yesListener != null)
            builder.setPositiveButton(R.string.smart_access_problem_action_yes, emptyListener);
        if (noListener != null)
            builder.setNegativeButton(R.string.smart_access_problem_action_no, emptyListener);
        if (alreadyDoneListener != null)
            builder.setPositiveButton(R.string.smart_access_problem_action_already_done, emptyListener);
        // Kept so that dismissDialog can close it from any handler.
        errorDialog = builder.show();
        if (cancelEnabled)
            errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("Cancel clicked");
                    useBackTransition();
                    finish();
                    dismissDialog();
                }
            });
        if (helpEnabled)
            errorDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("I need help clicked");
                    onCallcenterButtonClicked();
                }
            });
        if (tryAgain)
            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("Try again clicked");
                    onRetryClicked(null);
                    dismissDialog();
                }
            });
        if (noListener != null)
            errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(noListener);
        if (yesListener != null)
            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(yesListener);
        if (alreadyDoneListener != null)
            errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(alreadyDoneListener);
    }

    /**
     * Escalates on timeouts. Below two it offers retry; at exactly two it switches to the final
     * message and adds conditions to ignore so the next retry can pass; above two only cancel and
     * help remain. For example, the first timeout retries, the second ignores conditions and
     * retries, and the third offers no retry.
     */
    private void showTimeoutDialog(SmartAccessCommandResult smartAccessCommandResult) {
        String message = null;
        if (timeouts < 2) {
            message = getString(R.string.smart_access_message_timeout);
            showErrorDialog(getErrorDialogTitle(), message, R.drawable.ic_info_warning, true, true, true);
        } else if (timeouts == 2) {
            message = getString(R.string.smart_access_message_timeout_final);
            if (questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.start) {
                // For a start, only the previous trip check is skipped.
                ignoreConditions.add(SmartAccessCondition.PreviousTrip);
            } else {
                // For an end, every listed condition is skipped, so the next end command is not
                // held back by these checks.
                ignoreConditions.add(SmartAccessCondition.ChargeAdapter);
                ignoreConditions.add(SmartAccessCondition.Doors);
                ignoreConditions.add(SmartAccessCondition.FuelLevel);
                ignoreConditions.add(SmartAccessCondition.KeyFob);
                ignoreConditions.add(SmartAccessCondition.Location);
                ignoreConditions.add(SmartAccessCondition.PrimaryCard);
                ignoreConditions.add(SmartAccessCondition.SecondaryCard);
            }
            showErrorDialog(getErrorDialogTitle(), message, R.drawable.ic_info_warning, true, true, true);
        } else {
            message = getString(R.string.smart_access_message_timeout);
            showErrorDialog(getErrorDialogTitle(), message, R.drawable.ic_info_warning, true, false, true);
        }
    }

    @NonNull
    private String getErrorDialogTitle() {
        return questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.start ? getString(R.string.smart_access_start_problem_title) : getString(R.string.smart_access_end_problem_title);
    }

    /**
     * Handles a rejected result, and expects at least one device message because it reads the
     * first sorted one directly. That message decides the dialog: retry is offered only for
     * in_location_check and valid_until_sms_expired. lastResult is updated last, so
     * createDialogForConditionsNotMet still compares against the previous value.
     */
    private void showErrorDialog(SmartAccessCommandResult smartAccessCommandResult) {
        String title = getErrorDialogTitle();
        SmartAccessMessage message = smartAccessCommandResult.getDeviceMessagesSorted().get(0);
        if (smartAccessCommandResult.getSmartAccessResult() == SmartAccessResult.Unknown
                || message == SmartAccessMessage.unknown) {
            showErrorDialog(title, getString(R.string.smart_access_result_message_unknown), R.drawable.ic_onboarding_credit_card_icon, true, true, true);
        } else if (message == SmartAccessMessage.conditions_not_met) {
            createDialogForConditionsNotMet(smartAccessCommandResult);
        } else {
            boolean tryAgain = message == SmartAccessMessage.in_location_check || message == SmartAccessMessage.valid_until_sms_expired;
            showErrorDialog(title, getMessageForSmartAccessMessage(message), R.drawable.ic_onboarding_credit_card_icon, true, tryAgain, true);
        }
        lastResult = smartAccessCommandResult;
    }

    /**
     * Maps each message to its text. Token, header, message and command errors share the unknown
     * text, and a message missing from the switch yields an empty string.
     */
    private String getMessageForSmartAccessMessage(SmartAccessMessage message) {
        if (message == null)
            return getString(R.string.smart_access_message_unknown);
        switch (message) {
            case unknown:
                return getString(R.string.smart_access_message_unknown);
            case access_card_blocked:
                return getString(R.string.smart_access_message_card_blocked);
            case access_card_invalid_organisation:
                return getString(R.string.smart_access_message_wrong_organisation);
            case access_card_invalid_type:
                return getString(R.string.smart_access_message_invalid_type);
            case key_already_removed:
                return getString(R.string.smart_access_message_key_already_removed);
            case too_late_end:
                return getString(R.string.smart_access_message_too_late_end);
            case not_in_trip:
                return getString(R.string.smart_access_message_not_in_trip);
            case already_in_another_trip:
                return getString(R.string.smart_access_message_already_in_another_trip);
            case corrupt_token:
                return getString(R.string.smart_access_message_corrupt_token);
            case too_early_begin:
                return getString(R.string.smart_access_message_too_early_begin);
            case general_token_error:
                return getString(R.string.smart_access_message_unknown);
            case general_header_message_error:
                return getString(R.string.smart_access_message_unknown);
            case general_message_error:
                return getString(R.string.smart_access_message_unknown);
            case unknown_command:
                return getString(R.string.smart_access_message_unknown);
            case wrong_signature:
                return getString(R.string.smart_access_message_wrong_signature);
            case reservation_cancelled:
                return getString(R.string.smart_access_message_reservation_cancelled);
            case too_late_begin_until:
                return getString(R.string.smart_access_message_too_late_begin_until);
            case valid_until_sms_expired:
                return getString(R.string.smart_access_message_valid_until_sms_expired);
            case in_location_check:
                return getString(R.string.smart_access_message_in_location_check);
        }
        return "";
    }

    /**
     * Chooses buttons for a conditions_not_met rejection, and help appears only when the same
     * conditions failed last time. Hard failures show the first failed condition with cancel and
     * retry. Ignorable ones show the first ignorable condition; agreeing to go on adds it to
     * ignoreConditions and retries.
     */
    private void createDialogForConditionsNotMet(SmartAccessCommandResult smartAccessCommandResult) {
        String message = null;
        View.OnClickListener yesListener = null;
        View.OnClickListener noListener = null;
        View.OnClickListener alreadyDoneListener = null;
        boolean cancelEnabled = false;
        boolean tryAgain = false;
        boolean helpEnabled = lastResult != null && lastResult.areConditionsEqual(smartAccessCommandResult);
        // If the message list lacks conditions_not_met, or no condition is listed, message stays
        // null and only help can appear.
        if (smartAccessCommandResult.getDeviceMessages().contains(SmartAccessMessage.conditions_not_met)) {
            if (smartAccessCommandResult.hasFailedConditions()) {
                final SmartAccessCondition condition = smartAccessCommandResult.getFailedConditionsSorted().get(0);
                message = getMessageForCondition(condition, false);
                cancelEnabled = true;
                tryAgain = true;
            } else if (smartAccessCommandResult.hasIgnorableConditions()) {
                final SmartAccessCondition condition = smartAccessCommandResult.getIgnorableConditionsSorted().get(0);
                message = getMessageForCondition(condition, true);
                // Yes/no conditions replace cancel and retry with two buttons: yes ignores the
                // condition and retries, and no closes the screen.
                if (isYesNoCondition(condition)) {
                    cancelEnabled = false;
                    tryAgain = false;
                    noListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            log("No clicked");
                            useBackTransition();
                            finish();
                            dismissDialog();
                        }
                    };
                    yesListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            log("Yes clicked");
                            ignoreConditions.add(condition);
                            onRetryClicked(null);
                            dismissDialog();
                        }
                    };
                } else {
                    // not a yes/no condition: offer "already done" when the same conditions failed again
                    if (lastResult != null && lastResult.areConditionsEqual(smartAccessCommandResult)) {
                        alreadyDoneListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                log("Already done clicked");
                                ignoreConditions.add(condition);
                                onRetryClicked(null);
                                dismissDialog();
                            }
                        };
                        cancelEnabled = true;
                        tryAgain = false;
                    } else {
                        cancelEnabled = true;
                        tryAgain = true;
                    }
                }
            }
        }
        showErrorDialog(getErrorDialogTitle(), message, R.drawable.ic_onboarding_credit_card_icon, cancelEnabled, tryAgain, helpEnabled, yesListener, noListener, alreadyDoneListener);
    }

    /**
     * Any exception while dismissing, such as when no dialog was ever shown, is logged and
     * ignored.
     */
    private void dismissDialog() {
        try {
            errorDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only PreviousTrip, Location and FuelLevel are yes/no. Every other condition, including any
     * not listed, is not.
     */
    private boolean isYesNoCondition(SmartAccessCondition condition) {
        switch (condition) {
            case Ignition:
                return false;
            case KeyFob:
                return false;
            case PrimaryCard:
                return false;
            case SecondaryCard:
                return false;
            case PreviousTrip:
                return true;
            case Location:
                return true;
            case FuelLevel:
                return true;
            case Doors:
                return false;
            case ChargeAdapter:
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns the ignorable wording when the condition may be skipped, else the hard-failure
     * wording. Unknown has a single text, and a condition missing from the switch yields null.
     */
    private String getMessageForCondition(SmartAccessCondition condition, boolean canBeIgonored) {
        switch (condition) {
            case Ignition:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_ignition);
                else
                    return getString(R.string.smart_access_condition_failed_message_ignition);
            case KeyFob:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_key_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_key);
            case PrimaryCard:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_primary_card_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_primary_card);
            case SecondaryCard:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_secondary_card_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_secondary_card);
            case PreviousTrip:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_previous_trip_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_previous_trip);
            case Location:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_location_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_location);
            case FuelLevel:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_fuel_level_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_fuel_level);
            case Doors:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_doors_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_doors);
            case ChargeAdapter:
                if (canBeIgonored)
                    return getString(R.string.smart_access_condition_failed_message_charge_adapter_ignorable);
                else
                    return getString(R.string.smart_access_condition_failed_message_charge_adapter);
            case Unknown:
                return getString(R.string.smart_access_condition_failed_message_unknown);
        }
        return null;
    }


    /**
     * Only Accepted counts as success here. An Unknown result can still succeed in
     * checkIfSmartAccessWasSuccessful.
     */
    private boolean interpretSmartAccessCommandResult(SmartAccessCommandResult smartAccessCommandResult) {
        return smartAccessCommandResult.getSmartAccessResult() == SmartAccessResult.Accepted;
    }

    /**
     * Rejected is a definite answer, so the timeout count restarts at zero and the reason is
     * shown. Any other result counts as one more timeout.
     */
    private void handleUnsuccessfulSmartAccessCommandResult(SmartAccessCommandResult smartAccessCommandResult) {
        onKeyClicked = false;
        if (smartAccessCommandResult.getSmartAccessResult() == SmartAccessResult.Rejected) {
            timeouts = 0;
            setLoading(false);
            showErrorDialog(smartAccessCommandResult);
        } else {
            setLoading(false);
            timeouts++;
            showTimeoutDialog(smartAccessCommandResult);
        }
    }

    /**
     * Reloads the reservation before judging the result, so its fresh usage state is available.
     */
    private void loadReservation(final SmartAccessCommandResult smartAccessCommandResult) {
        GetReservation getReservation = new GetReservation(this, questionActivityDataWrapper.getReservation().getId()) {
            @Override
            public void deliverRequestError(RequestError requestError) {
                // If the reload fails, the server message, if any, is shown and the command result
                // is evaluated against the reservation already held.
                if (requestError.getCocosoftErrorResponse() != null)
                    showError(requestError.getCocosoftErrorResponse().getMessage());
                checkIfSmartAccessWasSuccessful(questionActivityDataWrapper.getReservation(), smartAccessCommandResult);
            }

            @Override
            protected void deliverResponse(Reservation item) {
                // Replacing the stored reservation makes goOn save and return the fresh copy.
                questionActivityDataWrapper.setReservation(item);
                checkIfSmartAccessWasSuccessful(item, smartAccessCommandResult);

            }
        };
        addRequestToQueue(getReservation);
    }

    /**
     * Accepted succeeds at once. An Unknown result still succeeds when the reservation shows the
     * command's effect: in use after a start, not in use after an end. For example, if an end
     * command times out but the reloaded reservation is no longer in use, the screen finishes as
     * if the command were accepted; anything else is a failure.
     */
    private void checkIfSmartAccessWasSuccessful(Reservation reservation, SmartAccessCommandResult smartAccessCommandResult) {
        boolean finalResult = interpretSmartAccessCommandResult(smartAccessCommandResult);
        if (finalResult) {
            goOn();
        } else if (smartAccessCommandResult.getSmartAccessResult() == SmartAccessResult.Unknown
                && ((questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.start && isItemOpenedLocal(reservation)) ||
                (questionActivityDataWrapper.getCommand() == SendVCSForReservationActivity.Command.end) && !isItemOpenedLocal(reservation))) {
            goOn();
        } else {
            handleUnsuccessfulSmartAccessCommandResult(smartAccessCommandResult);
        }
    }

    /**
     * Delayed use counts as in use.
     */
    private boolean isItemOpenedLocal(Reservation reservation) {
        UsageStateType usageState = reservation.getUsageState();
        return usageState == UsageStateType.CurrentlyInUse || usageState == UsageStateType.CurrentlyInUseAndDelayed;
    }

    /**
     * Sends the command directly when there are no answers. Otherwise it runs the upload task,
     * whose completion posts the answers and then starts the command.
     */
    public void sendImagesIfNeeded(ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers) {
        if (answers != null && !answers.isEmpty()) {
            // The task takes varargs, so the list is copied into an array.
            QuestionDefinitionAdapter.QuestionAnswerTemp[] answersArray = new QuestionDefinitionAdapter.QuestionAnswerTemp[answers.size()];
            answersArray = answers.toArray(answersArray);
            // The task can run only once. On a later tap the answers are already posted, so only
            // the command is sent again.
            if (uploadImagesForQuestionAnswerTempTask.getStatus() == AsyncTask.Status.FINISHED)
                startDeviceCommunication();
            else
                uploadImagesForQuestionAnswerTempTask.execute(answersArray);
        } else
            startDeviceCommunication();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    /**
     * Builds the upload id from the item id, the reservation id and a UTC timestamp down to
     * milliseconds. For example, item 12 and reservation 345 give 12/345_ followed by the
     * timestamp in the yyyyMMdd-HHmmssSSS pattern, so uploads for one reservation differ unless
     * they fall in the same millisecond.
     */
    private String createPublicId() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder publicIdBuilder = new StringBuilder();
        publicIdBuilder.append(questionActivityDataWrapper.getReservation().getItem().getId()).append("/").append(questionActivityDataWrapper.getReservation().getId()).append("_").append(sdf.format(new Date()));
        return publicIdBuilder.toString();
    }

    /**
     * Creates the client once from the configured credentials and the app's upload prefix. Callers
     * check the credentials first.
     */
    @NonNull
    private Cloudinary getCloudinary() {
        GeneralConfiguration generalConfiguration = getRuntimeConfiguration().getGeneralConfiguration();
        if (cloudinary == null && hasValidCloudinaryCredentials()) {
            CloudinaryCredentials credentials = generalConfiguration.getCloudinaryCredentials();
            Map config = new HashMap();
            config.put("cloud_name", credentials.getCloudName());
            config.put("api_key", credentials.getApiKey());
            config.put("api_secret", credentials.getApiSecret());
            config.put("upload_prefix", getString(R.string.cloudinary_upload_prefix));
            cloudinary = new Cloudinary(config);
        }
        return cloudinary;
    }

    public boolean hasValidCloudinaryCredentials() {
        return getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
    }

    /**
     * Every log line also goes to the on-screen debug log.
     */
    @Override
    public void log(String message) {
        super.log(message);
        logMessage(message);
    }

    @Override
    public List<PiwikVariable> getScreenVariables() {
        return super.getScreenVariables();
    }

    /**
     * The log view is shown only when debugging. It is found and made visible on first use, and
     * each message goes on top so the newest reads first.
     */
    private void logMessage(final String message) {
        try {
            if (isDebugging()) {
                if (logView == null) {
                    logView = (TextView) findViewById(R.id.smart_access_textView_log);
                    logView.setVisibility(View.VISIBLE);
                    logView.setMovementMethod(new ScrollingMovementMethod());
                }
                logView.setText(message + "\n" + logView.getText());
            }
        } catch (Exception ex) {
            log(ex);
        }
    }

    @Override
    public boolean askImmediatelyForLocationPermission() {
        return false;
    }
}
