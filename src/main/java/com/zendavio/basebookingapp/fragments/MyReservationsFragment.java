/*
 * Shows the user's reservations in a sticky-header list, loading them in pages of 15 through
 * GetReservations requests and keeping them in the store reached by
 * getReservations/setReservations. A full reload (offset 0, clearWhenReady) replaces the store and
 * the adapter contents, switches between the list and the empty swipe container, and restarts
 * polling, while scrolling past the end appends the next page. While polling is on, a Timer runs
 * one-shot tasks 20 seconds apart that fetch recently changed reservations and merge them into the
 * adapter, and each poll's callback schedules the next task. Pausing or opening a reservation
 * stops polling, and onResume rebuilds the adapter and then either reloads or restarts polling
 * unless the login changed.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.adapter.MyReservationsAdapter;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.EndlessScrollListener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyReservationsFragment extends AbstractMainFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Request code for the detail screen, matched in onActivityResult to pick up a deletion.
	 */
	private static final int REQUEST_OPEN_RESERVATION = 1234;
    /**
     * Page size for each paged load; because onLoadMore passes the current item count as the
     * offset, pages follow each other, for example 0, 15, 30.
     */
    public static final int RESERVATIONS_LOADING_PACKET = 15;
    /**
     * Delay in milliseconds before each poll task, and also the base of the poll window: 20000 /
     * 1000 + 15 gives 35 seconds.
     */
    public static final int SYNC_INTERVAL = 20000;

    private SwipeRefreshLayout swipeContainer, swipeContainerEmpty;
	private MyReservationsAdapter myReservationsAdapter;
	private StickyListHeadersListView stickyListHeadersListView;
	@SuppressWarnings("SpellCheckingInspection")
    private Timer timer;
    private View view;
	/**
	 * Login seen when the view was created; onResume compares it with the current login to detect
	 * a user change.
	 */
	private Login lastUsedLogin;
	/**
	 * Cached customer filter; an id of -1 means all customers, so requests carry no customer id
	 * and rows show a customer badge.
	 */
	private Customer selectedCustomer;

	public MyReservationsFragment() {
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_my_reservations, container, false);

		lastUsedLogin = getRequestParameter().getLogin();

		stickyListHeadersListView = (StickyListHeadersListView) view.findViewById(R.id.my_reservations_listView);
		stickyListHeadersListView.setEmptyView(view.findViewById(R.id.my_reservations_textView_empty));
		stickyListHeadersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the detail screen with REQUEST_OPEN_RESERVATION, which also stops polling.
				onReservationClicked(myReservationsAdapter.getItem(position), false, false);
			}
		});

		swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer);
		swipeContainerEmpty = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer_empty);
		// Both containers route pull-to-refresh to onRefresh; onReservationsLoaded keeps only one
		// of them visible at a time.
		swipeContainer.setOnRefreshListener(this);
		swipeContainerEmpty.setOnRefreshListener(this);

        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainer);
        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainerEmpty);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_reservations_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.my_reservations_title);

		    //noinspection deprecation
            Drawable icon = getResources().getDrawable(R.drawable.ic_action_menu);
			//noinspection deprecation
            int color = getResources().getColor(R.color.actionbar_text);

			//noinspection ConstantConditions
			if (icon != null) {
				icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
			toolbar.setNavigationIcon(icon);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMenu();
				}
			});
        }
        

		// In trial mode the login dialog is shown straight away, and onLoginSuccessful then starts
		// the first load.
		if (isInTrialMode()) {
			showLoginDialog(new Bundle());
		}

		return view;
    }

	/**
	 * Shows at most one customer control: the spinner for both spinner and privateBusinessSwitch
	 * modes, the button for activity mode, and neither for any other mode.
	 */
	private void initializeCustomer() {
		Spinner spinnerCustomer = (Spinner) view.findViewById(R.id.my_reservations_spinner_customer);
		Button buttonCustomer = (Button) view.findViewById(R.id.my_reservations_button_customer);

		if (getCustomerSelectionMode() == CustomerSelectionMode.spinner
				|| getCustomerSelectionMode() == CustomerSelectionMode.privateBusinessSwitch) {
			setupCustomerSpinner(spinnerCustomer, true, true);
			buttonCustomer.setVisibility(View.GONE);
		} else if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
			setupCustomerButton(buttonCustomer);
			spinnerCustomer.setVisibility(View.GONE);
		} else {
			buttonCustomer.setVisibility(View.GONE);
			spinnerCustomer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoginSuccessful(Login performedLogin, LoginDialogFragment loginDialogFragment) {
		super.onLoginSuccessful(performedLogin, loginDialogFragment);
		// the customer kept from the previous login isn't one of the new user's
		selectedCustomer = null;
		initializeCustomer();
		// Full reload from offset 0 for the newly logged-in user.
		startGetReservationsTask(0, true);
	}

	private void setupCustomerButton(Button buttonCustomer) {
		buttonCustomer.setText(getSelectedCustomer().getName());
		buttonCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomerSelectionActivity(true);
			}
		});
	}

	@Override
	public boolean setSelectedCustomer(Customer customer) {
		// An id of -1 turns on the per-row customer badge, is not forwarded to the parent and
		// returns false; any other customer turns the badge off, updates the button label and
		// returns the parent's result.
		if (customer.getId() != -1) {
			myReservationsAdapter.setShowCustomerBadge(false);
			selectedCustomer = customer;
			if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
				Button buttonCustomer = (Button) view.findViewById(R.id.my_reservations_button_customer);
				buttonCustomer.setText(selectedCustomer.getName());
			}
			return getParent().setSelectedCustomer(customer);
		} else {
			myReservationsAdapter.setShowCustomerBadge(true);
			selectedCustomer = customer;
		}
		return false;
	}

	@Override
	public Customer getSelectedCustomer() {
		// Filled lazily from the superclass once, then kept until a new login, so later changes
		// there are not seen here.
		if (selectedCustomer == null) {
			selectedCustomer = super.getSelectedCustomer();
		}
		return selectedCustomer;
	}

	@Override
	public void onCustomerSelected(Customer customer) {
		setLastUIAction("onCustomerSelected");
		log("onCustomerSelected");
		// Picking the customer already selected does nothing, so no reload is started.
		if (customer.equals(getSelectedCustomer())) {
			return;
		}
		setSelectedCustomer(customer);
		// Reloads from offset 0 with the new customer filter.
		onRefresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			startMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startMenu() {
		getParent().openDrawer();
	}

	@Override
	public void onRefresh() {
		startGetReservationsTask(0, true);
	}

	public void setLoading(boolean b) {
	    super.setLoading(b);

		// The containers are null until onCreateView has run, so the indicators are only touched
		// once they exist.
		if(swipeContainer != null) {
            swipeContainer.setRefreshing(b);
        }
        
        if(swipeContainerEmpty != null) {
            swipeContainerEmpty.setRefreshing(b);
        }
	}

	/**
	 * clearWhenReady true replaces the store and the adapter with the returned page, false appends
	 * it; on a request error only the loading indicator is cleared and nothing is retried.
	 */
	public void startGetReservationsTask(int offset, final boolean clearWhenReady) {
		setLoading(true);

		// A null customer or id -1 loads reservations of all customers; otherwise the request is
		// filtered by the customer's id.
		if (getSelectedCustomer() == null || getSelectedCustomer().getId() == -1) {
			GetReservations getReservations = new GetReservations(getParent(), RESERVATIONS_LOADING_PACKET, offset) {
				@Override
				public void deliverRequestError(RequestError error) {
					setLoading(false);
                }

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					onReservationsLoaded(response.getListData(), clearWhenReady);
                }
			};
			addRequestToQueue(getReservations);
		} else {
			GetReservations getReservations = new GetReservations(getParent(), getSelectedCustomer().getId(), RESERVATIONS_LOADING_PACKET, offset) {
				@Override
				public void deliverRequestError(RequestError error) {
					setLoading(false);
				}

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					onReservationsLoaded(response.getListData(), clearWhenReady);
				}
			};
            addRequestToQueue(getReservations);
        }
    }


	@Override
	public void onResume() {
		log("MyReservationsFragment onResume()");
		super.onResume();

		initializeCustomer();

		// The adapter is rebuilt on every resume from the stored reservations, with the badge flag
		// set only when the selected customer's id is -1.
		myReservationsAdapter = new MyReservationsAdapter(getParent(),
				getRuntimeConfiguration().getGeneralConfiguration().getUseKM(),
				getRuntimeConfiguration().getGeneralConfiguration().getUsePrices(),
				getProviderConfiguration().getCurrencySymbol(), getSelectedCustomer() != null && getSelectedCustomer().getId() == -1, getReservations());
		stickyListHeadersListView.setAdapter(myReservationsAdapter);

		// The next page starts at the number of items already loaded, for example offset 15 after
		// the first page, and is appended.
		stickyListHeadersListView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				startGetReservationsTask(totalItemsCount, false);
			}
		});

		// After a login change only the customer views are rebuilt and no reload is started here.
		// Otherwise an empty store triggers a full load while any stored items are shown and
		// polling is restarted.
		if (lastUsedLogin != null && !lastUsedLogin.equals(getRequestParameter().getLogin())) {
			lastUsedLogin = getRequestParameter().getLogin();
			initializeCustomer();
		} else {
			if (getReservations().isEmpty()) {
				onRefresh();
			} else {
				stopSyncing();
				startSyncing();
			}
			myReservationsAdapter.setReservations(getReservations());
		}

        scrollToMostRecentReservation();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_OPEN_RESERVATION:
				// Only a deletion result refills the adapter from the store and shows the revoked
				// message; any other result for this request is ignored.
				if (resultCode == ReservationDetailActivity.RESULT_CODE_DELETED) {
					myReservationsAdapter.setReservations(getReservations());
					showInfo(R.string.reservation_revoked_message);
				}
				break;
			default:
			    super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

    public boolean removeReservation(Object object) {
        return myReservationsAdapter.remove(object);
    }

    @SuppressWarnings("unchecked")
    private void onReservationsLoaded(ArrayList<Reservation> response, boolean clearWhenReady) {
        // Outside trial mode a successful load closes any login dialog still open.
        if (!isInTrialMode()) {
            hideLoginDialog();
        }
        ArrayList<Reservation> reservations;
        if (clearWhenReady) {

	        // Reset everything
	        VolleySingleton.getInstance().clearCache();
	        // Store and adapter are both emptied here; the addAll below then leaves the adapter
	        // holding only this page.
	        setReservations(response);
	        myReservationsAdapter.clear();

	        // Switch between empty view and reservations view
	        if (response.isEmpty()) {
		        swipeContainer.setVisibility(View.GONE);
		        swipeContainerEmpty.setVisibility(View.VISIBLE);
	        } else {
				swipeContainer.setVisibility(View.VISIBLE);
		        swipeContainerEmpty.setVisibility(View.GONE);
	        }

	        // Polling is restarted only after a full reload, not after appending a page.
	        stopSyncing();
	        startSyncing();
        } else {
	        // Appending extends the stored list in place and stores it again; the adapter then
	        // gets just the new page below.
	        reservations = getReservations();
	        reservations.addAll(response);
            setReservations(reservations);
        }

        myReservationsAdapter.addAll(response);
        setLoading(false);
        // Scrolling only after a full reload keeps an appended page from moving the list.
        if (clearWhenReady) {
        	scrollToMostRecentReservation();
        }

        // Open reservation detail view if currently requested
        if (getParent().getIntent().hasExtra("url_string")) {
            String deepLinkURL = getParent().getIntent().getStringExtra("url_string");
            String queryCommand = Tools.urlQueryCommand(deepLinkURL);
            try {
                Map<String, String> queryMap = Tools.splitQuery(deepLinkURL);

                if ("reservations".equals(queryCommand) && queryMap.containsKey("id") && getReservations() != null) {
                    int reservationId = Integer.parseInt(queryMap.get("id"));
                    for (Reservation r : getReservations()) {
                        if (r.getId() == reservationId) {
                            getParent().getIntent().putExtra("url_string", "");
                            showReservationDetails(r, false, false, -1, false);
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	/**
	 * Scrolls so the chosen reservation sits 100 pixels below the top of the list; nothing happens
	 * when none qualifies.
	 */
	private void scrollToMostRecentReservation() {
		ArrayList<Reservation> reservations = getReservations();
		Reservation reservation = findMostActualReservation(getReservations());
		if (reservation != null) {
			stickyListHeadersListView.smoothScrollToPositionFromTop(reservations.indexOf(reservation), 100);
		}
	}

	/**
	 * Keeps the last reservation in list order whose usage state, computed for the current time
	 * and its last smart access result, is one of the five upcoming or in-use states. For states
	 * [CurrentlyInUse, Upcoming, any other], the result is the Upcoming one at index 1; an empty
	 * list or no match gives null.
	 */
	private Reservation findMostActualReservation(ArrayList<Reservation> reservations) {
		Reservation result = null;
		for (Reservation reservation : reservations) {
			InternalUsageState usageState = Tools.getRealUsageStateForReservation(reservation, DateTime.now(), CacheAdapter.loadLastSmartAccessCommandResult(reservation));
			switch(usageState) {
				case Upcoming:
				case NotInUseYet:
				case CurrentlyInUse:
				case CurrentlyInUseAndDelayed:
				case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
					result = reservation;
					break;
			}
		}
		return result;
	}

	private void stopSyncing() {
		log("stopSyncing");
		// Any exception is swallowed, which also covers a timer that was never created.
		try {
			timer.cancel();
		} catch (Exception ignored) {
		}
	}

	private void startSyncing() {
		log("startSyncing");
		try {
			// Polling starts only when the provider's versions support fetching reservations
			// changed in the last X seconds; otherwise the field keeps its old, cancelled timer.
			if (getProviderConfiguration().getVersions() != null && getProviderConfiguration().getVersions().canGetReservationsWithChangesInLastXSeconds()) {
				timer = new Timer();
				scheduleTimerTask();
			}
		} catch(IllegalStateException e) {
			log("resume error");
		}
	}

	/**
	 * Schedules a single run, not a repeating one; the poll callbacks schedule the following run.
	 * The task hops to the UI thread before issuing the request.
	 */
	private void scheduleTimerTask() {
		log("scheduleTimerTask");
		try {
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					getParent().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getUpdatedReservations();
						}
					});
				}
			};
			// Scheduling on a cancelled Timer throws IllegalStateException, which is swallowed
			// here, so polling simply ends.
			timer.schedule(doAsynchronousTask, SYNC_INTERVAL);
		} catch (Exception ignored) { }
	}

	@Override
	public String getName() {
		return "MyReservations";
	}

	@Override
	public int getMenuItemId() {
		return MainActivity.MY_RESERVATIONS_ID;
	}

    public void onReservationClicked(Reservation reservation, boolean isCreatingReservation, boolean isDeepLink) {
	    // No polling runs while the detail screen is open. onResume here restarts it.
	    stopSyncing();
	    showReservationDetails(reservation, isCreatingReservation, isDeepLink, REQUEST_OPEN_RESERVATION, false);
    }

	@Override
	public void onPause() {
		super.onPause();
		stopSyncing();
	}

	private void getUpdatedReservations() {
		log("start getUpdatedReservations");
		// Snapshot of the timer that started this poll; a callback reschedules only while no newer
		// timer has replaced it. If stopSyncing merely cancelled the same timer, the reschedule
		// fails inside scheduleTimerTask and polling stays stopped.
		final Timer pollTimer = timer;
		if (getSelectedCustomer() == null || getSelectedCustomer().getId() == -1) {

			// Asks for reservations changed in the last 35 seconds, which covers one polling
			// interval plus 15 seconds of overlap; the customer-filtered request below uses a
			// fixed 21.
			GetReservations getReservations = new GetReservations(getParent(), SYNC_INTERVAL / 1000 + 15, false) {
				@Override
				public void deliverRequestError(RequestError error) {
					if (pollTimer == timer) {
						scheduleTimerTask();
					}
				}

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					syncUpdatedReservations(response);
					if (pollTimer == timer) {
						scheduleTimerTask();
					}
				}
			};

			addRequestToQueue(getReservations);
		} else {
			GetReservations getReservations = new GetReservations(getParent(), getSelectedCustomer().getId(), 21, false) {
				@Override
				public void deliverRequestError(RequestError error) {
					if (pollTimer == timer) {
						scheduleTimerTask();
					}
				}

				@Override
				protected void deliverResponse(ListResponse<Reservation> response) {
					syncUpdatedReservations(response);
					if (pollTimer == timer) {
						scheduleTimerTask();
					}
				}
			};

			addRequestToQueue(getReservations);
		}
		// Runs on every poll, whatever the request's outcome.
		getParent().sendAllSmartAccessFinishes();
	}

	/**
	 * Merges the changes into the adapter only; nothing is written to the stored list, and a poll
	 * arriving before the adapter exists is dropped.
	 */
	private void syncUpdatedReservations(ListResponse<Reservation> response) {
		log(response.toString());
		if (myReservationsAdapter != null) {
			myReservationsAdapter.syncReservations(response.getListData());
		}
	}
}
