package com.taobao.statistic;

/**
 * The app state stored under APP_STATUS and reported with the next init event.
 */
public enum APPSTATUS {
	RUNNING, IN_BACKGROUND, SCREEN_OFF, STOPPED
}
