/*
 * Runs the update check that comes before the login screen. On resume it makes sure the SD
 * directory exists and the network is up, then init reads the local version file and posts a
 * version request on a background RequestServer thread. Replies, download progress and timer ticks
 * all come back through proHandler, so dialogs and views change only on the handler's thread.
 * onclickUpdate turns a reply into a list of DownloadBeans for either an APK or resource files,
 * and DownloadData fetches them on a worker thread. After that, the APK is handed to the
 * installer, or the resource versions are saved and LoginActivity starts.
 */
package cm.sgfs.game.update.version;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.ld.LoginActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.APNUtil;
import cm.sgfs.game.net.RequestServer;
import cm.sgfs.game.util.ErrorCode;
import cm.sgfs.game.util.config.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersionActivity extends MyGameActivity {

	private static final String RES_VERSION = "ERS_VERSION.json";
	/**
	 * Message codes for proHandler; the download thread and the DownloadHelper callbacks post
	 * these instead of touching views directly.
	 */
	private static final int UPLOAD_GAME_TIP = 1008;
	private static final String DOWNLOAD_FAILURE_MESSAGE = "DOWNLOAD_FAILURE_MESSAGE";
	private static final int DOWNLOAD_FAILURE = 1007;
	private static final int DOWNLOAD_FINISH = 1006;
	private static final int DOWNLOAD_SIZE = 1005;
	private static final int RESOURCES_SIZE = 1004;
	private static final int RESOURCES_COUNT = 1003;
	private static final int RESOURCES_LIST_SIZE = 1002;
	private static final int DOWNLOAD_START = 1001;
	private static final int REQUEST_SERVER_FAILURE = 30001;
	private static final int INSTALL_APK = 2001;
	private static final String INSTALL_APK_KEY = "INSTALL_APK_KEY";

	private static final int START_GAME = 20001;
	private static final int UPDATE_VERSION_TIP = 50001;
	
	
	TextView versionText;
	Button down_txt = null;// ui
	Button down_mp3 = null;// ui
	/**
	 * START_GAME is sent only when updateFinish (set by DOWNLOAD_FINISH) and updateButtonClicked
	 * (set by the download prompt) are both true.
	 */
	private boolean updateFinish = false;
	private boolean updateButtonClicked = false;
	public boolean isDownloadFailure = false;
	/**
	 * True means the pending download is the app package, which ends in installApk; false (set for
	 * msgType 700002) means resource files, which end in saveResVersion and the game start.
	 */
	private boolean isApk = true;
	private int resCount = 0;
	/**
	 * Incremented by the worker thread after each successful file and passed as the prog argument
	 * of the progress bar methods.
	 */
	private int finCount = -1;
	/**
	 * nativeJsonObject holds the parsed local version file; nativeAssetsVersion is its
	 * ASSETS_VERSION object, which gets one key to version entry per finished file.
	 */
	private JSONObject nativeJsonObject = null;
	private JSONObject nativeAssetsVersion = null;

	ArrayList<DownloadBean> downloadBeans = null;

	/**
	 * A value of 1 is treated as having no local resources: the title stays empty and the prompt
	 * switches to the missing-resources wording.
	 */
	int resNativeMainVersion = 1;
	int resServerMainVersion = 1;
	float resMeanSize = 30;
	private String nativeCode = "";

	private Version version = new Version();

	private String url = "http://s1.game.example/appserver/version/version.php";
	private boolean isInit = false;

	/**
	 * Called by DownloadHelper during downloads; each callback only forwards numbers to
	 * proHandler.
	 */
	private DownloadHelper.UpdateCallback updateCall = new DownloadHelper.UpdateCallback() {

		@Override
		public void loadLength(int countLeng, int loadLength) {
			Message msg = new Message();
			msg.what = DOWNLOAD_SIZE;
			msg.arg1 = countLeng;
			Config.sysOut("countLeng:" + countLeng);
			proHandler.sendMessage(msg);
		}

		@Override
		public void fileLength(int length) {
			Message msg = new Message();
			msg.what = RESOURCES_SIZE;
			msg.arg1 = length;
			proHandler.sendMessage(msg);
			Config.sysOut("fileLength:" + length);
		}

		@Override
		public void loadFinish(String savePath, String fileName, int countLeng,
				int loadLength) {

			// An install is posted only for an .apk path while in APK mode, and it runs one second
			// later on the handler.
			if (savePath.endsWith(".apk") && isApk) {
				Config.sysOut("path:" + savePath);
				Message msg = new Message();
				msg.getData().putString(INSTALL_APK_KEY, savePath);
				msg.what = INSTALL_APK;
				proHandler.sendMessageDelayed(msg, 1000);
			}
		}

	};
	int proCount = 0;

	Handler proHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// The reply text goes to version(); a JSONException shows an error dialog instead of
			// crashing.
			case RequestServer.SERVER_RESPONSE:
				dialogDismiss();

				Bundle bundle = msg.getData();
				String result = bundle.getString(RequestServer.RESPONSE_KEY);
				try {
					version(result);
				} catch (JSONException e) {
					failure("服务器返回异常！");
					e.printStackTrace();
				}

				break;
			case ErrorCode.INTENT_TIME_OUT:
				// The retry button calls init again, which resends the version request.
				exitDialog("链接超时....", "", UpdateVersionActivity.this,"重连", new MyDialogListener(){
					@Override
					public void onClick(View v) {
						init();// 版本列表传送
						
						super.onClick(v);
					}
				});
				break;

			// upload swaps in the progress layout, and resNum records how many files this run
			// covers.
			case DOWNLOAD_START:
				upload();
				loadingDialogShow("加载....", UpdateVersionActivity.this);
				proData.resNum = resCount;
				break;
			case DOWNLOAD_FAILURE:
				// In resource mode, the versions of files already fetched are saved first. A retry
				// reuses the same downloadBeans list, so beans already marked downloadSuccess are
				// skipped.
				if (!isApk) {
					saveResVersion();
				}
				failure("下载出错，继续下载？", "继续", new MyDialogListener() {
					@Override
					public void onClick(View v) {
						new Thread(new DownloadData(downloadBeans)).start();
						super.onClick(v);
					}
				});
				break;

			// msg.arg1 is the current file's total length; it becomes proData.max before the bar
			// is redrawn.
			case RESOURCES_SIZE:
				uploadSetPro2Max(msg.arg1, finCount, resCount);

				break;
			case DOWNLOAD_SIZE:

				uploadSetPro2Progress(msg.arg1, finCount, resCount);

				break;
			case DOWNLOAD_FINISH:// download finish

				dialogDismiss();
				updateFinish = true;
				// isApk goes back to true so a later DOWNLOAD_FINISH skips this branch. In APK
				// mode nothing happens here, because the install is triggered from loadFinish.
				if (!isApk) {
					isApk = true;
					saveResVersion();
					updateFinish();
				}// 避免主线程和异步线程乱射

				break;
			case INSTALL_APK:
				String savePath = msg.getData().getString(INSTALL_APK_KEY);

				installApk(savePath);
				break;
			case START_GAME:
				startGame();
				break;
			case UPDATE_VERSION_TIP:

					versionTextTitle();

					String str = "游戏更新,是否下载？";
					String yes = "下载";
					String content = "最新版本：" + version.getVersionCode()
							+ "\n游戏内容更新：\n" + version.getLogsTip();
					// Resource updates with no local resources (main version 1) get the
					// missing-resources prompt with no change log.
					if(!isApk&&resNativeMainVersion==1){
						str = "缺少游戏资源包，是否下载？";
						yes = "下载";
						content=null;
					}
					failure(str, content, yes,
							new MyDialogListener() {

								@Override
								public void onClick(View v) {
									// The first click normally finds updateFinish still false, so
									// updateFinish does nothing and the download thread starts.
									// The game starts later, from DOWNLOAD_FINISH.
									updateButtonClicked = true;
									updateFinish();
									new Thread(new DownloadData(downloadBeans))
											.start();
									super.onClick(v);
								}
							});

				break;
			case UPLOAD_GAME_TIP:
				updateGameTip(msg.arg1);

				break;
			}
		}
	};

	/**
	 * Posts UPLOAD_GAME_TIP every 3000 ms with an increasing count in arg1, which rotates the tip
	 * text during downloads.
	 */
	private UpdatePit gamePitRun = new UpdatePit(proHandler,
			UPLOAD_GAME_TIP, 3000);

	private void updateFinish() {
		if (updateButtonClicked && updateFinish) {
			proHandler.sendEmptyMessage(START_GAME);
		}
	}

	/**
	 * Loops until stopRun clears flag. The flag is set back to true at the start and end of run,
	 * so the same instance can be started again.
	 */
	private class UpdatePit implements Runnable {

		private Handler handler;
		private int time;
		private int what;
		private boolean flag = true;
		private int count = 0;

		public UpdatePit(Handler h, int what, int time) {
			handler = h;
			this.what = what;
			this.time = time;

		}

		public void stopRun() {
			flag = false;
		}

		@Override
		public void run() {
			flag = true;
			while (flag) {
				Message msg = new Message();
				msg.what = what;
				msg.arg2 = count;
				msg.arg1 = count++;
				handler.sendMessage(msg);
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			flag=true;

		}
	}

	private int[] gameTipList = { R.string.download_tip_1, R.string.download_tip_2,
			R.string.download_tip_3, R.string.download_tip_4,
			R.string.download_tip_5, R.string.download_tip_6,
			R.string.download_tip_7, R.string.download_tip_8,
			R.string.download_tip_9, R.string.download_tip_10 };

	private void updateGameTip(int count) {
		// The count wraps over the ten tips; for example, a count of 13 gives index 3, which is
		// download_tip_4.
		int index = count % gameTipList.length;
		if (downloadTip != null) {
			String str = this.getString(gameTipList[index]);
			downloadTip.setText(str);
		}
	}

	private TextView downloadSize;
	private TextView downloadTip;
	private TextView resourcesCount;
	RelativeLayout proRelat = null;
	ImageView proImag = null;

	private void failure(String mesg) {
		exitDialog(mesg, null, this);
	}

	private void failure(String mesg, String content, String yes,
			MyDialogListener yesLister) {
		exitDialog(mesg, content, this, yes, yesLister);
	}

	private void failure(String mesg, String yes, MyDialogListener yesLister) {
		failure(mesg, null, yes, yesLister);
	}

	/**
	 * msgType 600002 builds APK beans and may store a new version URL. 700002 builds resource
	 * beans, and any other type returns without posting anything. A non-empty list then shows the
	 * prompt; an empty one starts the game.
	 */
	public void onclickUpdate(String date) throws JSONException {
		JSONObject jsonObject;
		jsonObject = new JSONObject(date);
		int msgType;
		msgType = jsonObject.getInt("msgType");
		downloadBeans = new ArrayList<DownloadBean>();
		if (msgType == 600002) {
			downloadBeans = version.getAPKDownloadBean(jsonObject);

			if (!jsonObject.isNull("SERVER_ADD_UPDATE")) {
				if (jsonObject.getString("SERVER_ADD_UPDATE").equals("yes")) {
					serverUrlBase.putVersionUpdateUrl(
							jsonObject.getString("SERVER_URL_ADDRESS"), this);
				}
			}

		} else if (msgType == 700002) {

			Config.sysOut("ok");
			// Without a local version file, empty objects are created so that saveResVersion still
			// has something to fill in and write.
			if (nativeJsonObject == null) {

				nativeJsonObject = new JSONObject();
				nativeAssetsVersion = new JSONObject();
			} else {
				
				try {
					nativeAssetsVersion = nativeJsonObject
							.getJSONObject("ASSETS_VERSION");
				} catch (JSONException e) {
					nativeAssetsVersion = new JSONObject();
					
					e.printStackTrace();
				}

			}
			// The server main version is kept aside and copied into resNativeMainVersion only
			// after every file has downloaded.
			resServerMainVersion = jsonObject.getInt("MAIN_VERSION");

			jsonObject = version.processJson(jsonObject);
			downloadBeans = version.processVersion(nativeJsonObject, jsonObject);
			// 游戏资源下载
			isApk = false;
			resMeanSize = version.getResSize();
		} else {
			return;
		}
		if (downloadBeans.size() > 0) {
			proHandler.sendEmptyMessage(UPDATE_VERSION_TIP);
		} else {
			proHandler.sendEmptyMessage(START_GAME);
		}
		Config.sysOut("UPDATE_VERSION_TIP");
	}

	@Override
	protected void onDestroy() {

		// Stops the tip loop so it no longer posts to the handler after the activity is gone.
		gamePitRun.stopRun();

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_aum);
		versionText = (TextView) findViewById(R.id.version_text);
		versionTextTitle();
	}

	@Override
	protected void onResume() {

		// mkdirs is tried first; if the directory still does not exist, the SD card dialog is
		// shown and no request is made.
		File file = new File(DownloadHelper.SDCARD);
		
		file.mkdirs();
		if (!file.exists()) {
			exitDialog("找不到sd卡", "大侠~笑傲封神需要一张sd卡哦~\n" + "没有sd卡我先休息一会\n"+ " 1.先检查手机有没有sd卡\n"+" 2.没有就插张sd卡 ", this);
		} else {

			if (!APNUtil.isNetworkAvailable(this)) {
				failure("网络未连接",
						"大侠~没有网络再好的游戏也玩不了啊~\n是否转到网络设置界面？",
						"确定", new MyDialogListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										android.provider.Settings.ACTION_SETTINGS);
								startActivityForResult(intent, 0);
								super.onClick(v);
							}
						});
			} else if (!isInit) {
				// isInit makes sure the request is sent only once, even though onResume runs again
				// when returning from the settings screen.
				isInit = true;
				init();// 版本列表传送

			}
		
		}
		super.onResume();
	}
	/**
	 * The local MAIN_VERSION is sent as "q=" plus the JSON text; the handler's SERVER_RESPONSE and
	 * INTENT_TIME_OUT cases deal with the outcome.
	 */
	private void init() {
		this.informServer();
		loadingDialogShow("加载....", UpdateVersionActivity.this);
		String resJson = DownloadHelper
				.readSDFile("main/ver/MAIN_VER.vrix");
		
		url = serverUrlBase.getVersionUpdateUrl();
		// A missing or unreadable file leaves the defaults, which are main version 1 and an empty
		// code.
		if (resJson != null&&!resJson.equals("")) {
			try {
				nativeJsonObject = new JSONObject(resJson);
					resNativeMainVersion = nativeJsonObject
							.getInt("MAIN_VERSION");
					nativeCode = nativeJsonObject.getString("VERSION_CODE");
			
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		JSONObject ver = new JSONObject();
		try {
			ver.put("msgType", 600001);
			ver.put("APP_VERSION", 10120);
			ver.put("MAIN_VERSION", resNativeMainVersion);
			ver.put("APP_TYPE", 10001);
			ver.put("PF", 15);
			String data = "q=" + ver.toString();
			Config.sysOut("data>>>>>>>>>>" + data);
			new Thread(new RequestServer(proHandler, data, url)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateClicke(View v) {

	}

	private void version(String s) throws JSONException {
		isApk = true;
		// "VERSION_NEW" or an empty reply means nothing needs downloading, so the game starts
		// right away.
		if (s.equals("VERSION_NEW")||s.equals("")) {
			proHandler.sendEmptyMessage(START_GAME);
		} else {
			onclickUpdate(s);
		}
	}

	private void startGame() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While isDownloadFailure is true, every key press is consumed, including Back.
		if (isDownloadFailure) {
			return isDownloadFailure;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.errorDialog("退出游戏？", "大侠~是否要退出游戏？", this, "退出",
					new MyDialogListener() {
						@Override
						public void onClick(View v) {
							// Saving before exit keeps the versions of files that already
							// finished, so they are skipped next time.
							saveResVersion();
							exitGame();
							super.onClick(v);
						}
					}, "取消", new MyDialogListener());

		}
		return super.onKeyDown(keyCode, event);
	}


	private void installApk(String path) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");

		startActivity(intent);
	}

	/**
	 * For example, f=45.678 and ResNum=12.3456 give "约 12.35MB(完成 45.68%)".
	 */
	private String resourcesCountText(float f, float ResNum) {
		return "约 " + floatFormat(ResNum) + "MB(完成 " + floatFormat(f) + "%)";
	}

	private float floatFormat(float ft) {
		// Rounds to two decimals: 12.3456*100 is 1234.56, which rounds to 1235, giving 12.35.
		return (float) (Math.round(ft * 100)) / 100;
	}

	private class DownloadData implements Runnable {

		private ArrayList<DownloadBean> downloadBeans;

		public DownloadData(ArrayList<DownloadBean> downloadBeans) {
			this.downloadBeans = downloadBeans;

		}

		@Override
		public void run() {
			DownloadHelper downloadHelper = new DownloadHelper(updateCall);
			if (downloadBeans == null || downloadBeans.size() < 1) {
				return;
			}
			int count = 0;
			boolean flag = false;
			// The mode is captured at start, so the end-of-run version update follows the mode
			// this run began with.
			boolean apk = isApk;
			int length = downloadBeans.size();
			resCount = length;
			Config.sysOut("downdLoad start!!");
			proHandler.sendEmptyMessage(DOWNLOAD_START);
			for (int i = 0; i < length; i++) {
				DownloadBean download = downloadBeans.get(i);
				if (!download.downloadSuccess) {
					count++;

					flag = downloadHelper.downFile(download.url, download.filename);
					if (flag) {
						finCount++;
						download.downloadSuccess = true;
						try {
							// Recording each file's version as soon as it succeeds lets
							// saveResVersion keep partial progress after a failure or exit.
							if (nativeAssetsVersion != null)
								nativeAssetsVersion.put(download.key, download.version);
						} catch (JSONException e) {

							e.printStackTrace();
						}
					} else {
						flag = false;

						Message msg = new Message();
						msg.what = DOWNLOAD_FAILURE;
						msg.getData().putString(
								DOWNLOAD_FAILURE_MESSAGE,
								"文件：" + download.filename
										+ "下载失败！！");
						Log.e("download", download.url);
						proHandler.sendMessage(msg);
						// The run stops at the first failure, and later beans stay untouched for
						// the retry.
						return;
					}

					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// DOWNLOAD_FINISH is posted only if the last attempted file succeeded. If every bean
			// was already marked done, flag stays false and nothing is posted.
			if (flag){
				if (!apk) {
					resNativeMainVersion = resServerMainVersion;
					nativeCode = version.getVersionCode();
				}
				proHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}  
			
		}
	}

	private void saveResVersion() {
		// Without a parsed or created version object, nothing is written.
		if (nativeJsonObject==null) {
			return;
		}
		try {
			nativeJsonObject.put("MAIN_VERSION", resNativeMainVersion);
			nativeJsonObject.put("VERSION_CODE", nativeCode);
			if(nativeAssetsVersion!=null)
			nativeJsonObject.put("ASSETS_VERSION", nativeAssetsVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resStr = nativeJsonObject.toString();
		saveSer(resStr);
	}

	private void saveSer(String str) {
		// If creating the file fails, the error is only printed and the write is still attempted.
		if (!DownloadHelper.existsFile("main/ver/MAIN_VER.vrix")) {
			try {
				DownloadHelper.createSDFile("main/ver/MAIN_VER.vrix");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DownloadHelper.writeFileSdcard("main/ver/MAIN_VER.vrix", str);
	}


	private void upload() {
		// Only the first DOWNLOAD_START swaps the layout and starts the tip thread; retries keep
		// the same views.
		uploadCount++;

		if (uploadCount <= 1) {
			setContentView(R.layout.update_load);
			downloadSize = (TextView) this.findViewById(R.id.downloadSize);
			downloadTip = (TextView) this.findViewById(R.id.download_tip);
			proRelat = (RelativeLayout) this
					.findViewById(R.id.progress_background);
			proImag = (ImageView) this.findViewById(R.id.progress_image);
			// The bar sizes come from proData, which is already scaled to the screen.
			proRelat.getLayoutParams().width = proData.b_width;
			proRelat.setLayoutParams(proRelat.getLayoutParams());
			proRelat.setPadding(proData.b_padding_left, 0, 0, 0);
			proImag.getLayoutParams().width = 0;
			proImag.setLayoutParams(proImag.getLayoutParams());
			resourcesCount = (TextView) this.findViewById(R.id.resourcesCount);

			versionText = (TextView) findViewById(R.id.version_text);
			TextView updateLog = (TextView) this.findViewById(R.id.update_logs);
			versionTextTitle();
			// The log text is set but then hidden right away.
			updateLog.setText(!isApk ? "资源新版本："+version.getVersionCode()+version.getLogsTip():"游戏");
			updateLog.setVisibility(View.GONE);
			new Thread(gamePitRun).start();
		}

	}

	private int uploadCount = 0;

	private void versionTextTitle() {
		if (versionText != null) {
			versionText.setText(resNativeMainVersion==1?"":"游戏版本："+nativeCode);
		}
	}

	private void uploadSetPro2Max(float max, float prog, float count) {

		// max becomes the file length, and the bar is redrawn with a progress of 1.
		proData.max = (int) max;
		uploadSetPro2Progress(1, prog, count);
	}

	private void uploadSetPro2Progress(float progress, float prog, float count) {
		// The bar fraction is the finished-file share plus this file's share. For example, prog=2,
		// count=4, progress=500 and max=1000 give 0.5+0.125=0.625, which is 218 px of a 350 px bar
		// and 62.5%.
		float float1 = prog / count;
		float float2 = progress / proData.max / count;
		float float3 = float2 + float1;

		float progressWidth = proData.p_width * float3;
		float bl = 0;

		proImag.getLayoutParams().width = (int) progressWidth;
		proImag.setLayoutParams(proImag.getLayoutParams());

		if (progressWidth > 0 && proData.p_width > 0) {
			bl = progressWidth * 100 / proData.p_width;
		}
		// The estimate in MB is file count times resMeanSize over 1024; for example, 10 files at
		// 30 gives about 0.29. In APK mode or for a single file, max bytes are converted to MB
		// instead.
		float resNum = resCount*resMeanSize/1024;
		if (isApk||count==1) {
			resNum = proData.max*1.0f/1024/1024;
		}
		resourcesCount.setText(resourcesCountText(bl, resNum));
		proImag.setLayoutParams(proImag.getLayoutParams());
		downloadSize.setText("");
	}

	/**
	 * Pixel sizes for a 480 base, scaled by bl/480 with integer division after the multiplication;
	 * for example, bl=720 gives b_width 652, p_width 525 and a padding of 60.
	 */
	public class ProgressData {
		int b_width = 435;
		int b_padding_left = 40;
		int p_width = 350;
		int max = 100;
		int resNum = 1;

		public ProgressData(int bl) {
			b_width = b_width * bl / 480;
			p_width = p_width * bl / 480;
			b_padding_left = b_padding_left * bl / 480;
		}
	}

	/**
	 * Built during field initialization from the inherited width value.
	 */
	private ProgressData proData = new ProgressData(width);

}
