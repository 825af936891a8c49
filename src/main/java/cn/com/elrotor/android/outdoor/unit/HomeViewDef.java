/*
 * Parses the stored home answer once, in the constructor; the fields are not refreshed later, so a
 * new HomeViewDef must be made to see a newer file. The constructor leaves all six blocks null
 * when the file is empty, when status is not "1", or when the top level fails to parse. getString
 * also turns a numeric status into text, so both 1 and "1" pass. Each block is parsed on its own,
 * so a missing block name leaves only that field null.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event home blocks read from the answer HomeDataFile stored:
 * {"status":1,"info":"...","data":{"Block1":{"state":1,"title":"...","starttime":"1767225600",
 * "pic_list":[{"pic":"...","title":"...","url":"..."}]},"Block2":{"state":1,"title":"..."},
 * ... "Block6":{"state":1,"title":"..."}}}.
 * Block1 state 1: the event has not started, count down to starttime (seconds); otherwise show
 * pic_list. Block6 state 1: sign-up is open. A block stays null when no stored answer with
 * status 1 holds it.
 */
public class HomeViewDef {

	/**
	 * One entry of pic_list: the keys pic, title and url map to picUrl, title and atcUrl.
	 */
	public static class Pic {
		public String picUrl;
		public String title;
		public String atcUrl;
	}

	public static class Block {
		public int state;
		public String title;
		public String starttime;
		/**
		 * Starts empty, so a block without pic_list has an empty list, never null.
		 */
		public ArrayList<Pic> picList = new ArrayList<Pic>();
	}

	public Block mBlock1;
	public Block mBlock2;
	public Block mBlock3;
	public Block mBlock4;
	public Block mBlock5;
	public Block mBlock6;

	public HomeViewDef(Context context) {
		String res = new HomeDataFile(context).readHomeDataFile();
		if (TextUtils.isEmpty(res)) {
			return;
		}
		try {
			JSONObject jsonresponse = new JSONObject(res);
			String statecode = jsonresponse.getString("status");
			if (!statecode.equals("1")) {
				return;
			}
			JSONObject data = jsonresponse.getJSONObject("data");
			mBlock1 = parseBlock(data, "Block1");
			mBlock2 = parseBlock(data, "Block2");
			mBlock3 = parseBlock(data, "Block3");
			mBlock4 = parseBlock(data, "Block4");
			mBlock5 = parseBlock(data, "Block5");
			mBlock6 = parseBlock(data, "Block6");
		} catch (Exception e) {
			if (Content.DEBUG)
				Log.e("debug", "HomeViewDef parse failed: " + e);
		}
	}

	private Block parseBlock(JSONObject data, String name) {
		// optJSONObject gives null when the key is absent or is not an object, and that block then
		// stays null.
		JSONObject obj = data.optJSONObject(name);
		if (obj == null) {
			return null;
		}
		Block block = new Block();
		// The opt getters return 0 or "" for missing keys instead of throwing, so a block with
		// only some keys still parses.
		block.state = obj.optInt("state");
		block.title = obj.optString("title");
		block.starttime = obj.optString("starttime");
		JSONArray list = obj.optJSONArray("pic_list");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject tmp = list.optJSONObject(i);
				// Entries that are not objects are skipped, so picList can be shorter than
				// pic_list.
				if (tmp == null) {
					continue;
				}
				Pic pic = new Pic();
				pic.picUrl = tmp.optString("pic");
				pic.title = tmp.optString("title");
				pic.atcUrl = tmp.optString("url");
				block.picList.add(pic);
			}
		}
		return block;
	}
}
