package com.lorredor.core.path.impl;

import com.lorredor.core.path.PathMatcher;

/**
 * Ant 风格路径匹配, 由 Spring 的 AntPathMatcher 实现
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PathMatcher {
}
