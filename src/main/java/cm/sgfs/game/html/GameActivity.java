/*
 * Hosts an HTML game in a WebView loaded from a local index.html under DownloadHelper.SDCARD and
 * routes requests from the page back into native code. The page reaches native code in two ways:
 * by calling the object registered as "NativeMethod", or by navigating to a URL whose part before
 * '#' ends with backUrl and carries a fragment such as op=name#arg, which the WebViewClient hands
 * to reflectInterface. The urlparam field carries query parameters to the page. On Android 4.x
 * releases they are removed from file URLs and kept there for the page to fetch through
 * getUrlParams. The back key and the dialog buttons drive refresh, account change, sound settings
 * and exit, and the sound dialog sets the music stream volume through a SeekBar.
 */
package cm.sgfs.game.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import cm.sgfs.game.MusicActivity;
import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.ld.GamePay;
import cm.sgfs.game.ld.LoginActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.update.version.DownloadHelper;
import cm.sgfs.game.util.config.Config;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends MusicActivity {
	
	/**
	 * Name the page uses to reach the interface object, e.g. NativeMethod.getUrlParams() from
	 * JavaScript.
	 */
	private String jsToJavaInterfacename = "NativeMethod";
	private JsToJavaInterface jsToJava = new JsToJavaInterface();
	
	/**
	 * Navigations whose URL before '#' ends with this value are handled as native calls rather
	 * than loaded; the value is also passed to the page as its backUrl parameter.
	 */
	private String backUrl = "mothed";
	
	/**
	 * Query string offered to the page; built in onCreate, replaced on every real navigation in
	 * shouldOverrideUrlLoading, and read by getUrlParams.
	 */
	private String urlparam = "";
	private int off =R.drawable.guan;
	private int on = R.drawable.kai;
	private WebView webView;
	private RelativeLayout relt;
	private Button backBut;
	private SeekBar seekBar;
	private AudioManager audioManager;
	private String myurl = "file://"+DownloadHelper.SDCARD+"index.html";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Example: with hopeDpi 240 and extra "a=1", urlparam becomes
		// "backUrl=mothed&dpi=240&a=1"; a missing extra appends the text "null".
		urlparam = "backUrl="+backUrl+"&dpi="+hopeDpi+"&"+this.getIntent().getStringExtra(Config.GAME_URL_PARAM);
		
		// Every release except those starting with "2.3.3" gets snm=1 appended.
		if(!Build.VERSION.RELEASE.startsWith("2.3.3")){
			urlparam+="&snm=1";
		}
		
		// On 4.x releases the query is kept out of the file URL, so the page must read it through
		// getUrlParams; other releases get it in the URL.
		if(!Build.VERSION.RELEASE.startsWith("4.")){
			myurl+="?"+urlparam;
		}
		
		setContentView(R.layout.activity_main);	
		webView = (WebView) findViewById(R.id.webView);
		relt = (RelativeLayout)findViewById(R.id.relativeLayout);
		relt.getLayoutParams().width = width;
		webView.getLayoutParams().width = width;
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Cached resources are used whenever present, even if stale, and the network only
		// otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setDatabaseEnabled(true);
		String dir = this.getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dir);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		// A fresh instance is registered for the page, while the jsToJava field serves native-side
		// dispatch; both act on this activity.
		webView.addJavascriptInterface(new JsToJavaInterface(), jsToJavaInterfacename);
		Config.sysOut("game one url :"+myurl);
		webView.loadUrl(myurl);
		startGameMessagePushServer();
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: it opens the items dialog instead of leaving the
		// activity.
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			buttonItemsShow();
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.shua_xin:{
			webView.reload();
			break;
		}
		case R.id.deng_lu:{
			jsToJava.changeAccount();
			break;
		}
		case R.id.yin_yue:{
			jsToJava.setSound();
			break;
		}
		case R.id.tui_chu:{
			jsToJava.backLogin();
			break;
		}
		case R.id.exit_game:{
			exitDialog("\u6e29\u99a8\u63d0\u793a","\u5927\u4fa0~\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f\u9000\u51fa\u6e38\u620f\u524d\uff0c\u4f60\u8fd8\u53ef\u4ee5\uff1a\n"
					+ "1.\u5728\u5929\u865a\u5b9d\u9f0e\u70bc\u5b9d\n"
					+ "2.\u6311\u6218\u964d\u9b54\u5854\n"
					+ "3.\u6311\u6218\u4fee\u8def\u573aboss\n"
					+ "4.\u8fdb\u884c\u6302\u673a\u4fee\u70bc", this, "\u53d6\u6d88", new MyGameActivity.MyDialogListener());
			break;
		}
		default:
			break;
		}
		// Every button except yin_yue dismisses the current dialog afterwards; yin_yue has just
		// opened the music dialog.
		switch (view.getId()) {
		case R.id.yin_yue:{
			break;
		}
		default:
			alertDialog.dismiss();
			break;
		}
	}
	
	public void onClickMusic(View view){
		switch (view.getId()) {
		case R.id.back_music:{
			// Flips the shared isBackStart flag, updates the button icon and starts or stops
			// background music to match.
			isBackStart = !isBackStart;
			backBut.setBackgroundResource(getOffOrOnId(isBackStart));
			if(isBackStart){
				backgroundMusicStart();
			}else{
				backgroundMusicStop();
			}
			break;
		}
		case R.id.auto_music_but:{
			this.saveMusicAuto();
			alertDialog.dismiss();
			break;
		}
		default:
			break;
		}

	}
	
	public void buttonItemsShow() {
		buttonItemsShow(R.layout.items, this);
	}
	
	public void musicItemShow(){
		View view = getAlertDialogView(R.layout.music_item);
		Button title = (Button) view.findViewById(R.id.item_top_title);
		title.setText(R.string.music_title);
		
		backBut = (Button) view.findViewById(R.id.back_music);
		backBut.setBackgroundResource(getOffOrOnId(isBackStart));
		
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
		// SeekBar range equals the maximum music volume, so one progress unit is one volume step;
		// setting progress to the current volume yields zero steps in the listener.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int streamCur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		seekBar.setMax(streamMax);
		seekBar.setProgress(streamCur);
		
		alertDialogShow(view);
	}
	
    private void alertDialogShow(View view){
    	alertDialogShow(view, this);
    }
    
    private int getOffOrOnId(boolean is){
    	return is?on:off;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * 页面回调接口
	 * op=backlogin/reload/setsound/setmute/changeaccount/playsound/playeffect/jsToLog/gocharge
	 * 带参数时格式为 方法名#参数
	 */
	public void reflectInterface(String url){
		// Example: "op=playsound#3" becomes "playsound#3", splits into ("playsound","3") and plays
		// sound 3; "op=reload" has no '#' and goes to reflectNoparams. The limit of 2 lets an
		// argument contain '#'. Unknown names are ignored.
		String str = urlParamDispose(url);
		if(str.startsWith("op=")){
			str = str.substring(3);
		}
		String[] parts = str.split("#",2);
		if(parts.length==1){//没有参数
			reflectNoparams(str);
		}else if(parts.length==2){//有参数
			reflectParams(parts[0],parts[1]);
		}
	}
	
	private void reflectNoparams(String params){
		if(params.equals("backlogin")){
			jsToJava.backLogin();
		}else if(params.equals("reload")){
			jsToJava.reload();
		}else if(params.equals("changeaccount")){
			jsToJava.changeAccount();
		}else if(params.equals("setsound")){
			jsToJava.setSound();
		}else if(params.equals("setmute")){
			jsToJava.setMute();
		}
	}
	
	private void reflectParams(String url,String params){
		if(url.equals("playsound")){
			// A non-numeric argument makes parseInt throw, and nothing here catches it.
			jsToJava.playSound(Integer.parseInt(params));
		}else if(url.equals("playeffect")){
			jsToJava.playEffect(Integer.parseInt(params));
		}else if(url.equals("jsToLog")){
			jsToJava.jsToLog(params);
		}else if(url.equals("gocharge")){
			// Argument format is roleId_roleName, e.g. "12_Hero"; without '_' the index error is
			// caught and no charge starts, and "12_a_b" keeps only "a" as the name.
			String[] paramPay = params.split("_");
			String roleId = "";
			String roleName = "";
			try {
				roleId = paramPay[0];
				roleName = paramPay[1];
			} catch (Exception e) {
				return;
			}
			jsToJava.goCharge(roleId,roleName);
		}
	}
	
	/**
	 * Only these two escapes are decoded; other percent sequences stay as they are.
	 */
	private String urlParamDispose(String url){
		return url.replace("%20", " ").replace("%22", "\"");
	}
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}	
		
	};
	
	private WebViewClient webViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Config.sysOut("shouldOverrideUrlLoading:"+url);
			String decodedUrl = URLDecoder.decode(url);
			String[] parts = decodedUrl.split("#",2);
			// Example: ".../mothed#op=reload" calls reflectInterface("op=reload"); returning true
			// keeps the WebView from navigating, and an empty fragment is swallowed.
			if(parts[0].endsWith(backUrl)){
				if(parts.length<2||parts[1].equals("")){
					return true;
				}
				Config.sysOut("mothed:"+parts[1]);
				reflectInterface(parts[1]);
				return true;
			}
			
			// Every other navigation is loaded here by hand, so urlparam is cleared first and
			// refilled only for 4.x file URLs.
			urlparam = "";
			String[] uu = decodedUrl.split("\\?",2);
			// Any login.html is redirected to the bundled asset copy; its query is appended except
			// on 4.x, where it is dropped and urlparam stays empty.
			if(uu[0].endsWith("login.html")){
				uu[0] = "file:///android_asset/login.html";
				if(uu.length==2){
					if(!Build.VERSION.RELEASE.startsWith("4."))uu[0]+="?"+uu[1];
				}
			}else if(Build.VERSION.RELEASE.startsWith("4.")&&uu[0].startsWith("file:///")){
				if(uu.length==2){
					urlparam = uu[1];
				}
			}else if(uu.length==2){
				uu[0]+="?"+uu[1];
			}
			view.loadUrl(uu[0]);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// After a load error the WebView steps back; if the failed URL carried a fragment,
			// that fragment is still dispatched as a native call.
			view.goBack();
			String decodedUrl = URLDecoder.decode(failingUrl);
			Config.sysOut("onReceiveError:errorCode "+errorCode+"failingUrl "+decodedUrl);
			String[] parts = decodedUrl.split("#",2);
			if(parts.length>=2){
				Config.sysOut("mothed:"+parts[1]);
				reflectInterface(parts[1]);
				return;
			}
		}	
	};
	
	
	
	/**
	 * Its methods are reached from page JavaScript under "NativeMethod" and from reflectNoparams,
	 * reflectParams and onClick through the jsToJava field.
	 */
	public class JsToJavaInterface{
		public String getUrlParams(){//返回链接携带的参数
			Config.sysOut("getUrlParams():"+urlparam);
			return urlparam;
		}
		
		/**
		 * 播放背景音乐
		 */
		public void playSound(int musicId){
			backgroundMusic(musicId);
		}
		
		/**
		 * 播放音效
		 */
		public void playEffect(int musicId){
			battleMusicStart(musicId);
		}

		
		public void changeAccount(){
			// Clears the login flag, opens LoginActivity and finishes this activity so it no
			// longer sits behind the login screen.
			keepOneself();
			MyGameActivity.IS_LOGIN = false;
			Intent intent = new Intent();
			intent.setClass(GameActivity.this, LoginActivity.class);
			startActivity(intent);
			
			GameActivity.this.finish();
		}
		
		/**
		 * 音乐 声音设置
		 */
		public void setSound(){
			musicItemShow();
		}
		
		/**
		 * 静音
		 */
		public void setMute(){
			stopAllMusic();
		}
		
		/**
		 * 返回到登陆页面
		 */
		public void backLogin(){
			GameActivity.this.finish();
		}
		
		/**
		 * 刷新当前页面
		 */
		public void reload(){
			webView.reload();
		}
		
		/**
		 * 跳转充值页面
		 */
		public void goCharge(String roleId , String roleName){
			JSONObject object = new JSONObject();
			try {
				object.put("accountId", accountId);
				object.put("serverId", serverId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Payment goes through GamePay, built from this activity and the account, host, port
			// and server fields; getRoleMessage is then called on it.
			GamePay gamePay = new GamePay(GameActivity.this, accountId,host,port,serverId);
			gamePay.getRoleMessage();
		}
		
		/**
		 * 获取session在本次游戏中
		 */
		public String getSessionId(){
			return null;
		}
		
		public void jsToLog(String data){
			Config.sysOut("JsToJavaInterface:syso:"+data);
			// Page messages go to Logcat at verbose level under the tag js.log.
			Log.v("js.log", data);
		}
	}
	
	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for both user drags and programmatic setProgress calls.
			setStreamMusic(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			setStreamMusic(seekBar);
		}
		
		/**
		 * Moves the volume one step at a time until it equals progress. Example: at volume 5,
		 * progress 8 gives three raise steps and progress 2 gives three lower steps. Flags 0
		 * request no volume UI or sound.
		 */
		private void setStreamMusic(SeekBar seekBar){
			int progress = seekBar.getProgress();
			int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int steps = -index;
			steps+=progress;
			int direction = 1;
			if(steps<0){
				steps = -steps;
				direction = -1;
			}
			for(;steps>0;steps--)audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
		}
		
	}
	
}
