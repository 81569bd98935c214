/*
 * Mutable holder for one configuration entry: its label, value, hash, length and extra data, each
 * set and read independently.
 */
package com.newland.rkl;

/**
 * RKL公共静态配置信息
 */
public class RKLParams {
	/**
	 * 配置信息标签
	 */
	private String label;
	/**
	 * 对应标签的具体数据
	 */
	private String value;
	/**
	 * 散列值（校验值）
	 */
	private String hash;
	/**
	 * 配置信息长度
	 */
	private int length;
	private String data;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Stored as given; nothing here checks it against the length of value or data.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
