/*
 * Handles calls on a dynamic proxy by caching the call's arguments under the proxy's custom name
 * and telling JavaScript which method fired, so script code can fetch those arguments afterwards.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MSDKCallbackProxy implements InvocationHandler {
	private String customName;
	private String seqID;

	static Object mapLock = new Object();
	/**
	 * Keyed by custom name, then by method name. invoke replaces the whole inner map, so only the
	 * arguments of the latest call per custom name are kept.
	 */
	static Map<String, Map<String, ArrayList<Object>>> cacheCallbackArgs = new HashMap<>();

	MSDKCallbackProxy(String custom_name, String seqid)
	{
		customName = custom_name;
		seqID = seqid;
	}

	/**
	 * Returns an empty list when the custom name was never cached, but null when the name is known
	 * and methodName was not the latest method called.
	 */
	public static ArrayList<Object> getCallbackArgs(String custom_name, String methodName) {
		synchronized (mapLock) {
			Map<String, ArrayList<Object>> innercacheCallbackArgs = cacheCallbackArgs.get(custom_name);
			if (innercacheCallbackArgs == null)
				return new ArrayList<Object>();
			else
				return innercacheCallbackArgs.get(methodName);
		}
	}
	/**
	 * A call with null arguments leaves the earlier cache untouched but still sends the message;
	 * the handler returns null.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (args != null) {
			Map<String, ArrayList<Object>> innercacheCallbackArgs = new HashMap<>();
			ArrayList<Object> argList = new ArrayList<Object>(Arrays.asList(args));
			innercacheCallbackArgs.put(method.getName(), argList);
			synchronized (mapLock) {
				cacheCallbackArgs.put(customName, innercacheCallbackArgs);
			}
		}

		HashMap<String, String> paramMap = new HashMap<>();
		paramMap.put("methodName", method.getName());
		MSDKLog.d(seqID, "callback message: " + paramMap.toString());
		MSDKPIXMessageUtils.sendMsgToJs(seqID, customName,
				paramMap);

		return null;
	}
}
