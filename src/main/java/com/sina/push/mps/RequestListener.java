package com.sina.push.mps;

/**
 * 
 *         异步请求的监听类
 *
 */
public interface RequestListener {
	
	/**
	 * 执行前调    
	 */ 
	public void onPreExecute();
	
	/**
	 * 请求成功
	 * @param response 请求的响应 
	 */     
	public void onSuccess(String response);
	
	/**
	 * 请求出错
	 * @param errNo 错误代码     
	 * @param errMsg 错误便签    
	 */     
	public void onError(String errNo, String errMsg);
}
