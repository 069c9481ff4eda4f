/*
 * Queries the Android package and activity managers for three checks: whether a package is
 * installed, whether this app's main process is in the foreground, and, when it is not, bringing
 * this app's task back to the front. setTopApp relies on isRunningForeground to skip the task
 * search when the app is already on top. The methods are static and keep no state, so each call
 * reads the system lists afresh.
 */
package com.ixretix.stt2navi;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 系统帮助类,需要权限:
 *		android.permission.GET_TASKS
 *
 */
public class SystemHelper {
	


	/**
	 * 判断是否安装了指定包名的APP
	 */
	public static boolean appIsExist(Context context, String packageNameTarget){
		// packageNameTarget must not be null, since trim is called on it; an empty or blank name
		// returns false without querying the package manager.
		if(!"".equals(packageNameTarget.trim())){
			final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
			// Only packages installed for this user are listed, not ones removed with their data kept.
			List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
			for (PackageInfo packageInfo : packageInfoList) { 
	            final String packageNameSource = packageInfo.packageName;
	            if(packageNameSource.equals(packageNameTarget)){
	            	return true;
	            }
	        }
		}
		return false;
	}
	
	/**
	 * 置顶APP
	 */
	public static void setTopApp(Context context) {  
		  if (!isRunningForeground(context)) {  
		   ActivityManager activityManager = (ActivityManager)  
		     context.getSystemService(Context.ACTIVITY_SERVICE);  
		   // Looks at up to 100 running tasks and moves the first one whose top activity belongs
		   // to this package to the front; if none matches, nothing happens.
		   List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);  
		   for (RunningTaskInfo rti : list) {  
		     if (rti.topActivity.getPackageName().equals(context.getPackageName())) {  
		       activityManager.moveTaskToFront(rti.id, 0);  
		       break;  
		     }  
		   }  
		  }  
		 }  
	/**
	 * 判断当前应用程序处于前台还是后台
	 */
	public static boolean isRunningForeground (Context context) {  
		  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		  List<RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();  
		  // 枚举进程  
		  for (RunningAppProcessInfo appProcessInfo : appProcessInfos) {  
		   // Only processes at foreground importance count, and the name is compared with this
		   // app's main process name, so a secondary process in the foreground does not make this
		   // true.
		   if (appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
		     if (appProcessInfo.processName.equals(context.getApplicationInfo().processName)) {  
		       return true;  
		     }  
		   }  
		  }  
		  return false;  
		 }  

}
