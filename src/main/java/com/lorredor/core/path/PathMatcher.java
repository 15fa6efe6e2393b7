/*
 * Declares path-pattern operations for matching, extracting and combining URL patterns;
 * MyPermissionManager matches with Spring's PathMatcher and AntPathMatcher, not this interface.
 */
package com.lorredor.core.path;

import java.util.Comparator;
import java.util.Map;

/**
 * @Description: 路径匹配
 **/
public interface PathMatcher {

    boolean isPattern(String path);

    boolean match(String pattern, String url);

    boolean matchStart(String pattern, String url);

    String extractPathWithinPattern(String pattern, String url);

    Map<String, String> extractUriTemplateVariables(String pattern, String url);

    Comparator<String> getPatternComparator(String url);

    String combine(String patter, String url);

}
