/*
 * Static wrappers around Commons Codec Base64. String inputs become UTF-8 bytes first, and the
 * AsString variants turn the resulting bytes back into a UTF-8 String. The url variants use the
 * URL-safe alphabet, with '-' and '_' in place of '+' and '/', and emit no '=' padding.
 */
package com.prirarix.bridge.datasource.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class Base64Utils {
	
    /**
     * Example: "hi" encodes to aGk=, while urlEncodeAsString gives aGk.
     */
    public static String encodeAsString(String data){
    	byte[] bytes = Base64.encodeBase64(StringUtils.getBytesUtf8(data));
    	return StringUtils.newStringUtf8(bytes);
    }
    
    public static String encodeAsString(byte[] data){
    	byte[] bytes = Base64.encodeBase64(data);
    	return StringUtils.newStringUtf8(bytes);
    }
	
	/**
	 * Decoded bytes that are not valid UTF-8 come out as replacement characters rather than an
	 * error.
	 */
	public static String decodeAsString(String data){
		byte[] bytes = Base64.decodeBase64(StringUtils.getBytesUtf8(data));
		return StringUtils.newStringUtf8(bytes);
	}
	
	public static String decodeAsString(byte[] data){
		byte[] bytes = Base64.decodeBase64(data);
		return StringUtils.newStringUtf8(bytes);
	}
    
    public static String urlEncodeAsString(String data){
    	byte[] bytes = Base64.encodeBase64URLSafe(StringUtils.getBytesUtf8(data));
    	return StringUtils.newStringUtf8(bytes);
    }
    
    public static String urlEncodeAsString(byte[] data){
    	byte[] bytes = Base64.encodeBase64URLSafe(data);
    	return StringUtils.newStringUtf8(bytes);
    }
	
	public static byte[] encode(String data){
    	return Base64.encodeBase64(StringUtils.getBytesUtf8(data));
    }
    
    public static byte[] encode(byte[] data){
    	return Base64.encodeBase64(data);
    }
	
	/**
	 * The Commons decoder accepts both the standard and the URL-safe alphabets, so output from
	 * urlEncode can be passed here.
	 */
	public static byte[] decode(String data){
		return Base64.decodeBase64(StringUtils.getBytesUtf8(data));
	}
	
	public static byte[] decode(byte[] data){
		return Base64.decodeBase64(data);
	}
    
    public static byte[] urlEncode(String data){
    	return Base64.encodeBase64URLSafe(StringUtils.getBytesUtf8(data));
    }
    
    public static byte[] urlEncode(byte[] data){
    	return Base64.encodeBase64URLSafe(data);
    }
    
}
