/*
 * Gives access to a platform login session; ServerListActivity sends pfSessionData() as its
 * session field.
 */
package cm.sgfs.game.net;

/**
 * 平台登录会话
 */
public interface PfPipeline {
	boolean refresh();

	Object pfSessionData();
}
