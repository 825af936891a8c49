/*
 * Event home screen where block 1 is either a countdown to the event start or an auto-scrolling
 * picture carousel, and block 6 is the entry to sign-up or share info. Block data comes from the
 * HomeViewDef built in onCreate. initBlock1 runs once from there. initBlock6 is redone in each
 * onResume when all six blocks exist, so its title and target follow the current login and sign-up
 * state. The countdown timer is created only for a start time not yet passed and is cancelled in
 * onDestroy.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.HomeViewDef;
import cn.com.elrotor.android.outdoor.widget.BadgeView;
import cn.com.elrotor.android.outdoor.widget.ImageAdapter;
import cn.com.elrotor.android.outdoor.widget.viewflow.CircleFlowIndicator;
import cn.com.elrotor.android.outdoor.widget.viewflow.ViewFlow;

public class BglActivity extends BaseActivity{
	HomeViewDef mHomeViewDef; 
	private ViewFlow viewFlow;
	private LinearLayout mBlock1;
	private RelativeLayout mBlock6;
	private LinearLayout mBlock2;
	private LinearLayout mBlock3;
	private LinearLayout mBlock4;
	private LinearLayout mBlock5;
	
	private TextView mDownTimeDays;
 	private TextView mDownTimeHours;
 	private TextView mDownTimeMinutes;

	private MyApplication mApp;
	BadgeView badge;
	/**
	 * Non-null only while a start time is being counted down; onDestroy cancels and clears it.
	 */
	private MyCountDownTimer mCountDownTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bglation);
		mApp = (MyApplication) getApplication();
		mHomeViewDef  = new HomeViewDef(this);
		initView();
	}
	
	private void initView() {
		mDownTimeDays = (TextView) findViewById(R.id.downtime_days);
		mDownTimeHours = (TextView) findViewById(R.id.downtime_hours);
		mDownTimeMinutes = (TextView) findViewById(R.id.downtime_minutes);
		if (null != mHomeViewDef.mBlock1) {
			initBlock1();
		}
	}
	
	
	private void initBlock6() {
		mBlock6 = (RelativeLayout) findViewById(R.id.block6);
		mBlock6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears any earlier sign-up info before either path is taken.
				mApp.mSignUpInfo.clear();
				// Sign-up is offered only while block 6 state is 1 and the user is not signed for
				// activity 1; otherwise it leads to share info. Logged-out users go to login with
				// an action naming the flow to continue.
				if (mHomeViewDef.mBlock6.state == 1&&!mApp.mUser.getActivityStatusIsSigned(1)) {
					if (mApp.mUser.isLogin()) {
						Intent i = new Intent(BglActivity.this,ActivityReadmeActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(BglActivity.this, LoginActivity.class);
						i.putExtra("action", "signup");
						startActivity(i);
					}
				} else {
					if (mApp.mUser.isLogin()) {
						Intent i = new Intent(BglActivity.this,ShareInfoActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(BglActivity.this,LoginActivity.class);
						i.putExtra("action", "shareinfo");
						startActivity(i);
					}
				}
			}
		});
		TextView name = (TextView) findViewById(R.id.block_6_title);
		// The title follows the same rule as the click target, so it always names the screen a tap
		// will lead to.
		if (mHomeViewDef.mBlock6.state == 1) {
			if (mApp.mUser.getActivityStatusIsSigned(1)) {
				name.setText(getString(R.string.block6name2));
			} else
				name.setText(getString(R.string.block6name1));
		} else {
			name.setText(getString(R.string.block6name2));
		}
	}
	
	private void initBlock1() {
		
		 FrameLayout framelayout = (FrameLayout)findViewById(R.id.framelayout);
		 // State 1 means countdown mode, so the carousel frame is hidden.
		 if (mHomeViewDef.mBlock1.state==1)
		 {
			 framelayout.setVisibility(View.GONE);
			 long diffTime = 0,endTimeMillis = 0;
			 long currentTimeMillis = System.currentTimeMillis();// 得到当前系统的毫秒数;
			 try
			 {
				 // starttime is in seconds; an unparsable value falls back to now, giving a
				 // diffTime of 0.
				 endTimeMillis = Long.valueOf(mHomeViewDef.mBlock1.starttime)*1000;
			 }catch (Exception e)
			 {
				 endTimeMillis = currentTimeMillis;
			 }		 
			 if (Content.DEBUG)
			 Log.e("debug", "initBlock1 mHomeViewDef.mBlock1.starttime="+mHomeViewDef.mBlock1.starttime);
			 if (Content.DEBUG)
			 Log.e("debug", "initBlock1 endTimeMillis="+endTimeMillis);
			 // A start time already past starts no timer, so the countdown fields keep their
			 // layout text.
			 if (endTimeMillis>=currentTimeMillis)
			 {
				 diffTime = endTimeMillis - currentTimeMillis;
				 // Ticks once a minute since only days, hours and minutes are shown.
				 mCountDownTimer = new MyCountDownTimer(diffTime, 60000L);
			     mCountDownTimer.start();
			 }
		 }
		 else
		 {
		 framelayout.setVisibility(View.VISIBLE);
		 viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		 viewFlow.setAdapter(new ImageAdapter(this,mHomeViewDef.mBlock1.picList));
		 // The side buffer is sized to the picture count.
		 viewFlow.setmSideBuffer(mHomeViewDef.mBlock1.picList.size());
		 CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		 viewFlow.setFlowIndicator(indic);
		 viewFlow.setSelection(0);
		 viewFlow.startAutoFlowTimer();	
		 }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initBlock6 reads mBlock6 and user state, so it waits for all blocks; running in onResume
		// refreshes it after a return from login or sign-up.
		if (null!=mHomeViewDef&&null!=mHomeViewDef.mBlock1&&null!=mHomeViewDef.mBlock2&&
				null!=mHomeViewDef.mBlock3&&null!=mHomeViewDef.mBlock4&&null!=mHomeViewDef.mBlock5
				&&null!=mHomeViewDef.mBlock6)
		{
			initBlock6();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}
	
	/*定义一个倒计时的内部类*/
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);	
        }
        
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) 
        {
        	long days = 0,hours = 0,minutes = 0;
        	// Example: 90,061,000 ms left gives 1 day, then 3,661,000 gives 1 hour, then 61,000
        	// gives 1 minute; leftover seconds are dropped, showing 1天 01时 01分.
        	days = millisUntilFinished / (1*24*60*60*1000);
        	hours = (millisUntilFinished -days*1*24*60*60*1000) / (1*60*60*1000);
        	minutes = (millisUntilFinished - days*1*24*60*60*1000 - hours*60*60*1000) / (60*1000);

        	if (Content.DEBUG) 
        	Log.e("debug", "onTick days = "+days);
        	if (Content.DEBUG) 
        	Log.e("debug", "onTick hours = "+hours);
        	if (Content.DEBUG) 
        	Log.e("debug", "onTick minutes = "+minutes);
        	// Skips the update if any countdown view was not found in the layout.
        	if (null!=mDownTimeDays&&null!=mDownTimeHours&&null!=mDownTimeMinutes)
        	{
        	mDownTimeDays.setText(days+"天");
        	mDownTimeHours.setText(String.format("%02d"+"时", hours));
        	mDownTimeMinutes.setText(String.format("%02d"+"分", minutes));
        	}
        }
    }	
}
