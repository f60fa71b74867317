/*
 * Response payload carrying the hot word list. The setter stores the caller's LinkedList itself,
 * and toString prints each HotWord through that class's toString.
 */
package com.torsazo.appstore.client2.api.model.outputdata;

import com.torsazo.appstore.client2.api.model.bean.HotWord;

import java.util.LinkedList;

public class HotwordsOD extends BaseOutputData {
	private LinkedList<HotWord> hotWords; // 热词列表

	public LinkedList<HotWord> getHotWords() {
		return hotWords;
	}

	public void setHotWords(LinkedList<HotWord> hotWords) {
		this.hotWords = hotWords;
	}

	@Override
	public String toString() {
		return "HotwordsOD [hotWords=" + hotWords + "]";
	}
	
	

}
