/*
 * Shows the signed-in user's name, mobile number and avatar, all read from MyApplication's user,
 * and opens the matching screen when a menu row or the more icon is tapped. onCreate inflates the
 * layout, then initView binds the views, attaches one shared click listener and fills the header.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.widget.RoundTransformation;

import com.squareup.picasso.Picasso;

public class PersonalActivity extends BaseActivity
{

    private LinearLayout mHuoDong;

    private LinearLayout mMessage;

    private LinearLayout mShare;

    private LinearLayout mPersonalInfo;

    private LinearLayout mExit;
    private MyApplication mApp;
    private TextView mName;
    private TextView mUid;
    private ImageView mMore;
    private ImageView mAvatar;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal);

      	mApp = (MyApplication)getApplication();
      	initView();
    }

    /**
     * Only more, huodong, message and share have a case; any other clicked view leaves i null, so
     * the tap starts nothing.
     */
    private View.OnClickListener OnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = null;
			
			switch (v.getId()) {
			case R.id.more:
				
				i = new Intent(PersonalActivity.this , PersonalInfoActivity.class);
				break;
			case R.id.huodong:
				
				i = new Intent(PersonalActivity.this , MyHuoDongActivity.class);
				break;
			case R.id.message:
				i = new Intent(PersonalActivity.this , MyMessagesActivity.class);
				break;
			case R.id.share:
				
				i = new Intent(PersonalActivity.this , MyShareActivity.class);
				break;
			}
			
			
			if(i != null)
			{

				PersonalActivity.this.startActivity(i);
			}

		}
	};
	private void initView()
    {
        mHuoDong = (LinearLayout) findViewById(R.id.huodong);
        mMessage = (LinearLayout) findViewById(R.id.message);
        mShare = (LinearLayout) findViewById(R.id.share);
        mPersonalInfo = (LinearLayout) findViewById(R.id.presoninfo);
        mExit = (LinearLayout) findViewById(R.id.exit);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mMore = (ImageView) findViewById(R.id.more);

        mName = (TextView) findViewById(R.id.uname);
        mUid = (TextView) findViewById(R.id.uid);        
        mHuoDong.setOnClickListener(OnClick);
        mMessage.setOnClickListener(OnClick);
        mShare.setOnClickListener(OnClick);
        mPersonalInfo.setOnClickListener(OnClick);
        mExit.setOnClickListener(OnClick);
        
         
        mMore.setOnClickListener(OnClick);
        Log.e(getClass().getSimpleName(),"mApp.mUser.avatar_url=" + mApp.mUser.avatar_url);
        
        // When a field is empty, its view keeps whatever text the layout gave it.
        if(!TextUtils.isEmpty(mApp.mUser.uname))
        {
        	mName.setText(mApp.mUser.uname);
        }
        if(!TextUtils.isEmpty(mApp.mUser.mobile))
        {
            mUid.setText(mApp.mUser.mobile);
        }
            
        // Both branches crop the image with RoundTransformation; the launcher icon is used when
        // avatar_middle is empty.
        if(!TextUtils.isEmpty(mApp.mUser.avatar_middle))
        {
    		Picasso.with(this).load(mApp.mUser.avatar_middle).transform(new RoundTransformation()).into(mAvatar);
        }
        else
        {
    		Picasso.with(this).load(R.drawable.ic_launcher).transform(new RoundTransformation()).into(mAvatar);
        }
    }
    
    @Override
    protected void onDestroy()
    {

        super.onDestroy();

    }
}
