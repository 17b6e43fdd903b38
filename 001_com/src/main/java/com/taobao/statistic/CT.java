package com.taobao.statistic;

/**
 * Control types: the control part of a control event's name ("Button-Buy").
 */
public enum CT {
	Button
}
