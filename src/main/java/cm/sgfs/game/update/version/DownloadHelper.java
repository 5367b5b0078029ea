/*
 * Downloads a file over HTTP into a fixed folder on external storage and offers small helpers to
 * read, write and locate files there. downFile opens the connection, reports the content length,
 * then streams the body through write2SDCARDFromInputStream. That method reports each chunk and
 * the final result to the UpdateCallback given at construction. resolveSdFile resolves file names
 * against SDCARD and refuses names that lead outside that folder.
 */
package cm.sgfs.game.update.version;

import android.os.Environment;

import cm.sgfs.game.util.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {
	public static String SDCARD = Environment.getExternalStorageDirectory()+"/fengShen/sgfs.game.15/";

 	private String urlP = null;
	private UpdateCallback update;

	public DownloadHelper(UpdateCallback update){
		this.update = update;
	}
	/**
	 * 下载文件
	 * @param url 文件URL
	 * @param filename 本地文件名
	 */
	public boolean downFile(String url, String filename){
		InputStream is = null;
		HttpURLConnection con = null;
		boolean result = false;
		try {
			Config.sysOut("ddddddddddddddddddd downFile:"+url);
			URL uURL = new URL(url);
			con = (HttpURLConnection) uURL.openConnection();
			con.setDoInput(true);
			con.connect();
			// getContentLength gives -1 when the server sends no length; the write step treats
			// that as unknown rather than as an error.
			final int length = con.getContentLength();
			this.update.fileLength(length);
			Config.sysOut("file length:"+length);
			is = con.getInputStream();
			// On success the write step has already closed the stream; the catch below only cleans
			// up after a failure and sets the result to false.
			result = this.write2SDCARDFromInputStream(filename,length, is);
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
			result = false;
		}
		return result;
	}

	/**
	 * get InputStream then write to SDCARD
	 *
	 * @param fileName
	 * @param length
	 * @param is
	 * @return whether the written byte count equals length; a length of -1 (none given) counts
	 *         a stream read to its end as complete
	 */
	public boolean write2SDCARDFromInputStream(String fileName,int length, InputStream is) {
		FileOutputStream output = null;
		int total = 0;
		int temp = 0;
		int num = 5;
		try {
			File file = resolveSdFile(fileName);
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			} 
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			while (true) {
				int leng = is.read(buffer);
				if (leng == -1) {
					// 没有Content-Length时长度为-1，读完即为完整
					if (length == -1) {
						// For example, 3000 bytes read with length -1 sets length to 3000, so the
						// method returns true.
						length = total;
					}
					break;
				}
				total += leng;
				// The callback gets the running total and this chunk's size; for example, reads of
				// 1024 and then 500 bytes give (1024, 1024) and then (1524, 500).
				this.update.loadLength(total, leng);
				output.write(buffer, 0, leng);
				temp++;
				if(temp % num == 0){
					output.flush();
				}
			}
			output.flush();
			output.close();
			is.close();
			// Reached only after the whole stream has been copied; an exception before this point
			// skips the callback.
			this.update.loadFinish(file.getPath(),file.getName(),total,length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				is.close();
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return length == total;
	}

	public static String readSDFile(String fileName){
		// Decodes the file as UTF-8 one character at a time; a missing file, or a name that
		// resolveSdFile rejects, yields an empty string instead of an exception.
		StringBuffer sb = new StringBuffer();
		InputStreamReader fis;
		try {
			File file = resolveSdFile(fileName);
			fis = new InputStreamReader(new FileInputStream(file), "UTF-8");
			int c;
			while((c=fis.read())!=-1){
				sb.append((char)c);
			}
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Replaces any existing file with the UTF-8 bytes of message and creates parent folders as
	 * needed; errors are only printed.
	 */
	public static void writeFileSdcard(String fileName,String message){
		try{
			File file = resolveSdFile(fileName);
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			} 
			FileOutputStream fout = new FileOutputStream(file);
			byte [] bytes = message.getBytes("UTF-8");
			fout.write(bytes);
			fout.flush();
			fout.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	public File createSDDir(String dirName) {
		File dir = new File(SDCARD + dirName);
		dir.mkdirs();
		return dir;
	}

	public static boolean existsFile(String file) {
		File files = new File(SDCARD + file);
		return files.exists();
	}

	/**
	 * Returns the resolved path after deleting any file already there; the file itself is not
	 * created here, and whoever writes to it creates it.
	 */
	public static File createSDFile(String fileName) throws IOException {
		File file = resolveSdFile(fileName);
		if(file.exists()){
			file.delete();
		}
		Config.sysOut(file.getPath());
		return file;
	}

	private static File resolveSdFile(String fileName) throws IOException {
		File file = new File(SDCARD + fileName);
		// Comparing canonical paths catches names such as ../other that would resolve outside
		// SDCARD. The trailing separator stops a sibling folder from passing just because its name
		// starts with the same text.
		String basePath = new File(SDCARD).getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	public interface UpdateCallback{
		public void loadLength(int start,int length);
		public void loadFinish(String path,String fileName,int loadl,int total);
		public void fileLength(int length);
	}

}
