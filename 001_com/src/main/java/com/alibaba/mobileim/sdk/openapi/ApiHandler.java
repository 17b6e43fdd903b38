package com.alibaba.mobileim.sdk.openapi;

/**
 * WWApiImpl.sendReq returns 0 on success, or -1, -2 or -3 for signature, argument or launch
 * failure.
 */
public interface ApiHandler {
	
	/**
	 * 发送 {@link com.alibaba.mobileim.sdk.openapi.BaseRequest BaseRequest} 到阿里旺旺应用
	 * 
	 * @param request 请求基类
	 * @return		 0 表示成功，负数表示失败
	 */
	public int sendReq(BaseRequest request);
	
	/**
	 * 已安装的阿里旺旺应用签名是否合法
	 */
	public boolean isSignatureValid();
	/**
	 * WWApi 对当前app的支持情况
	 * @return
	 * true：表示阿里旺旺app已安装，并且版本号不低于sdk要求
	 * false：表示不支持
	 */
	public boolean isAppSupported(); 
}
