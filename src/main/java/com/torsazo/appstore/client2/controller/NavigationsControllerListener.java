/*
 * Callbacks through which NavigationsController reports whether a navigation request succeeded.
 */
package com.torsazo.appstore.client2.controller;

/**
 * 
 * 导航栏事件回调接口
 * 
 */
public interface NavigationsControllerListener {
  public void onQuestNavigations(boolean succeed);
  public void onQuestNavigationApps(String navigationId,boolean succeed);
}
