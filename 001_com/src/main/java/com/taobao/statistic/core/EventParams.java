/*
 * Carries one recorded call: a MethodEnum, up to eight loosely typed argument slots and a creation
 * time. Setters fill the leading slots and getters read them back.
 */
package com.taobao.statistic.core;

import java.util.Date;

public class EventParams {
	
	private MethodEnum method = null;
	
	private Object arg1 = null;
	private Object arg2 = null;
	private Object arg3 = null;
	private Object arg4 = null;
	private Object arg5 = null;
	private Object arg6 = null;
	private Object arg7 = null;
	private Object arg8 = null;
	
	/**
	 * Fixed when the object is built, so it marks construction rather than the moment the
	 * arguments were set.
	 */
	private Date timestamp = new Date();
	
	public EventParams(){
		
	}
	
	public void setMethod(MethodEnum methodEnum){
		this.method = methodEnum;
	}
	
	/**
	 * Null until setMethod is called.
	 */
	public MethodEnum getMethod(){
		return this.method;
	}
	
	/**
	 * setArg1 and each setArgs overload overwrite only the leading slots they name and leave the
	 * rest untouched. After setArgs(a, b, c), a later setArgs(x, y) keeps c in slot three.
	 */
	public void setArg1(Object arg1)
	{
		this.arg1 = arg1;
	}

	public void setArgs(Object arg1, Object arg2){
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	public void setArgs(Object arg1, Object arg2, Object arg3){
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}
	
	public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4){
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}
	
	public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5){
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
	}
	
	public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6){
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
		this.arg6 = arg6;
	}
	
	public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7){
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
		this.arg6 = arg6;
		this.arg7 = arg7;
	}
	
	public Object getArg1(){
		return this.arg1;
	}
	
	public Object getArg2(){
		return this.arg2;
	}
	
	public Object getArg3(){
		return this.arg3;
	}
	
	public Object getArg4(){
		return this.arg4;
	}
	
	public Object getArg5(){
		return this.arg5;
	}
	
	public Object getArg6(){
		return this.arg6;
	}
	
	public Object getArg7(){
		return this.arg7;
	}
	
	public Date getTimestamp(){
		return this.timestamp;
	}
}
