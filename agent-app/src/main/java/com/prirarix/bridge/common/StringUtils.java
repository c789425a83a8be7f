package com.prirarix.bridge.common;

/**
 * String helpers of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
