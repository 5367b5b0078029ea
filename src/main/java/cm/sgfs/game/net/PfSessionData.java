/*
 * Holds one process-wide PfPipeline; the last setPipeline wins, and getPipeline returns null
 * before any call to it.
 */
package cm.sgfs.game.net;

/**
 * 保存登录后的平台会话，服务器列表用它请求
 */
public class PfSessionData {
	private static PfPipeline pipeline;

	public static void setPipeline(PfPipeline pfPipeline) {
		pipeline = pfPipeline;
	}

	public static PfPipeline getPipeline() {
		return pipeline;
	}
}
