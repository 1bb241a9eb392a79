package com.zendavio.cocosoftrestapi.entities;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Describes a data container for list response data of the REST API
 */
public class ListResponse<T> {
	
	private ArrayList<T> listData;
	private Integer maxCount;
	private Integer limit;
	private Integer offset;
	
	/**
	 * @return the list
	 */
	public ArrayList<T> getListData() {
		return listData;
	}
	/**
	 * @return the maxCount
	 */
	public Integer getMaxCount() {
		return maxCount;
	}
	/**
	 * @return the limit
	 */
	public Integer getLimit() {
		return limit;
	}
	/**
	 * @return the offset
	 */
	public Integer getOffset() {
		return offset;
	}
	
	@Override
	public String toString() {
		// With a list present, only its items are joined by ", " and the paging fields are left
		// out. Only a null list prints maxCount, limit and offset.
		return listData != null ? TextUtils.join(", ", listData) : new StringBuffer("")
		.append("listData=").append(listData).append("\n")
		.append("maxCount=").append(maxCount).append("\n")
		.append("limit=").append(limit).append("\n")
		.append("offset=").append(offset)
		.toString();
	}

	
}
