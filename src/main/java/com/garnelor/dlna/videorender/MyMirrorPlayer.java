/*
 * Runs a landscape screen-mirroring view: onCreate parses an "ip:port" event endpoint from the
 * launching intent, starts an RTMP guest player that draws into a WebRTC SurfaceViewRenderer,
 * tells the sender the mirror started over a raw socket, and opens a projection session whose id
 * is kept for onDestroy. When the network check passes, a RenderPlayer is also created and given
 * playHandler, whose switch on the MSG_* codes changes mediaType between video, music and image
 * and lays out the matching view on the UI thread. A java.util.Timer posts what=1 to handler five
 * seconds after the control pane is shown, which fades the pane out. onDestroy undoes setup in
 * order: stop event, end projection, stop and clear the RTMP guest, release the renderer, drop the
 * pending runnables and the title window, then release and unbind the render player.
 */
package com.garnelor.dlna.videorender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.drender.R;

import cn.veldera.player.base.DpsInfoStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.anyrtc.core.AnyRTMP;
import org.anyrtc.core.RTMPGuestHelper;
import org.anyrtc.core.RTMPGuestKit;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class MyMirrorPlayer extends Activity implements RTMPGuestHelper, SurfaceHolder.Callback {

	static final String TAG = "VideoRender";

	/**
	 * Codes that playHandler's switch dispatches on; the last three also set mediaType (9 to 1, 10
	 * to 2, 11 to 0).
	 */
	public static final int MSG_SET_TITLE = 0;
	public static final int MSG_SET_PROGRESS = 1;
	public static final int MSG_SET_PLAYINFO = 2;
	public static final int MSG_SET_POSITION = 3;
	public static final int MSG_POP_INFO = 4;
	public static final int MSG_SET_DMRSTATUS = 5;
	public static final int MSG_BACK = 6;
	public static final int MSG_VIDEO_SIZE_CHANGE = 7;
	public static final int MSG_VIDEO_STOP = 8;
	
	public static final int MSG_MEDIA_TYPE_MUSIC = 9;	//	audio url cast
	public static final int MSG_MEDIA_TYPE_IMAGE = 10;	//	image cast
	public static final int MSG_MEDIA_TYPE_VIDEO = 11;	//	video cast

	/**
	 * Milliseconds before showRunnable runs after a MSG_SET_PROGRESS; each later progress message
	 * restarts this delay.
	 */
	public static final int SHOW_DEFAULT_TIMEOUT = 10000;

	private DSCHttpClient client = null;
	/**
	 * Set asynchronously by the StartProjection subscriber, so it stays "" if onDestroy runs
	 * before the id arrives, and that value is what EndProjection then receives.
	 */
	private String projectionId = "";

	private RenderPlayer renderPlayer = null;
	private SurfaceView videoSurfaceView = null;
	private RemoteImageView imageSurfaceView = null;
	private SurfaceHolder videoSurfceHolder = null;
	private SurfaceHolder imageSurfceHolder = null;

	private RelativeLayout videoLayout = null;

	private HeadUI titleLayout = null;
	// 0 = video, 1 = music, 2 = image, 5 = unknown
	private int mediaType = 5;
	private String clientEventIP;
	/**
	 * Only a default; onCreate always overwrites it with the port parsed from client_event_url.
	 */
	private int clientEventPort = 49141;
	private String clientEventUrl;

	private WindowManager.LayoutParams ttLayoutParams = null;

	private Handler playHandler = null;
	private Runnable showRunnable = null;

	private boolean bNetworkAvailable = false;

	private Timer timer = null;

	/* player ui start */
	private TextView start_time, end_time;
	/**
	 * Static, so shared by every instance; holds the last user-dragged seek position in seconds,
	 * applied only when the touch is released.
	 */
	private static int seek_progress;

	private SeekBar progressBar;
	private LinearLayout control_pane;

	private ImageButton control_pause, control_play;

	private RTMPGuestKit mGuest = null;
	private TextView mTxtStatus = null;
	private SurfaceViewRenderer mSurfaceView = null;
	private VideoRenderer mRenderer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		// A missing extra gives 5 (unknown), which onKeyDown handles the same way as video and
		// music.
		mediaType = intent.getIntExtra("dmr_media_type", 5);

		clientEventUrl = intent.getStringExtra("client_event_url");

		Log.i(TAG, "clientEventUrl= " + clientEventUrl + ", indexOf="
				+ clientEventUrl.indexOf(":"));

		// The extra must look like "host:port": "host:49141" gives IP "host" and port 49141. A
		// missing extra throws NullPointerException, and a value with no colon makes indexOf
		// return -1 so substring throws.
		clientEventIP = clientEventUrl.substring(0,
				clientEventUrl.indexOf(":"));
		clientEventPort = Integer.parseInt(clientEventUrl.substring(clientEventUrl.indexOf(":") + 1));

		Log.i(TAG, "clientEventUrl= " + clientEventUrl + ", clientEventIP=" + clientEventIP
						+ ", clientEventPort=" + clientEventPort);

		LayoutInflater inflater = getLayoutInflater();
		videoLayout = (RelativeLayout) inflater.inflate(R.layout.mirrorview, null);
		setContentView(videoLayout);


		// When the check fails, only the dialog's OK finishes the activity; createPlayers is
		// skipped so renderPlayer stays null, bNetworkAvailable stays false, and the RTMP setup
		// below still runs.
		if (!DlnaUtil.isNetAccesible()) {
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage("Network is not availbale, Click OK to quit")
			.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
			.create();
			dlg.show();
		}
		else {
				initRefs();
				createPlayers();
			
			bNetworkAvailable = true;
		}

		mTxtStatus = (TextView)findViewById(R.id.txt_rtmp_status);
		mSurfaceView = (SurfaceViewRenderer)findViewById(R.id.mirrorsufaceview);
		// The renderer must be initialised with the shared EGL context before VideoRenderer wraps
		// it, since its native render pointer is what StartRtmpPlay draws into.
		mSurfaceView.init(AnyRTMP.Inst().Egl().getEglBaseContext(), null);
		mRenderer = new VideoRenderer(mSurfaceView);

		mGuest = new RTMPGuestKit(this, this, "/mnt/sdcard/mediapro/", (byte) 2);

		// Stream events come back through the RTMPGuestHelper callbacks below; OnRtmplayerOK is
		// the one that sizes mSurfaceView.
		mGuest.StartRtmpPlay(DpsInfoStore.dlnaIp, DpsInfoStore.mirrorPort, mRenderer.GetRenderPointer());
		// Runs on its own thread, which waits 500 ms for this particular event before connecting.
		sendEventToClient(clientEventIP, clientEventPort,
				"POST /eventMirrorStart HTTP/1.1");

		this.client = new DSCHttpClient(getApplicationContext());
		if(this.client != null) {
			StartProjectionInput input = new StartProjectionInput(getApplicationContext());
			input.logConnectId = "";
			input.types = "mirrorcast";

			// The callback may fire after onCreate has returned; it only records the id for
			// EndProjection; errors are dropped, as in MyAirdpsPlayer.
			this.client.StartProjection(input).subscribe((String projectionId) -> {
				this.projectionId = projectionId;
			}, e -> {});
		}
	}

	/**
	 * Binds the playback controls and wires them: dragging records seconds, releasing seeks in
	 * milliseconds and re-arms the auto-hide, pause and play swap which button is visible. The
	 * pane starts invisible until responsePlayCtrl shows it.
	 */
	private void initRefs() {

		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		progressBar = (SeekBar) findViewById(R.id.seek);
		control_pane = (LinearLayout) findViewById(R.id.control_pane);

		control_pause = (ImageButton) findViewById(R.id.play_control_pause);
		control_play = (ImageButton) findViewById(R.id.play_control_play);

		start_time.setText("00:00:00");
		end_time.setText("00:00:00");
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// With a duration of 0 the seek is skipped, but the pane is still scheduled to
					// hide.
					if (renderPlayer.getDuration() != 0) {
						renderPlayer.seekTo(seek_progress * 1000);
					}
					HideControllerPanel();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					CancelHideCtrlTimer();
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						seek_progress = progress;
					}
				}
			});

		control_pause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					control_pause.setVisibility(View.GONE);
					control_play.setVisibility(View.VISIBLE);
					renderPlayer.pause();
					CancelHideCtrlTimer();
				}
			});
		control_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				control_play.setVisibility(View.GONE);
				control_pause.setVisibility(View.VISIBLE);
				renderPlayer.start();
				CancelHideCtrlTimer();
				HideControllerPanel();
			}
		});
		control_pane.setVisibility(LinearLayout.INVISIBLE);
	}

	private String getTimeString(long time) {
		// Takes whole seconds: 3725 gives 3725/3600 = 1, 125/60 = 2, 3725%60 = 5, so "01:02:05";
		// hours beyond 99 simply print wider.
		return  String.format("%02d:%02d:%02d", time/3600,  time%3600/60, time%60);
	}

	/**
	 * Inputs are milliseconds, truncated to whole seconds for both labels and the seek bar, so
	 * 65500 shows "00:01:05"; image and unknown types leave the UI untouched.
	 */
	private void updateUiForRenderStatus(int curTime, int duration) {
		if (0 == mediaType
			|| 1 == mediaType) {
			start_time.setText(getTimeString(curTime / 1000));
			end_time.setText(getTimeString(duration / 1000));
			progressBar.setProgress(curTime / 1000);
			progressBar.setMax(duration / 1000);
		}
	}

	/**
	 * Created on the activity's thread, so messages from the Timer thread are handled where views
	 * may be touched; what=1 fades the pane over 1000 ms, sets it GONE and drops the timer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
				aa.setDuration(1000);
				control_pane.startAnimation(aa);
				control_pane.setVisibility(View.GONE);
				CancelHideCtrlTimer();
			}
			super.handleMessage(msg);
		}
	};

	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Once posted it re-posts itself every 1000 ms for as long as the handler keeps it, refreshing
	 * the labels only while the player reports playing.
	 */
	private Runnable mUpdateProgressRunnable = new Runnable() {

			@Override
			public void run() {
				if (renderPlayer != null && renderPlayer.isPlaying()) {
					int curTime = renderPlayer.getCurrentPosition();
					int duration = renderPlayer.getDuration();
					updateUiForRenderStatus(curTime, duration);
				}
				mMainHandler.postDelayed(this, 1000);
			}
		};

	@SuppressLint("HandlerLeak")
	public int createPlayers() {
		renderPlayer = new RenderPlayer(this);
		playHandler = new Handler() {
			/*
			 * handles the message from player
			 */
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SET_PROGRESS:
					// Removing first means a stream of progress messages keeps pushing the title
					// display 10 s out instead of queuing several runs.
					playHandler.removeCallbacks(showRunnable);
					playHandler.postDelayed(showRunnable,
							SHOW_DEFAULT_TIMEOUT);
					break;

				case MSG_SET_TITLE:
					if (renderPlayer != null
							&& renderPlayer.playingUrl == null) {
						Toast.makeText(MyMirrorPlayer.this,
								getString(R.string.no_file_play),
								Toast.LENGTH_SHORT).show();
						break;
					}
					break;

				case MSG_SET_PLAYINFO:
					if (renderPlayer != null) {
						renderPlayer.setPlayInfo();
					}
					break;

				case MSG_SET_POSITION:
					if (renderPlayer != null) {
						renderPlayer.setProgress();
					}
					break;

				case MSG_POP_INFO:
					break;

				case MSG_SET_DMRSTATUS:
					// Any non-zero arg1 is shown as a service failure toast; 0 is silent.
					if (msg.arg1 != 0) {
						Toast.makeText(MyMirrorPlayer.this,
								getString(R.string.dmr_service_fail),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case MSG_BACK:
					onBackPressed();
					break;
				case MSG_VIDEO_SIZE_CHANGE:

					// Resizing applies only to video (mediaType 0); music and image keep their own
					// layout.
					if (mediaType != 0) {
						break;
					}
					int vw = 1280 , vh = 720;
					if (renderPlayer != null) {
						vw = renderPlayer.getVideoW();
						vh = renderPlayer.getVideoH();
					}

					Log.i("SizeTrace", "MSG_VIDEO_SIZE_CHANGE vw = " + vw + "vh = " + vh);
					Log.i("SizeTrace", "MSG_VIDEO_SIZE_CHANGE vwLayout = " + videoLayout.getWidth() + "vhLayout = " + videoLayout.getHeight());

					int xSize = videoLayout.getWidth();
					int ySize = videoLayout.getHeight();

					// Scales the source to fit inside the layout keeping its aspect ratio:
					// 1280x720 in a 1920x1200 layout gives ratios 0.667 and 0.6, so compare is
					// 0.667, size 1920x1080, top and bottom margins (1200-1080)/2 = 60 and side
					// margins 0. ceil absorbs float error such as 1079.9999.
					float compare = (Math.max(((float) vw / xSize), ((float) vh / ySize)));
					xSize = (int) Math.ceil((float) vw / compare);
					ySize = (int) Math.ceil((float) vh / compare);

					int ymargin = (videoLayout.getHeight() - ySize) / 2;
					int xmargin = (videoLayout.getWidth() - xSize) / 2;

					Log.i("SizeTrace", "MSG_VIDEO_SIZE_CHANGE to show vw = " + xSize + " vh = " + ySize + " margin=" + ymargin +  " lrmargin=" + xmargin);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(xSize, ySize);
					lp.setMargins(xmargin, ymargin, xmargin, ymargin);

					videoSurfaceView.setLayoutParams(lp);
					break;

				case MSG_VIDEO_STOP:
					MyMirrorPlayer.this.finish();
					break;
				case MSG_MEDIA_TYPE_MUSIC:
					//	Music push
					mediaType = 1;
					// The image view is bound lazily on the first music or image message and
					// reused afterwards.
					if(imageSurfaceView == null) {

						createImageViews();
					}
					// Music has no picture, so the image view just shows a fixed background while
					// the progress loop runs.
					imageSurfaceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_bg));
					if (null != mUpdateProgressRunnable) {
						mMainHandler.removeCallbacks(mUpdateProgressRunnable);
						mMainHandler.post(mUpdateProgressRunnable);
					}
					break;
				case MSG_MEDIA_TYPE_IMAGE:
					//	Image Push
					mediaType = 2;
					if(imageSurfaceView == null) {

						createImageViews();
					}
					// Images fill the whole layout with no aspect fitting, and the holder's buffer
					// is fixed to the same size before the URL is loaded.
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(videoLayout.getWidth(), videoLayout.getHeight());
					imageSurfaceView.setLayoutParams(lp2);
					imageSurfceHolder.setFixedSize(videoLayout.getWidth(), videoLayout.getHeight());
					imageSurfaceView.setBackgroundColor(0);
					imageSurfaceView.setImageUrl(renderPlayer.playingUrl);
					break;
				case MSG_MEDIA_TYPE_VIDEO:
					//	Video Push
					mediaType = 0;
					// Starts the once-a-second progress loop for video.
					if (null != mUpdateProgressRunnable) {
						mMainHandler.removeCallbacks(mUpdateProgressRunnable);
						mMainHandler.post(mUpdateProgressRunnable);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		renderPlayer.setVideoMainHandler(playHandler);
		renderPlayer.videoMainHandler = playHandler;
		renderPlayer.startRender(this);

		return 0;
	}

	// create videoView
	public int createViews() {
		// Binds the video surface with a fixed 120x120 buffer and this activity as its callback,
		// so surfaceCreated and surfaceChanged hand the holder to renderPlayer; taps on the layout
		// toggle the controls.
		videoSurfaceView = (SurfaceView) videoLayout.findViewById(R.id.videoSurfaceView);

		videoSurfceHolder = videoSurfaceView.getHolder();

		videoSurfceHolder.setFixedSize(120, 120);

		videoSurfceHolder.addCallback(this);
		videoSurfceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					responsePlayCtrl();
				}
			});
		return 0;
	}

	// create ImageView
	public int createImageViews() {
		// Binds the image view to the shared image cache and makes this activity its surface
		// callback; it also replaces the layout's click listener with the same toggle.
		imageSurfaceView = (RemoteImageView) videoLayout.findViewById(R.id.imageSurfaceView);
		imageSurfceHolder = imageSurfaceView.getHolder();
		imageSurfceHolder.addCallback(this);
		imageSurfaceView.setCache(CacheManager.sImage);
		videoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
					responsePlayCtrl();
				}
			});
		return 0;
	}

	/**
	 * Does nothing until showRunnable has created titleLayout, and never for images (mediaType 2).
	 * Hiding cancels the pending timer; showing sets the play or pause button to match the player
	 * state and arms the 5 s auto-hide.
	 */
	private void responsePlayCtrl() {
		boolean bVisable = false;
		if (titleLayout == null)
			return;
		if (control_pane != null && 2 != mediaType) {
			if (control_pane.getVisibility() == LinearLayout.VISIBLE) {
				bVisable = true;
			} else {
				bVisable = false;
			}
			if (bVisable) {
				if (timer != null) {
					timer.cancel();
				}
				control_pane.setVisibility(View.INVISIBLE);
			} else {
				control_pane.setVisibility(View.VISIBLE);
				if (renderPlayer.isPlaying()) {
					control_play.setVisibility(View.GONE);
					control_pause.setVisibility(View.VISIBLE);
				} else {
					control_play.setVisibility(View.VISIBLE);
					control_pause.setVisibility(View.GONE);
				}
				HideControllerPanel();
			}
		}
	}

	/**
	 * Video, music and unknown types go through VideoKeyDownCtrl; images fall through to the
	 * default key handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (mediaType) {
		case 5:
		case 0:
		case 1:
			return VideoKeyDownCtrl(keyCode, event);

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean VideoKeyDownCtrl(int keyCode, KeyEvent event) {
		// Any key press cancels a pending auto-hide; back finishes the activity at once instead of
		// the default back handling.
		CancelHideCtrlTimer();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// Without network no showRunnable is built, so MSG_SET_PROGRESS never has a title to show.
		if (!bNetworkAvailable) {
			super.onStart();
			return;
		}
		if (showRunnable == null) {
			showRunnable = new Runnable() {
				@Override
					public void run() {
					if (titleLayout == null) {
						initTitleLayout();
					}
					titleLayout.setVisibility(View.VISIBLE);
				}
			};
		}
		super.onStart();
	}

	/**
	 * Adds the title bar as a separate application window at the top, as wide as the layout and
	 * offset by half the layout's on-screen y. FLAG_NOT_FOCUSABLE leaves key events with the
	 * activity. It reads measured sizes, so it must run after layout, otherwise width is 0.
	 */
	public void initTitleLayout() {
		WindowManager winm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int[] outPostion = new int[2];
		videoLayout.getLocationOnScreen(outPostion);

		titleLayout = (HeadUI) getLayoutInflater().inflate(R.layout.title, null);

		if (null == ttLayoutParams) {
			ttLayoutParams = new WindowManager.LayoutParams();
		}

		ttLayoutParams.gravity = Gravity.TOP;

		ttLayoutParams.width = videoLayout.getWidth();
		ttLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		ttLayoutParams.x = 0;
		ttLayoutParams.y = outPostion[1] / 2;

		ttLayoutParams.format = PixelFormat.TRANSLUCENT;
		ttLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		ttLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		ttLayoutParams.token = null;
		ttLayoutParams.windowAnimations = 0;

		winm.addView(titleLayout, ttLayoutParams);
	}

	/**
	 * Leaving the screen releases the player and finishes the activity, so a mirror session never
	 * survives onStop; onDestroy then releases it a second time.
	 */
	protected void onStop() {
		if (renderPlayer != null) {
			renderPlayer.release();
		}
		Log.e(TAG, "onStop");
		this.finish();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Notifies the sender first, then ends the projection and tears down the RTMP guest before
		// the render player, which is released and unbound last.
		sendEventToClient(clientEventIP, clientEventPort,
							  "POST /eventStopByUser HTTP/1.1");

		if(this.client != null) {
			this.client.EndProjection(this.projectionId);
		}

		if (mGuest != null){
			mGuest.StopRtmpPlay();

			mGuest.Clear();
			mGuest = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView.release();
		}
		if (null != showRunnable) {
			playHandler.removeCallbacks(showRunnable);
		}
		if (null != mUpdateProgressRunnable) {
			mMainHandler.removeCallbacks(mUpdateProgressRunnable);
		}
		if (null != titleLayout) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(titleLayout);
			titleLayout = null;
		}

		if (null != renderPlayer) {
			renderPlayer.release();
		}

		if (null != renderPlayer) {
			renderPlayer.unBindDMRService();
			renderPlayer = null;
		}
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("VideoRender", "surfaceChanged");
		// Both surface callbacks pass the current holder to the player so it draws into the live
		// surface after creation or resize.
		if (renderPlayer != null) {
			renderPlayer.setSurfaceHolder(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("VideoRender", "surfaceChanged");
		if (renderPlayer != null) {
			renderPlayer.setSurfaceHolder(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("VideoRender", "surfaceChanged");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Broadcast DMR to Network");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (renderPlayer != null) {
			renderPlayer.sendBroadcast();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the Timer's own thread, so it only posts what=1 to handler rather than touching
	 * views.
	 */
	private class HideCtrlTimeTask extends TimerTask {
		public void  run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	private void CancelHideCtrlTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * Schedules a new one-shot Timer that fires after 5000 ms and fades the pane through handler.
	 */
	private void HideControllerPanel() {
		CancelHideCtrlTimer();
		timer = new Timer();
		timer.schedule(new HideCtrlTimeTask(),5000);
	}

	@Override
	public void OnRtmplayerOK() {
		MyMirrorPlayer.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int vw = 1280 , vh = 720, ySize, xSize, xmargin, ymargin;
				float compare;

				int xSizeTmp = videoLayout.getWidth();
				int ySizeTmp = videoLayout.getHeight();

				compare = (Math.max(((float) vw / xSizeTmp), ((float) vh / ySizeTmp)));
				xSize = (int) Math.ceil((float) vw / compare);
				ySize = (int) Math.ceil((float) vh / compare);

				ymargin = (videoLayout.getHeight() - ySize) / 2;
				xmargin = (videoLayout.getWidth() - xSize) / 2;

				Log.i(TAG, "mirror vwLayout = " + videoLayout.getWidth() + "vhLayout = " + videoLayout.getHeight());
				Log.i(TAG, "MIRROR_VIDEO_SIZE_CHANGE to show vw = " + xSize + " vh = " + ySize + " margin=" + ymargin +  " lrmargin=" + xmargin);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(xSize, ySize);
				lp.setMargins(xmargin, ymargin, xmargin, ymargin);
				mSurfaceView.setLayoutParams(lp);
			}
		});
	}

	@Override
	public void OnRtmplayerStatus(int cacheTime, int curBitrate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void OnRtmplayerCache(int time) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void OnRtmplayerClosed(int errcode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * Opens a new thread per call because socket I/O cannot run on the main thread. It writes the
	 * request line as UTF-8, half-closes output so the peer sees end of request, reads the reply
	 * in 1024-byte chunks until end of stream and logs it. Any exception is printed and swallowed,
	 * so the caller never learns of failure.
	 */
	private void sendEventToClient(final String ip, final int port, final String data){
		new Thread() {
			@SuppressWarnings("resource")
			@Override
			public void run() {
				Socket socket = null;
				try {
					if(data.contains("POST /eventMirrorStart HTTP/1.1")) {
						Thread.sleep(500);
					}

					socket = new Socket(ip, port);
						// 获取会话状态, 用于把请求发送给服务器 

						OutputStream outputStream = socket.getOutputStream();
						// 写数据 
						socket.getOutputStream().write(data.getBytes("UTF-8")); 
						socket.shutdownOutput();
						// 对象关联
						InputStream inputStream = socket.getInputStream();
						byte[] b = new byte[1024];
						int n; 
						StringBuilder sb = new StringBuilder(); 
						while (( n = inputStream.read( b )) != - 1 ) { 
							sb.append(new String(b, 0 , n, "UTF-8"));//获取消息, 只能是String 类型
						}
						Log.i(TAG, "get message from server: " + sb);
						
						inputStream.close();
						outputStream.close();
						socket.close();
				} catch (Exception e) {

					e.printStackTrace();

				} finally {
					if (socket != null) {
						try { socket.close(); } catch (IOException e) { }
					}
				}
			}
		}.start();
	}
}
