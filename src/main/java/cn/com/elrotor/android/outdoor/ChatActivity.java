/*
 * Shows a chat with one other user, whose id comes from the launching intent, and keeps it in step
 * with the server. A background thread started from onCreate posts to the message-detail endpoint,
 * sleeping 1.5 seconds between requests, and hands each parsed page to the UI thread through a
 * Handler. Typed messages are shown at once and posted through HttpAsyncTask, whose callback marks
 * them with a result code. Both paths merge into one list in addMsgToChatList, which drops
 * duplicates by message_id, binds polled copies of pending own messages to the local item, and
 * sorts by mtime.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.MessageItem;
import cn.com.elrotor.android.outdoor.widget.ChatMsgViewAdapter;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {
	private ListView mListView;
	/**
	 * The same list object the adapter renders, so every change to it is shown only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<MessageItem> messageList =new ArrayList<MessageItem>();
	private ChatMsgViewAdapter mAdapter;
	private Button mBtnSend;// 发送btn
	private EditText mEditTextContent;
	public String uId;
	MyApplication mApp;
	/**
	 * Loop condition of the polling thread: cleared by getMsg before starting it and set by
	 * onDestroy to end it.
	 */
	boolean stop=false;
	Thread thread_;
	/**
	 * Created with the activity, so it is bound to the main thread's looper; the poller posts list
	 * updates through it.
	 */
	Handler msgHandler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		uId = getIntent().getStringExtra("uid");
		if (Content.DEBUG) {
			Log.e("debug", "ChatActivity uId=" + uId);
		}
		mApp = (MyApplication) getApplication();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initView();
		// Started after initView because poll results are merged through mAdapter.
		getMsg();
	}

	public void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		mAdapter = new ChatMsgViewAdapter(ChatActivity.this, messageList);
		mListView.setAdapter(mAdapter);
	}

	private void send() {
		String contString = mEditTextContent.getText().toString();
		// Empty text is ignored, so nothing is shown or posted.
		if (!TextUtils.isEmpty(contString)) {
			// Added to the list before the server answers. Its message_id stays null until then,
			// or until a poll brings the same message back under its server id.
			MessageItem item = new MessageItem(0);
			item.content = contString;
			// Local time in milliseconds keeps the new item in sort order until a server timestamp
			// replaces it.
			item.mtime =  System.currentTimeMillis() + "";
			if (Content.DEBUG)
				Log.e("debug", "send item.mtime = " + item.mtime);
			// With a null list only the item path runs; the fresh item has no message_id, so it is
			// always appended, then the list is sorted.
			addMsgToChatList(null, item);
			mAdapter.notifyDataSetChanged();
			sendMsg(contString, item);
		}
	}

	private void sendMsg(final String content, final MessageItem item) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Message&act=postMsg");
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		map.put("content", content);
		map.put("to", uId);
		map.put("attach_id", "");
		if (Content.DEBUG)
			Log.e("debug", "sendMsg content= " + map.get("content"));
		if (Content.DEBUG)
			Log.e("debug", "sendMsg to= " + map.get("to"));
		if (Content.DEBUG)
			Log.e("debug", "sendMsg attach_id= " + map.get("attach_id"));

		HttpAsyncTask task = new HttpAsyncTask(ChatActivity.this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				// The same item already on screen is passed on, so the reply updates that entry
				// rather than adding a new one.
				parseJsonData(response, item);
			}

		});
		task.execute(map);
	}

	private void parseJsonData(String response, MessageItem item) {
		// Stays -1 when the reply is empty or does not parse, which ends in code 101 below.
		int status = -1;
		if (Content.DEBUG)
			Log.e("debug", "response = " + response);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject res = new JSONObject(response);

				status = res.getInt("status");
				// The value is unused, but a missing key throws here; status is already set by
				// then, so a status-1 reply without info still gives 102 while the id and
				// timestamp stay unset.
				res.getString("info");
				if (status == 1) {
					JSONObject data = res.getJSONObject("data");
					item.mtime = data.getString("timestamp");
					item.message_id = data.getString("msg_id");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Status 1 from the server gives code 102; any other status, an empty reply or a parse
		// failure gives 101.
		if (status == 1) {
			item.status = 102;
		} else {
			item.status = 101;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is set before the interrupt so that, once the sleep is cut short, the loop sees
		// it and exits.
		stop = true;
		if(thread_!=null&&thread_.isAlive()){
			thread_.interrupt();
		}
		
	}
	private void getMsg() {
		stop = false;
		// Keeps a second poller from starting while one is still running.
		if(thread_==null||!thread_.isAlive()){
			thread_ = new Thread() {
				public void run() {
					while (!stop) {
						String website = Content.SERVER_URL_PRE
								+ "/index.php?app=api&mod=Message&act=msgDetail";
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("website", website);
						map.put("oauth_token", mApp.mUser.oauth_token);
						map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
						// Every poll asks for page 1; messages already in the list are dropped
						// during the merge, so only new ones are added.
						map.put("page", "1");
						map.put("user_id", uId);
						String HttpRequestresult = HttpRequest(map);
						if (Content.DEBUG) {
							Log.e("debug", "HttpRequestresult =" + HttpRequestresult);
						}
						// Parsing runs on the polling thread; only the list update is posted to
						// the UI thread.
						pareseMsgResponse(HttpRequestresult);
						try {
							// An interrupt from onDestroy lands here; it is swallowed and the loop
							// then checks stop.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			};
			thread_.start();
		}

	}
	public void pareseMsgResponse(String response) {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		// Stays "0" for an empty reply, so nothing is posted.
		String statecode = "0";
		if (Content.DEBUG)
			Log.e("parseJsonData", "parseJsonData response=" + response);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				String message = jsonresponse.getString("info");
				if (Content.DEBUG)
					Log.e("parseJsonData", "parseJsonData statecode=" + statecode);
				if (Content.DEBUG)
					Log.e("parseJsonData", "parseJsonData message=" + message);
				JSONObject data = jsonresponse.getJSONObject("data");

				if (statecode.equals("1")) {
					JSONArray datalist = data.getJSONArray("data");
					for (int i = 0; i < datalist.length(); i++) {
						JSONObject tmp = (JSONObject) datalist.get(i); 
						// A per-entry try, so one entry missing a field is skipped while the rest
						// of the page is kept.
						try {
							MessageItem item = new MessageItem(1,
									102);
							item.content = tmp.getString("content");
							item.is_receive = tmp.getInt("is_receive");
							item.message_id = tmp.getString("message_id");
							item.mtime = tmp.getString("mtime");
							item.type = tmp.getString("type");
							list.add(item);
						} catch (Exception e) {
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A status-1 reply is posted even if no entry parsed; the merge then only re-sorts and
		// refreshes.
		if (statecode.equals("1")) {
			final ArrayList<MessageItem> polled = list;
			msgHandler.post(new Runnable() {

				@Override
				public void run() {
					addMsgToChatList(polled, null);
				}
			});
		}
	}
	/**
	 * Runs on the UI thread only: the polling thread posts its results here. Entries whose
	 * message_id matches one already in the list are dropped; a polled message of the user's own
	 * that matches a sent one still without message_id is taken as that one, which gets its id
	 * and time.
	 */
	private synchronized void addMsgToChatList(ArrayList<MessageItem> list,MessageItem item){
		if (messageList == null) {
			return;
		}
		else{
			if(list!=null&&list.size()>0){
				for(MessageItem messageItem:list){
					boolean ishas=false;
					for(MessageItem existing:messageList){
						// The id check comes first for each existing entry, so a polled message
						// already in the list is never rebound to a pending one found at that same
						// entry.
						if(existing.message_id!=null&&messageItem.message_id!=null&&existing.message_id.equals(messageItem.message_id)){
							ishas=true;
							break;
						}
						// Pending items match on equal text only. Two pending "hi" sends polled
						// back as ids 7 and 8: id 7 binds to the first pending item; for id 8 that
						// item now has id 7, so it binds to the second.
						if(existing.message_id==null&&messageItem.is_receive==0&&messageItem.content.equals(existing.content)){
							existing.message_id=messageItem.message_id;
							existing.mtime=messageItem.mtime;
							ishas=true;
							break;
						}
					}
					if(!ishas){
						messageList.add(messageItem);
					}
				}
			}
			if(item!=null){
				boolean ishas=false;
				for(MessageItem existing:messageList){
					// Items from send have no message_id yet, so this never matches and they are
					// always appended.
					if(existing.message_id!=null&&item.message_id!=null&&existing.message_id.equals(item.message_id)){
						ishas=true;
						break;
					}
				}
				if(!ishas){
					messageList.add(item);
				}
			}
			// Sorting after every merge keeps entries in mtime order; a pending item sorts by its
			// local send time.
			Collections.sort(messageList, MsgComparator);
			mAdapter.notifyDataSetChanged();
		}
	}
	Comparator<MessageItem> MsgComparator = new Comparator<MessageItem>() {
		@Override
		public int compare(MessageItem lhs, MessageItem rhs) {

			int result = 0;
			// A null mtime on either side makes the pair compare equal, as does a value that is
			// not a number, since diff then stays 0.
			if (lhs.mtime != null && rhs.mtime != null) {
				Long diff=0L;
				try{
				diff=Long.valueOf(lhs.mtime) - Long.valueOf(rhs.mtime);
				}
				catch(Exception e){
					
				}
				// 升序
				result = Long.signum(diff);

			}
			return result;
		}
	};
	/**
	 * Blocking POST, called from the polling thread. The "website" entry is the URL and is left
	 * out of the form fields; the result is "" for a non-200 status or any I/O error, which the
	 * caller treats as nothing to show.
	 */
	private String HttpRequest(HashMap<String, String> map){
		String strResult = "";
		
		String url = map.get("website");
		HttpPost httpRequest = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Set<Map.Entry<String, String>> set = map.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator(); 
		while(it.hasNext()){
			Map.Entry<String ,String> entry = it.next(); 
			if(!entry.getKey().equals("website")){
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		// A new client for each call; its connection manager is shut down in finally on every
		// path.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params,
					"UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(Content.DEBUG) Log.e(HttpAsyncTask.class.getSimpleName(), "HttpRequest StatusCode="+httpResponse.getStatusLine().getStatusCode());
			// Only a 200 reply's body is read; other statuses return "".
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				if (Content.DEBUG)
					Log.e("HttpRequest", "Response" + strResult);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (Content.DEBUG)
				Log.e("Http", "UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (Content.DEBUG)
				Log.e("Http", "ClientProtocolException");
		} catch (ConnectException ex) {
			ex.printStackTrace();
			if (Content.DEBUG)
				Log.e("Http", "ConnectException");
		} catch (IOException e) {
			e.printStackTrace();
			if (Content.DEBUG)
				Log.e("Http", "IOException");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return strResult;
	}
	
}
