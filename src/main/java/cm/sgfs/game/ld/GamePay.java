/*
 * Fetches the player's role for the current account and server, then opens the payment SDK's
 * charge view with that role data. getRoleMessage builds the request and runs RequestServer on a
 * new thread, which posts the reply to handler. On the UI thread, roleMessage parses the reply
 * into backInfo and signals success, and handler then calls charge. backInfo is shared by the
 * request builder, roleMessage and charge, so it is filled before it is sent. payItemShow builds a
 * separate amount dialog with four preset radios and a free-entry field, kept in step through
 * textWatch and ccyText.
 */
package cm.sgfs.game.ld;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.net.RequestServer;
import cm.sgfs.game.net.RequestData;
import cm.sgfs.game.util.ErrorCode;
import cm.sgfs.game.util.config.Config;

import com.talvetro.gamecenter.payment.PaymentAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePay {
	private TextView ccyText;
	private EditText payEdit;
	private RequestData request;
	private String roleId,roleName,level;
	/**
	 * radioIds, paySums and payRadios match by index and each hold four entries, so radio_2 is the
	 * preset for 20.
	 */
	private int[] radioIds ={R.id.radio_1,R.id.radio_2,R.id.radio_3,R.id.radio_4};
	private int[] paySums = {10 , 20 , 50 , 100};
	private PayRadio[] payRadios = new PayRadio[4];
	/**
	 * Collects the server fields copied while the request is built and the role fields from the
	 * reply; charge passes its JSON text to PaymentAPI.
	 */
	JSONObject backInfo = new JSONObject();
	/**
	 * Built with the no-arg Handler, so replies posted from the RequestServer thread run on the
	 * looper of the thread that created GamePay.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			// Sent by roleMessage whenever the reply parses as JSON, whether or not the role
			// fields were found.
			case MESSAGE_SUCCESS:
				context.dialogDismiss();
				charge();
				break;
			// RequestServer posts the raw reply text under RESPONSE_KEY with this what code.
			case REQUEST_ROLE_MESSAGE:
				String response = msg.getData().getString(RequestServer.RESPONSE_KEY);
				roleMessage(response);
				break;
			// network timeout
			case ErrorCode.INTENT_TIME_OUT:
				context.dialogDismiss();
				payError("加载超时..");
				break;
			}	
			
		}
	};
	private MyGameActivity context;
	private static final int REQUEST_ROLE_MESSAGE = 1124562;
	private static final int MESSAGE_SUCCESS = 22;
	/**
	 * Caps the amount field at six characters and refreshes the conversion label after every edit.
	 */
	private TextWatcher textWatch = new TextWatcher() {

		private int count = 6;
		CharSequence temp; 
		@Override
		public void afterTextChanged(Editable s) {
			// For example, typing "1234567" gives seven characters, so the text is rewritten as
			// "234567" and the caret moves to position 6; that setText runs this watcher again
			// with six characters.
			if(temp.length() > count ){
				temp = temp.subSequence(1, count+1);
				payEdit.setText(temp.toString());
				payEdit.setSelection(count);
			}
			long sum = 0;
			// Empty or non-numeric text leaves sum at 0, so the label shows 0.
			try {
				sum = Integer.parseInt(temp.toString());
			} catch (Exception e) {
			}
			ccyText(sum);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp =s;

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	public GamePay(MyGameActivity context,String accountId,String host,String port,String serverId){
		this.context = context;
	}
	/**
	 * Starts the payment flow: it shows a loading dialog, and that dialog is dismissed only by the
	 * MESSAGE_SUCCESS or timeout branch of handler.
	 */
	public void getRoleMessage(){
		context.loadingDialogShow("加载支付模块....",context);
		// Each server entry is also copied into backInfo, so host, port, serverId and svrid reach
		// the charge view without a second lookup.
		request = new RequestData(){
		@Override
		public void putServerData(String key, Object value){
			putCallBackInfo(key,value);
			super.putServerData(key, value);	
		}
		};
		request.putHead("msgType", 50030001);
		request.putData("pf",15);
		request.putData("zone",10015);
		request.putData("accountId", MyGameActivity.accountId);
		request.putServerData("host", MyGameActivity.host);
		request.putServerData("port", MyGameActivity.port);
		request.putServerData("serverId", MyGameActivity.serverId);
		request.putServerData("svrid", MyGameActivity.svrid);
		String data = "q="+request.toString();
		Config.sysOut(data);
		// The network call runs off the UI thread, and its reply comes back only through handler
		// with the REQUEST_ROLE_MESSAGE code.
		new Thread(new RequestServer(handler, REQUEST_ROLE_MESSAGE,data, context.serverUrlBase.getPfServerUrl())).start();
	}
	private void charge(){
		PaymentAPI payment = PaymentAPI.getInstance(context.getApplication());
		payment.showChargeView(backInfo.toString());
	}
	private void roleMessage(String jsonStr){
		Config.sysOut("reponse:"+jsonStr);
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			int status = json.getInt("status");
			// Role fields are stored only when status is 1 and the reply type is 50030002; any
			// other reply still goes on to the charge.
			if(status==1 && json.getInt("msgType")==50030002){
				json = json.getJSONObject("data");
				roleId = json.getString("roleId");//String
				roleName = json.getString("name");//String
				level = json.getString("level");
				putCallBackInfo("roleId",roleId);
				putCallBackInfo("roleName",roleName);
				putCallBackInfo("level",level);
				putCallBackInfo("accountId",MyGameActivity.accountId);
			}
		} catch (JSONException e) {
			// Text that is not JSON, or a missing status, msgType or role field, takes the timeout
			// branch, so the user sees the load error instead of the charge view.
			handler.sendEmptyMessage(ErrorCode.INTENT_TIME_OUT);
			e.printStackTrace();
			return;
		}
		handler.sendEmptyMessage(MESSAGE_SUCCESS);
	}
	private void putCallBackInfo(String key,Object data){
		try {
			backInfo.put(key, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void payItemShow(){
		View view = context.getAlertDialogView(R.layout.pay_item);
		Button title = (Button)view.findViewById(R.id.item_top_title);
		ccyText = (TextView)view.findViewById(R.id.pay_ccy_text);
		title.setText(R.string.pay_title);
		payEdit = (EditText)view.findViewById(R.id.pay_edit_text);
		for(int i = 0 ;i<radioIds.length;i++){
			View v =view.findViewById(radioIds[i]); 
			payRadios[i] = new PayRadio( v , paySums[i] , payEdit);
		}
		// Index 1 preselects the 20 preset, which also fills the field and the label.
		payRadios[1].radioYes();
		payEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field clears every radio highlight; returning false lets the
				// EditText still handle the touch and take focus.
				allRadioNo();
				return false;
			}
		});
		
		payEdit.addTextChangedListener(textWatch);
		Button payYes = (Button) view.findViewById(R.id.pay_yes);
		payYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String amountText = payEdit.getText().toString();
				String payTip = context.getString(R.string.pay_edit_pit);
				float amount = 0;
				// The hint string is compared too, so hint text in the field counts as empty.
				if(amountText.equals("")||amountText.equals(payTip)){
					payError("请输入金额");
					return;
				}
				try {
					// Text such as "abc" throws and "0" is not above zero; both end in the
					// input-error dialog.
					amount  = Float.valueOf(amountText);
					if(amount>0){
						payAmount(amount);
						context.alertDialogDismiss();
						return;
					}
				} catch (Exception e) {
				}
				payError("金额输入有误");
			}
		});
		context.alertDialogShow(view, context);
	}
	public void payError(String str){
		context.errorDialog(str, null , context, null);
	}
	private void ccyText(long sum){
		String text;
		// For example, a sum of 50 gives "元=500元宝", a rate of ten units per yuan.
		text = "元="+(sum*10)+"元宝";
		ccyText.setText(text);
	}
	private void payAmount(float amount){
		
	}
	private void allRadioNo(){
		for(int i = 0 ;i<payRadios.length;i++){
			payRadios[i].radioNo();
		}
	}
	private class PayRadio{
		private EditText payEdit;
		private int paySum;
		private Button radioBut;
		private TextView radioText;
		public PayRadio(View v , int paySum,EditText payEdit){
			this.payEdit = payEdit;
			this.paySum = paySum;
			radioBut = (Button) v.findViewById(R.id.radio_button);
			radioText = (TextView)v.findViewById(R.id.radio_text);
			radioBut.setOnClickListener(onClickListener);
			radioText.setText(paySum+"");
		}
		public void radioNo(){
			radioBut.setBackgroundResource(R.drawable.radio_switch_no);
		}
		public void radioYes(){
			// All radios are cleared first so that only this one ends up highlighted; setting the
			// text also fires textWatch, and it computes the same label.
			allRadioNo();
			payEdit.setText(paySum+"");
			ccyText(paySum);
			radioBut.setBackgroundResource(R.drawable.radio_switch_yes);
		}
		private View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				radioYes();
			}
		};

	}

}
