package com.renratra.ezydemo;

/** One row of a screen's list: a title and its description. */
public class RowItem {
	private final String title;
	private final String desc;

	public RowItem(String title, String desc) {
		this.title = title;
		this.desc = desc;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
