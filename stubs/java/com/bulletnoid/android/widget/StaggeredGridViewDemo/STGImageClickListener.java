/*
 * Stand-in written for this project for the staggered grid demo's
 * com.bulletnoid.android.widget.StaggeredGridViewDemo.STGImageClickListener (not served by any registry).
 */
package com.bulletnoid.android.widget.StaggeredGridViewDemo;

import android.view.View;

import cn.com.elrotor.android.outdoor.unit.PhotoListItem;

/** Told when a picture of the grid is clicked. */
public interface STGImageClickListener {

	void OnClickListener(View v, int postion, PhotoListItem item);
}
