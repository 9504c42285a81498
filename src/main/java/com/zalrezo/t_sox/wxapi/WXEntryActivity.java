/*
 * Java peer of a managed Activity that receives WeChat SDK callbacks. onCreate, onReq and onResp
 * each pass their argument to a native method that the Mono runtime binds to the managed handler
 * named in __md_methods. The static block registers that table once, when the class loads. The
 * constructor asks TypeManager to create the matching managed object. refList keeps the objects
 * the runtime adds reachable from Java while this peer lives.
 */
package com.zalrezo.t_sox.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class WXEntryActivity extends Activity implements
		IGCUserPeer, IWXAPIEventHandler {

	/**
	 * Each line gives the native method name, its JNI signature and the managed handler getter;
	 * the two interface entries also name the managed invoker type and assembly.
	 */
	public static final String __md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onReq:(Lcom/tencent/mm/opensdk/modelbase/BaseReq;)V:GetOnReq_Lcom_tencent_mm_opensdk_modelbase_BaseReq_Handler:Com.Tencent.MM.Opensdk.Openapi.IWXAPIEventHandlerInvoker, WeChatSDKBinding\n" +
			"n_onResp:(Lcom/tencent/mm/opensdk/modelbase/BaseResp;)V:GetOnResp_Lcom_tencent_mm_opensdk_modelbase_BaseResp_Handler:Com.Tencent.MM.Opensdk.Openapi.IWXAPIEventHandlerInvoker, WeChatSDKBinding\n";
	static {
		mono.android.Runtime.register ("TSoX.Droid.wxapi.WXEntryActivity, TSoX.Android", WXEntryActivity.class, __md_methods);
	}

	public WXEntryActivity ()
	{
		// Activation runs only for this exact class, not for a subclass; the empty signature
		// string and empty array match the no-argument managed constructor.
		if (getClass () == WXEntryActivity.class)
			TypeManager.Activate ("TSoX.Droid.wxapi.WXEntryActivity, TSoX.Android", "", this, new Object[] {  });
	}

    private native void n_onCreate (android.os.Bundle p0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // savedInstanceState is null on a fresh launch and is passed through unchanged.
	    n_onCreate (savedInstanceState);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	private native void n_onReq (com.tencent.mm.opensdk.modelbase.BaseReq p0);
	@Override
	public void onReq(BaseReq req) {
	    n_onReq (req);
	}
	
	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	private native void n_onResp (com.tencent.mm.opensdk.modelbase.BaseResp p0);
	@Override
	public void onResp(BaseResp resp) {
	    n_onResp (resp);
	}

	/**
	 * Created on the first add, so clearing before any add does nothing.
	 */
	private ArrayList refList;
	public void monodroidAddReference (Object obj)
	{
		if (refList == null)
			refList = new ArrayList ();
		// Duplicates are kept; nothing is removed until monodroidClearReferences.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
