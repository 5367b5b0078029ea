/*
 * Base activity that MusicActivity extends: onCreate makes the window full-screen, registers the
 * activity with SysApplication and records screen size and density in static fields that dialog
 * sizing later reads. Two dialog slots exist, dialog for prompts and loading screens and
 * alertDialog for inflated button panels, each replaced only after the old one is dismissed, and
 * both built by initDialog. The errorDialog overloads funnel into the seven-argument form, filling
 * in default labels and listeners. It also reads text assets, posts a device description to the
 * server on a background thread, and wraps private-file reads and writes.
 */
package cm.sgfs.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.HttpClient;
import cm.sgfs.game.serverlist.ServerInfo;
import cm.sgfs.game.servicemessage.StartService;
import cm.sgfs.game.util.FileReadWrite;
import cm.sgfs.game.util.config.Config;
import cm.sgfs.game.util.config.ServerUrlBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGameActivity extends Activity {

	public static final int ID_LOAD_DIALOG = 1;
	public static final int ID_LIST_DIALOG = 2;
	public static final int ID_RADIO_DIALOG = 3;
	public static final int ID_CHECKBOX_DIALOG = 4;
	protected Dialog dialog;
	public static final String TAG = "ShowDialog";
	public static ServerInfo serverInfo;
	/**
	 * Defaults until onCreate overwrites them with the real display metrics.
	 */
	public static int width = 480;
	public static int height = 800;
	public static int dpi = 240;
	/**
	 * Density rescaled to a 480-pixel-wide screen, computed in onCreate.
	 */
	public static int hopeDpi=240;
	public ServerUrlBase serverUrlBase;
	public static boolean IS_LOGIN=false;
	public static String serverId;
	public static String host;
	public static String svrid;
	public static String port;
	public static String accountId;
	protected Dialog alertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before any content view is set, so this stays at
		// the top of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SysApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels; // 得到宽度
		height = dm.heightPixels; // 得到高度
		dpi = dm.densityDpi;
		// Integer arithmetic, multiplied before dividing: dpi 320 on a 720-pixel-wide screen gives
		// 320*480/720 = 213, truncated from 213.33.
		hopeDpi=dpi*480/width;
		Config.sysOut("width:" + dm.widthPixels + " dpi:" + dm.densityDpi
				+ " Density:" + dm.scaledDensity);
		serverUrlBase = ServerUrlBase.getInstance(this);
	}

	@Override
	protected void onDestroy() {
		// Both slots are closed before the activity is destroyed, so no dialog stays attached to
		// its window.
		dialogDismiss();
		alertDialogDismiss();
		super.onDestroy();
	}

	protected void startGameMessagePushServer() {
		startService(new Intent(this, StartService.class));
	}

	protected String readFileText(String filename) {
		StringBuffer sb = new StringBuffer();
		try {
			// Lines are joined with no separator, so the result has no line breaks; a missing
			// asset or read error is only printed, and the result is empty if the open failed.
			InputStream inst = getAssets().open(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(inst));
			String line = br.readLine();
			while (line != null) {
				Config.sysOut("read the file boss.json : " + line);
				sb.append(line);
				line = br.readLine();
			}
			inst.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	protected void informServer() {

		// The request runs on its own thread to keep network I/O off the UI thread;
		// closeConnection still runs after a caught IOException or JSONException.
		Thread information = new Thread() {
			public void run() {
				HttpClient hc = new HttpClient();
				hc.openConnection(serverUrlBase.getAppDeviceUrl());
				try {
					// The JSON built by getDeviceMessage travels as the value of parameter q.
					String data = "q=" + getDeviceMessage();
					hc.request(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hc.closeConnection();
			}
		};
		information.start();

	}

	protected String getDeviceMessage() throws JSONException {
		JSONObject dme = new JSONObject();
		// 系统
		dme.put("system", 1);
		// 版本
		dme.put("version", android.os.Build.VERSION.RELEASE);
		// 设备
		dme.put("brand", android.os.Build.BRAND);
		// 机型
		dme.put("machine", "mob");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height comes first, so a 480x800 portrait screen gives "800*480".
		String screenSize = dm.heightPixels + "*" + dm.widthPixels;
		dme.put("screenSize", screenSize);
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		String phoneNumber = telephonyManager.getLine1Number();
		dme.put("IMEI", imei);
		dme.put("number", phoneNumber);
		// The device fields are nested under "data" beside the message type.
		JSONObject json = new JSONObject();
		json.put("msgType", 600001);
		json.put("data", dme);
		String demjson = json.toString();
		Config.sysOut("getDeviceMessage:" + demjson);
		return demjson;
	}

	public MyDialogListener getExitGameListener(){
		// The listener closes the current dialog before exiting the game.
		return new MyDialogListener() {//默认的退出动作
			
			@Override
			public void onClick(View v) {
				dialogDismiss();
				exitGame();
			}
		};
	}
	
	public void exitDialog(String mesg, String content, Context context) {
		errorDialog(mesg, content, context,getExitGameListener());
	}

	public void exitDialog(String mesg, String content, Context context,String yes,MyDialogListener yesListener) {

		// Here the exit action sits on the no button labelled 退出, while the caller's yes label and
		// listener fill the other button.
		errorDialog(mesg, content, context,"退出",getExitGameListener(), yes, yesListener);

	}

	public void errorDialog(String mesg, String content, Context context,MyDialogListener yesListener) {
		// Passing null as the no listener hides the no button.
		errorDialog(mesg, content, context, null, yesListener);
	}

	public void errorDialog(String mesg, String content, Context context,
			MyDialogListener noListener, MyDialogListener yesListener) {
		String yes = context.getString(R.string.yes);
		String no = context.getString(R.string.no);
		errorDialog(mesg, content, context, no, noListener, yes, yesListener);
	}

	public void errorDialog(String title, String content, Context context,
			String no, MyDialogListener noListener, String yes,
			MyDialogListener yesListener) {
		View view = getAlertDialogView(R.layout.dialog_warn);
		TextView text = (TextView) view.findViewById(R.id.dialog_title);
		text.setText(title);
		Button but_yes = (Button) view.findViewById(R.id.dialog_but_yes);
		but_yes.setText(yes);
		// A null yes listener becomes the default one, which only dismisses the dialog.
		if (yesListener == null) {
			yesListener = new MyDialogListener();
		}
		// Null or empty content hides the whole content block rather than showing a blank area.
		if (content == null || content.equals(""))
			view.findViewById(R.id.content_module).setVisibility(View.GONE);
		TextView textcontent = (TextView) view
				.findViewById(R.id.dialog_content);
		textcontent.setText(content);
		but_yes.setOnClickListener(yesListener);

		Button but_no = (Button) view.findViewById(R.id.dialog_but_no);
		TextView btb = (TextView) view.findViewById(R.id.but_txet_but);
		// Without a no listener both the no button and the text view beside it are hidden.
		if (noListener == null) {
			but_no.setVisibility(View.GONE);
			btb.setVisibility(View.GONE);
		} else {
			but_no.setOnClickListener(noListener);
			but_no.setText(no);
		}
		// Only one dialog exists at a time; the previous one is dismissed before the field is
		// replaced.
		dialogDismiss();
		// true makes the back key ignored while this dialog shows.
		dialog = initDialog(view, context, true);
		dialog.show();
	}

	public void dialogDismiss() {
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}

	/**
	 * This is an inner class so it can reach the enclosing activity's dialogDismiss.
	 */
	public class MyDialogListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			dialogDismiss();
		}

	}

	public void buttonItemsShow(int id, Context context) {
		// Any layout id may be passed; the inflated view is shown in the alert slot.
		View view = getAlertDialogView(id);
		alertDialogShow(view, context);
	}

	public void loadingDialogShow(String message, Context context) {
		View view = getAlertDialogView(R.layout.loading_item);
		TextView textView = (TextView) view.findViewById(R.id.loading_text);
		textView.setText(message);
		dialogDismiss();
		// Loading dialogs share the dialog slot, so showing one closes any open prompt.
		dialog = initDialog(view, context, true);
		dialog.show();
	}

	public void alertDialogDismiss() {
		// This also closes dialog, so showing an alert clears both dialog slots.
		dialogDismiss();
		if(alertDialog!=null&&alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
	
	
	public void alertDialogShow(View view, Context context) {
		alertDialogDismiss();
		// false leaves the back key to the default Dialog handling, so the user can back out of
		// these panels.
		alertDialog = initDialog(view, context, false);
		alertDialog.show();
	}

	public View getAlertDialogView(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflating with no parent drops the layout root's own parameters; initDialog supplies
		// them instead.
		return factory.inflate(id, null);
	}

	// 创建自定义对话框，flag为true时屏蔽返回键
	public Dialog initDialog(View view, Context context, final boolean flag) {
		Dialog dialog = new Dialog(context, R.style.myDialogTheme) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Returning true consumes KEYCODE_BACK and keeps the dialog open; any other key,
				// or flag false, falls through to the Dialog default.
				if (keyCode == KeyEvent.KEYCODE_BACK && flag)
					return true;
				else
					return super.onKeyDown(keyCode, event);
			}
		};
		// Taps outside never close either kind of dialog.
		dialog.setCanceledOnTouchOutside(false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Width follows device density: at 240 dpi the content is 360 pixels wide, while the
		// height wraps its content.
		params.width = (int)(dpi*1.5);
		dialog.addContentView(view, params);
		return dialog;
	}

	protected AssetFileDescriptor getAssetFile(String filename)
			throws IOException {
		// openFd gives a descriptor with an offset and length inside the package, which is why
		// callers pass getStartOffset and getLength along.
		return getAssets().openFd(filename);
	}

	/**
	 * 
	 * 退出游戏
	 * 
	 */
	public void exitGame() {
		SysApplication.getInstance().exit();
	}
	
	/*
	 * 保持程序在运行后台
	 */
	public void keepOneself(){
		SysApplication.getInstance().keepOneself(this);
	}
	
	//将字符串写入到文件文件
		protected void writePrivateFile(String fileName,String str, Context context)
		{
			// Goes through the same append call as saveMusicAuto, with MODE_PRIVATE keeping the
			// file private to the app.
			FileReadWrite.appendLog(fileName, str, context, Context.MODE_PRIVATE);
		}
		
		protected String readPrivateFile(String fileName, Context context)
		{
			return FileReadWrite.readDataFile(fileName,
					new StringBuffer(), context).toString();
		}
}
