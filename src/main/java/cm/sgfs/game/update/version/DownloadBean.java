/*
 * Holds one download entry; setFilename maps the name it is given to the stored name.
 */
package cm.sgfs.game.update.version;

public class DownloadBean {
	public String filename;
	public String url;
	public String key;
	public int version;
	public boolean downloadSuccess = false;

	private String[] textSuffixes = {".csss", ".htmll", ".jss"};
	private String[] image = {".jpg", ".png", ".fig"};
	private String[] imageAlter = {".1", ".2", ".3"};

	/**
	 * Drops the last letter of a text suffix, then swaps an image suffix for the digit suffix at
	 * the same index: "main.jss" becomes "main.js" and "bg.png" becomes "bg.2".
	 */
	public void setFilename(final String filename) {
		String temp = filename;
		for(int i = 0;i < textSuffixes.length;i ++) {
			if(temp.endsWith(textSuffixes[i])) {
				temp = temp.substring(0, temp.length()-1);
				break;
			}
		}
		for(int i = 0;i < image.length;i ++) {
			if(temp.endsWith(image[i])) {
				temp = temp.substring(0, temp.length() - image[i].length()) + imageAlter[i];
				break;
			}
		}
		this.filename = temp;
	}
}
