/*
 * Static logging facade that forwards each call to the Logger held by the Sdk singleton, dropping
 * the message when no logger has been set. The two-argument overloads pass msg through unchanged.
 * The overloads that take a Throwable prefix msg with Sdk.API_VERSION_LABEL and a comma.
 */
package com.pt;

import com.pt.sdk.Sdk;

public class TLog{

	public static void e(String tag,String msg){
		// A null logger is the default until Sdk.setLogger is called, so logging before then is a
		// no-op rather than an error.
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().e(tag,msg);
		}
	}
	/**
	 * For msg "boom", the logger receives the version label, then ",boom", plus the throwable.
	 */
	public static void e(String tag,String msg, Throwable tr){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().e(tag,Sdk.API_VERSION_LABEL+","+msg,tr);
		}
	}

	public static void w(String tag,String msg){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().w(tag,msg);
		}
	}
	public static void w(String tag,String msg, Throwable tr){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().w(tag,Sdk.API_VERSION_LABEL+","+msg,tr);
		}
	}

	public static void i(String tag,String msg){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().i(tag,msg);
		}
	}
	public static void i(String tag,String msg, Throwable tr){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().i(tag,Sdk.API_VERSION_LABEL+","+msg,tr);
		}
	}

	public static void d(String tag,String msg){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().d(tag,msg);
		}
	}
	public static void d(String tag,String msg, Throwable tr){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().d(tag,Sdk.API_VERSION_LABEL+","+msg,tr);
		}
	}

	public static void v(String tag,String msg){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().v(tag,msg);
		}
	}
	public static void v(String tag,String msg, Throwable tr){
		if(Sdk.getInstance().getLogger()!=null){
			Sdk.getInstance().getLogger().v(tag,Sdk.API_VERSION_LABEL+","+msg,tr);
		}
	}

}
