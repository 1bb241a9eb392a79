/*
 * Drives the screen that asks a reservation's item to open at the reservation's start or close at
 * its end by sending virtual card swipes, then polls the reservation until the server reports the
 * item opened or closed. If the reservation carries questions, a question fragment collects
 * answers first. Tapping the key uploads any answer photos to Cloudinary in a background task and
 * posts each answer, and only after all answer requests return does device communication start.
 * One shared Handler schedules three runnables: one repeats swipes, one polls the reservation, and
 * one shows the retry and call-center buttons after a timeout; each new round or completion
 * cancels the pending ones. On success the updated reservation is returned as the result with code
 * VCS_SENT and the screen finishes.
 */
package com.zendavio.basebookingapp.activities;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.zendavio.androidtools.misc.PiwikVariable;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter;
import com.zendavio.basebookingapp.adapter.QuestionDefinitionAdapter.QuestionAnswerTemp;
import com.zendavio.basebookingapp.analytics.AnalyticsReservationAction;
import com.zendavio.basebookingapp.analytics.AnalyticsTools;
import com.zendavio.basebookingapp.configurations.CloudinaryCredentials;
import com.zendavio.basebookingapp.configurations.GeneralConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.VscAction;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostQuestionAnswer;
import com.zendavio.cocosoftrestapi.requests.PostVirtualCardSwipe;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Relies on inherited members for the request queue, runtime configuration, error reporting,
 * analytics and screen transitions.
 */
public class SendVCSForReservationActivity extends AbstractWebserviceActivity {

	/**
	 * Key under which goOn puts the final reservation into the result intent.
	 */
	public static final String EXTRA_RESERVATION = "reservation";
	/**
	 * Key of the serialized QuestionActivityDataWrapper read in onCreate; it supplies the
	 * reservation, the start or end command and the question definitions.
	 */
	public static final String EXTRA_DATA = "data";
	/**
	 * Result code, set only when the item was confirmed opened or closed.
	 */
	public static final int VCS_SENT = 2312;

	private TextView textViewMessage;
	private QuestionFragment questionFragment;

	/**
	 * String resource ids chosen in onCreate by device type, key manager or other.
	 */
	private int start_reservation_title;
	private int start_ok_button_title;
	private int end_reservation_title;
	private int end_ok_button_title;
	/**
	 * Texts shown while waiting and after the wait timed out; for key managers with a shown TAN
	 * they embed the highlighted TAN.
	 */
	private CharSequence starting_message;
	private CharSequence starting_timout_message;
	private CharSequence ending_message;
	private CharSequence ending_timout_message;
	private Button buttonRetry;
	private Button buttonCallcenter;
	private ImageView imageViewKey;
	private QuestionActivityDataWrapper questionActivityDataWrapper;

	/**
	 * Number of answer posts still outstanding; goOnIfReady counts it down.
	 */
	private int requests = 0;
	/**
	 * True while a round is running; setLoading keeps it in step, and it blocks back and home
	 * navigation.
	 */
	private boolean onKeyClicked = false;
	/**
	 * Answers handed back by the question fragment; stays null when no questions were asked, so
	 * the key then starts device communication directly.
	 */
	private ArrayList<QuestionDefinitionAdapter.QuestionAnswerTemp> answers;
	/**
	 * Created lazily by getCloudinary and reused for every upload.
	 */
	private Cloudinary cloudinary;

	/**
	 * Time of the first successful swipe in a round; polling stops once vcsTimeout seconds have
	 * passed since it.
	 */
	private DateTime getReservationsStartTime;
	/**
	 * Swipes sent in the current round: sendVCS resets it to 1 and vcsSender raises it. It also
	 * scales the poll delay.
	 */
	private int sentVCSs = 0;
	/**
	 * Swipes sent over the whole screen, retries included; goOn reports it in the vcs_sent event.
	 */
	private int overallVCS = 0;

	/**
	 * Picks titles, images, messages, the swipe action and whether success means opened or closed.
	 */
	public enum Command {
		start, end
	}

	/**
	 * Prepares texts and images for the command and device type, and shows the question fragment
	 * if questions exist; nothing is sent until the key is tapped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_vcs_for_reservation);
		questionActivityDataWrapper = (QuestionActivityDataWrapper)getIntent().getSerializableExtra(EXTRA_DATA);
		buttonCallcenter = (Button) findViewById(R.id.start_end_reservation_button_callcenter);
		buttonRetry = (Button) findViewById(R.id.start_end_reservation_button_retry);
		if (isKeymanager()) {
			start_reservation_title = R.string.start_end_km_start_reservation_title;
			start_ok_button_title = R.string.start_end_km_start_ok_button_title;
			end_reservation_title = R.string.start_end_km_end_reservation_title;
			end_ok_button_title = R.string.start_end_km_end_ok_button_title;

			// A non-empty TAN with showTAN enabled is formatted once and highlighted inside each
			// of the four messages, and the retry button is hidden.
			String tan = questionActivityDataWrapper.getReservation().getTan();
			if (getRuntimeConfiguration().getReservationConfiguration().getShowTAN() && tan != null && !tan.isEmpty()) {
				tan = Tools.messageFormat(getString(R.string.tan_format), tan);
				starting_message = Tools.highlightWordInString(Tools.messageFormat(
						getString(R.string.start_end_km_starting_message_tan), tan),
						tan);
				starting_timout_message = Tools.highlightWordInString(Tools.messageFormat(
						getString(R.string.start_end_km_starting_timout_message_tan), tan),
						tan);
				ending_message = Tools.highlightWordInString(Tools.messageFormat(
						getString(R.string.start_end_km_ending_message_tan), tan),
						tan);
				ending_timout_message = Tools.highlightWordInString(Tools.messageFormat(
						getString(R.string.start_end_km_ending_timout_message_tan), tan),
						tan);
				buttonRetry.setVisibility(View.GONE);
			} else {
				starting_message = getString(R.string.start_end_km_starting_message);
				starting_timout_message = getString(R.string.start_end_km_starting_timout_message);
				ending_message = getString(R.string.start_end_km_ending_message);
				ending_timout_message = getString(R.string.start_end_km_ending_timout_message);
			}
		} else {
			start_reservation_title = R.string.start_end_start_reservation_title;
			start_ok_button_title = R.string.start_end_start_ok_button_title;
			end_reservation_title = R.string.start_end_end_reservation_title;
			end_ok_button_title = R.string.start_end_end_ok_button_title;
			starting_message = getString(R.string.start_end_starting_message);
			ending_message = getString(R.string.start_end_ending_message);
			starting_timout_message = getString(R.string.start_end_starting_timout_message);
			ending_timout_message = getString(R.string.start_end_ending_timout_message);
		}
		// Set views unvisible
		findViewById(R.id.start_end_layout_buttons).setVisibility(View.GONE);
		findViewById(R.id.start_end_layout_loading).setVisibility(View.GONE);

		buttonCallcenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCallCallcenterClicked(v);
			}
		});
		buttonRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRetryClicked(v);
			}
		});
		imageViewKey = (ImageView) findViewById(R.id.start_end_imageView_key);
		imageViewKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyClicked();
			}
		});
		textViewMessage = (TextView) findViewById(R.id.start_end_reservation_textView_message);

		// Start shows an unlock image and end a lock image; key manager devices then get their own
		// image for both commands.
		switch (questionActivityDataWrapper.getCommand()) {
			case start:
				setTitle(getString(start_reservation_title));
				imageViewKey.setImageResource(R.drawable.unlock_car_button);
				break;
			case end:
				setTitle(getString(end_reservation_title));
				imageViewKey.setImageResource(R.drawable.lock_car_button);
				break;
		}

		if (isKeymanager()) {
			imageViewKey.setImageResource(R.drawable.unlock_keymanager_button);
		}


		// start loading
		initializeUI(true);

		// initializeUI(true) set this flag through setLoading; it is reset here so back and home
		// stay usable until the key is actually tapped.
		onKeyClicked = false;
		
		if(!questionActivityDataWrapper.getQuestionDefinitionArrayList().isEmpty()){
			// A recreated screen keeps the restored fragment, which may await a photo.
			questionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.vcs_main);
			if (questionFragment == null)
				showQuestionsFragment();
		}
	}

	/**
	 * False when the reservation has no device capabilities.
	 */
	private boolean isKeymanager() {
		return questionActivityDataWrapper.getReservation().getDeviceCapabilities() != null
				&& questionActivityDataWrapper.getReservation().getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager;
	}

	/**
	 * Home acts as back only while no round is running.
	 */
	@Override
	protected boolean useHomeAsBack()
	{
		return !onKeyClicked;
	}

	/**
	 * Locks the screen for the round: home-up off, key dimmed and disabled, loading shown. Nothing
	 * in this class enables the key again.
	 */
	private void onKeyClicked()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		findViewById(R.id.start_end_layout_loading).setVisibility(View.VISIBLE);
		imageViewKey.setAlpha(0.2f);
		imageViewKey.setEnabled(false);
		setLoading(true);
		sendImagesIfNeeded(answers);
	}

	/**
	 * Mirroring loading into onKeyClicked means that showing help through initializeUI(false), or
	 * finishing through goOn, re-allows back navigation.
	 */
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		onKeyClicked = loading;
		log("loading "+ loading);
	}

	/**
	 * true shows the waiting message and hides the buttons, with no progress view for key
	 * managers; false shows the timeout message with the retry and call-center buttons.
	 */
	private void initializeUI(boolean loading) {
		setLoading(loading);
		if (loading) {
			if (!isKeymanager()) {
				findViewById(R.id.base_progress_view).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.base_progress_view).setVisibility(View.GONE);
			}
			findViewById(R.id.start_end_layout_buttons).setVisibility(View.GONE);
			if (questionActivityDataWrapper.getCommand() == Command.start) {
				textViewMessage.setText(starting_message);
			} else {
				textViewMessage.setText(ending_message);
			}
		} else {
			findViewById(R.id.base_progress_view).setVisibility(View.GONE);
			findViewById(R.id.start_end_layout_buttons).setVisibility(View.VISIBLE);
			if (questionActivityDataWrapper.getCommand() == Command.start) {
				textViewMessage.setText(starting_timout_message);
			} else {
				textViewMessage.setText(ending_timout_message);
			}
		}
	}

	/**
	 * A reservation that is already over, judged with the cached smart access result, opens the
	 * reservation details instead, and this screen closes.
	 */
	@Override
	protected void onBaseInitialized() {
		SmartAccessCommandResult result = CacheAdapter.loadLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation());
		if (Tools.isReservationOver(questionActivityDataWrapper.getReservation(), result)) {
			showReservationDetails(questionActivityDataWrapper.getReservation(), false, false, -1, true);
			finish();
		}
	}

	public void onCallCallcenterClicked(View view) {
		setLastUIAction("onCallCallcenterClicked");
		onCallcenterButtonClicked();
	}

	/**
	 * Back is ignored while a round is running.
	 */
	@Override
	public void onBackPressed()
	{
		if (!onKeyClicked)
		{
			super.onBackPressed();
			useBackTransition();
		}
	}

	/**
	 * Starts a new round; sendVCS resets sentVCSs to 1 while overallVCS keeps counting.
	 */
	public void onRetryClicked(View view) {
		setLastUIAction("onRetryClicked");
		startDeviceCommunication();
	}

	private void startDeviceCommunication() {
		findViewById(R.id.start_end_layout_loading).setVisibility(View.VISIBLE);
		// initializeUI(true) below hides the button layout again, so only the loading layout stays
		// visible.
		findViewById(R.id.start_end_layout_buttons).setVisibility(View.VISIBLE);
		initializeUI(true);
		sendVCS();
	}

	/**
	 * Sends the first swipe of a round. The action from getVscAction falls back to Default when
	 * the device capabilities are absent or do not list it.
	 */
	private void sendVCS() {
		VscAction vscAction = getVscAction();
		if(!supportsVCSAction(vscAction)){
			vscAction = VscAction.Default;
		}

		// Pending polls, repeats and help from an earlier round are cancelled, so rounds don't
		// overlap; any exception here is ignored.
		try {
			if (handler != null) {
				handler.removeCallbacks(getReservationsRunner);
				handler.removeCallbacks(helpDisplayer);
				handler.removeCallbacks(vcsSender);
			}
		} catch (Exception e) {
		}

		VirtualCardSwipe vcs = new VirtualCardSwipe(questionActivityDataWrapper.getReservation().getId(), vscAction);
		PostVirtualCardSwipe postVcs = new PostVirtualCardSwipe(this, vcs) {

			// On success polling starts after 500 ms. Devices that allow repeated swipes get the
			// next swipe in 10 s; others show help after vcsTimeout seconds, e.g. 60 s for a value
			// of 60.
			@Override
			protected void deliverResponse(String response) {

				// VCS wurde gesendet
				getReservationsStartTime = DateTime.now();
				startGetReservation(500);
				if(canSendCoolVCS()){
					sendVCSAgain(10 * 1000);
				}else{
					showHelp(getRuntimeConfiguration().getGeneralConfiguration().getVcsTimeout().intValue() * 1000);
				}
			}

			@Override
			public void deliverRequestError(RequestError requestError) {
				// A failed first send schedules no repeat, so the help is shown in every case.
				showHelp(30 * 1000);
				onError(requestError);
			}
		};

		// Set before queuing, so the response callbacks see a count that includes this send.
		sentVCSs = 1;
		overallVCS++;
		log("send VCS: "+sentVCSs + " ("+overallVCS+")");
		addRequestToQueue(postVcs);
	}

	/**
	 * Start maps to OnlyOpen and end to OnlyClose.
	 */
	@NonNull
	private VscAction getVscAction() {
		return (questionActivityDataWrapper.getCommand() == Command.start ? VscAction.OnlyOpen
				: VscAction.OnlyClose);
	}

	/**
	 * Switches to the timeout state on the UI thread.
	 */
	private Runnable helpDisplayer = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initializeUI(false);
				}
			});
		}
	};

	/**
	 * Creates the shared Handler lazily, as sendVCSAgain and startGetReservation also do, so
	 * whichever runs first creates it.
	 */
	private void showHelp(int delayMillis) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(helpDisplayer, delayMillis);
	}

	/**
	 * Repeated swipes need capabilities listing OnlyOpen, a device that is not a key manager, and
	 * the multiple-VCS flag in the general configuration.
	 */
	private boolean canSendCoolVCS(){
		return questionActivityDataWrapper.getReservation().getDeviceCapabilities() != null
				&& questionActivityDataWrapper.getReservation().getDeviceCapabilities().getSupportedVscActions().contains(VscAction.OnlyOpen)
				&& !DeviceType.Keymanager.equals(questionActivityDataWrapper.getReservation().getDeviceCapabilities().getDeviceType())
                && getRuntimeConfiguration().getGeneralConfiguration().getMultipleVcsIsActive();
	}

	/**
	 * False when capabilities are absent.
	 */
	private boolean supportsVCSAction(VscAction vscAction){
		return questionActivityDataWrapper.getReservation().getDeviceCapabilities() != null
				&& questionActivityDataWrapper.getReservation().getDeviceCapabilities().getSupportedVscActions().contains(vscAction);
	}

	/**
	 * Sends a follow-up swipe when repeats are allowed; each one is scheduled only by the previous
	 * success. Trace: sendVCS sets sentVCSs to 1; 10 s later this makes it 2, and its success
	 * schedules another; the third makes it 3, and its success shows help after 10 s instead. A
	 * failed follow-up only reports the error, and the polling window then decides when help
	 * appears.
	 */
	private Runnable vcsSender = new Runnable() {
		@Override
		public void run() {
			if(canSendCoolVCS()){
				VirtualCardSwipe vcs = new VirtualCardSwipe(questionActivityDataWrapper.getReservation().getId(), getVscAction());
				PostVirtualCardSwipe postVcs = new PostVirtualCardSwipe(SendVCSForReservationActivity.this, vcs) {


					@Override
					protected void deliverResponse(String response) {
						// VCS wurde gesendet
						if(sentVCSs < 3){
							sendVCSAgain(10 * 1000);
						}else{
							showHelp(10 * 1000);
						}
					}

					@Override
					public void deliverRequestError(RequestError requestError) {
						onError(requestError);
					}
				};
				sentVCSs++;
				overallVCS++;
				log("send VCS: "+sentVCSs + " ("+overallVCS+")");
				addRequestToQueue(postVcs);
			}
		}
	};
	
	private void sendVCSAgain(int delayMillis) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(vcsSender, delayMillis);
	}

	
	
	/**
	 * Joda's Period(hours, minutes, seconds, millis) makes this window vcsTimeout seconds long. As
	 * a field initializer it is fixed when the activity object is created.
	 */
	private Period getReservationsTimeout = new Period(0, 0, getRuntimeConfiguration().getGeneralConfiguration().getVcsTimeout().intValue(), 0);

	/**
	 * Fetches the reservation and stores it in the wrapper. goOn runs if the item is opened for
	 * start or closed for end, judged with the cached smart access result. Otherwise, within the
	 * window, it polls again after sentVCSs seconds (1 s after the first swipe, 3 s after the
	 * third); once the window has closed, it shows help after 500 ms.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int reservationId = questionActivityDataWrapper.getReservation().getId();
			GetReservation getReservation = new GetReservation(SendVCSForReservationActivity.this,
					reservationId) {

				@Override
				protected void deliverResponse(Reservation reservation) {
					questionActivityDataWrapper.setReservation(reservation);
					SmartAccessCommandResult result = CacheAdapter.loadLastSmartAccessCommandResult(questionActivityDataWrapper.getReservation());
					if ((questionActivityDataWrapper.getCommand() == Command.start &&
							Tools.isItemOpened(reservation, result))
							|| (questionActivityDataWrapper.getCommand() == Command.end &&
								Tools.isItemClosed(reservation, result))) {
						goOn();
					} else {
						// withPeriodAdded(period, 1) adds the window once to the start time; a
						// null start time leads straight to help.
						if(getReservationsStartTime != null && getReservationsStartTime.withPeriodAdded(getReservationsTimeout, 1).isAfter(DateTime.now())){
							startGetReservation(sentVCSs*1000);
						}else{
							showHelp(500);
						}
					}
				}

				// Failed fetches retry every second within the same window.
				@Override
				public void deliverRequestError(RequestError requestError) {
					if(getReservationsStartTime != null && getReservationsStartTime.withPeriodAdded(getReservationsTimeout, 1).isAfter(DateTime.now())){
						startGetReservation(1000);
					}else{
						showHelp(500);
					}
				}
			};
			addRequestToQueue(getReservation);
		}
	};

	/**
	 * The Handler schedules and cancels this wrapper, which runs the polling runnable on the UI
	 * thread.
	 */
	private Runnable getReservationsRunner = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(runnable);
		}
	};

	private void startGetReservation(int delayMillis) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(getReservationsRunner, delayMillis);
	}

	private Handler handler;

	/**
	 * Cancels all pending runnables so none fires after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (handler != null) {
				handler.removeCallbacks(getReservationsRunner);
				handler.removeCallbacks(helpDisplayer);
				handler.removeCallbacks(vcsSender);
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Stores the fragment's answers for the key tap and removes the fragment.
	 */
	@Override
	public void onQuestionsAnswered(
			ArrayList<QuestionAnswerTemp> questionDefinitionArrayList)
	{
		this.answers = questionDefinitionArrayList;
		hideQuestionsFragment();
	}
	
	/**
	 * Copies each temporary answer into the REST entity, including the image URLs gathered by the
	 * upload task; order is kept.
	 */
	private ArrayList<QuestionAnswer> generateRealAnswers(ArrayList<QuestionAnswerTemp> answers) {
		ArrayList<QuestionAnswer> realAnswers = new ArrayList<>();
		for(QuestionAnswerTemp answer : answers) {
			QuestionAnswer realQuestionAnswer = new QuestionAnswer(answer.getQuestionNo(),answer.getAnswer(),answer.getReservationId() , answer.getComment());
			realQuestionAnswer.setImageUrls(answer.getImageUrls());
			realAnswers.add(realQuestionAnswer);
		}
		return realAnswers;
	}

	/**
	 * Queues every answer at once and counts them in requests. Success and error both count down,
	 * so a failing answer doesn't block the swipe. An empty list would post nothing and never
	 * continue, but the upload task always returns as many answers as it got, and
	 * sendImagesIfNeeded runs it only with a non-empty list.
	 */
	public void sendAnswers(ArrayList<QuestionAnswerTemp> answers) {
		requests = 0;
		ArrayList<QuestionAnswer> realQuestionAnswers = generateRealAnswers(answers);
		for (QuestionAnswer answer : realQuestionAnswers) {
			requests++;
			addRequestToQueue((new PostQuestionAnswer(this, answer) {
				@Override
				protected void deliverResponse(String s)
				{
					goOnIfReady();
				}

				@Override
				public void deliverRequestError(RequestError requestError)
				{
					goOnIfReady();
				}
			}));
		}


	}
	
	/**
	 * Example: three answers set requests to 3; the third callback brings it to 0 and starts
	 * device communication.
	 */
	private void goOnIfReady() {
		requests--;
		if (requests <= 0) {
			startDeviceCommunication();
		}
	}

	/**
	 * Ends a successful round: clearing loading re-allows back, pending work is cancelled, start
	 * or end is tracked, the reservation is saved, and it is returned with VCS_SENT.
	 */
	private void goOn() {

		setLoading(false);
		try {
			if (handler != null) {
				handler.removeCallbacks(getReservationsRunner);
				handler.removeCallbacks(helpDisplayer);
				handler.removeCallbacks(vcsSender);
			}
		} catch (Exception e) {
		}

		if (questionActivityDataWrapper.getCommand() == Command.start) {
			trackReservationEvent(AnalyticsReservationAction.started, AnalyticsTools.getReservationIdLabel(questionActivityDataWrapper.getReservation()));
		} else {
			trackReservationEvent(AnalyticsReservationAction.ended, AnalyticsTools.getReservationIdLabel(questionActivityDataWrapper.getReservation()));
		}

		saveReservation(questionActivityDataWrapper.getReservation());
		trackReservationEvent(AnalyticsReservationAction.vcs_sent, "Needed vcs-commands: "+overallVCS);
		setResult(VCS_SENT, getIntent().putExtra(EXTRA_RESERVATION,
				questionActivityDataWrapper.getReservation()));
		useNextTransition();
		finish();
	}
	
	

	/**
	 * With no answers the swipe starts at once; otherwise the answers are copied to an array and
	 * handed to the upload task.
	 */
	public void sendImagesIfNeeded(ArrayList<QuestionAnswerTemp> answers) {
		// If no answers exist
		if (answers == null || answers.isEmpty()) {
			startDeviceCommunication();
			return;

		}

		QuestionAnswerTemp[] answersArray = new QuestionAnswerTemp[answers.size()];
		answersArray = answers.toArray(answersArray);
		uploadImagesForQuestionAnswerTempTask.execute(answersArray);
	}

	/**
	 * Android allows one execute per AsyncTask instance; the key is disabled on its first tap,
	 * which limits this task to one run.
	 */
	private AsyncTask<QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>> uploadImagesForQuestionAnswerTempTask = new AsyncTask<QuestionDefinitionAdapter.QuestionAnswerTemp, Void, ArrayList<QuestionAnswerTemp>>() {

		// Runs off the UI thread. With valid Cloudinary credentials, each image URI of each answer
		// is decoded, compressed and uploaded with the answer's comment as caption, and the
		// returned url is added to the answer. A failing image is printed and skipped, but its
		// answer is kept. Without credentials the answers pass through unchanged.
		@Override
		protected ArrayList<QuestionAnswerTemp> doInBackground(QuestionDefinitionAdapter.QuestionAnswerTemp... answers) {
			ArrayList<QuestionAnswerTemp> realAnswers = new ArrayList<>();
			if (hasValidCloudinaryCredentials()){

			for (QuestionAnswerTemp answer : answers) {
				for(String imageUri : answer.getImageUris()) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decodes at reduced size to limit memory and upload size; Android's
						// decoder rounds this factor down to a power of two.
						options.inSampleSize = 5;

						ContentResolver cr = getContentResolver();
						InputStream inputStream = null;
						try {
							inputStream = cr.openInputStream(Uri.parse(imageUri));
							Bitmap image = BitmapFactory.decodeStream(inputStream, null, options);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// JPEG at quality 80 into memory, so the bytes can be uploaded without
							// a temporary file.
							image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							byte[] bMapArray = bos.toByteArray();
							Log.e("Photo", "cloudinary image start");
							@SuppressWarnings("unchecked")
							Map<String, String> info = (Map<String, String>) getCloudinary().uploader().upload(bMapArray,
									ObjectUtils.asMap("public_id", createPublicId(),
											"context", "caption=" + answer.getComment()));
							// The Cloudinary upload call blocks, which is why it runs inside
							// doInBackground.
							answer.addImageUrl(info.get("url"));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				realAnswers.add(answer);
			}
			}
			else {
				for(QuestionAnswerTemp answer : answers) {
					realAnswers.add(answer);
				}
			}
			return realAnswers;
		}

		// Back on the UI thread; posting the answers eventually starts device communication
		// through goOnIfReady.
		@Override
		protected void onPostExecute(ArrayList<QuestionAnswerTemp> result) {
			super.onPostExecute(result);
			sendAnswers(result);
		}
	};

	@Override
	public StyleType getStyleType()
	{
		return StyleType.normal;
	}

	/*
	 * creates a unique publicId for cloudinary. our format is:
	 * itemId/reservationId_yyyyMMdd-HHmmssSSS
	 */
	private String createPublicId() {
		// Formatting in UTC keeps the id independent of the device time zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = sdfDate.format(new Date());
		return questionActivityDataWrapper.getReservation().getItem().getId() + "/"
				+ questionActivityDataWrapper.getReservation().getId() + "_" + now;
	}

	/**
	 * Builds the client once from the configured credentials and the upload prefix resource. It is
	 * only called inside the credentials check of the upload task.
	 */
	@NonNull
	private Cloudinary getCloudinary() {
		GeneralConfiguration gc = getRuntimeConfiguration().getGeneralConfiguration();
		if (cloudinary == null && hasValidCloudinaryCredentials()) {
			CloudinaryCredentials cc = gc.getCloudinaryCredentials();
			Map config = new HashMap();
			config.put("cloud_name", cc.getCloudName());
			config.put("api_key", cc.getApiKey());
			config.put("api_secret", cc.getApiSecret());
			config.put("upload_prefix", getString(R.string.cloudinary_upload_prefix));
			cloudinary = new Cloudinary(config);
		}
		return cloudinary;
	}

	/**
	 * Also decides whether photos are uploaded at all.
	 */
	public boolean hasValidCloudinaryCredentials() {
		return getRuntimeConfiguration().getGeneralConfiguration().hasValidCloudinaryCredentials();
	}

	@Override
	public List<PiwikVariable> getScreenVariables() {
		return super.getScreenVariables();
	}

	/**
	 * Removes the fragment held in questionFragment, either the one restored in onCreate or the
	 * one created by showQuestionsFragment.
	 */
	public void hideQuestionsFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.remove(questionFragment);
		transaction.commit();

	}

	/**
	 * Replaces whatever the vcs_main container holds with a new fragment built from the data
	 * wrapper.
	 */
	public void showQuestionsFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		questionFragment = QuestionFragment.newInstance(questionActivityDataWrapper);
		transaction.replace(R.id.vcs_main, questionFragment);
		transaction.show(questionFragment);
		transaction.commit();
	}
}
