/*
 * Names the three Redis deployment modes as string constants.
 */
package com.lorredor.core.util;

/**
 * Redis模式
 * 
 * 
 */
public class RedisMode {
	public static String CLUSTER = "cluster";
	public static String SENTINEL = "sentinel";
	public static String STANDALONE = "standalone";
}
