package cn.com.elrotor.android.outdoor.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.R;
import cn.com.elrotor.android.outdoor.unit.HomeViewDef;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The pictures of the event home's block 1 (BglActivity's carousel), one image_item each: the
 * picture and its title.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<HomeViewDef.Pic> mList;
	private final LayoutInflater mInflater;

	public ImageAdapter(Context context, ArrayList<HomeViewDef.Pic> list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_item, parent, false);
		}
		HomeViewDef.Pic pic = mList.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		ImageView image = (ImageView) convertView.findViewById(R.id.imgView);
		title.setText(pic.title);
		if (!TextUtils.isEmpty(pic.picUrl)) {
			Picasso.with(mContext).load(pic.picUrl).into(image);
		} else {
			Picasso.with(mContext).cancelRequest(image);
			image.setImageDrawable(null);
		}
		return convertView;
	}
}
