package com.prirarix.bridge.common;

/**
 * Random string helpers of commons-lang3.
 */
public class RandomStringUtils extends org.apache.commons.lang3.RandomStringUtils {
}
