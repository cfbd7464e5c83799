/*
 * Shows one of three pages chosen by the "type" argument: an account page (nickname, avatar,
 * balance, coupon count, logout), a single-movie purchase page (price, paying account, buy or
 * exchange a card), or a VIP purchase page. onCreate reads the arguments and registers for pay
 * results, onCreateView binds views and toggles sections by type, and onResume starts AsyncTasks
 * on the thread pool executor. Their onPostExecute callbacks fill views and set the vipProduct,
 * vipPrice and vipPriceLoaded fields, which onClick reads later. Tapping the account row opens an
 * avatar overlay, whose camera or gallery choice comes back through onActivityResult as a file
 * path handed to CropPicActivity. A VIP pay result closes the host activity, and onDestroy cancels
 * the load tasks and unregisters the listener.
 */
package com.alnolia.phone.tab.my;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollowDao;
import com.alnolia.phone.KankanToolbarActivity;
import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.TicketListCache;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.data.UserPayExchange;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.ui.PayExchangeFragment;
import com.alnolia.phone.pay.ui.PayWaysFragment;
import com.alnolia.phone.pay.util.PayDataManager;
import com.alnolia.phone.pay.util.PayHelper;
import com.alnolia.phone.pay.util.PayResultListener;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.ImageUtil;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.util.KanKanDialog;
import com.alnolia.phone.util.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * VIP详情页，含账户信息子页面
 */
public class MyDetailFragment extends KankanToolbarBaseMenuFragment implements
		View.OnClickListener, PayResultListener {
	private static final String TAG = "MyDetailFragment";

	/**
	 * Page kinds read from the "type" argument; any value other than 1 or 2, including 0 when no
	 * arguments are given, takes the VIP branch in onResume and initViews.
	 */
	public static final int TYPE_ACCOUNT = 1;
	public static final int TYPE_MOVIE = 2;
	public static final int TYPE_VIP = 3;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * camera capture from a gallery pick.
	 */
	public static final int REQUEST_TAKE_PHOTO = 100;
	public static final int REQUEST_PICK_PICTURE = 200;

	/**
	 * Sent to CropPicActivity as the "type" extra so the crop screen knows whether the path came
	 * from the camera or the gallery.
	 */
	public static final int CROP_TYPE_CAMERA = 1;
	public static final int CROP_TYPE_GALLERY = 0;
	
	/**
	 * Sent to CropPicActivity as the "from" extra with every crop started here.
	 */
	public static final int CROP_FROM_MY_DETAIL = 12;//来自账户信息页面

	private LinearLayout fromMyLayout, leidianLayout, couponLayout;
	private TextView couponText, leidianText, moviePriceText, vipPayAccountText;
	private Button logoutButton;
	private LinearLayout fromMovieLayout, buyMovieLayout, buyCardLayout,
			vipPayAccountLayout;
	private LinearLayout openVipLayout;
	/**
	 * Holds the last dialog built by showConfirmDialog; each call replaces it.
	 */
	private Dialog dialog = null;
	private int type;
	
	/**
	 * Whole price units, set only by showVipPrice; while it is still 0 or less, each onResume of a
	 * logged-in, non-mobile-VIP user asks for the price again.
	 */
	private long vipPrice = 0;

	/**
	 * Gates the renew click: false after onCreate and after a failed price load, true only after a
	 * price list with return code 0.
	 */
	private boolean vipPriceLoaded = false;
	
	private Movie movie;
	private int submovieId;
	/**
	 * Set by LoadVipProductTask for any non-null result, whatever its return code; the buy-movie
	 * click treats null as still loading and reads returnCode before paying.
	 */
	private VipProduct vipProduct;
	
	/***账户信息子界面对应ui***/
	private LinearLayout accountInfoLayout;
	private ImageView avatarView;
	private TextView nicknameView;
	private FrameLayout avatarChangeLayout;
	private TextView takePhotosView;
	private TextView pickPictureView;
	private TextView cancelView;
	private Toolbar toolbar;
	
	/**
	 * Taken from the arguments; initAccountInfo falls back to the logged-in user's values only
	 * when these are empty.
	 */
	private String nickname;
	private String avatar;
	
	/**
	 * Target file for the camera, set in takePhoto and read back in onActivityResult, because the
	 * camera writes to this URI instead of returning the image.
	 */
	private Uri cameraUri;

	/**
	 * Clears online play records, collections and the follow list and resets the offline counters
	 * before logging out, so local data of the old account is gone by the time UserManager drops
	 * the user; it then closes the host activity.
	 */
	private DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PlayRecordDao recordDao = new PlayRecordDao();
			recordDao.deleteAllOnline();
			PlayRecordDao.OfflinePlayRecordCount = 0;
			VideoCollectionDao collectionDao = new VideoCollectionDao();
			collectionDao.deleteAllOnline();
			VideoCollectionDao.OfflineCollectionRecordCount = 0;

			// 删除预订列表
			VideoFollowDao videoFollowDao = new VideoFollowDao();
			videoFollowDao.deleteAllOnline();

			UserManager.getInstance().logout();
			// The toast goes out before the dialog is dismissed and the activity finished.
			KKToast.showText(getString(R.string.sign_out_success), Toast.LENGTH_SHORT);
			dialog.dismiss();
			getActivity().finish();
		}
	};

	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keys read: "type", "movie", "submovie_id", "nickname", "avatar"; without arguments every
		// field keeps its default and the page acts as the VIP page.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			type = bundle.getInt("type");
			movie = (Movie) bundle.getSerializable("movie");
			submovieId = bundle.getInt("submovie_id");
			nickname = bundle.getString("nickname");
			avatar = bundle.getString("avatar");
			XLLog.d(TAG, "nickname : " + nickname + " , avatar : " + avatar);
		}
		vipPriceLoaded = false;
		
		// Paired with removePayResultListener in onDestroy, so onPayResult can reach this fragment
		// for its whole lifetime.
		PayHelper.addPayResultListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_detail, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume instead of once, so it is restored when the page comes
		// back to the front.
		if (type == TYPE_ACCOUNT) {
			setTitle(getString(R.string.account_info));
		} else if (type == TYPE_MOVIE) {
			setTitle(getString(R.string.watch_way));
		} else {
			setTitle(getString(R.string.my_detail_vip_buy));
		}

		// Account info is reloaded on every resume. Each call cancels the task before it, and the
		// latest task is cancelled in onDestroy.
		loadAccountInfo();
		if (type == TYPE_ACCOUNT) {
			loadTicketList();
		}
		// 帐号已登录，且非移动端VIP、尚未加载价格时，请求价格数据
		UserManager m = UserManager.getInstance();
		if (m != null && m.isLogined()) {
			VipInfo tmp = UserTokenProvider.getInstance().getVipInfo(
					UserManager.getInstance().getUser());
			if (tmp == null || tmp.data.isVipMobile <= 0) {
				if (vipPrice <= 0) {
					if (UserManager.getInstance() != null&& UserManager.getInstance().isLogined()) {
						loadVipPrice();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) also interrupts the background thread; AsyncTask skips onPostExecute for a
		// cancelled task, so no view is touched after destroy, and the show methods check
		// isCancelled as well.
		if (accountInfoTask != null) {
			accountInfoTask.cancel(true);
			accountInfoTask = null;
		}

		if (ticketListTask != null) {
			ticketListTask.cancel(true);
			ticketListTask = null;
		}

		if (vipPriceTask != null) {
			vipPriceTask.cancel(true);
			vipPriceTask = null;
		}

		if (vipProductTask != null) {
			vipProductTask.cancel(true);
			vipProductTask = null;
		}

		// Unregisters here rather than in onPause, so a pay result that arrives while another
		// screen is on top still closes this page.
		PayHelper.removePayResultListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Binds every view and its click listener; initAccountInfo must run after the account views
	 * are found, and the section visibility depends on the type set in onCreate.
	 */
	private void initViews(View view) {
		fromMyLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_from_my);
		leidianLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_leidian);
		couponLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_coupon);
		leidianLayout.setOnClickListener(this);
		couponLayout.setOnClickListener(this);
		couponText = (TextView) view.findViewById(R.id.my_detail_txt_coupon);
		leidianText = (TextView) view.findViewById(R.id.my_detail_txt_leidian);
		moviePriceText = (TextView) view.findViewById(R.id.my_detail_txt_movie_price);
		logoutButton = (Button) view.findViewById(R.id.my_detail_btn_logout);
		logoutButton.setOnClickListener(this);
		fromMovieLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_from_movie);
		buyCardLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_buycard);
		buyMovieLayout = (LinearLayout) view.findViewById(R.id.my_detail_lin_buymovie);
		vipPayAccountLayout = (LinearLayout) view.findViewById(R.id.vip_pay_account);
		vipPayAccountText = (TextView) view.findViewById(R.id.vip_pay_account_tv);
		openVipLayout = (LinearLayout) view.findViewById(R.id.open_vip);
		buyCardLayout.setOnClickListener(this);
		buyMovieLayout.setOnClickListener(this);
		openVipLayout.setOnClickListener(this);
		// 账号信息
		accountInfoLayout = (LinearLayout) view.findViewById(R.id.ll_account_info);
		avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
		nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
		avatarChangeLayout = (FrameLayout) view.findViewById(R.id.fl_avatar_change);
		takePhotosView = (TextView) view.findViewById(R.id.tv_take_photos);
		pickPictureView = (TextView) view.findViewById(R.id.tv_pick_picture);
		cancelView = (TextView) view.findViewById(R.id.tv_cancel);
		
		initAccountInfo();
		
		accountInfoLayout.setOnClickListener(this);
		avatarChangeLayout.setOnClickListener(this);
		takePhotosView.setOnClickListener(this);
		pickPictureView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		FragmentActivity activity = getActivity();
		// The toolbar is captured only when the host is a KankanToolbarActivity; the avatar
		// overlay methods tint it.
		if (activity instanceof KankanToolbarActivity) {
			toolbar = ((KankanToolbarActivity) activity).toolbar;
		}
		
		// The open-VIP row is shown in all three branches; only the account page shows logout and
		// the account block, only the movie page shows the purchase block.
		if (type == TYPE_ACCOUNT) {
			fromMovieLayout.setVisibility(View.GONE);
			fromMyLayout.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			openVipLayout.setVisibility(View.VISIBLE);
		} else if (type == TYPE_MOVIE) {
			fromMyLayout.setVisibility(View.GONE);
			openVipLayout.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			fromMovieLayout.setVisibility(View.VISIBLE);
			if (movie != null) {
				// 显示帐号信息（用户名或者id）
				if (UserManager.getInstance().isLogined()) {
					vipPayAccountLayout.setVisibility(View.VISIBLE);
					User user = UserManager.getInstance().getUser();
					// Picks the first non-empty value of nickName, then username, then id; when
					// all are empty the account row is hidden.
					String accountName = null;
					if (user != null) {
						if (!TextUtils.isEmpty(user.nickName)) {
							accountName = user.nickName;
						} else if (!TextUtils.isEmpty(user.username)) {
							accountName = user.username;
						} else if (!TextUtils.isEmpty(user.id)) {
							accountName = user.id;
						}

						if (!TextUtils.isEmpty(accountName)) {
							vipPayAccountText.setText(String.format(getString(R.string.pay_account), accountName));
						} else {
							vipPayAccountLayout.setVisibility(View.GONE);
						}
					}
				} else {
					vipPayAccountLayout.setVisibility(View.GONE);
				}
				// Shows the movie's own price first, e.g. a price of 12.3 gives "12.30";
				// showProduct later replaces it with the product price when the product load
				// succeeds.
				moviePriceText
						.setText(String
								.format(getActivity()
										.getResources()
										.getString(
												R.string.movie_price_value),
										formatPrice(movie.price)));
			}
		} else {
			openVipLayout.setVisibility(View.VISIBLE);
			fromMyLayout.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
			fromMovieLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_detail_btn_logout:
			if (UserManager.getInstance().isLogined()) {
				// Only a logged-in user gets the confirmation; logoutListener does the actual work
				// on OK.
				showConfirmDialog(getActivity(), "是否注销当前登录", logoutListener, dismissListener);
			}
			break;
		case R.id.my_detail_lin_coupon:
			Intent myIntent = new Intent(getActivity(), VouchersActivity.class);
			myIntent.putExtra("ticket_type", 3);
			getActivity().startActivity(myIntent);
			break;
		// Buying a single movie needs a login (a login prompt is opened otherwise), a loaded
		// vipProduct and return code 0; return code 13 with a non-blank message shows that
		// message, and any other non-zero code returns silently.
		case R.id.my_detail_lin_buymovie:// 单独购买影片
			if (!UserManager.getInstance().isLogined()) {
				KKToast.showText("还未登录，请重新登录", Toast.LENGTH_SHORT);
				UserManager.getInstance().login(getActivity(), true);
				return;
			}
			if (vipProduct == null) {
				KKToast.showText("正在获取影片信息，请稍后...", Toast.LENGTH_LONG);
				return;
			}

			if (vipProduct.returnCode != 0) {
				if (vipProduct.returnCode == 13) {
					if (StringUtils.isNotBlank(vipProduct.data.msg)) {
						KKToast.showText(vipProduct.data.msg, Toast.LENGTH_LONG);
					}
				}
				return;
			}

			//弹出单次支付dialog
			PayHelper.showSinglePayDialog(getActivity(), movie, submovieId, vipProduct.data.product);
			break;
		case R.id.my_detail_lin_novip:
		case R.id.my_detail_lin_vip:
			PayHelper.startVipPay(getActivity(), movie);
			break;
		case R.id.my_detail_lin_vip_renew:
			// Renewal goes on only after showVipPrice has loaded a price with return code 0;
			// otherwise a network hint is shown.
			if(vipPriceLoaded){
				PayHelper.startVipPay(getActivity(), movie);
			} else {
				KKToast.showText("无法获取最新价格信息，请检查当前网络", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.my_detail_lin_buycard:
			// The card exchange page needs a login; the current movie, which may be null, is
			// passed in the "movie" extra.
			if (!UserManager.getInstance().isLogined()) {
				KKToast.showText("还未登录，请重新登录", Toast.LENGTH_SHORT);
				UserManager.getInstance().login(getActivity(), true);
				return;
			}

			Intent intent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
			intent.putExtra("intent_fragment_name", PayExchangeFragment.class.getName());
			Bundle bundle = new Bundle();
			bundle.putSerializable("movie", movie);
			intent.putExtras(bundle);
			getActivity().startActivity(intent);
			break;
		case R.id.open_vip:// 开通VIP
			Intent payIntent = new Intent(getActivity(), KankanToolbarFragmentActivity.class);
			// The page type goes along as "payFromType" so the payment page knows which page it
			// was opened from.
			payIntent.putExtra("payFromType", type);
			payIntent.putExtra("intent_fragment_name", PayWaysFragment.class.getName());
			getActivity().startActivity(payIntent);
			break;
		case R.id.ll_account_info:
			// Tapping the account row opens the avatar overlay; tapping the overlay's background
			// or cancel closes it.
			showAvatarChange();
			break;
		case R.id.fl_avatar_change:
			hideAvatarChange();
			break;
		case R.id.tv_take_photos:
			// The capture or pick activity is started first and the overlay hidden afterwards, so
			// the overlay is already gone when the result comes back.
			takePhoto();
			hideAvatarChange();
			break;
		case R.id.tv_pick_picture:
			pickPicture();
			hideAvatarChange();
			break;
		case R.id.tv_cancel:
			hideAvatarChange();
			break;
		default:
			break;
		}
	}
	

	/**
	 * Builds a two-button dialog with the tip title and keeps it in the dialog field; the caller
	 * supplies both listeners.
	 */
	private void showConfirmDialog(Activity activity, String message,
			DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel) {
		KanKanDialog.Builder builder = new KanKanDialog.Builder(activity);
		builder.setTitle(R.string.tip);
		builder.setPositiveButton(R.string.ok, confirm);
		builder.setNegativeButton(R.string.cancel, cancel);
		builder.setMessage(message);

		dialog = builder.create();
		dialog.show();
	}

	// 异步任务;
	private LoadTicketListTask ticketListTask;
	private LoadVipPriceTask vipPriceTask;
	private LoadVipProductTask vipProductTask;
	private LoadPayExchangeTask payExchangeTask;
	private LoadAccountInfoTask accountInfoTask;

	/**
	 * 启动异步任务;使用Java中的线程池机制(来管理减少Android应用程序中的线程数（进程数），从而减轻资源的负担）
	 * 
	 * @return void
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startPayExchangeTask() {
		// The previous exchange is cancelled first so only the latest request can update the
		// dialog.
		cancelPayExchangeTask();
		payExchangeTask = new LoadPayExchangeTask();
		payExchangeTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private void cancelPayExchangeTask() {
		if (payExchangeTask != null) {
			payExchangeTask.cancel(true);
			payExchangeTask = null;
		}
	}

	/**
	 * Shared between showExchangeDialog and LoadPayExchangeTask; the dialog must be built before
	 * the task runs, because onPreExecute reads exchangeEdit and showResult writes to all of
	 * these.
	 */
	private KanKanDialog exchangeDialog = null;
	private ProgressBar exchangeProgress;
	private EditText exchangeEdit;
	private TextView exchangeTips;

	/**
	 * 显示兑换优惠券dialog
	 *
	 * @return void
	 * @param activity
	 */
	private void showExchangeDialog(Activity activity) {
		KanKanDialog.Builder builder = new KanKanDialog.Builder(activity);
		builder.setTitle(getString(R.string.please_enter_exchange_number));
		View view = activity.getLayoutInflater().inflate(
				R.layout.pay_exchange_dialog, null);
		exchangeProgress = (ProgressBar) view
				.findViewById(R.id.pay_loading_progress);
		exchangeProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progress_drawable_animation));
		exchangeEdit = (EditText) view.findViewById(R.id.pay_edit_text);
		exchangeTips = (TextView) view.findViewById(R.id.pay_tips_text);

		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank code only shows the empty-input tip; a non-blank code disables the OK
				// button and the input until showResult enables them again, so the code cannot
				// change and no second request can start meanwhile.
				if (StringUtils.isBlank(exchangeEdit.getText())) {
					exchangeDialog.setDialogShow(true);
					exchangeTips.setVisibility(View.VISIBLE);
					exchangeTips
							.setText(R.string.vouchers_pay_exchange_null_tips);
				} else {
					((KanKanDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
							.setEnabled(false);
					exchangeEdit.setEnabled(false);
					exchangeProgress.setVisibility(View.VISIBLE);
					exchangeTips.setVisibility(View.VISIBLE);
					exchangeTips
							.setText(R.string.vouchers_pay_loading_exchange_tips);
					exchangeDialog.setDialogShow(true);
					startPayExchangeTask();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the dialog also cancels an exchange in flight, so its result
						// never reaches the closed dialog.
						cancelPayExchangeTask();
						hideSoftInput();
					}
				});
		exchangeDialog = builder.create();
		exchangeDialog.setCanceledOnTouchOutside(false);
		exchangeDialog.show();
	}

	/**
	 * 
	 * 隐藏虚拟键盘;
	 *
	 * @return void
	 */
	private void hideSoftInput() {
		// Uses the application context, so it works without the fragment's activity, but it needs
		// exchangeEdit, which exists only after showExchangeDialog.
		InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(exchangeEdit.getWindowToken(), 0);
	}

	/**
	 * 实现多线程，加载账户信息;
	 * 
	 * @return void
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadAccountInfo() {
		// The old task is cancelled and then replaced, so only the newest account load reaches
		// showVipInfo.
		if (accountInfoTask != null) {
			accountInfoTask.cancel(true);
		}
		accountInfoTask = new LoadAccountInfoTask();
		accountInfoTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * 加载观影券列表;
	 * 
	 * @return void
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadTicketList() {
		if (ticketListTask != null) {
			ticketListTask.cancel(true);
		}
		ticketListTask = new LoadTicketListTask();
		ticketListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * 
	 * 获取VIP价格;
	 *
	 * @return void
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadVipPrice() {
		// The task is stored so onDestroy can cancel it; onResume calls this only while no
		// positive price has been loaded.
		vipPriceTask = new LoadVipPriceTask();
		vipPriceTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadVipProduct() {
		// Started from showVipInfo each time a logged-in movie page gets its account result.
		vipProductTask = new LoadVipProductTask();
		vipProductTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private String formatPrice(double price) {
		// The "#.00" pattern always gives two decimals and may leave out the integer part: 12.3
		// becomes "12.30", and 0.5 becomes ".50".
		return new DecimalFormat("#.00").format(price);
	}

	@Override
	public void onPayResult(AlixId.AlixPayType type, Object data) {
		// Only a VIP pay result closes the page; the null check covers results that arrive after
		// the fragment has lost its activity. A successful card exchange also posts this type
		// through PayHelper.notifyPayResult.
		if (type == AlixId.AlixPayType.PAY_TYPE_VIP) {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Loads VipInfo in the background and applies it on the UI thread; it is also the step that
	 * starts the movie product load.
	 */
	private class LoadAccountInfoTask extends
			AsyncTask<Void, Void, VipInfo> {
		@Override
		protected VipInfo doInBackground(Void... params) {
			return fetchVipInfo(params);
		}

		@Override
		protected void onPostExecute(VipInfo result) {
			showVipInfo(result);
		}

		/**
		 * 根据用户信息查询vip信息，本地缓存没有时从网络获取;
		 * 
		 * @return VipInfo
		 * @param params
		 */
		protected VipInfo fetchVipInfo(Void[] params) {
			// Reads the cached VipInfo for the current user first and asks DataProxy only on a
			// cache miss, saving a non-null network result back to the cache; with no user it
			// returns null.
			VipInfo vipInfo = null;
			User user = null;
			if (UserManager.getInstance() != null) {
				user = UserManager.getInstance().getUser();
			}
			if (user != null) {
				vipInfo = UserTokenProvider.getInstance().getVipInfo(
						user);
				if (vipInfo == null) {
					XLLog.d(TAG, "LoadAccountInfoTask,"
							+ "call getVipInfo");
					vipInfo = DataProxy
							.getInstance()
							.getVipInfo(Util.getIMEI(),	Util.getClientVersion(),
									user);
					if (vipInfo != null) {
						UserTokenProvider
								.getInstance()
								.saveVipInfo(
										user, vipInfo);
					}
				}
			}
			return vipInfo;
		}

		/**
		 * 展示vip信息到界面;
		 * 
		 * @return void
		 * @param vipInfo
		 */
		protected void showVipInfo(VipInfo vipInfo) {
			// ---------------获取视频价格，展示vip信息---------------
			if (type == TYPE_MOVIE && movie != null) {
				if (UserManager.getInstance().isLogined()) {// 已登录，获取影片产品信息
					loadVipProduct();
				} else {// 未登录，隐藏价格
					moviePriceText.setVisibility(View.INVISIBLE);
				}
			}

			if (isCancelled() || vipInfo == null) {
				return;
			}

			// ---------------视频VIP且不是账户页时，关闭当前页---------------
			if (vipInfo.isVideoVip()) {
					if(vipInfo.data.isVipMobile > 0){// 移动端VIP用户
						if (type != TYPE_ACCOUNT) {
							getActivity().finish();
						}
					}else{
						if (type != TYPE_ACCOUNT) {// 非移动端VIP用户
							getActivity().finish();
						}
					}
			}

			// ---------------显示余额---------------
			if (vipInfo.data.balance == -1) {
				leidianText.setText(getActivity().getString(R.string.movie_price_default));
			} else {
				String price = String.format(
						getActivity().getResources().getString(R.string.movie_price_value),
						vipInfo.data.balance * 1.0f / 100);
				leidianText.setText(price);
			}
		}
	}

	/**
	 * Loads the coupon list for the account page only, as started from onResume.
	 */
	private class LoadTicketListTask extends
			AsyncTask<Void, Void, TicketList> {
		@Override
		protected TicketList doInBackground(Void... params) {
			return fetchTicketList(params);
		}

		@Override
		protected void onPostExecute(TicketList result) {
			showTicketList(result);
		}

		protected TicketList fetchTicketList(Void[] params) {
			// Always asks the network, with fixed query arguments, and stores a non-null result in
			// TicketListCache for the current user; with no user it returns null.
			TicketList ticketList = null;
			User user = UserManager.getInstance().getUser();
			if (user != null) {
				ticketList = DataProxy.getInstance().getTicketList(
						0, 3, 1,
						20, user);
				if (ticketList != null) {
					TicketListCache.getInstance().saveTicketList(
							user, ticketList);
				}
			}
			return ticketList;
		}

		protected void showTicketList(TicketList ticketList) {
			if (isCancelled() || ticketList == null) {
				return;
			}

			// Return code 0 shows the count; 13 shows the server message and sets the text to zero
			// only when that message is non-blank; 11 opens the reload dialog; other codes leave
			// the text unchanged.
			if (ticketList.returnCode == 0) {
				couponText.setText(String.format(getActivity().getResources()
						.getString(R.string.coupon_value),
						ticketList.data.count));
			} else if (ticketList.returnCode == 13) {
				if (StringUtils.isNotBlank(ticketList.data.msg)) {
					KKToast.showText(ticketList.data.msg, Toast.LENGTH_LONG);
					couponText.setText("0张");
				}
			} else if (ticketList.returnCode == 11) {
				showReloadDialog();
			}
		}
	}

	/**
	 * 异步任务,获取VIP价格;
	 */
	private class LoadVipPriceTask extends AsyncTask<Void,Void,VipPriceList> {
		@Override
		protected VipPriceList doInBackground(Void... params) {
			return fetchVipPrice(params);
		}

		@Override
		protected void onPostExecute(VipPriceList result) {
			showVipPrice(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			UserManager.getInstance();
		}

		/**
		 * Returns null when logged out, which showVipPrice ignores.
		 */
		protected VipPriceList fetchVipPrice(Void[] params) {
			VipPriceList priceList = null;
			if (UserManager.getInstance().isLogined()) {
				priceList = PayDataManager.getInstance()
						.getVipPriceList();
			}
			return priceList;
		}

		protected void showVipPrice(VipPriceList priceList) {
			if (isCancelled() || priceList == null) {
				return;
			}
			if (priceList.returnCode == 0) {
				// Only the first price entry is used; the assignment to a long divides in integer
				// arithmetic, so 1599 becomes 15.
				vipPrice = priceList.data.prices[0].price / 100;
				vipPriceLoaded = true;
			} else {
				vipPriceLoaded = false;
				// Any non-zero code clears vipPriceLoaded; only code 13 with a non-blank message
				// is shown to the user.
				if (priceList.returnCode == 13) {
					if (StringUtils.isNotBlank(priceList.data.msg)) {
						KKToast.showText(priceList.data.msg, Toast.LENGTH_LONG);
					}
				}
			}
		}
	}

	private class LoadVipProductTask extends
			AsyncTask<Void, Void, VipProduct> {
		@Override
		protected VipProduct doInBackground(Void... params) {
			return fetchVipProduct(params);
		}

		@Override
		protected void onPostExecute(VipProduct result) {
			showProduct(result);
		}

		protected VipProduct fetchVipProduct(Void[] params) {
			// Needs both a user and a movie; the product id is sent as a string, and a null result
			// is dropped by showProduct.
			return UserManager.getInstance().getUser() != null && movie != null ? PayDataManager
					.getInstance().getVipProduct(String.valueOf(movie.productId)) : null;
		}

		protected void showProduct(VipProduct product) {
			try {
				if (isCancelled() || product == null) {
					return;
				}
				// Stored before the return code is checked, so the buy-movie click can react to an
				// error code.
				vipProduct = product;
				if (product.returnCode == 0) {
					// Makes the price visible again in case the logged-out path hid it, then shows
					// the product's user price formatted by PayHelper.
					moviePriceText.setVisibility(View.VISIBLE);
					moviePriceText.setText(String.format(getActivity().getResources()
													.getString(R.string.movie_price_value),
											PayHelper.formatPrice(vipProduct.data.product.userPrice.price)));
				}else if (product.returnCode == 13) {
					if (StringUtils.isNotBlank(product.data.msg)) {
						KKToast.showText(product.data.msg, Toast.LENGTH_LONG);
					}
				}else if (product.returnCode == 11) {
					XLLog.d(TAG, "LoadVipProduct ");
					showReloadDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class LoadPayExchangeTask extends
			AsyncTask<Void, Void, UserPayExchange> {
		String code = null;

		@Override
		protected UserPayExchange doInBackground(Void... params) {
			return fetchExchange(params);
		}

		@Override
		protected void onPostExecute(UserPayExchange result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The code is read on the UI thread before the background step starts, so
			// doInBackground never touches the EditText.
			code = exchangeEdit.getText().toString();
		}

		protected UserPayExchange fetchExchange(Void[] params) {
			UserPayExchange exchange = null;
			User user = UserManager.getInstance().getUser();
			if (user != null) {
				if (exchange == null) {
					// The movie id and product id are empty strings when there is no movie.
					String id = movie != null ? String.valueOf(movie.id) : "";
					String productId = movie != null ? String
							.valueOf(movie.productId) : "";
					// Joins the fixed prefix, the movie id and the client version with
					// percent-encoded semicolons.
					String play = "fref_android,%3b"
							+ id + "%3b" + Util.getClientVersion();
					exchange = DataProxy.getInstance().getPayExchange(code,
							productId, "", play, user);
				}
			}
			return exchange;
		}

		protected void showResult(UserPayExchange exchange) {
			if (!isCancelled() && exchange != null) {
				// On success the dialog is reset and dismissed, and the VIP pay notification that
				// follows closes this page through onPayResult.
				if (exchange.returnCode == 0) {
					if (exchangeDialog != null) {
						hideSoftInput();
						KKToast.showText("兑换观影券成功", Toast.LENGTH_SHORT);
						exchangeTips.setVisibility(View.GONE);
						exchangeProgress.setVisibility(View.GONE);
						exchangeEdit.setEnabled(true);
						exchangeDialog.dismiss();
						PayHelper.notifyPayResult(AlixId.AlixPayType.PAY_TYPE_VIP, null);
					}
				} else if (exchange.returnCode == 13) {
					// A code 13 with a non-blank message re-enables the input and OK button so the
					// user can try another code; with a blank message the controls stay disabled.
					if (StringUtils.isNotBlank(exchange.data.msg)) {
						KKToast.showText(exchange.data.msg, Toast.LENGTH_LONG);
						exchangeProgress.setVisibility(View.GONE);
						exchangeTips
								.setText(R.string.vouchers_pay_exchange_tips);
						exchangeEdit.setEnabled(true);
						exchangeDialog.getButton(Dialog.BUTTON_POSITIVE)
								.setEnabled(true);
					}
				} else if (exchange.returnCode == 11) {
					XLLog.d(TAG, "LoadPayExchangeTask");
					showReloadDialog();
				}
			}

			// A null result, from a network failure or a missing user, restores the controls with
			// the network error tip; this check does not look at isCancelled.
			if (exchange == null) {
				exchangeProgress.setVisibility(View.GONE);
				exchangeTips.setText(R.string.vouchers_pay_net_error_tips);
				exchangeEdit.setEnabled(true);
				exchangeDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(
						true);
			}
		}
	}
	
	/*****************************账号信息子页面****************************/
	/**
	 * 打开头像更换界面;
	 * 
	 * @return void
	 */
	private void showAvatarChange() {
		// 未登录时，头像不可触发
		if(avatarChangeLayout.getVisibility() != View.VISIBLE
		&& UserManager.getInstance() != null && UserManager.getInstance().getUser() != null) {
			avatarChangeLayout.setVisibility(View.VISIBLE);
			toolbar.setBackgroundResource(R.color.avatar_change_bg_mask);
		}
	}
	
	/**
	 * 关闭头像更换界面;
	 * 
	 * @return void
	 */
	private void hideAvatarChange() {
		// Restores the white toolbar only if the overlay was actually showing.
		if(avatarChangeLayout.getVisibility() != View.GONE) {
			avatarChangeLayout.setVisibility(View.GONE);
			toolbar.setBackgroundResource(R.color.white);
		}
	}
	
	/**
	 * 启动系统摄像头，获取一张照片;
	 * 
	 * @return void
	 */
	private void takePhoto() {
		// The camera gets a file URI through EXTRA_OUTPUT and writes the image there; cameraUri is
		// kept in the field so onActivityResult can find the file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraUri = createImageUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);		
	    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}
	
	/**
	 * 为system camera 准备输出路径;
	 * 
	 * @return Uri 目标图片输出路径URI
	 */
	private Uri createImageUri() {
		File picdir;
		
		// The app cache directory is used only when external storage is not mounted and is
		// removable; otherwise the photo goes to the public DCIM/Camera folder, created if it is
		// missing.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			&& Environment.isExternalStorageRemovable()) {
		    final String cachePath =
		        getActivity().getCacheDir().getAbsolutePath() + "/Pictures";
		    picdir = new File(cachePath);
		} else {
		    File dcimDir = Environment.getExternalStoragePublicDirectory(
		    		Environment.DIRECTORY_DCIM);
		    picdir = new File(dcimDir, "Camera");
		}
		
		if (!picdir.exists()) {
			picdir.mkdirs();
		}
		
		// The name is "IMG_" plus a 14-digit yyyyMMddHHmmss stamp plus ".jpg", so two photos taken
		// in the same second get the same file name.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String filename = "IMG_" + timeStamp + ".jpg";
		
		return Uri.fromFile(new File(picdir, filename));
	}
	
	/**
	 * 从本地相册中获取图片;
	 * 
	 * @return void
	 */
	private void pickPicture() {
		// Lets the user pick from the external image store; the chosen content URI is turned into
		// a file path in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICK_PICTURE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String picPath;
		
		switch(requestCode) {
		case REQUEST_TAKE_PHOTO:
			if(resultCode == Activity.RESULT_OK) {
				// The camera is given EXTRA_OUTPUT, so the image is taken from cameraUri, whether or
				// not a result Intent comes back.
				if(cameraUri != null) {
					picPath = cameraUri.getPath();
					XLLog.d(TAG, "onActivityResult() returned " + picPath);
					
					startCrop(CROP_TYPE_CAMERA, picPath);
				}
			}
			break;
		case REQUEST_PICK_PICTURE:
			if(resultCode == Activity.RESULT_OK) {
				if(data != null) {
					Uri picUri = data.getData();
					if(picUri != null) {
						// The gallery returns a content URI, which getPathFromUri turns into a
						// file path through the media DATA column.
						picPath = getPathFromUri(picUri);
						
						XLLog.d(TAG, "onActivityResult() returned " + picPath);
						
						startCrop(CROP_TYPE_GALLERY, picPath);
					} else {
						XLLog.d(TAG, "onActivityResult() returned picPath = null");
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Started with startActivity, not for a result, so the cropped image never comes back to this
	 * fragment.
	 */
	private void startCrop(int cropType, String filePath) {
		Intent intent = new Intent(getActivity(), CropPicActivity.class);
		intent.putExtra("type", cropType);
		intent.putExtra("filePath", filePath);
		intent.putExtra("from", CROP_FROM_MY_DETAIL);
		
		startActivity(intent);
	}
	
	private String getPathFromUri(Uri uri) {
		String picPath = null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
		if(cursor != null) {
			// Only the first row is read. If the resolver returns no cursor, no row or no data
			// column, the path stays null and is passed on to the crop as is.
			if (cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0) {
				picPath = cursor.getString(cursor.getColumnIndex(proj[0]));
			}
			cursor.close();
		}
		
		return picPath;
	}
	
	private void initAccountInfo() {
		// Works only on the account page; the nickname and avatar from the arguments win, and the
		// user's values fill only the empty ones.
		if(type == TYPE_ACCOUNT) {
			accountInfoLayout.setVisibility(View.VISIBLE);
			
			if(UserManager.getInstance() != null && UserManager.getInstance().getUser() != null) {
				if(TextUtils.isEmpty(nickname)) {
					nickname = UserManager.getInstance().getUser().nickName;
				}
				if(nickname != null) {
					nicknameView.setText(nickname);
				}
				
				if(TextUtils.isEmpty(avatar)) {
					avatar = UserManager.getInstance().getUser().avatar;
				}
			}
			
			if(TextUtils.isEmpty(avatar)) {
				avatarView.setImageResource(R.drawable.my_center_default_avater);
			} else {
				// The avatar is loaded asynchronously; a failed or cancelled load, or a missing or
				// recycled bitmap, shows the default drawable.
				ImageLoaderHolder.getImageLoader().loadImage(avatar, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
		
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						avatarView.setImageResource(R.drawable.my_center_default_avater);					}
		
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (loadedImage != null && !loadedImage.isRecycled()) {
							try {
								// The round copy is shown and the loaded bitmap recycled
								// afterwards, so the original must not be used once this block has
								// run; errors, including running out of memory, are only logged.
								Bitmap roundBitmap = ImageUtil.toRoundBitmap(loadedImage);
								avatarView.setImageBitmap(roundBitmap);
								loadedImage.recycle();
							} catch (Exception e) {
								XLLog.e(TAG, e.getMessage());
							} catch (OutOfMemoryError oom) {
								XLLog.e(TAG, oom.getMessage());
							}
						} else if (avatarView != null) {
							avatarView.setImageResource(R.drawable.my_center_default_avater);
						}
					}
		
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						avatarView.setImageResource(R.drawable.my_center_default_avater);
					}
				});
			}
		}
	}
}
