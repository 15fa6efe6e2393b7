/*
 * Keeps three in-memory caches keyed by string (users, user-name strings and permission lists),
 * and expires each timed entry with a task on a shared five-thread scheduler after a timeout in
 * seconds. Each timed put registers its key in TIME_OUT_KEY through ClearTask and schedules that
 * task. When a task fires, removeByTime drops one copy of the key and clears the key from all
 * three maps only once no other pending task holds it. Because the maps share one expiry count per
 * key, a later timed put in any map delays clearing in all of them.
 */
package com.lorredor.core.util;

import com.lorredor.core.conf.ConfCache;
import com.lorredor.core.entity.PermissionVo;
import com.lorredor.core.user.SsoUser;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class CacheUtil {

	private static final int CORE_POOL_SIZE = 5; // 核心线程池的大小。
	private final static ConcurrentHashMap<String, SsoUser> MAP = new ConcurrentHashMap<String, SsoUser>();
	private final static ConcurrentHashMap<String, String> USER_MAP = new ConcurrentHashMap<String, String>();
	private final static ConcurrentHashMap<String, List<PermissionVo>> PERMISSION_MAP = new ConcurrentHashMap<String, List<PermissionVo>>();
	/**
	 * Tasks run on up to five pooled threads named with the given prefix; the afterExecute
	 * override only calls the default.
	 */
	private final static ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE, new CustomizableThreadFactory("springThread-pool-")) { 
		@Override 
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
		}
	};
	/**
	 * Holds one entry per scheduled clear task, duplicates included, so the count of a key equals
	 * its pending clear tasks. Only read or changed while holding the CacheUtil class lock.
	 */
	private static List<String> TIME_OUT_KEY = new LinkedList<String>();

	private CacheUtil() {
	}

	/**
	 * The key is registered in the constructor rather than in run, so the task counts as pending
	 * from the moment it is scheduled; every timed put that builds one is synchronized on the
	 * class.
	 */
	static class ClearTask extends TimerTask {

		private String key;

		public ClearTask(String key) {
			super();
			this.key = key;
			TIME_OUT_KEY.add(key);
		}

		@Override
		public void run() {
			removeByTime(key);
		}
	}

	public static synchronized boolean put(String key, SsoUser obj, int timeOut) {
		
		MAP.put(key, obj);
		
		//启用一个倒计时延时类
		scheduledExecutorService.schedule(new ClearTask(key), timeOut, TimeUnit.SECONDS);
		
		return false;
		
	}

	public static synchronized boolean putUserName(String userName, String obj, int timeOut) {
		USER_MAP.put(userName, obj);
		scheduledExecutorService.schedule(new ClearTask(userName), timeOut,
				TimeUnit.SECONDS);
		return false;
	}

	public static void remove(String key) {
		MAP.remove(key);
	}
	
	public static void removeUserName(String key) {
		if(key!=null)
			USER_MAP.remove(key);
	}
	public static void removePermission(String userName){
		if(userName!=null)
			PERMISSION_MAP.remove(userName);
	}

	/**
	 * Example: put("a", u, 30) then setUserPermissions(ps, "a", 60) leaves [a, a]. At 30 s one
	 * copy goes and nothing is cleared; at 60 s no copy remains, so the user, user-name and
	 * permission entries for "a" are all removed.
	 */
	public static synchronized void removeByTime(String key) {
		TIME_OUT_KEY.remove(key);
		// 仅当该 key 没有其他待执行的清除任务时才移除缓存
		if (!TIME_OUT_KEY.contains(key)) {
			remove(key);
			removeUserName(key);
			removePermission(key);
		}
	}

	/**
	 * Nothing is cleared while MAP is empty, even if the other two maps hold entries; TIME_OUT_KEY
	 * and already scheduled tasks are left as they are.
	 */
	public static void clearAll() {
		if (MAP.size() > 0) {
			MAP.clear();
			USER_MAP.clear();
			PERMISSION_MAP.clear();
		}
	}

	public static SsoUser get(String key) {
		return MAP.get(key);
	}
	
	public static String getSession(String key) {
		return USER_MAP.get(key);
	}
	public static List<PermissionVo> getUserPermissions(String userName){
		return PERMISSION_MAP.get(userName);
	}
	
	public static synchronized void setUserPermissions(List<PermissionVo> ps,String userName,int timeOut){
		PERMISSION_MAP.put(userName, ps);
		scheduledExecutorService.schedule(new ClearTask(userName), timeOut,
				TimeUnit.SECONDS);
		
	}
	
	public static List<PermissionVo> getAllPermissions(){
		
		return PERMISSION_MAP.get(ConfCache.PERMISSION_ALL_LIST);
	}
	
	public static void setAllPermissions(List<PermissionVo> ps){
		PERMISSION_MAP.put(ConfCache.PERMISSION_ALL_LIST, ps);
	}
	
	public static void removeAllPermissions(){
		PERMISSION_MAP.remove(ConfCache.PERMISSION_ALL_LIST);
	}

	public static boolean isContain(String key) {
		return MAP.containsKey(key);
	}
	
	public static void main(String args[]) {
		System.out.println(System.currentTimeMillis());
	}

}
