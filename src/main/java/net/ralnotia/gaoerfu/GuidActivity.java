/*
 * Shows a full-screen splash image, then opens MainActivity and finishes itself after two seconds.
 * A one-shot Timer fires on its own thread and posts message 1 to the handler, and the handler
 * runs the switch on the main thread.
 */
package net.ralnotia.gaoerfu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class GuidActivity extends AppCompatActivity {

	private ImageView iv;
	private List<View> list;
	SharedPreferences sf;
	private Button mButton;
	private ViewPager mViewpager;
	private GuideAdapter adapter;
	// 设置一个消息处理机处理跳转
	private Handler handler = new Handler() {

		// The handler is built without a Looper argument, so it is bound to the main thread that
		// creates the activity and this method runs there. The isFinishing check stops
		// MainActivity from opening if the user has already left the splash.
		public void handleMessage(Message msg) {
			if (msg.what == 1 && !isFinishing()) {
				Intent intent = new Intent(GuidActivity.this, MainActivity.class);
				startActivity(intent);
				GuidActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guid);
		sf=getSharedPreferences("appnames",MODE_PRIVATE);
		sf.getBoolean("isfirst",true);

		// Show the splash image, then switch to the main page after two seconds
		iv = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(R.mipmap.splashicon);
		// This replaces the layout set above, so only the image is shown.
		setContentView(iv);

		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				// Cancelling after the single run lets the timer thread end.
				timer.cancel();

			}

		};
		timer.schedule(task, 2000);
	}
}
