/*
 * Writes and reads files in the app's private storage as UTF-8, printing or ignoring I/O errors
 * instead of throwing them.
 */
package cm.sgfs.game.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读写程序私有文件
 */
public class FileReadWrite {

	public static void appendLog(String fileName, String text, Context context, int mode) {
		try {
			// Whether text is appended or replaces the file depends on the mode passed in, such as
			// Context.MODE_APPEND.
			FileOutputStream out = context.openFileOutput(fileName, mode);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static StringBuffer readDataFile(String fileName, StringBuffer buffer, Context context) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line = br.readLine();
			while (line != null) {
				// readLine strips line breaks, so the lines come back joined; the buffer passed in
				// is appended to and returned.
				buffer.append(line);
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			// 没有文件时返回空
		}
		return buffer;
	}
}
