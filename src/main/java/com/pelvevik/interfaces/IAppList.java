/*
 * Lets callers look up an app's name and package name by a numeric id.
 */
package com.pelvevik.interfaces;

public interface IAppList {

	public class AppInfoItem{
		public String appName = "";
		public String packageName = "";
	}

	AppInfoItem getApp(long id);

}
