/*
 * Stand-in written for this project for the staggered grid demo's
 * com.bulletnoid.android.widget.StaggeredGridViewDemo.STGVAdapter (not served by any registry).
 * Binds the photo wall's PhotoListItems (picture, title, poster, likes) to layout stgv_item;
 * a click on an item hands its view, position and item to the STGImageClickListener.
 */
package com.bulletnoid.android.widget.StaggeredGridViewDemo;

import java.util.ArrayList;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.R;
import cn.com.elrotor.android.outdoor.unit.PhotoListItem;

import com.squareup.picasso.Picasso;

public class STGVAdapter extends BaseAdapter {

	private Context mContext;
	private Application mApp;
	private ArrayList<PhotoListItem> mList;
	private STGImageClickListener mListener;

	public STGVAdapter(Context context, Application app, ArrayList<PhotoListItem> list) {
		mContext = context;
		mApp = app;
		mList = list;
	}

	public void setSTGImageClickListener(STGImageClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.stgv_item, parent, false);
		final PhotoListItem item = mList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.stgv_image);
		TextView title = (TextView) convertView.findViewById(R.id.stgv_title);
		TextView user = (TextView) convertView.findViewById(R.id.stgv_user);
		TextView likes = (TextView) convertView.findViewById(R.id.stgv_likes);

		// the picture keeps its aspect ratio in a column of half the screen width
		int columnWidth = mContext.getResources().getDisplayMetrics().widthPixels / 2;
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		lp.height = item.picWidth > 0 && item.picHeight > 0 ? columnWidth * item.picHeight / item.picWidth : columnWidth;
		image.setLayoutParams(lp);
		if (TextUtils.isEmpty(item.pic)) {
			Picasso.with(mApp).cancelRequest(image);
			image.setImageDrawable(null);
		} else {
			Picasso.with(mApp).load(item.pic).fit().centerCrop().into(image);
		}

		title.setText(item.title == null ? "" : item.title);
		user.setText(item.user_name == null ? "" : item.user_name);
		likes.setText("赞 " + (TextUtils.isEmpty(item.digg_count) ? "0" : item.digg_count));

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.OnClickListener(v, position, item);
			}
		});
		return convertView;
	}
}
