/*
 * Runs a game client whose screens are mostly web pages in a WebView, plus native login layouts
 * for the "renren" and "gfan" platform IDs. onCreate sets up the static instance, the Channel and
 * the shared HttpUtils, then posts either ADDWEBVIEW or NONETWORK to mHandler. Dialogs, progress
 * and view changes go through mHandler's what codes, which background threads post while checking
 * the version, downloading and sending statistics. A version check decides between the update
 * download path and the login screens. Page scripts reach the public methods here through the
 * "sanguo" interface, for stored values, payments, sounds and the renren button.
 */
package com.calrania.sanguoagez;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.meltavex.mobile.tinyclient.TinyClientActivity;
import com.meltavex.mobile.tinyclient.payment.PaymentActivity;
import com.meltavex.mobile.tinyclient.view.LauchTinyClientButton;
import com.calrania.sanguoagez.pay.IPaySanguoCallBack;
import com.calrania.sanguoagez.pay.PayChannelManage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed because the class relies on deprecated APIs such as
 * AbsoluteLayout, Build.VERSION.SDK and getAllNetworkInfo.
 */
@SuppressWarnings("deprecation")
public class Sanguo extends Activity {
	/**
	 * These constants are the what codes that handleMessage switches on, so each value must differ
	 * from the others, including ADD_RENRENBUTTON (15), HIDE_RENRENBUTTON (16) and SHOW_GFAN_PAY
	 * (17), which are declared at the end of the class.
	 */
	private static final int ADDWEBVIEW = 8;
	private static final int BROADCAST = 9;
	/**
	 * 16 * 1024 * 1024 = 16,777,216 bytes.
	 */
	private static final int CWJ_HEAP_SIZE = 16 * 1024 * 1024;// Tune Up Heap
																// Size.
	private static final int DOWNFILEMAXSTEP = 10;
	private static final int DOWNFILESTEP = 11;
	private static final int ENTERUPDATERROR = 4;
	private static final int INSTALLUPDATE = 5;
	private static final int MAYBESDCARDMISS = 7;

	private static final int NEEDDELUPDATEAPK = 6;
	private static final int NETWORKLOADING = 1;
	private static final int NETWORKLOADINGOVER = 2;
	private static final int NONETWORK = 0;
	private static final int UPDATEVERSION = 3;

	private static final int UCENTER = 12;

	private static final float TARGET_HEAP_UTILIZATION = 0.75f;// Tune Up Heap
																// Utilization.(堆使用率提升)
	private static final String VERSION = "2.6.0";

	/**
	 * Set only in onCreate, and only while it is still null, so the first activity created keeps
	 * it; the handler uses it as the dialog context and background threads use it to reach http
	 * and progress calls.
	 */
	public static Sanguo instance = null;
	/**
	 * Built on the first NONETWORK message and reused after that, so the same dialog is shown
	 * again instead of a new one.
	 */
	AlertDialog noNetworkMessage;

	/**
	 * Created in onCreate and also exposed to page scripts as "channel"; its platform ID chooses
	 * the login and payment branches, and its channel ID goes into every statistics and version
	 * request.
	 */
	public Channel channel;

	Dialog delFileMessage;
	Dialog enterUpdateErrorMessage;
	Dialog updateVersionMessage;

	/**
	 * A single HttpUtils shared by checkVersion and sendStatistics. Each of them runs on its own
	 * thread and performs clean, set and send in that order against this one object.
	 */
	public HttpUtils http;
	LocationListener llistener;
	LocationManager locationManager;

	public WebView mWebView;
	/**
	 * MM支付
	 */
	public MMpay mmpay;
	Dialog nosdcard;
	/**
	 * The download progress dialog. downNewVersionAPK creates it, downFile shows it,
	 * DOWNFILEMAXSTEP and DOWNFILESTEP update it, and the error cases cancel it.
	 */
	ProgressDialog pBar;

	/**
	 * Creates payment orders for delta and reports each order number back through an
	 * IPaySanguoCallBack.
	 */
	PayChannelManage pm;
	public PlatformGfanSanguo platformGfan;

	public PlatformRenRenSanguo platformrenren;

	String provider;
	/**
	 * A per-install identifier kept under the "uuid" preference key and sent as the "uuid"
	 * parameter.
	 */
	String uuid;

	/**
	 * Name of the update package in the external storage root; downFile, installUpdate and
	 * delUpdateTmpFile all build the same path from it.
	 */
	private String UPDATE_SAVENAME = "Sanguo_update_tmp.apk";

	/**
	 * Keeps onCreate from posting NONETWORK more than once per instance.
	 */
	boolean noNet = false;
	/**
	 * The spinner driven by startProgress and endProgress.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Starts false so that only page loads before the first finished page show the spinner; the
	 * first onPageFinished sets it true for good.
	 */
	boolean initOver = false;
	String url_othersdk = "file:///android_asset/loginothersdk.html";
	String url_normal2 = "file:///android_asset/login_new.html";
	String url_renren = "file:///android_asset/loginrenren.html";
	String url_gfan = "file:///android_asset/logingfan.html";
	/**
	 * The page the WebView loads in the default branch. The menu and checkVersion switch it to the
	 * renren or gfan asset page.
	 */
	String url = url_normal2;
	String exOrderNo = "";
	/**
	 * Created during field initialisation of the activity, which happens on the main thread, so
	 * handleMessage runs on the UI thread; this lets worker threads change the UI only by posting
	 * here.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both buttons end the process with System.exit(0); the settings button first opens
			// the wireless settings screen.
			case NONETWORK:
				if (noNetworkMessage == null) {
					noNetworkMessage = new AlertDialog.Builder(instance)
							.setTitle("设置网络")
							.setMessage("网络错误，请检查手机网络设置。")
							.setPositiveButton("退出应用",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											System.exit(0);
										}
									})
							.setNegativeButton("设置网络",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Sanguo.instance
													.startActivity(new Intent(
															android.provider.Settings.ACTION_WIRELESS_SETTINGS));
											System.exit(0);
										}
									}).create();
					// With cancel disabled, the back key cannot dismiss the dialog, so the user
					// has to choose one of the two buttons.
					noNetworkMessage.setCancelable(false);
				}
				// A repeated message shows the existing dialog only if it is hidden, so dialogs do
				// not stack.
				if (!noNetworkMessage.isShowing()) {
					noNetworkMessage.show();
				}

				break;
			// Cancels any previous spinner and builds a new one, so only the newest text is shown.
			// msg.obj must be a String, as startProgress sends it.
			case NETWORKLOADING:
				if (mDialog != null)
					mDialog.cancel();
				mDialog = new ProgressDialog(instance);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setIndeterminate(true);

				String m = (String) msg.obj;
				mDialog.setMessage(m);
				if (mDialog.isShowing() == false) {
					mDialog.show();
				}
				break;
			case NETWORKLOADINGOVER:
				if (mDialog != null)
					mDialog.cancel();
				break;
			// There is only a positive button and cancel is disabled, so the only way on is to
			// download url_update.
			case UPDATEVERSION:
				if (updateVersionMessage == null) {
					updateVersionMessage = new AlertDialog.Builder(instance)
							.setTitle("版本更新")
							.setMessage("游戏版本已更新，请下载最新版本获得更好体验！")
							.setPositiveButton("版本更新",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											downNewVersionAPK();
										}
									}).create();
					updateVersionMessage.setCancelable(false);
				}

				if (updateVersionMessage.isShowing() == false) {
					updateVersionMessage.show();
				}
				break;

			// Used for a failed check or download: it closes the download bar if there is one, and
			// "retry" runs the version check thread again.
			case ENTERUPDATERROR:
				if (pBar != null)
					pBar.cancel();
				if (enterUpdateErrorMessage == null) {
					enterUpdateErrorMessage = new AlertDialog.Builder(instance)
							.setTitle("更新版本网络出错")
							.setMessage("网络错误，请重新尝试或是检查手机网络设置。")
							.setPositiveButton("重新尝试",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											startCheckVersion();
										}
									})
							.setNegativeButton("设置网络",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Sanguo.instance
													.startActivity(new Intent(
															android.provider.Settings.ACTION_WIRELESS_SETTINGS));
											System.exit(0);
										}
									}).create();
					enterUpdateErrorMessage.setCancelable(false);
				}
				if (enterUpdateErrorMessage.isShowing() == false) {
					enterUpdateErrorMessage.show();
				}
				break;

			// Posted when a download finishes or when the "install now" button is pressed; it
			// opens the installer for the saved package.
			case INSTALLUPDATE:
				if (mDialog != null) {
					pBar.cancel();
				}
				instance.installUpdate();
				break;
			case NEEDDELUPDATEAPK:
				// msg.obj must be a File. It is stored in a field because the dialog is built only
				// once, and its buttons read deleteFile when clicked, so they act on the file from
				// the most recent message.
				deleteFile = (File) msg.obj;
				if (delFileMessage == null) {
					delFileMessage = new AlertDialog.Builder(instance)
							.setTitle("更新")
							.setMessage("SD卡已有下载文件")
							.setPositiveButton("立即安装",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											mHandler.sendEmptyMessage(INSTALLUPDATE);
										}
									})
							.setNegativeButton("重新下载并替换",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											if (deleteFile != null) {
												deleteFile.delete();
											}
											downNewVersionAPK();
										}
									}).create();
					delFileMessage.setCancelable(false);
				}
				if (delFileMessage.isShowing() == false) {
					delFileMessage.show();
				}
				break;
			// Posted when the output file cannot be opened (FileNotFoundException); "retry"
			// restarts the whole download with a new progress bar.
			case MAYBESDCARDMISS:
				if (pBar != null)
					pBar.cancel();
				if (nosdcard == null) {
					nosdcard = new AlertDialog.Builder(instance).setTitle("更新失败")
							.setMessage("SD卡连接错误，请检查SD卡")
							.setPositiveButton("重新更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									downNewVersionAPK();
								}
							}).create();
					nosdcard.setCancelable(false);
				}
				if (nosdcard.isShowing() == false) {
					nosdcard.show();
				}
				break;
			// Builds the WebView and registers the "channel" and "sanguo" script interfaces before
			// any page loads. No page is loaded here: checkVersion later loads url or shows a
			// native login layout, depending on the server reply.
			case ADDWEBVIEW:
				mWebView = new WebView(instance);
				mWebView.addJavascriptInterface(channel, "channel");
				mWebView.addJavascriptInterface(instance, "sanguo");

				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings()
						.setJavaScriptCanOpenWindowsAutomatically(true);
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.getSettings().setSupportZoom(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.getSettings().setAllowFileAccess(false);
				mWebView.getSettings().setLightTouchEnabled(false);
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.getSettings().setDatabaseEnabled(true);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				// An initial scale of 30 means 30 percent, used together with wide viewport and
				// overview mode so that wide pages fit the screen.
				mWebView.setInitialScale(30);
				mWebView.setWebChromeClient(new WebChromeClient() {
					// Replaces the page's alert with a native dialog. Returning true tells the
					// WebView the alert is handled, and result.confirm() in the OK handler lets
					// the script continue; because the dialog cannot be cancelled, OK is the only
					// way out.
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, final JsResult result) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Sanguo.instance).setTitle("三国时代OL")
								.setMessage(message)
								.setPositiveButton("ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.confirm();
											}
										});
						builder.setCancelable(false);
						builder.create();
						builder.show();
						return true;
					}
				});
				mWebView.requestFocus();
				mWebView.requestFocusFromTouch();
				mWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						// Shows the spinner only until the first page has finished, so later
						// navigations load without it.
						if (!initOver) {
							instance.startProgress("页面加载中......");
						}
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						if (!initOver) {
							initOver = true;
							instance.endProgress();
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Closes the spinner but leaves initOver false, so the next page start
						// shows the spinner again.
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						instance.endProgress();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {

						if (url.indexOf("tel:") < 0 && url.indexOf("html#") < 0) {
							// 只有游戏自己的页面留在带 channel、sanguo 接口的 WebView 里，其它页面交给浏览器
							String gameHost = Uri.parse(SanguoEnvironment.DEBUG ? SanguoEnvironment.DEBUGHTTP
									: SanguoEnvironment.OFFICIALHTTP).getHost();
							if (url.startsWith("file:///android_asset/") || gameHost.equals(Uri.parse(url).getHost())) {
								view.loadUrl(url);
							} else {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
						return true;
					}
				});
				// Either branch shows the check spinner and starts the version check thread; the
				// result of that check decides which screen appears.
				if (channel.getPlatformID() == "renren") {
					instance.startProgress("版本更新检查......");
					startCheckVersion();
				} else {
					instance.startProgress("版本更新检查......");
					startCheckVersion();
				}
				break;
			case BROADCAST:
				// Shows the string from startBroadCast as a long toast.
				Toast.makeText(instance, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case DOWNFILEMAXSTEP:
				// msg.obj holds the content length cast to int in downFile, and it becomes the bar
				// maximum with progress reset to zero.
				int maxfileSize = (Integer) msg.obj;
				pBar.setMax(maxfileSize);
				pBar.setProgress(0);
				break;
			case DOWNFILESTEP:
				// msg.obj holds the running byte total, not the size of the last chunk.
				int fileStep = (Integer) msg.obj;
				pBar.setProgress(fileStep);
				break;
			// The button is created and added to the WebView only on the first message, as a 15 by
			// 15 view at rcb_x, rcb_y. Later messages only make it visible, so the position set at
			// creation stays fixed.
			case ADD_RENRENBUTTON:
				if (renrencenter == null) {
					renrencenter = new LauchTinyClientButton(instance);
					renrencenter.setButtonImage(R.drawable.san_renren);
					renrencenter.setVisibility(View.VISIBLE);
					mWebView.addView(renrencenter,
							new AbsoluteLayout.LayoutParams(15, 15, rcb_x, rcb_y));
				} else {
					renrencenter.setVisibility(View.VISIBLE);
				}

				break;
			case HIDE_RENRENBUTTON:
				// If a hide message comes first, the button is still created, but invisible, so
				// that later show messages reuse the same view.
				if (renrencenter == null) {
					renrencenter = new LauchTinyClientButton(instance);
					renrencenter.setVisibility(View.INVISIBLE);
					mWebView.addView(renrencenter,
							new AbsoluteLayout.LayoutParams(15, 15, rcb_x, rcb_y));
				} else {
					renrencenter.setVisibility(View.INVISIBLE);
				}

				break;

			case SHOW_GFAN_PAY:
				// Reads the orderId, name and amount keys that delta's gfan callback puts into the
				// Bundle, so that pay runs on the UI thread.
				String orderId = msg.getData().getString("orderId");
				String username = msg.getData().getString("name");
				String amount = msg.getData().getString("amount");
				platformGfan.pay(orderId, username, amount);

				break;

			default:
				break;
			}
		}
	};
	boolean needcheckVersion = true;
	boolean senddeviceok = false;

	/**
	 * Sound objects keyed by the id given to createSound.
	 */
	private HashMap<Object, PlatformSound> sounds = new HashMap<Object, PlatformSound>();
	private LauchTinyClientButton renrencenter;
	private Button renrenlogin;

	/**
	 * Set by checkVersion from the text after "|" in the server reply and read by
	 * downNewVersionAPK.
	 */
	public String url_update = "";

	private Button gfanlogin;
	public final static int ADD_RENRENBUTTON = 15;
	/**
	 * Builds a new horizontal, non-cancellable bar for each attempt before downFile runs, because
	 * downFile calls pBar.show() straight away.
	 */
	public void downNewVersionAPK() {
		pBar = new ProgressDialog(instance);
		pBar.setTitle("正在下载");
		pBar.setMessage("请稍候...");
		pBar.setCancelable(false);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		instance.downFile(url_update);
	}

	/**
	 * Back opens the exit dialog and menu opens the game menu. For those two keys the method
	 * returns false; every other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOK = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showExitGameAlert();
			break;
		case KeyEvent.KEYCODE_MENU:
			MenuGameAlert();
			break;
		default:
			isOK = super.onKeyDown(keyCode, event);
			break;
		}
		return isOK;
	}

	private void MenuGameAlert() {
		// The dialog is shown before its window content is replaced with the custom layout, and
		// the buttons are looked up in that window afterwards.
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.menu_dialog);

		ImageButton ok = (ImageButton) window.findViewById(R.id.btn_ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			public void onClick(View v) {

				// On the renren or gfan platform, the native login layout is rebuilt and the user
				// is logged out and in again. Otherwise the current url is reloaded in the
				// WebView.
				if (channel.getPlatformID() == "renren") {
					// 重新配置人人区登录Layout
					setContentView(R.layout.renrenmain);

					renrenlogin = (Button) findViewById(R.id.renrenlogin);

					View.OnClickListener listener = new View.OnClickListener() {
						public void onClick(View v) {
							
							switch (v.getId()) {
							case R.id.renrenlogin:
								platformrenren.login();
								break;
							}

						}
					};

					renrenlogin.setOnClickListener(listener);

					url = url_renren;
					platformrenren.logout();
					platformrenren.login();
				} else if (channel.getPlatformID() == "gfan") {
					// 重新配置机锋区登陆layout
					setContentView(R.layout.gfanmain);
					url = url_gfan;
					platformGfan.logout();
					platformGfan.login();
				} else {
					mWebView.loadUrl(url);
				}
				dlg.cancel();
			}
		});

		ImageButton cancel = (ImageButton) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});

	}

	/**
	 * Same custom dialog pattern as the menu; OK ends the process with System.exit(0).
	 */
	private void showExitGameAlert() {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.shrew_exit_dialog);

		ImageButton ok = (ImageButton) window.findViewById(R.id.btn_ok);

		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				System.exit(0);
			}
		});

		ImageButton cancel = (ImageButton) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.cancel();
			}
		});
		
	}

	/**
	 * The uuid is loaded or generated on every creation, but the rest of the setup runs only while
	 * instance is null. The posted ADDWEBVIEW is handled after onCreate returns, when instance,
	 * channel and http are already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must be called before any setContentView, which comes just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		uuid = getPre("uuid");
		// getPre returns null for a missing key, so on first launch a random UUID is generated and
		// stored; later launches reuse it.
		if (uuid == null || uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			setPre("uuid", uuid);
		}
		if (instance == null) {
			setContentView(R.layout.main);
			AndroidUtils.init(this);
			pm = new PayChannelManage();
			instance = this;
			channel = new Channel();
			http = new HttpUtils();
			if (isNetworkAvailable()) {
				// Step "1" statistics are sent on a background thread, possibly before the WebView
				// exists.
				sendStatistics("1");
				mHandler.sendEmptyMessage(ADDWEBVIEW);
			} else {
				if (noNet == false) {
					mHandler.sendEmptyMessage(NONETWORK);
					noNet = true;
				}
			}
		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when none does, when
	 * the service is missing, or when an exception is thrown.
	 */
	public boolean isNetworkAvailable() {
		boolean result = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							result = true;
							return result;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Callable from any thread, because it only posts NETWORKLOADING with the text as msg.obj.
	 */
	public void startProgress(String m) {
		Message msg = new Message();
		msg.what = NETWORKLOADING;
		msg.obj = m;
		mHandler.sendMessage(msg);
	}

	/**
	 * Posts an arbitrary what code with a Bundle. delta uses it to hand SHOW_GFAN_PAY to the UI
	 * thread.
	 */
	public void sendMessage(int tag, Bundle params) {
		Message msg = new Message();
		msg.what = tag;
		msg.setData(params);
		mHandler.sendMessage(msg);
	}

	public void endProgress() {
		mHandler.sendEmptyMessage(NETWORKLOADINGOVER);
	}

	public void startBroadCast(String content) {
		Message msg = new Message();
		msg.what = BROADCAST;
		msg.obj = content;
		mHandler.sendMessage(msg);
	}

	/**
	 * Returns null for a missing key, because null is the default passed to getString; the initial
	 * "" is returned only if the lookup throws.
	 */
	public String getPre(String key) {
		String s = "";
		try {
			s = getSharedPreferences("sanguoUser", MODE_PRIVATE).getString(key,
					null);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * commit() writes synchronously; any exception is swallowed, so a failed write is silent.
	 */
	public void setPre(String key, String value) {
		try {
			SharedPreferences share = getSharedPreferences("sanguoUser",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();

			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as getPre, but reads the separate "sanguoAppLs" preference file.
	 */
	public String getAPPLS(String key) {
		String s = "";
		try {
			s = getSharedPreferences("sanguoAppLs", MODE_PRIVATE).getString(
					key, null);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Same as setPre, but writes to the "sanguoAppLs" file.
	 */
	public void setAPPLS(String key, String value) {
		try {
			SharedPreferences share = getSharedPreferences("sanguoAppLs",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = share.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Switches back to the main layout without reloading any page.
	 */
	public void relogin() {
		setContentView(R.layout.main);
	}

	/**
	 * A WebView client that follows every link in place and shows the spinner for each page load,
	 * ending it on finish or on error.
	 */
	class MarketClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			instance.startProgress("loading......");
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			instance.endProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			instance.endProgress();
		}
	}

	/** 版本检查要联网，放在后台线程里做。 */
	private void startCheckVersion() {
		new Thread() {
			public void run() {
				checkVersion();
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. It sends the device parameters with step "2" and joins the reply
	 * lines into one string, since readLine drops line breaks. A reply of "1|u" sets url_update to
	 * "u" and posts UPDATEVERSION. A reply such as "0|" deletes the leftover package, sends step
	 * "3" and builds the login screen. A null response, a reply without "|" or a read error posts
	 * ENTERUPDATERROR.
	 */
	private void checkVersion() {
		String urls = "";
		if (SanguoEnvironment.DEBUG) {
			urls = SanguoEnvironment.DEBUGUPDATEHTTP;
		} else {
			urls = SanguoEnvironment.OFFICIALUPDATEHTTP;
		}
		instance.http.cleanHttpParam();
		instance.http.setHttpParam("v", VERSION);
		instance.http.setHttpParam("d", "android");
		instance.http.setHttpParam("channel", channel.getChannelID());
		instance.http.setHttpParam("serverType", "sanguoGameWay");
		instance.http.setHttpParam("eventID", "4");
		instance.http.setHttpParam("uuid", instance.getUUID());
		instance.http.setHttpParam("networkFashion", getNetworkFashion());
		instance.http.setHttpParam("area", getArea());
		instance.http.setHttpParam("model", getModel());
		instance.http.setHttpParam("manufacturer", getManufacturer());
		instance.http.setHttpParam("browser", getBrowser());
		instance.http.setHttpParam("pDeivce", getPdeivce());
		instance.http.setHttpParam("imei", getIMEI());
		instance.http.setHttpParam("imsi", getIMSI());
		instance.http.setHttpParam("p", getCardinfo());
		instance.http.setHttpParam("androidid", getAndroidID());
		instance.http.setHttpParam("step", "2");
		HttpResponse httpResponse = instance.http.send(urls);
		// The spinner is closed whatever the outcome, before the reply decides the next dialog or
		// screen.
		instance.endProgress();
		if (httpResponse != null) {
			instance.endProgress();
			StringBuilder builder = new StringBuilder();
			try {
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));

				for (String s = bufferedReader.readLine(); s != null; s = bufferedReader
						.readLine()) {
					builder.append(s);
				}
				bufferedReader.close();
				String all = builder.toString();
				Log.i("sgupdate", "update = " + all);
				if (all.indexOf("|") < 0) {
					mHandler.sendEmptyMessage(ENTERUPDATERROR);
				} else {
					// 返回格式为 "标记|更新地址"，标记为1时需要更新
					int separatorIndex = all.indexOf("|");
					if (all.substring(0, separatorIndex).trim().equals("1")) {
						url_update = all.substring(separatorIndex + 1, all.length());
						mHandler.sendEmptyMessage(UPDATEVERSION);
					} else {
						delUpdateTmpFile();
						sendStatistics("3");
						// 界面的改动交回主线程
						runOnUiThread(new Runnable() {
							public void run() {
								// The platform objects are created only in this branch, so menu
								// relogin, onActivityResult, delta and the renren and gfan getters
								// depend on this having run.
								if (channel.getPlatformID() == "renren") {
									// 重新配置人人区登陆layout
									setContentView(R.layout.renrenmain);
									renrenlogin = (Button) findViewById(R.id.renrenlogin);

									View.OnClickListener listener = new View.OnClickListener() {
										public void onClick(View v) {
									
											switch (v.getId()) {
											case R.id.renrenlogin:
												platformrenren.login();
												break;
											}

										}
									};

									// The listener reads platformrenren when clicked; the field is
									// assigned on the next line, before any click can be handled
									// on this thread.
									renrenlogin.setOnClickListener(listener);
									platformrenren = new PlatformRenRenSanguo();
									platformrenren.init();
									url = url_renren;
									platformrenren.login();
								} else if (channel.getPlatformID() == "gfan") {
									// 重新配置机锋区登陆layout
									setContentView(R.layout.gfanmain);
									gfanlogin = (Button)findViewById(R.id.gfanlogin);
									View.OnClickListener listener = new View.OnClickListener() {
										public void onClick(View v) {
									
											switch (v.getId()) {
											case R.id.gfanlogin:
												platformGfan.login();
												break;
											}

										}
									};
									gfanlogin.setOnClickListener(listener);
									url = url_gfan;
									platformGfan = new PlatformGfanSanguo();
									platformGfan.login();
								} else {
									// Loads the page first and then makes the WebView the whole
									// content view, replacing the main layout.
									mWebView.loadUrl(url);
									setContentView(mWebView);
								}
							}
						});

					}
				}
			} catch (IllegalStateException e) {
				mHandler.sendEmptyMessage(ENTERUPDATERROR);
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(ENTERUPDATERROR);
				e.printStackTrace();
			}
		} else {
			mHandler.sendEmptyMessage(ENTERUPDATERROR);
		}
	}

	/**
	 * Returns true if any installed activity can handle a market: search intent.
	 */
	private boolean hasGoogleMarket() {
		boolean installed = false;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=foo"));
		PackageManager pm = instance.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list != null && list.size() > 0) {
			installed = true;
		}
		return installed;
	}

	/**
	 * 获取SDK
	 */
	private String getSDK() {
		// Maps API level strings to release names, so "8" gives "2.2"; any level not listed gives
		// "unknow".
		if (Build.VERSION.SDK.equals("3")) {
			return "1.5";
		} else if (Build.VERSION.SDK.equals("4")) {
			return "1.6";
		} else if (Build.VERSION.SDK.equals("7")) {
			return "2.1";
		} else if (Build.VERSION.SDK.equals("8")) {
			return "2.2";
		} else if (Build.VERSION.SDK.equals("10")) {
			return "2.3";
		} else if (Build.VERSION.SDK.equals("11")) {
			return "3.0";
		} else if (Build.VERSION.SDK.equals("12")) {
			return "3.1";
		} else if (Build.VERSION.SDK.equals("13")) {
			return "3.2";
		} else if (Build.VERSION.SDK.equals("14")) {
			return "4.0";
		}
		return "unknow";
	}

	/**
	 * 获取网络信息
	 */
	private String getNetWorkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) instance
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// WIFI is detected by the type name; other networks are named by matching the extra info
		// exactly, so "cmwap" gives "CMWAP", and a missing or unmatched value gives "UNKNOWN".
		if (activeNetInfo.getTypeName().equals("WIFI")) {
			return "WIFI";
		} else if (activeNetInfo.getExtraInfo() == null) {
			return "UNKNOWN";
		} else if (activeNetInfo.getExtraInfo().equals("uninet")) {
			return "UNINET";
		} else if (activeNetInfo.getExtraInfo().equals("uniwap")) {
			return "UNIWAP";
		} else if (activeNetInfo.getExtraInfo().equals("3gwap")) {
			return "WAP_3G";
		} else if (activeNetInfo.getExtraInfo().equals("3gnet")) {
			return "NET_3G";
		} else if (activeNetInfo.getExtraInfo().equals("cmwap")) {
			return "CMWAP";
		} else if (activeNetInfo.getExtraInfo().equals("cmnet")) {
			return "CMNET";
		} else if (activeNetInfo.getExtraInfo().equals("ctwap")) {
			return "CTWAP";
		} else if (activeNetInfo.getExtraInfo().equals("ctnet")) {
			return "CTNET";
		} else {
			return "UNKNOWN";
		}
	}

	public String getDeivce() {
		return "android";
	}

	public String getNetworkFashion() {
		return getNetWorkInfo();
	}

	public String getArea() {
		return "";
	}

	public String getModel() {
		// Joins the build fields into one string, for example
		// "BRAND:a-PRODUCT:b-BOARD:c-DEVICE:d-MODEL:e-DISPLAY:f".
		return "BRAND:" + Build.BRAND + "-PRODUCT:" + Build.PRODUCT + "-BOARD:"
				+ Build.BOARD + "-DEVICE:" + Build.DEVICE + "-MODEL:"
				+ Build.MODEL + "-DISPLAY:" + Build.DISPLAY;
	}

	public String getManufacturer() {
		// Returns Build.PRODUCT, the same value that appears inside getModel.
		return Build.PRODUCT;
	}

	public String getBrowser() {
		// Before ADDWEBVIEW has run there is no WebView, so the result is "".
		if (mWebView != null) {
			return mWebView.getSettings().getUserAgentString();
		}
		return "";
	}

	public String getPdeivce() {
		return getSDK();
	}

	public void downFile(final String url) {

		// Must run on the UI thread after downNewVersionAPK has built pBar. The transfer itself
		// happens on a new thread, which reports only through mHandler.
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					// Only status 200 is read; any other status posts ENTERUPDATERROR without
					// writing a file.
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						Message msg = new Message();
						msg.what = DOWNFILEMAXSTEP;
						msg.obj = (int) length;
						mHandler.sendMessage(msg);
						if (is != null) {
							File file = new File(
									Environment.getExternalStorageDirectory(),
									UPDATE_SAVENAME);
							// A previous package with the same name is removed before the new one
							// is written.
							if (file.exists()) {
								file.delete();
							}
							fileOutputStream = new FileOutputStream(file);

							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							// Writes in chunks of up to 1024 bytes and posts the running total
							// after each one; for example, a 3000-byte body read as 1024, 1024 and
							// 952 bytes posts 1024, 2048 and 3000.
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								count += ch;
								msg = new Message();
								msg.what = DOWNFILESTEP;
								msg.obj = count;
								mHandler.sendMessage(msg);
							}
							fileOutputStream.flush();
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
							is.close();
							// Installation starts only after the stream is flushed and both
							// streams are closed, so the installer sees the whole file.
							mHandler.sendEmptyMessage(INSTALLUPDATE);
						} else {
							mHandler.sendEmptyMessage(ENTERUPDATERROR);
						}
					} else {
						mHandler.sendEmptyMessage(ENTERUPDATERROR);
					}
				} catch (FileNotFoundException e) {
					mHandler.sendEmptyMessage(MAYBESDCARDMISS);
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					mHandler.sendEmptyMessage(ENTERUPDATERROR);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(ENTERUPDATERROR);
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * ACTION_VIEW with the package archive MIME type hands the downloaded file to the system
	 * installer.
	 */
	public void installUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						UPDATE_SAVENAME)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	private boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Written by the NEEDDELUPDATEAPK case and read when its re-download button is clicked.
	 */
	File deleteFile = null;

	/**
	 * Called when the server reports no update, so a package left from an earlier run does not
	 * stay in storage; it does nothing without mounted storage.
	 */
	private void delUpdateTmpFile() {
		if (hasSDCard()) {
			File file = new File(Environment.getExternalStorageDirectory(),
					UPDATE_SAVENAME);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 取得经纬度
	 */
	public void getloaction(String uuid) {

	}

	/**
	 * Returns the line number from the telephony service, which can be null; it is sent as the "p"
	 * parameter.
	 */
	public String getCardinfo() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String num = mTelephonyMgr.getLine1Number();
		return num;

	}

	/**
	 * 获取IMEI
	 */
	public String getIMEI() {
		// The preset value is returned only if the lookup throws; a null from getDeviceId is
		// returned as it is.
		String imei = "0000000000000000";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = mTelephonyMgr.getDeviceId();
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		return imei;
	}

	/**
	 * 获取IMSI
	 */
	public String getIMSI() {
		// Same pattern as getIMEI, using getSubscriberId.
		String imsi = "0000000000000000";
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = mTelephonyMgr.getSubscriberId();
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		return imsi;
	}

	/**
	 * 获取版本号
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 * 获取游戏标记
	 */
	public String getUUID() {
		return uuid;
	}

	/** 玩家密码设置 */
	public void setPasswordPw(String s) {
		// This and the getters and setters below are thin wrappers over fixed keys in the
		// "sanguoUser" preferences, so a getter returns null until its setter has been called.
		setPre("sanguouserpw", s);
	}

	/** 玩家密码获取 */
	public String getPasswordPw() {
		return getPre("sanguouserpw");
	}

	/** 渠道标记设置 */
	public void setChannelPw(String s) {
		setPre("sanguoch", s);
	}

	/** 渠道标记获取 */
	public String getChannelPw() {
		return getPre("sanguoch");
	}

	public void setEntertypePw(String s) {
		setPre("sanguoet", s);
	}

	/** 玩家游戏经过标记 */
	public String getEntertypePw() {
		return getPre("sanguoet");
	}

	public void setUsernamePw(String s) {
		setPre("sanguoun", s);
	}

	/** 玩家用户名 */
	public String getUsernamePw() {
		return getPre("sanguoun");
	}

	public void setLastName(String s) {
		setPre("sanguoname", s);
	}

	public String getLastName() {
		return getPre("sanguoname");
	}

	public void setLastPw(String s) {
		setPre("sanguopw", s);
	}

	public String getLastPw() {
		return getPre("sanguopw");
	}

	public void setServerPw(String s) {
		setPre("sanguoserver", s);
	}

	public String getServerPw() {
		return getPre("sanguoserver");
	}

	/**
	 * 获取AndroidID
	 */

	public String getAndroidID() {

		// Reads the secure settings ANDROID_ID, sent as the "androidid" parameter.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

	}

	@Override
	public void onDestroy() {
		// The exception handler makes sure super.onDestroy always runs; freeSound is called only
		// when locationManager is set.
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(llistener);
				locationManager.setTestProviderEnabled(provider, false);
				freeSound();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Login results from platform activities are forwarded to the matching platform object
		// before the superclass sees them.
		if (channel.getPlatformID() == "renren") {
			platformrenren.loginSucess(requestCode, resultCode, data);// 登录
		} else if (channel.getPlatformID() == "gfan") {
			platformGfan.loginSucess(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * amounts and cardmianzhis are parsed first, so "30" becomes 30, while "30.5" throws
	 * NumberFormatException and no order is sent. The platform or channel then picks the order
	 * channel string and the callback that receives the order number.
	 */
	public void delta(final String url, String playerid, final int paytype,
			String amounts, String cardno, String cardpass, int cardtype,
			String cardmianzhis, String des) {
		try {
			int amount = Integer.valueOf(amounts);
			int cardmianzhi = Integer.valueOf(cardmianzhis);
			if (channel.getPlatformID() == "renren") {
				instance.startProgress("处理中，请稍候");
				pm.sendCreateOrderNo(url, "gfanz_c", playerid, paytype,
						amount, cardno, cardpass, cardtype, cardmianzhi, des,
						new IPaySanguoCallBack() {
							@Override
							public void getOrderNo(int paytype, String orderNo,
									JSONObject jsonObject) {
								instance.endProgress();
								try {
									String goodsTitleStr = "元宝";
									// Both "amount" and "desc" are read from the "result" object
									// and parsed with Long.valueOf; a missing key or a non-numeric
									// value is caught below and no payment screen opens.
									String temp  = jsonObject.getJSONObject("result")
									.getString("amount");
									String yuanbao = jsonObject.getJSONObject("result")
									.getString("desc");
									Log.i("temp===============", temp);
									PaymentActivity.start(instance,
											"3g.payment.create",
											"1.0", "YOUR_APP_ID", "MD5", orderNo,
											goodsTitleStr,
											Long.valueOf(temp),
											Long.valueOf(yuanbao), "Android",
											String.valueOf(DateFormat.format(
													"yyyy-MM-dd hh:mm:ss",
													System.currentTimeMillis())),
											Long.valueOf(temp), null, null, null,
											"YOUR_APP_KEY"); 
										
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});

			} else if (channel.getPlatformID() == "gfan") {
				pm.sendCreateOrderNo(url, "gfanz_c", playerid, paytype,
						amount, cardno, cardpass, cardtype, cardmianzhi, des,
						new IPaySanguoCallBack() {

							@Override
							public void getOrderNo(int paytype, String orderNo,
									JSONObject jsonObject) {
								try {
									String temp = jsonObject
											.getJSONObject("result").getString(
													"amount");
									// The gfan payment is not started from the callback but posted
									// as SHOW_GFAN_PAY, so pay runs on the handler's UI thread.
									Bundle params = new Bundle();
									params.putString("orderId", orderNo);
									params.putString("name", getGfanUid());
									params.putString("amount", temp);
									instance.sendMessage(
											SHOW_GFAN_PAY, params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			} else if (channel.getChannelID().equals("cnmm_c")) {
				pm.sendCreateOrderNo(url, "cnmm_c", playerid, paytype,
						amount, cardno, cardpass, cardtype, cardmianzhi, des,
						new IPaySanguoCallBack() {
							@Override
							public void getOrderNo(int paytype, String orderNo,
									JSONObject jsonObject) {
								instance.http.send("");
							}
						});

			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first registration for an id is kept, so repeated calls with the same id keep the
	 * original path. Each sound is set to a loop count of 1 and a volume of 100.
	 */
	public void createSound(String id, String path) {
		if (sounds.get(id) == null) {
			Sound_MM_API_S s_sound = new Sound_MM_API_S(0, path);
			s_sound.setLoopCount(1);
			s_sound.setVolume(100);
			sounds.put(id, s_sound);
		}
	}

	public void playSound(String id) {
		// An unknown id is ignored.
		if (sounds.get(id) != null) {
			sounds.get(id).play();
		}
	}

	/**
	 * Empties the map and then drops it.
	 */
	public void freeSound() {
		sounds.clear();
		sounds = null;

	}

	/**
	 * Fire and forget: the same device parameters as checkVersion go to the statistics host with
	 * the given step, and the response is ignored. Steps "1" (launch) and "3" (no update) are sent
	 * here.
	 */
	private void sendStatistics(final String step) {
		new Thread(new Runnable() {
			public void run() {
				String urls;
				if (SanguoEnvironment.DEBUG) {
					urls = SanguoEnvironment.DEBUGHTTP;
				} else {
					urls = SanguoEnvironment.OFFICIALHTTP;
				}
				instance.http.cleanHttpParam();
				instance.http.setHttpParam("serverType", "sanguoGameWay");
				instance.http.setHttpParam("eventID", "4");
				instance.http.setHttpParam("channel", channel.getChannelID());
				instance.http.setHttpParam("d", "android");
				instance.http.setHttpParam("uuid", instance.getUUID());
				instance.http.setHttpParam("networkFashion", getNetworkFashion());
				instance.http.setHttpParam("area", getArea());
				instance.http.setHttpParam("model", getModel());
				instance.http.setHttpParam("manufacturer", getManufacturer());
				instance.http.setHttpParam("browser", getBrowser());
				instance.http.setHttpParam("pDeivce", getPdeivce());
				instance.http.setHttpParam("imei", getIMEI());
				instance.http.setHttpParam("imsi", getIMSI());
				instance.http.setHttpParam("p", getCardinfo());
				instance.http.setHttpParam("androidid", getAndroidID());
				instance.http.setHttpParam("v", VERSION);
				instance.http.setHttpParam("step", step);
				instance.http.send(urls);
			}
		}).start();
	}

	public String getWYXUserID() {
		return "";
	}

	public String getWYXSessionKey() {
		return "";
	}

	public String getUCUSERID() {
		return "";
	}

	public String getRenUserName() {
		// Prefixing "" turns the user ID into a String. This requires platformrenren, which only
		// checkVersion creates.
		return "" + platformrenren.mRMCenter.getUserInfo().getUserId();
	}

	public String getRenSessionKey() {
		return platformrenren.mRMCenter.getUserInfo().getSessionKey();
	}

	public String getGfanUid() {
		return this.platformGfan.getUid();
	}

	/**
	 * Position of the renren button; addRenRenutton sets it and ADD_RENRENBUTTON reads it.
	 */
	int rcb_x = 0;
	int rcb_y = 0;

	public void intvidfriend(String url) {

	}

	/**
	 * A WebView built on the activity's base context that keeps the screen on while it is
	 * attached.
	 */
	public class Html5Webview extends WebView {

		public Html5Webview(Sanguo sanguo) {
			super(sanguo.getBaseContext());
			this.setKeepScreenOn(true);
		}

	}

	public void goWyxBackGame() {

	}

	// SG => is Guest
	public String getQuickUid() {
		// Uses the last eight digits of the current milliseconds, so 1234567890123 gives p = 5 and
		// "sg67890123".
		String time = System.currentTimeMillis() + "";
		int p = time.length() - 8;
		return "sg" + time.substring(p, time.length());
	}

	// random password.
	public String getQuickPW() {
		// Removes the dashes from a random UUID and keeps its first 7 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 7);
	}

	public int isGuest() {
		// Matches "sg" anywhere in the stored last name, not only at its start, so "mysgname" also
		// returns 1.
		if (getLastName().indexOf("sg") != -1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Opens TinyClientActivity from the static instance.
	 */
	public void enterSdkUserCenter() {
		 Intent intent = new Intent(instance, TinyClientActivity.class);
			
		 instance.startActivity(intent);
	}

	public void addRenRenutton(String x, String y) {
	
		// The x and y arguments are ignored: x is fixed at 10 and y is the WebView height minus
		// 250, so a height of 800 gives 550.
		rcb_x=10;
		rcb_y = this.mWebView.getHeight() - 250;
		mHandler.sendEmptyMessage(ADD_RENRENBUTTON);
	}

	public final static int HIDE_RENRENBUTTON = 16;

	public void removeRenRenutton() {
		// Only posts the message; the handler creates the button hidden if it does not exist yet.
		mHandler.sendEmptyMessage(HIDE_RENRENBUTTON);
	}

	public final static int SHOW_GFAN_PAY = 17;
	public final static int WYX_PAY = 14;
	public final static int UC_LOGIN_SUCCESS = 13;
}
