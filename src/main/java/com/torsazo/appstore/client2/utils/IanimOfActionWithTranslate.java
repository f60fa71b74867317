/*
 * Receives the interpolated progress of each FollowTransAnimation frame.
 */
package com.torsazo.appstore.client2.utils;

public interface IanimOfActionWithTranslate {
	
	void update(float interpolatedTime);
	
}
