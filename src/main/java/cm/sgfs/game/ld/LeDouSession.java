/*
 * Wraps the login JSON built by LoginActivity as the PfPipeline stored in PfSessionData;
 * pfSessionData returns that same object and refresh always reports false.
 */
package cm.sgfs.game.ld;

import cm.sgfs.game.net.PfPipeline;

import org.json.JSONObject;

public class LeDouSession implements PfPipeline {
	private JSONObject jsonObject;
	public LeDouSession(JSONObject data){
		jsonObject = data;
	}
	@Override
	public boolean refresh() {
		return false;
	}

	@Override
	public Object pfSessionData() {
		return jsonObject;
	}

}
