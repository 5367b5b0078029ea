/*
 * Maps numeric result codes to Chinese message text and holds the UI strings used elsewhere.
 * errorCodeString(int) returns the text for a code, and the overload with an activity uses that
 * text, a caller-supplied message or a generic fallback to show an error dialog.
 */
package cm.sgfs.game.util;

import cm.sgfs.game.MyGameActivity;

/**
 * 错误码定义
 */
public final  class ErrorCode {
	
	//成功
	public static final int SUCCESS	=	1;
	 //服务器没有响应
	public static final int SERVER_NO_RESPONSE			=	-1;
	//加载失败！
	public static final int ERROR						=	0;
	//当前服务器人数已满
	public static final int SERVER_FILL					=	2;
	//服务器错误
	public static final int SERVER_ERROR				=	5;
	//服务器紧急维护
	public static final int SERVER_EMERGENCY			=	1001;
	//服务器维护
	public static final int SERVER_MAINTENANCE			=	6;
	//超时
	public static final int INTENT_TIME_OUT				=   -45651542;
	//无效参数
	public static final int PF_ERROR					=	10001;
	
	/**
	 * errorCodeString has no case for this code or for SERVER_EMERGENCY, so both map to an empty
	 * string.
	 */
	public static final int VALIDATION_FAILS            =   20001;
	
	/**
	 * 
	 * @param code
	 *            错误码
	 * @return 错误码对应的提示，未知错误码返回空串
	 */
	public static final String errorCodeString(int code) {

		
		String data = "";
		switch (code) {
		// SUCCESS deliberately maps to an empty string, the same result an unknown code gives.
		case SUCCESS:
			
			break;
		case SERVER_ERROR:
			data = string.server_error;
			break;
		case SERVER_FILL:
			data = string.server_fill;
			break;
		case SERVER_MAINTENANCE:
			data = string.server_maintenance;
			break;
		case ERROR:
			data = "加载失败！";
			break;
		case SERVER_NO_RESPONSE:
			data = string.server_not_onclick;
			break;
		case INTENT_TIME_OUT:
			data = string.time_out;
			break;
		case PF_ERROR:
			data = string.server_pf_error;			
			break;
		default:
			break;
		}

		return data;
	}
	
	/**
	 * The dialog shows the code's mapped text; for a code with no mapped text it shows msg, or
	 * "未知错误" when msg is empty. msg must not be null. The method returns msg, not the text it
	 * displayed.
	 */
	public static final String errorCodeString(int code, String msg,
			MyGameActivity gameActivity) {

		
		String data = errorCodeString(code);
		// The mapped text takes priority over msg. For example, code 5 with msg "x" shows the
		// server_error text, while code 1001 with msg "x" shows "x".
		if (data.equals("")&&!msg.equals("")) {
			data = msg;
		} else if (data.equals("")) {
			data = "未知错误";
		}
 
		gameActivity.errorDialog(data,null,gameActivity,null);
		
		return msg;
	}

	/**
	 * Plain string constants, also read directly outside the switch for dialog titles and buttons.
	 */
	public static final class string {
		public static final String server_result_error = "服务器返回异常！";
		//服务器维护
		public static final String server_maintenance = "服务器维护，详情关注公告！";
		//服务器人数已满
		public static final String server_fill = "当前服务器人数已满，请选择其他服务器！";
		//服务器错误
		public static final String server_error = "服务器错误，请重试！";
		//服务器没响应  
		public static final String server_not_onclick = "服务器没有响应，请重试！";
		public static final String game_loading = "加载....";
		// 错误
		public static final String game_title = "温馨提示";
		public static final String time_out = "链接超时....";
		public static final String server_pf_error = "参数错误！";
		public static final String server_verify_failure = "服务器验证失败！！";
		// 没有网络
		public static final String yes = "确定";
		public static final String no = "取消";
		public static final String intent_not_con_title = "网络未连接";
		public static final String intent_not_con_content = "大侠~没有网络再好的游戏也玩不了啊~\n是否转到网络设置界面？";
		public static final String sdcard_not_found_title = "找不到sd卡";
		public static final String sdcard_not_found_content = "大侠~笑傲封神需要一张sd卡哦~\n没有sd卡我先休息一会\n 1.先检查手机有没有sd卡\n 2.没有就插张sd卡 ";
		// 退出游戏
		public static final String exit_game_title = "退出游戏？";
		public static final String exit_game_content_game = "大侠~是否要退出游戏？退出游戏前，你还可以：\n1.在天虚宝鼎炼宝\n2.挑战降魔塔\n3.挑战修路场boss\n4.进行挂机修炼";
		public static final String exit_game_content = "大侠~是否要退出游戏？";
		public static final String exit = "退出";
		// 加载
		public static final String loading_server_list = "正加载服务器列表...";
		// 进入游戏
		public static final String loading_into_game = "正进入游戏...";

	}

}
