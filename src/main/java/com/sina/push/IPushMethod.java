package com.sina.push;

/**
 * 推送方式接口，定义：<br/>
 * 开始长连接操作<br/>
 * 关闭长连接操作<br/>
 * 刷新长连接操作<br/>
 * 
 */
public interface IPushMethod {

	/**
	 * 初始化MPS长连接
	 * 
	 * @param params
	 *            appid、wm、from
	 */
	public void openChannel(String... params);

	/**
	 * 关闭MPS长连接
	 */
	public void close();

	/**
	 * 刷新连接操作
	 */
	public void refreshConnection();

}
