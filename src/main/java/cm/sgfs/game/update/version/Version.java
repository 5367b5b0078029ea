/*
 * Turns version JSON into download lists and flattened version data. getAPKDownloadBean and
 * processJson first call getTips, which stores the size, version code and log lines that the
 * getters return later, so those getters reflect whichever JSON was read last. processVersion
 * compares new asset versions with old ones and queues a DownloadBean for each asset that is
 * newer. Every file name passes isRelativeName before it is queued, so a name that is absolute or
 * contains a ".." part is dropped.
 */
package cm.sgfs.game.update.version;

import cm.sgfs.game.util.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Version {
	
	// version.txt 的key
	// 主版本(外部版本)
	public static final String RES_MAIN_VERSION_KEY = "MAIN_VERSION";
	public static final String APP_VERSION = "APP_VERSION"; 					//当前软件版本
	// 资源版本
	public static final String RES_ASSETS_VERSION_KEY = "ASSETS_VERSION"; //子版本
	public static final String RES_URL = "URL"; //地址
	public static final String RES_MEAN_SIZE = "MEAN_SIZE"; //大小
	public static final String RES_VERSION_LOGS =  "VERSION_LOGS"; //更新记录
	public static final String RES_VERSION_CODE =  "VERSION_CODE"; //版本号
	
	public static final String APK_NAME = "NAME"; 
	public static final String RES_PF_URL = "PF_URL";
	
	private String versionCode;
	
	private String[]logs = new String[] {""};
	
	/**
	 * Starts at 30, but getTips sets it to 0 when MEAN_SIZE is absent or null, because getIntValue
	 * falls back to 0.
	 */
	private int size = 30;
	
	private String fileName = "";
	
	
	private static final String apk_download_path="apk/apk/";
	

	
	/**
	 * Returns an empty list when DOWNLOAD is "no", when the name fails isRelativeName, or when a
	 * JSONException is caught. Otherwise the list holds one bean.
	 */
	public ArrayList<DownloadBean> getAPKDownloadBean(JSONObject jsonObject){
		ArrayList<DownloadBean> al = new ArrayList<DownloadBean>();
		
		
		getTips(jsonObject);
		
		try{
			if(!getStringValue(jsonObject, "DOWNLOAD").equals("no")){
				
				String url_pf = getStringValue(jsonObject, RES_PF_URL);	
				// When PF_URL is absent or empty, the download falls back to URL.
				if(url_pf.equals("")&&!url_pf.endsWith(".apk")){
					url_pf = getStringValue(jsonObject, RES_URL);
				}
				DownloadBean downloadBean = new DownloadBean();
				downloadBean.url =url_pf;
				fileName = getStringValue(jsonObject, APK_NAME);
				// A name of "game" becomes "game_sgfs.apk" and is stored under
				// "apk/apk/game_sgfs.apk".
				if(!fileName.endsWith(".apk")){
					fileName = fileName + "_sgfs.apk";
				} 
				if(isRelativeName(fileName)){
					downloadBean.setFilename(apk_download_path + fileName);
					al.add(downloadBean);
				}
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return al;
		
	}

	/**
	 * The first entry is always the fixed svr.js bean, even when no asset changed. Each asset URL
	 * is the URL prefix joined directly to the key, so the prefix must carry its own trailing
	 * separator.
	 */
	public ArrayList<DownloadBean> processVersion(JSONObject old_version ,JSONObject new_version) throws JSONException{
		
		ArrayList<DownloadBean> arrayList = new ArrayList<DownloadBean>();
		
		JSONObject jsonObject = new_version.getJSONObject(RES_ASSETS_VERSION_KEY);
		//url  前缀
		String url = new_version.getString(RES_URL);
		
		
		
		// 下载地址
		Iterator key_iterator = jsonObject.keys();
		DownloadBean downloadBean = new DownloadBean();
		downloadBean.url = url+"10/svr.jss";
		downloadBean.setFilename("svr.js");
		arrayList.add(downloadBean);
		JSONObject oldJ = null;
		// A missing or unreadable old ASSETS_VERSION becomes an empty object, so every asset with
		// a version above 0 is downloaded.
		if(old_version == null){
			oldJ = new JSONObject();
		}else{
			try{
				if(old_version.isNull(RES_ASSETS_VERSION_KEY)){
					oldJ = new JSONObject();
				}else{
					oldJ = old_version.getJSONObject(RES_ASSETS_VERSION_KEY);	
				}
				
			}catch(JSONException e){
					e.printStackTrace();
					oldJ = new JSONObject();
			}
			
		}
		
		
			while(key_iterator.hasNext()){
				String key = (String)key_iterator.next();
				// getInt throws for a value that is not a number, and that aborts the whole method
				// rather than skipping the key.
				int version = jsonObject.getInt(key);
				// 判断是否需要下载
				if(isDownload(oldJ, key, version) && isRelativeName(key)){
					DownloadBean dBean = new DownloadBean();
					dBean.version = version;
					dBean.url = url+key;
					dBean.key = key;
					dBean.setFilename(key);
					arrayList.add(dBean);
				}
				
			}
		
		return arrayList;
		
	}
	
	
	/**
	 * 判断该文件是否要下载
	 * @param jsonObject 客户端version.txt
	 * @param key
	 * @param version
	 * @return true为下载该文件 false 为  不下载该文件
	 */
	private boolean isDownload(JSONObject jsonObject ,String key ,int version){
		// An absent or non-integer old value leaves v at 0. For example, old 3 and new 4 downloads
		// the file, but old 4 and new 4 does not.
		int v = 0;
		try {
			if(!jsonObject.isNull(key)){
				v = jsonObject.getInt(key);
			}
		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v < version ;
	}
	
	
	
	/**
	 * 文件名必须是相对路径且不含上级目录
	 */
	private static boolean isRelativeName(String name){
		if(name == null || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()){
			return false;
		}
		// Splits on both '/' and '\', so "a/../b" and "a\..\b" are both rejected, while "a..b"
		// passes.
		for(String part : name.split("[/\\\\]")){
			if(part.equals("..")){
				return false;
			}
		}
		return true;
	}
	
	private void getTips(JSONObject jsonObject){
		
			// mean_size
			try {
				size = getIntValue(jsonObject, RES_MEAN_SIZE);
				
					versionCode = getStringValue(jsonObject, RES_VERSION_CODE);

				// logs is replaced only when VERSION_LOGS exists. Otherwise it keeps the value
				// from an earlier call, or the single empty string it starts with.
				if(!jsonObject.isNull(RES_VERSION_LOGS)){
					JSONArray resLogs = jsonObject.getJSONArray(RES_VERSION_LOGS);
					logs = new String[resLogs.length()];
					for(int i = 0 ;i < resLogs.length();i ++){
						logs[i] = resLogs.getString(i);
					}
					Config.sysOut("tip********ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
	}
	
	private int getIntValue(JSONObject jsonObject , String name) throws JSONException{
		if(!jsonObject.isNull(name)){
			return  jsonObject.getInt(name);
		}
		return 0;
	}
	
	private String getStringValue(JSONObject jsonObject , String name) throws JSONException{
		if(!jsonObject.isNull(name)){
			return  jsonObject.getString(name);
		}
		return "";
	}

	/**
	 * 更新的日志
	 * @return
	 */
	public String[] getResLog(){
		return logs;
	}
	
	
	/**
	 * 预估大大小
	 * @return
	 */
	public int getResSize(){
		return size;
	} 
	/**
	 * 获取版本号
	 * @return
	 */
	public String  getVersionCode(){
		return versionCode;
	}
	
	
	
	public String getLogsTip(){
		String n1="";
		StringBuffer sb = new StringBuffer();
		// Joins the log lines with newlines and no trailing newline, so ["a","b"] gives "a\nb".
		for(int i=0;i<logs.length;i++){
			sb.append(n1+logs[i]);
			n1="\n";
		}
		return sb.toString();
	}
	
	  // 平台接口 版本号展开
	public JSONObject processJson(JSONObject jsonObject) throws JSONException{
		getTips(jsonObject);
		
		Iterator itor =  jsonObject.keys();
		JSONObject njsonObject = new JSONObject();
		
		while(itor.hasNext()){
			String key = (String) itor.next();
			
			if(key.equals(RES_ASSETS_VERSION_KEY)){
				 
			}else{
				njsonObject.put(key, jsonObject.get(key));
			}
		}
		
	JSONObject json = 	jsonObject.getJSONObject(RES_ASSETS_VERSION_KEY);
		JSONObject nversion = new JSONObject();
		Iterator itor_sub2 = json.keys();
		while (itor_sub2.hasNext()) {
			String key = (String) itor_sub2.next();
			try {
				JSONObject jsonOb2 = json.getJSONObject(key);
				Iterator itor_sub3 = jsonOb2.keys();
				while (itor_sub3.hasNext()) {
					String subf = (String) itor_sub3.next();
					nversion.put(key + subf, jsonOb2.get(subf));
				}
			} catch (JSONException e) {
				// A value that is not an object is copied as an int under its own key. A value
				// that is not a number either makes getInt throw out of the method.
				nversion.put(key, json.getInt(key));
			}
		}
		njsonObject.put(Version.RES_ASSETS_VERSION_KEY, nversion);

		return njsonObject;
	}
	

}
