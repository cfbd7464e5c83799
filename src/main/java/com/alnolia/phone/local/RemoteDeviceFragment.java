/*
 * Shows and controls the download tasks of a remote device picked from a spinner. It loads the
 * device list, restores the saved device choice, fetches that device's task list and remaining
 * space, and keeps both fresh by polling every three seconds on a background HandlerThread. Each
 * poll result goes to uiHandler, which applies it only while polling is active, so results that
 * arrive after stopPolling are dropped. Tapping a task starts or pauses it, and edit mode lets the
 * user select up to fifteen tasks and delete them after a confirm dialog. Start and pause stop
 * polling, run their request plus a list refresh in an AsyncTask, then restart polling; delete
 * runs the same way without touching polling.
 */
package com.alnolia.phone.local;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.RemainSpaceResponse;
import com.alnolia.phone.data.remote.RemoteTaskOperationResponse;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.download.CustomSpinner;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.KanKanDialog;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteDeviceFragment extends KankanToolbarBaseMenuFragment
		implements View.OnClickListener, LocalFragment.ContentRefreshListener {
	/**
	 * Preference key under which the spinner position of the chosen device is saved and read back.
	 */
	private static final String currentDeviceKey = "currentDeviceIndex";
	/**
	 * Delay before the first poll and between later polls.
	 */
	private static final int POLL_INTERVAL_MS = 3000;// ms
	private static final int MSG_REFRESH_TASKS = 120;

	private ListView listView;
	private TaskListAdapter adapter;
	private View controlLayout;
	private View selectAllLayout, deleteLayout;
	private TextView selectAllText, deleteText;
	/**
	 * Toggled only through setEditMode, which keeps it in step with the adapter mode (2 while
	 * editing, 0 otherwise) and the control bar visibility.
	 */
	private boolean editMode = false;
	/**
	 * Set when the delete confirm dialog opens and cleared by its dismiss listener.
	 */
	private boolean dialogShowing = false;
	/**
	 * True while the list is flung or touch-scrolled, false once it settles, as set by the scroll
	 * listener in initViews.
	 */
	private boolean scrolling = false;
	private HandlerThread pollThread;
	private Handler pollHandler, uiHandler;
	/**
	 * True means no poll is scheduled. startPolling sets it to false and stopPolling sets it back
	 * to true.
	 */
	private AtomicBoolean pollIdle = new AtomicBoolean(true);
	/**
	 * Static, so it is shared by every instance: it is set when a delete is confirmed and cleared
	 * when the delete request finishes, and isDeleting exposes it.
	 */
	private static boolean deleting = false;
	private ProgressDialog progressDialog;
	private KanKanDialog dialog;
	private CommonEmptyView emptyView;
	private List<Device> devices;
	private CustomSpinner deviceSpinner;
	private Device currentDevice;
	private int currentDeviceIndex;
	private TextView storageUsageView;

	/**
	 * Created lazily by startPolling and reused, so the same Runnable object can be removed from
	 * and re-posted to pollHandler.
	 */
	private PollTaskRunnable pollTask;

	public RemoteDeviceFragment() {
		// A Handler built without a looper binds to the looper of the constructing thread, so
		// results posted here from the poll thread are handled on that thread. The pollIdle check
		// drops any result from a run that was already fetching when stopPolling was called.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isPollIdle()) {
					if (msg.what == MSG_REFRESH_TASKS) {
						TasksListResponse response = (TasksListResponse) msg.obj;
						// Silent, so failed polls show no toast and simply keep the list as it is.
						handleTaskResponse(response, true);
					}
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Needs listView to be set first, since the empty view is attached to it. The refresh button
	 * reloads the task list of the current device.
	 */
	private void initEmptyView() {
		emptyView = (CommonEmptyView) getView().findViewById(
				R.id.play_record_empty_view);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadTasksTask().execute();
			}
		});
		listView.setEmptyView(emptyView);
	}

	public boolean isInEditMode() {
		return editMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_remote_device, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden page, or one whose 本地 tab is hidden, loads and polls once shown (onLocalResumed).
		if (!isHidden() && !getParentFragment().isHidden()) {
			reloadDevices();
		}
	}

	public void reloadDevices() {
		loadDeviceList();
	}

	/**
	 * The list arrives through a callback. A null or empty list is stored in devices but leaves
	 * the spinner hidden and loads no tasks.
	 */
	private void loadDeviceList() {
		DeviceListManager.getInstance().addListener(
				new DeviceListManager.DeviceListListener() {
					@Override
					public void onDevicesChanged(List<Device> list) {
						devices = list;
						if (list != null && !list.isEmpty()) {
							onDevicesLoaded();
						}
					}
				});
	}

	/**
	 * The spinner and currentDevice both use currentDeviceIndex, so the spinner shows the same
	 * device whose tasks are loaded. Example: saved index 3 with two devices gives index 0.
	 */
	private void onDevicesLoaded() {
		deviceSpinner.setVisibility(View.VISIBLE);
		currentDeviceIndex = PreferenceManager.instance()
				.retriveIntPreference(currentDeviceKey);
		// A saved index past the end of a shorter device list falls back to the first device. This
		// is reached only with a non-empty list.
		if (currentDeviceIndex > devices.size() - 1) {
			currentDeviceIndex = 0;
		}
		setupDeviceSpinner(toDeviceNames(devices));
		currentDevice = devices.get(currentDeviceIndex);
		new LoadTasksTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing goes through the same path as hiding the local tab, so edit mode, polling and
		// the delete dialog all stop together.
		onLocalPaused();
	}

	/**
	 * Order matters little here, but all three must happen so a hidden page leaves no pending poll
	 * or open dialog.
	 */
	private void pauseTasks() {
		setEditMode(false);
		stopPolling();
		dismissDialog();
	}

	/**
	 * Removing the pending callback stops the next run. A run already fetching sees pollIdle set,
	 * so it neither sends its result nor reschedules itself.
	 */
	private void stopPolling() {
		if (!isPollIdle()) {
			if (pollHandler != null)
				pollHandler.removeCallbacks(pollTask);
			pollIdle.set(true);
		}
	}

	@Override
	public void onDestroy() {
		if (listView != null)
			listView.setOnScrollListener(null);
		super.onDestroy();
		// After quitting, the fields are cleared so that a later startPolling builds a new thread,
		// handler and runnable instead of posting to a dead looper.
		if (pollThread != null) {
			pollThread.quit();
			pollThread = null;
			pollHandler = null;
			pollTask = null;
		}
	}

	/**
	 * Runs from onActivityCreated, after onCreateView has inflated the layout, so getView is
	 * non-null. The storage label starts at 0 until refreshStorageUsage replaces it.
	 */
	private void initViews() {
		storageUsageView = (TextView) getView()
				.findViewById(R.id.storage_usage);
		storageUsageView.setText(String.format(
				getActivity().getString(R.string.storage_usage), 0));
		deviceSpinner = (CustomSpinner) getView().findViewById(
				R.id.device_list_choose);
		controlLayout = getView().findViewById(R.id.download_control_layout);
		selectAllText = (TextView) controlLayout
				.findViewById(R.id.select_all_tv);
		deleteText = (TextView) controlLayout.findViewById(R.id.delete_tv);
		selectAllLayout = controlLayout.findViewById(R.id.select_all_ll);
		selectAllLayout.setOnClickListener(this);
		deleteLayout = controlLayout.findViewById(R.id.del_ll);
		deleteLayout.setOnClickListener(this);

		listView = (ListView) getView().findViewById(R.id.local_grid_view);
		adapter = new TaskListAdapter(getActivity());
		adapter.setSelectionListener(new TaskListAdapter.SelectionListener() {
			@Override
			public void onSelectionChanged(int count) {
				updateDeleteCount(count);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Task task = adapter.getTask(position);
				if (task != null) {
					// mode 2: multi-choice editing
					if (adapter.getMode() == 2) {
						// A tap on a selected task always deselects it. A new selection is allowed
						// only while 14 or fewer are selected, so at most 15 can be chosen; with
						// 15 selected, a tap on another task only shows the toast.
						if (adapter.isSelected(task)
								|| adapter.getSelectedCount() <= 14) {
							if (!adapter.isSelected(task)) {
								adapter.setSelected(task, true);
							} else {
								adapter.setSelected(task, false);
							}
							updateDeleteCount(adapter.getSelectedCount());
						} else {
							KKToast.showText("选择不能超过15个", Toast.LENGTH_LONG);
						}
					} else {
						onTaskClicked(task);
					}
				}
			}
		});
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
				} else {
					scrolling = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		initEmptyView();
	}

	/**
	 * Paused tasks are started; downloading, waiting and waiting-offline tasks are paused; any
	 * other state does nothing.
	 */
	public void onTaskClicked(Task task) {
		if (task.state == Task.STATE_CODE_PAUSING) {
			startTask(task);
		} else if (task.state == Task.STATE_CODE_DOWNLOADING) {
			pauseTask(task);
		} else if (task.state == Task.STATE_CODE_WAITING
				|| task.state == Task.STATE_CODE_WAITING_DOWN_OFFLINE) {
			pauseTask(task);
		}
	}

	/**
	 * Polling is stopped before the request so that a poll result cannot overwrite the list while
	 * the operation is pending.
	 */
	private void pauseTask(final Task task) {
		final Context context = getActivity();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.waiting));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_drawable_animation));
		new AsyncTask<Void, Void, TasksListResponse>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				stopPolling();
				progressDialog.show();
			}

			@Override
			protected TasksListResponse doInBackground(Void... params) {
				RemoteTaskOperationResponse response = DataProxy.getInstance()
						.pauseRemoteDownLoadTask(currentDevice.pid,
								task);
				TasksListResponse tasks = null;
				// If the pause call returns null, the list stays null and handleTaskResponse shows
				// the failure toast.
				if (response != null) {
					tasks = DataProxy.getInstance().getFilteredDeviceTasksList(
							currentDevice.pid, 4);
					if (tasks != null){
						// The operation's rtn replaces the list's, so the refreshed list is shown
						// only when the pause itself reported 0.
						tasks.rtn = response.rtn;
					}
				}
				return tasks;
			}

			@Override
			protected void onPostExecute(TasksListResponse result) {
				onPauseDone(result);
			}

			// The request runs non-silent so the user sees a toast on failure. Polling restarts
			// only if the task was not cancelled, but the progress dialog is always dismissed.
			protected void onPauseDone(TasksListResponse result) {
				if (!isCancelled()) {
					handleTaskResponse(result, false);
					startPolling();
				}
				progressDialog.dismiss();
			}
		}.execute();
	}

	/**
	 * Same flow as pauseTask: stop polling, call start, refresh the list with the operation's rtn,
	 * then show the result and restart polling.
	 */
	private void startTask(final Task task) {
		final Context context = getActivity();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.waiting));
		progressDialog.setCancelable(false);
		new AsyncTask<Void, Void, TasksListResponse>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
				stopPolling();
			}

			@Override
			protected TasksListResponse doInBackground(Void... params) {
				TasksListResponse tasks = null;
				try {
					RemoteTaskOperationResponse response = DataProxy
							.getInstance().startRemoteDownLoadTask(
									currentDevice.pid, task);
					if (response != null) {
						tasks = DataProxy.getInstance()
								.getFilteredDeviceTasksList(currentDevice.pid,
										4);
						if (tasks != null) {
							tasks.rtn = response.rtn;
						}
					}
				} catch (Exception e) {
				}
				return tasks;
			}

			@Override
			protected void onPostExecute(TasksListResponse result) {
				onStartDone(result);
			}

			// Unlike onPauseDone, this does not check isCancelled, so the result is shown and
			// polling restarts in every case.
			protected void onStartDone(TasksListResponse result) {
				handleTaskResponse(result, false);
				startPolling();
				progressDialog.dismiss();
			};
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_ll:
			selectAll();
			break;
		case R.id.del_ll:
			// The confirm dialog opens only when at least one task is selected.
			List<Task> selectedTasks = adapter.getSelectedTasks();
			if (selectedTasks != null && selectedTasks.size() > 0) {
				showDeleteConfirm();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Used for the first load and after a delete. Unlike handleTaskResponse, failure clears the
	 * list and switches the empty view to its error text; rtn 0 with no tasks shows the empty
	 * notice instead.
	 */
	private void showTasks(TasksListResponse result) {
		if (result != null) {
			if (result.rtn == 0) {
				if (result.tasks == null || result.tasks.length == 0) {
					adapter.setTasks(new ArrayList<Task>());
					emptyView.setVisibility(View.VISIBLE);
					emptyView
							.setTopText(R.string.remot_device_top_empty_notice);
					emptyView
							.setBottomText(R.string.remot_device_bottom_empty_notice);
					emptyView.showEmptyState();
				} else {
					List<Task> tasks = new ArrayList<Task>(Arrays
							.asList(result.tasks));
					adapter.setTasks(tasks);
				}
			} else {
				adapter.setTasks(new ArrayList<Task>());
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setTopText(R.string.data_obtain_failure);
				emptyView
						.setBottomText(R.string.empty_please_check_network_retry);
				emptyView.showErrorState();
				emptyView.showEmptyState();
			}
			// Only on a non-null response, so the edit menu item's visibility follows the new
			// adapter count.
			refreshActionbarMenu();
		} else {
			adapter.setTasks(new ArrayList<Task>());
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setTopText(R.string.data_obtain_failure);
			emptyView.setBottomText(R.string.empty_please_check_network_retry);
			emptyView.showErrorState();
			emptyView.showEmptyState();
		}
	}

	/**
	 * The positive button deletes the current selection. The negative button only leaves edit
	 * mode, and any dismiss clears dialogShowing.
	 */
	public void showDeleteConfirm() {
		dialogShowing = true;
		KanKanDialog.Builder builder = new KanKanDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage("是否执行删除操作?");
		builder.setPositiveButton(
				getResources().getString(R.string.menu_delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleting = true;
						final Context context = getActivity();
						progressDialog = new ProgressDialog(context);
						progressDialog.setMessage(context
								.getString(R.string.waiting));
						progressDialog.setCancelable(false);
						progressDialog.show();
						new AsyncTask<Void, Void, TasksListResponse>() {
							@Override
							protected TasksListResponse doInBackground(
									Void... params) {
								// The selection is read from the adapter on the background thread
								// while the request is built.
								RemoteTaskOperationResponse response = DataProxy.getInstance()
										.deleteRemoteDownLoadTask(
												currentDevice.pid,
												adapter.getSelectedTasks());
								// The list is fetched even when the delete returned null, but in
								// that case the result is replaced by null below.
								TasksListResponse tasks = DataProxy
										.getInstance()
										.getFilteredDeviceTasksList(
												currentDevice.pid,
												4);
								if (response == null || tasks == null) {
									tasks = null;
								} else {
									// The delete's rtn overrides the list's, so showTasks shows
									// the error state if the delete failed, even when the list
									// fetch succeeded.
									tasks.rtn = response != null ? response.rtn : -1;
								}
								return tasks;
							}

							@Override
							protected void onPostExecute(TasksListResponse result) {
								onDeleteDone(result);
							}

							// Always dismisses the progress dialog, leaves edit mode and clears
							// the shared deleting flag, whether or not the delete worked.
							protected void onDeleteDone(TasksListResponse result) {
								if (result == null) {
									KKToast.showText("操作失败",
											Toast.LENGTH_SHORT);
								}else {
									showTasks(result);
								}
								progressDialog.dismiss();
								setEditMode(false);
								deleting = false;
							}
						}.execute();
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setEditMode(false);
					}
				});
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		dialog.show();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * A zero count disables the delete text and makes its layout unclickable; any positive count
	 * enables both.
	 */
	protected void updateDeleteCount(int size) {
		deleteText.setText("删除" + size + "个");
		if (size > 0) {
			deleteText.setEnabled(true);
			deleteLayout.setClickable(true);
		} else {
			deleteText.setEnabled(false);
			deleteLayout.setClickable(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item is added on first preparation and found on later ones, so only one instance
		// exists.
		MenuItem editItem = menu
				.findItem(MENU_CANCEL_DELETE_ID) != null ? menu.findItem(MENU_CANCEL_DELETE_ID) : addCancelDeleteMenu(menu);
		if (editItem != null && adapter != null) {
			// The item is hidden while the list is empty, so edit mode cannot be entered with
			// nothing to select.
			boolean hasContent = (adapter != null && adapter.getCount() > 0);
			editItem.setVisible(hasContent);
			if (hasContent) {
				if (editMode) {
					editItem.setTitle("取消");
				} else {
					editItem.setTitle("编辑");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CANCEL_DELETE_ID:
			if (editMode) {
				setEditMode(false);
			} else {
				setEditMode(true);
			}
			break;
		}
		return true;
	}

	/**
	 * Only real transitions do anything, so calling with the current state is a no-op. Entering
	 * edit mode resets the delete count to 0 before the bar shows.
	 */
	public void setEditMode(boolean editMode) {
		if (editMode && !this.editMode) {
			this.editMode = true;
			adapter.setMode(2);
			updateDeleteCount(0);
			adapter.notifyDataSetChanged();
			controlLayout.setVisibility(View.VISIBLE);
			refreshActionbarMenu();
		} else if (!editMode && this.editMode) {
			this.editMode = false;
			adapter.setMode(0);
			controlLayout.setVisibility(View.GONE);
			refreshActionbarMenu();
		}
	}

	/**
	 * Every row is checked and the count is set to the full adapter count before the adapter marks
	 * all tasks selected.
	 */
	private void selectAll() {
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			listView.setItemChecked(pos, true);
		}
		updateDeleteCount(adapter.getCount());
		adapter.selectAll();
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back only leaves edit mode instead of going to the base fragment's
		// handling.
		if (editMode) {
			setEditMode(false);
		} else {
			super.onBackPressed();
		}
	}

	public static boolean isDeleting() {
		return deleting;
	}

	/**
	 * Used for polls and for start/pause results. On failure it keeps the current list: rtn 101
	 * always gets its own long toast, and other failures toast only when not silent.
	 */
	private void handleTaskResponse(TasksListResponse response, boolean silent) {
		if (response != null && response.rtn == 0) {
			if (response.tasks != null) {
				if (adapter != null) {
					List<Task> tasks = new ArrayList<Task>(Arrays
							.asList(response.tasks));
					adapter.setTasks(tasks);
				}
			}
			refreshActionbarMenu();
		} else if(response != null && response.rtn == 101){
			KKToast.showText("您所选择的下载器没有连接到网络，无法进行任务的下载及操作", Toast.LENGTH_LONG);
		} else {
			if (!silent) {
				KKToast.showText("请求失败", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Runs on the poll thread: it fetches the task list, hands it to uiHandler, re-posts itself
	 * after the interval while polling is active, and then refreshes the storage label on every
	 * run.
	 */
	private class PollTaskRunnable implements Runnable {
		@Override
		public void run() {
			TasksListResponse response = DataProxy.getInstance()
					.getFilteredDeviceTasksList(currentDevice.pid,
							4);
			Message msg = Message.obtain();
			msg.what = MSG_REFRESH_TASKS;
			msg.obj = response;
			if (!isPollIdle()) {
				if (uiHandler != null) {
					uiHandler.sendMessage(msg);
				}
				// A run that startPolling posted while this one was under way is dropped, so
				// only one chain of polls goes on.
				if (pollHandler != null) {
					pollHandler.removeCallbacks(this);
					pollHandler.postDelayed(this, POLL_INTERVAL_MS);
				}
			}
			refreshStorageUsage();
		}
	}

	/**
	 * The thread, handler and runnable are built on first use and reused after that; only the post
	 * itself depends on the page state.
	 */
	private void startPolling() {
		if (pollThread == null) {
			pollThread = new HandlerThread(
					"remote device task list update thread", Thread.MAX_PRIORITY);
			pollThread.start();
		}
		if (pollHandler == null) {
			pollHandler = new Handler(pollThread.getLooper());
		}
		if (pollTask == null) {
			pollTask = new PollTaskRunnable();
		}
		// Only one pending runnable is allowed at a time, so a second call cannot start a parallel
		// chain of polls. A request that ends after the page was left or hidden starts none.
		if (isPollIdle() && isResumed() && !isHidden() && !getParentFragment().isHidden()) {
			pollHandler.postDelayed(pollTask, POLL_INTERVAL_MS);
			pollIdle.set(false);
		}
	}

	public boolean isPollIdle() {
		return pollIdle.get();
	}

	/**
	 * Names keep the order of the list, so a spinner position indexes straight into devices.
	 */
	private String[] toDeviceNames(List<Device> list) {
		String[] names = new String[list.size()];
		for (int index = 0; index < list.size(); index++) {
			names[index] = list.get(index).name;
		}
		return names;
	}

	/**
	 * The position is saved even when the same device is picked again. The list is cleared and
	 * reloaded, with edit mode left, only when the pid check finds a different device.
	 */
	private void setupDeviceSpinner(String[] deviceNames) {
		deviceSpinner.setItems(deviceNames, new CustomSpinner.SpinnerItemSelectListener() {
			@Override
			public void onItemSelected(View view, int position) {
				Device device = devices.get(position);
				PreferenceManager.instance().save(currentDeviceKey, position);
				if (currentDevice.pid != device.pid) {
					setEditMode(false);
					currentDevice = device;
					adapter.clear();
					new LoadTasksTask().execute();
				}
			}
		});
		deviceSpinner.setTextContent(currentDeviceIndex);
	}

	/**
	 * Performs a network query, so it is called from the poll thread and from
	 * LoadTasksTask.doInBackground. The free space of the first path in the ';'-separated
	 * path_list is shown.
	 */
	private void refreshStorageUsage() {
		String result = "";
		try {
			String sn = currentDevice.pid;
			String deviceRootPath = currentDevice.path_list.split(";")[0];
			RemainSpaceResponse response = DataProxy.getInstance()
					.queryDevicesSpace(sn, deviceRootPath);
			if (response != null && response.space != null
					&& response.space.length > 0) {
				long remainSpace = response.space[0].remain;
				if (getActivity() != null) {
					result = String.format(getActivity().getString(
							R.string.storage_usage), formatSize(remainSpace));
				}
			} else {
				result = "无法获取剩余空间";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "无法获取剩余空间";
		}
		final String usageText = result;
		// The text is built off the UI thread and posted to the view, which applies it on the UI
		// thread.
		storageUsageView.post(new Runnable() {

			@Override
			public void run() {
				try {
					storageUsageView.setText(usageText);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLocalPaused() {
		pauseTasks();
	}

	/**
	 * Called when the local tab is shown again; it reloads devices, which in turn reloads tasks
	 * and restarts polling.
	 */
	@Override
	public void onLocalResumed() {
		reloadDevices();
	}

	/**
	 * Full reload used at start-up, on refresh and on device change. It shows the loading state,
	 * fetches the list and storage in the background, then shows the result and starts polling.
	 */
	class LoadTasksTask extends AsyncTask<Void, Void, TasksListResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.showLoading();
		}

		@Override
		protected TasksListResponse doInBackground(Void... params) {
			TasksListResponse response = DataProxy.getInstance()
					.getFilteredDeviceTasksList(currentDevice.pid,
							4);
			refreshStorageUsage();
			return response;
		}

		@Override
		protected void onPostExecute(TasksListResponse result) {
			onTasksLoaded(result);
		}

		protected void onTasksLoaded(TasksListResponse result) {
			// A cancelled load neither touches the views nor starts polling.
			if (!isCancelled()) {
				showTasks(result);
				startPolling();
			}
		}
	}

}
