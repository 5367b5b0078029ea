/*
 * Splash-screen activity that signs the player in through the DGC SDK and then hands off to the
 * server list. The static MyGameActivity.IS_LOGIN flag decides the path. startGame forwards to
 * ServerListActivity and finishes this activity when the flag is set. Otherwise it checks the
 * network, initializes DGC and shows the login view. A successful login stores the session in
 * PfSessionData, sets the flag and calls startGame again, so the same method completes the
 * handoff. switchOut clears the flag so the login view opens again.
 */
package cm.sgfs.game.ld;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cm.sgfs.game.MusicActivity;
import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.net.APNUtil;
import cm.sgfs.game.net.PfSessionData;
import cm.sgfs.game.serverlist.ServerListActivity;
import cm.sgfs.game.util.config.Config;

import com.talvetro.gamecenter.DGC;
import com.talvetro.gamecenter.DGCSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends  MusicActivity{
	public static final int EXIT_GAME = 10001;
	public static final int SWITCH_LOGIN = 10002;
	public int count = 0;
	private Button startGameBut = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundMusicStart();
		setContentView(R.layout.splashscreen);//启动页面 
		startGameBut = (Button) findViewById(R.id.start_game);
		startGame();
	}
	@Override
	protected void onResume(){
		// A logged-in return to this screen shows the server_items button layout.
		if(MyGameActivity.IS_LOGIN){
			buttonItemsShow(R.layout.server_items,this);
		}
		super.onResume();
		count++;
		System.out.println("LoginActivity onResume:"+count);
	}
	/**
	 * Click target for the buttons in the inflated layouts; any id not listed dismisses the
	 * current alertDialog.
	 */
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.exit_game:
			exitGame();//退出游戏
			break;
		case R.id.switch_login:
			switchOut();//切换帐号
			break;
		case R.id.server_list:
			startGame();//登录游戏
			break;
		case R.id.start_game:
			// The start button is hidden while a login attempt runs and shown again in
			// onLoginCanceled.
			startGameBut.setVisibility(View.GONE);
			ucNetworkAndInitUCGameSDK();
			break;
		default:
			alertDialog.dismiss();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public void ucNetworkAndInitUCGameSDK(){
		if(!APNUtil.isNetworkAvailable(this)){
			// With no network, the SDK is not initialized; the dialog offers the system settings
			// screen, and the player must press start again afterward.
			exitDialog("网络未连接","大侠~没有网络再好的游戏也玩不了啊~\n是否转到网络设置界面？",this,"确定",new MyGameActivity.MyDialogListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_SETTINGS);     
					LoginActivity.this.startActivityForResult(intent,0);
					super.onClick(v);
				}});
			return;
		}
		sdkInit();
	}
	private void startGame(){
		// The start button is visible only while logged out.
		startGameBut.setVisibility(MyGameActivity.IS_LOGIN?View.GONE:View.VISIBLE);
		if(MyGameActivity.IS_LOGIN){
			Intent intent = new Intent();
			intent.setClass(this, ServerListActivity.class);
			startActivity(intent);
			this.finish();
		}else {
			ucNetworkAndInitUCGameSDK();
		}
	}
	public void switchOut(){
		MyGameActivity.IS_LOGIN = false;
		startGame();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Config.sysOut("000000000000000000000000:"+keyCode);
		// Back is consumed here and opens an exit confirmation instead of closing the activity;
		// all other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Config.sysOut("55555555555555555:"+keyCode);
			exitDialog("温馨提示","大侠~是否要退出游戏？" ,this,"取消",new MyGameActivity.MyDialogListener());
		}else {
			return  super.onKeyDown(keyCode, event);
		}
		return true;
	}
	public void sdkInit(){  
        // DGC is initialized on each call, just before the login view is shown.
        DGC.initialize(this, new DGCSettings(LeDouConfig.KEY, LeDouConfig.SECRET), null);  
        showLogin();  
    }  
    //正常登录接口  
    private void showLogin(){
    	DGC.showLoginView(this,"{\"1235\":213}",new DGC.LoginListener() {  
            @Override  
            public void onLoginSucceeded(String extraInfo, String gameId,  
                    String openId, String sessionId) {  
            	Config.sysOut("onLingSucceeded<> extraInfo = "+ extraInfo + " gameId = " + gameId + " openId = " + openId);
            	JSONObject jsonObject = new JSONObject();
            	// If a put fails, the session JSON keeps the fields added before it, and login
            	// still proceeds.
            	try {
        			jsonObject.put("game_id", gameId);
        			jsonObject.put("open_id", openId);
        			jsonObject.put("sessionid", sessionId);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	PfSessionData.setPipeline(new LeDouSession(jsonObject));
            	MyGameActivity.IS_LOGIN = true;
            	// Now that IS_LOGIN is true, this call opens the server list and finishes the
            	// activity.
            	startGame();
            }  
            @Override
            public void onLoginCanceled() {  
            	startGameBut.setVisibility(MyGameActivity.IS_LOGIN?View.GONE:View.VISIBLE);
            }  
        });  
    } 
}
