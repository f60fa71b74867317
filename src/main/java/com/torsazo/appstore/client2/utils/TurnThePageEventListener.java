/*
 * Callback for a page-turn key event, taking no arguments.
 */
package com.torsazo.appstore.client2.utils;

/**
 * 监听翻页按键的事件
 */
public interface TurnThePageEventListener {

	abstract void onReceiveTurnThePageEvent();
}
