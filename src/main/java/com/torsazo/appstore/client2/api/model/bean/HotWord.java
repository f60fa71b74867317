/*
 * Holds one search hot word as a single string property, with a toString for logging.
 */
package com.torsazo.appstore.client2.api.model.bean;

/**
 * 搜索热词
 * 
 */
public class HotWord {

	private String hotWord;

	public String getHotWord() {
		return hotWord;
	}

	public void setHotWord(String hotWord) {
		this.hotWord = hotWord;
	}

	@Override
	public String toString() {
		return "HotWord [hotWord=" + hotWord + "]";
	}

}
