/*
 * Key and secret that LoginActivity passes to DGCSettings to initialize DGC.
 */
package cm.sgfs.game.ld;

public class LeDouConfig {
	public static final String SECRET = "YOUR_DGC_APP_SECRET";
	public static final String KEY = "YOUR_DGC_APP_KEY";
	
}
