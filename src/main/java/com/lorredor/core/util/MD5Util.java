/*
 * Builds an API signature. A TreeMap sorts the parameters by key, they are joined as k=v with &,
 * the key is appended, and the result is hashed with MD5 into lowercase hex. Example: {b=2, a=1}
 * with key k hashes a=1&b=2k. An empty map hashes the key alone.
 */
package com.lorredor.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.springframework.util.DigestUtils;

public class MD5Util {

	/**
	 * 接口签名: 参数按 key 排序, key=value 以 & 连接, 末尾拼接密钥, 取 MD5
	 */
	public static String signForApi(Map<String, String> params, String key) {
		StringJoiner joiner = new StringJoiner("&");
		new TreeMap<>(params).forEach((k, v) -> joiner.add(k + "=" + v));
		return DigestUtils.md5DigestAsHex((joiner + key).getBytes(StandardCharsets.UTF_8));
	}
}
