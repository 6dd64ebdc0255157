/*
 * Callback that reports the position of a clicked list row.
 */
package com.learn.mashushu.Utility;

public interface XListItemClickInterface {
	public void onClick(int position);
}
