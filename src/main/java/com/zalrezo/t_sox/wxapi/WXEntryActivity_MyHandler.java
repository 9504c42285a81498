/*
 * Java peer for a managed Handler nested in WXEntryActivity; it overrides no methods, so
 * __md_methods is empty. Each constructor first runs the matching android.os.Handler constructor,
 * then activates the managed object. It passes a string naming the managed parameter types, plus
 * the arguments. refList keeps added objects reachable until cleared.
 */
package com.zalrezo.t_sox.wxapi;

public class WXEntryActivity_MyHandler
	extends android.os.Handler
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("TSoX.Droid.wxapi.WXEntryActivity+MyHandler, TSoX.Android", WXEntryActivity_MyHandler.class, __md_methods);
	}


	public WXEntryActivity_MyHandler ()
	{
		super ();
		// Skipped when a subclass is constructed.
		if (getClass () == WXEntryActivity_MyHandler.class)
			mono.android.TypeManager.Activate ("TSoX.Droid.wxapi.WXEntryActivity+MyHandler, TSoX.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The given Looper decides which thread receives this handler's messages.
	 */
	public WXEntryActivity_MyHandler (android.os.Looper p0)
	{
		super (p0);
		if (getClass () == WXEntryActivity_MyHandler.class)
			mono.android.TypeManager.Activate ("TSoX.Droid.wxapi.WXEntryActivity+MyHandler, TSoX.Android", "Android.OS.Looper, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	/**
	 * super() binds to the calling thread's Looper and throws if that thread has none; the
	 * activity goes only to the managed constructor.
	 */
	public WXEntryActivity_MyHandler (com.zalrezo.t_sox.wxapi.WXEntryActivity p0)
	{
		super ();
		if (getClass () == WXEntryActivity_MyHandler.class)
			mono.android.TypeManager.Activate ("TSoX.Droid.wxapi.WXEntryActivity+MyHandler, TSoX.Android", "TSoX.Droid.wxapi.WXEntryActivity, TSoX.Android", this, new java.lang.Object[] { p0 });
	}

	/**
	 * Allocated lazily on the first monodroidAddReference call.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
