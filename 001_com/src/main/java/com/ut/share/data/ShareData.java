package com.ut.share.data;

import android.graphics.Bitmap;
import android.net.Uri;

import com.ut.share.SharePlatform;
import com.ut.share.utils.EncodeEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 分享内容
 * 
 */

public class ShareData implements Cloneable {
	/*分享页面名称**/
	private String mPageName;
	
	/*分享标题*/
	private String mTitle;
	
	/*分享主题*/
	private String mSubject;
	
	/*分享文本*/
	private String mText;
	
	/*原始长链接*/
	private String mLink;
	
	/*短信文本*/
	private String mMessageText;
	
	/*长链接*/
	private String mWrappedLink;
	
	/*图片内存数据*/
	private Bitmap mPic;
	
	/*图片Uri*/
	private Uri mPicUri;
	
	/*二维码图片Uri*/
	private Uri mQRCodeUri;
	
	/*二维码编码*/
	private EncodeEntity mEncodeEntity;
	
	/*自定义分享参数*/
	private Map<ShareParamKey,Object> mShareParams = new HashMap<ShareParamKey,Object>();

	/**
	 * 设置内建二维码信息
	 * @param content 二维码编码内容
	 */
	public void setEncodeInfo(EncodeEntity content){
		this.mEncodeEntity = content;
	}
	
	/**
	 * 设置短信主文本
	 * @param messageText
	 */
	public void setMessageText(String messageText){
		this.mMessageText= messageText;
	}
	
	/**
	 * 设置分享图片的内存对象
	 * @param pic
	 */
	public void setPic(Bitmap pic) {
		this.mPic = pic;
	}
	
	/**
	 * 设置长链接
	 * @param wrappedLink
	 */
	public void setWrappedLink(String wrappedLink){
		this.mWrappedLink = wrappedLink;
	}
	
	/**
	 * 设置二维码图片Uri
	 * @param qRCodeUri
	 */
	public void setQRCodeUri(Uri qRCodeUri) {
		this.mQRCodeUri = qRCodeUri;
	}
	
	/**
	 * 设置分享图片的Uri
	 * @param picUri
	 */
	public void setPicUri(Uri picUri) {
		this.mPicUri = picUri;
	}
	
	/**
	 * 设置分享文本
	 * @param text
	 */
	public void setText(String text) {
		this.mText = text;
	}
	
	/**
	 * 加入自定义参数
	 * @param platform 分享平台
	 * @param key 参数名
	 * @param value 参数值
	 */
	public void addCustomParam(SharePlatform platform,String key,Object value){
		// Keys match on platform plus name, so adding the same pair again replaces the earlier
		// value.
		ShareParamKey pk = new ShareParamKey(platform,key);
		mShareParams.put(pk, value);
	}
	
	/**
	 * 加入自定义分享参数
	 * @param shareParams 自定义分享参数
	 */
	public void setCustomParams(Map<ShareParamKey, Object> shareParams) {
		// A null or empty map changes nothing. Otherwise incoming entries overwrite equal keys and
		// all other entries stay.
		if(shareParams != null && !shareParams.isEmpty()){
			mShareParams.putAll(shareParams);
		}
	}
	
	/**
	 * 获取所有自定义分享参数
	 * @return
	 */
	public Map<ShareParamKey,Object> getCustomParams(){
		// Returns the internal map itself, so changes made by the caller alter this object's
		// parameters.
		return mShareParams;
	}
	
	/**
	 * 获取某个自定义参数的值
	 * @param platform 分享平台
	 * @param key 参数名
	 * @return
	 */
	public Object getCustomParam(SharePlatform platform,String key){
		// A freshly built key finds the stored value because ShareParamKey compares by content.
		ShareParamKey pk = new ShareParamKey(platform,key);
		return mShareParams.get(pk);
	}
	
	/**
	 * 设置分享文本，文本中的换行替换为空格
	 * @param pageName 页面名称
	 * @param title 标题
	 * @param subject 主题
	 * @param text 文本
	 * @param link 链接
	 */
	public void setShareInfo(String pageName,String title,String subject , String text, String link) {
		// Every field is overwritten, so passing null for title, subject or link clears it.
		this.mPageName = pageName;
		this.mTitle = title;
		this.mSubject = subject;
		// Null text is stored as "", so getText never returns null after this call. Only '\n' is
		// replaced: "a\nb" becomes "a b", and '\r' is kept. setText does no such replacement.
		if(text != null){
			text = text.replace('\n', ' ');
			this.mText = text;
		}else{
			this.mText = "";
		}
		this.mLink = link;
	}

	public String getPageName() {
		return mPageName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getText() {
		return mText;
	}

	public String getLink() {
		return mLink;
	}

	public String getMessageText() {
		return this.mMessageText;
	}
	
	public String getWrappedLink(){
		return this.mWrappedLink;
	}
	
	public Bitmap getPic() {
		return mPic;
	}
	
	public Uri getPicUri() {
		return mPicUri;
	}
	
	public Uri getQRCodeUri() {
		return mQRCodeUri;
	}
	
	public EncodeEntity getEncodeEntity(){
		return mEncodeEntity;
	}

	/**
	 * A copy for one share: tagging its text and link leaves this one as given. The custom params
	 * are shared.
	 */
	public ShareData copy(){
		try {
			return (ShareData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
