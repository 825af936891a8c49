package cn.com.elrotor.android.outdoor.widget;

/**
 * Receives the body of an HttpAsyncTask call on the main thread ("" when the call failed).
 */
public interface MyHttpResponse {

	void HttpResponseCallback(String res);
}
