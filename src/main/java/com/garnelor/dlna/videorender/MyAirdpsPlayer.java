/*
 * Hosts a mirroring session full screen in landscape, driven by intent extras that pick the media
 * type, the client event address and, for type 7, the adb session parameters. onCreate starts RTMP
 * guest playback into a SurfaceViewRenderer and registers a projection with DSCHttpClient. For
 * type 7, surfaceChanged pushes a bundled server jar over adb and starts Dpsadb on the mirror
 * surface; for other types it creates the shared RaopServer decoder and audio player. RenderPlayer
 * and Dpsadb report back through playHandler messages that resize or close the view. onDestroy
 * undoes all of it and tells the client the user stopped.
 */
package com.garnelor.dlna.videorender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.player.base.DpsInfoStore;

import com.oblelio.dpsadb.Dpsadb;
import com.oblelio.dpsadb.SendCommands;
import com.myair.airdps.RaopServer;
import com.myair.airdps.player.AudioPlayer;
import com.myair.airdps.player.VideoPlayer;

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

public class MyAirdpsPlayer extends Activity implements RTMPGuestHelper, SurfaceHolder.Callback{

	static final String TAG="MyAirdpsPlayer";
	/**
	 * Set only for media type 7, by splitting client_para on ";"; surfaceChanged reads indices 0,
	 * 1 and 2, so the extra must carry at least three fields.
	 */
	String clientParaVal[];
	private Context context = null;
	private InputStream inputStream = null;
	private DSCHttpClient client = null;
	/**
	 * Stays empty until StartProjection emits an id; onDestroy ends the projection only when it is
	 * non-empty.
	 */
	private String projectionId = "";
	private Dpsadb dpsadb = null;
	private String clientPara = null;
	private static SendCommands sendCommands = null;
	/**
	 * Size in pixels that MSG_VIDEO_SIZE_CHANGE gave mSurfaceView; the touch listener passes it to
	 * Dpsadb to map touches onto the remote video size.
	 */
	private int showWidth = 0;
	private int showHeight = 0;
	/**
	 * Uptime in milliseconds of the last unpaired back press in type 7; 0 means no press is
	 * waiting for a second one.
	 */
	private long timestamp = 0;


	private RenderPlayer renderPlayer = null;
	private SurfaceView videoSurfaceView = null;
	private RemoteImageView imageSurfaceView = null;
	private SurfaceHolder videoSurfceHolder = null;
	private SurfaceHolder imageSurfceHolder = null;
	private RelativeLayout videoLayout = null;
	private HeadUI titleLayout = null;
	private TextView  start_time,end_time;
	private SeekBar progressBar;
	private ImageButton control_pause,control_play;
	private LinearLayout control_pane;

	/**
	 * Defaults to 6 when the extra is absent. 7 selects the adb path, 0 and 1 enable the progress
	 * texts and 2 keeps the control pane hidden.
	 */
	private int mediaType = 6;
	private String clientEventUrl = null;
	private String clientEventIP = null;
	/**
	 * Stays 0 when the event URL is missing or marks a mirror session, and a zero port suppresses
	 * every event sent to the client.
	 */
	private int  clientEventPort = 0;
	private WindowManager.LayoutParams ttLayoutParams = null;

	private Handler playHandler = null;
	private Runnable showRunnable =null;
	private boolean bNetworkAvailable = false;
	/**
	 * Last seek position in seconds picked by the user on the seek bar.
	 */
	private static int seek_progress;
	/**
	 * Auto-hide timer for the control pane; null when none is armed.
	 */
	private Timer timer=null;
	
	public static final int  MSG_SET_TITLE = 0;
	public static final int  MSG_SET_PROGRESS = 1;
	public static final int  MSG_SET_PLAYINFO = 2;
	public static final int  MSG_SET_POSITION = 3;
	public static final int  MSG_POP_INFO = 4;
	public static final int  MSG_SET_DMRSTATUS = 5;
	public static final int  MSG_BACK = 6;
	public static final int  MSG_VIDEO_SIZE_CHANGE = 7;
	public static final int  MSG_VIDEO_STOP = 8;
	public static final int  MSG_MEDIA_TYPE_MUSIC = 9;
	public static final int  MSG_MEDIA_TYPE_IMAGE = 10;
	public static final int  MSG_MEDIA_TYPE_VIDEO = 11;
	public static final int  SHOW_DEFAULT_TIMEOUT = 10*1000;
	

	private TextView mTxtStatus=null;
	private SurfaceView mSurfaceView=null;
	private SurfaceHolder mSurfceHolder=null;
    private RTMPGuestKit mGuest=null;
    private SurfaceViewRenderer mSurfaceViewR=null;
    private VideoRenderer mRenderer=null;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent incomeIntent = getIntent();
		// Falls back to 6 when the intent has no dmr_media_type extra.
		mediaType = incomeIntent.getIntExtra("dmr_media_type", 6);
		clientEventUrl = incomeIntent.getStringExtra("client_event_url");
		// the event url has the form "ip:port"; mirror sessions carry no event address
		if(clientEventUrl != null && !clientEventUrl.contains("raopMirror")){
			Log.i("MyAirdpsPlayer", "clientEventUrl= "+ clientEventUrl +", indexOf="+ clientEventUrl.indexOf(":"));
			// The value must hold a colon followed by a decimal port, e.g. "host:5000" gives IP
			// "host" and port 5000; without a colon substring(0, -1) throws.
			clientEventIP = clientEventUrl.substring(0, clientEventUrl.indexOf(":"));
			clientEventPort = Integer.parseInt(clientEventUrl.substring(clientEventUrl.indexOf(":") + 1));			
			Log.i("MyAirdpsPlayer", "clientEventUrl= "+ clientEventUrl +", clientEventIP="+clientEventIP +", clientEventPort="+clientEventPort);
		}
		
		clientPara = incomeIntent.getStringExtra("client_para");		
		if(7 == mediaType && clientPara != null){
			clientParaVal = clientPara.split(";");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
					  WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		videoLayout = (RelativeLayout)(getLayoutInflater().inflate(R.layout.airdpsview, null));
		setContentView(videoLayout);
		// Without network the players are never created and bNetworkAvailable stays false, so
		// onStart skips its setup; the dialog only lets the user quit.
		if(!DlnaUtil.isNetAccesible())
		{
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setMessage("Network is not availbale, Click OK to quit")
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					MyAirdpsPlayer.this.finish();
				}
			}).create();
			dlg.show();
		}else{
			createPlayers();
			
			bNetworkAvailable = true;
		}
		mTxtStatus = (TextView) findViewById(R.id.txt_status);
		mTxtStatus.setText(R.string.digital_media_render);
		mSurfceHolder = (mSurfaceView = (SurfaceView)videoLayout
				.findViewById(R.id.airdpsSurfaceView)).getHolder();
		// Every surface in this activity reports to this activity's SurfaceHolder.Callback, so
		// surfaceChanged runs for this holder once it has a size.
		mSurfceHolder.setFixedSize(120, 120);
		mSurfceHolder.addCallback(this);
		mSurfceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if (7 == mediaType) {
			// Type 7 only: touches are forwarded with the displayed size and the remote video size
			// so Dpsadb can scale the coordinates.
			mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// no session before the adb setup succeeds
					if (dpsadb == null) return false;
					return dpsadb.touchevent(event, showWidth, showHeight,
							dpsadb.getVideoWidth(), dpsadb.getVideoHeight());
				}
			});
		}
		mSurfaceViewR = (SurfaceViewRenderer) findViewById(R.id.mirrorsufaceview);
		// RTMP playback starts for every media type, pulling from DpsInfoStore.dlnaIp and
		// mirrorPort into mRenderer; progress arrives through the RTMPGuestHelper callbacks below.
		mSurfaceViewR.init(AnyRTMP.Inst()
				.Egl().getEglBaseContext(), null);
		mRenderer = new VideoRenderer(mSurfaceViewR);
		mGuest = new RTMPGuestKit(this, this, "", (byte) 7);
		mGuest.StartRtmpPlay(DpsInfoStore.dlnaIp, DpsInfoStore.mirrorPort, mRenderer.GetRenderPointer());

		context = this;
		client = new DSCHttpClient(getApplicationContext());
		StartProjectionInput input = new StartProjectionInput(getApplicationContext());
		input.logConnectId = "";
		input.types = "mirrorcast";
		// Runs asynchronously; errors are dropped, and the emitted id is kept for EndProjection in
		// onDestroy.
		client.StartProjection(input).subscribe((newProjectionId) -> {
			projectionId = newProjectionId;
		}, e->{});
	}

	/**
	 * Binds the control pane views, resets both time texts and wires seeking and play/pause; the
	 * pane starts invisible until responsePlayCtrl shows it.
	 */
	private void initRefs(){
		start_time = (TextView)findViewById(R.id.start_time);
		end_time = (TextView)findViewById(R.id.end_time);
		progressBar = (SeekBar)findViewById(R.id.seek);
		control_pane = (LinearLayout)findViewById(R.id.control_pane);
		control_pause = (ImageButton)findViewById(R.id.play_control_pause);
		control_play = (ImageButton)findViewById(R.id.play_control_play);
		start_time.setText("00:00:00");
		end_time.setText("00:00:00");
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when a duration is known; seek_progress is in seconds, so 90 becomes
				// 90000 ms.
				if(renderPlayer.getDuration() != 0)
					renderPlayer.seekTo(seek_progress*1000);
				HideControllerPanel();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				CancelHideCtrlTimer();		
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are recorded, so the once-per-second setProgress from
				// updateUiForRenderStatus never overwrites a chosen position.
				if(fromUser)
					seek_progress = progress;
			}
		});
		control_pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				control_pause.setVisibility(View.GONE);
				control_play.setVisibility(View.VISIBLE);
				renderPlayer.pause();
				CancelHideCtrlTimer();
			}
		});
		control_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				control_play.setVisibility(View.GONE);
				control_pause.setVisibility(View.VISIBLE);
				renderPlayer.start();
				CancelHideCtrlTimer();
				HideControllerPanel();
			}
		});
		control_pane.setVisibility(View.INVISIBLE);
	}

	/**
	 * Takes seconds: 3725 gives 3725/3600 = 1, (3725%3600)/60 = 2, 3725%60 = 5, i.e. "01:02:05";
	 * hours are not capped.
	 */
	private String getTimeString(long time)
	{
		return String.format("%02d:%02d:%02d",
				time / 3600, (time % 3600) / 60, (time % 60));
	}
	
	/**
	 * Both arguments are milliseconds and are shown in whole seconds; only media types 0 and 1
	 * have a progress UI.
	 */
	private void updateUiForRenderStatus(int progress, int duration){
		if (0 == mediaType || 1 == mediaType) {
			start_time.setText(getTimeString(progress/1000));
			end_time.setText(getTimeString(duration/1000));
			progressBar.setProgress(progress / 1000);
			progressBar.setMax(duration/1000);
		}
	}

   /**
    * Handles no messages itself; it only schedules mUpdateProgressRunnable.
    */
   Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
			default:
				break;
            }
        }
     };

   /**
    * Reposts itself every second whether or not anything is playing; the UI is refreshed only
    * while renderPlayer reports playing.
    */
   private Runnable mUpdateProgressRunnable = new Runnable(){
	   public void run() {
		   if(null != renderPlayer && renderPlayer.isPlaying())
		   {
			   int progress = renderPlayer.getCurrentPosition();
			   int duration = renderPlayer.getDuration();
			   updateUiForRenderStatus(progress, duration);
		   }
			mMainHandler.postDelayed(this, 1000);
		}
	 };
	 
   /**
    * Receives what=1 from HideCtrlTimeTask, which runs on a Timer thread, so the pane is faded and
    * hidden here on the main thread, where views may be touched.
    */
   private Handler handler = new Handler(){
	   
	   @Override
	public void handleMessage(Message msg){
		   
		if(msg.what == 1)
		{
			AlphaAnimation alpha = new AlphaAnimation(1.0f,0f);
			alpha.setDuration(1000);
			MyAirdpsPlayer.this.control_pane.startAnimation(alpha);
			MyAirdpsPlayer.this.control_pane.setVisibility(View.GONE);
			CancelHideCtrlTimer();
		}
		super.handleMessage(msg);   
	   }
	   
   };

    /**
     * Builds the RenderPlayer and the main-thread dispatcher it and Dpsadb post to; the handler is
     * handed over both through the setter and the public field.
     */
    public int createPlayers() {
		renderPlayer = new RenderPlayer(this);
		playHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case MSG_SET_TITLE:
					// The toast appears only when nothing is loaded to play.
					if(renderPlayer != null && renderPlayer.playingUrl == null) //only show when no file to play.
						Toast.makeText(MyAirdpsPlayer.this, getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();
					break;
				case MSG_SET_PROGRESS:
					// Restarts the 10-second delay before showRunnable runs, so repeated progress
					// messages keep pushing it back.
					playHandler.removeCallbacks(showRunnable);
					playHandler.postDelayed(showRunnable, SHOW_DEFAULT_TIMEOUT);
					break;
				case MSG_SET_PLAYINFO:
					
					if(renderPlayer != null)
						renderPlayer.setPlayInfo();
					break;
				case MSG_SET_POSITION:
					
					if(renderPlayer != null)
					renderPlayer.setProgress();
					break;
				case MSG_POP_INFO:
				case MSG_MEDIA_TYPE_MUSIC:
				case MSG_MEDIA_TYPE_IMAGE:
				case MSG_MEDIA_TYPE_VIDEO:
					break;
				case MSG_SET_DMRSTATUS:
					// arg1 0 means the DMR service came up, so no failure toast is shown.
					if(msg.arg1 == 0) return;
					Toast.makeText(MyAirdpsPlayer.this, getString(R.string.dmr_service_fail), Toast.LENGTH_SHORT).show();
					break;
				case MSG_BACK:
					onBackPressed();
					break;
				case MSG_VIDEO_SIZE_CHANGE:
					// Source size comes from Dpsadb for type 7, otherwise from renderPlayer, with
					// 1280x720 as the fallback.
					if(mediaType == 0
							|| mediaType == 5
							|| mediaType == 6
							|| mediaType == 7){
						int vw, vh;
						if(7 == mediaType) {
							vw = dpsadb.getVideoWidth();
							vh = dpsadb.getVideoHeight();
						}else if(renderPlayer != null){
							vw = renderPlayer.getVideoW();
							vh = renderPlayer.getVideoH();
						}else{
							vw = 1280;
							vh = 720;
						}						
						Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE vw = " +vw + "vh = " + vh);
						Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE vwLayout = " + videoLayout.getWidth() + "vhLayout = " + videoLayout.getHeight());

						int vwLayout = videoLayout.getWidth();
						int vhLayout = videoLayout.getHeight();
						// fit the video into the layout keeping its aspect ratio
						float scale = Math.max((float) vw / vwLayout , (float) vh / vhLayout);
						vw = (int) Math.ceil(vw / scale);
						vh = (int) Math.ceil(vh / scale);
						int margin = (vhLayout - vh) / 2;
						int lrmagin = (vwLayout - vw) / 2;
						Log.i(TAG, "MSG_VIDEO_SIZE_CHANGE to show vw = " +vw + " vh = " + vh + " margin=" + margin+ " lrmargin=" + lrmagin);

						RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(vw, vh);
						rl.setMargins(lrmagin, margin, lrmagin, margin);
						mSurfaceView.setLayoutParams(rl);
						// Kept for the touch listener, which needs the displayed size rather than
						// the source size.
						showWidth = vw;
						showHeight = vh;
					}
					break;
				case MSG_VIDEO_STOP:
					// The adb mirror is stopped before finishing so it does not outlive the
					// activity.
					if (7 == mediaType && dpsadb != null) {
						dpsadb.stop();
					}
					MyAirdpsPlayer.this.finish();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
		if(renderPlayer != null){
			renderPlayer.setVideoMainHandler(playHandler);
			renderPlayer.videoMainHandler = playHandler;
		}
		return 0;
   }

	/**
	 * Prepares the separate video surface with the same placeholder size and callback as the
	 * mirror surface, and makes taps on the layout toggle the controls.
	 */
	public int createViews(){

		videoSurfaceView = (SurfaceView)videoLayout.findViewById(R.id.videoSurfaceView);
		videoSurfceHolder = videoSurfaceView.getHolder();
		videoSurfceHolder.setFixedSize(120,120);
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

	/**
	 * Image variant of createViews: the image surface draws from CacheManager.sImage, and taps
	 * likewise toggle the controls.
	 */
	public int createImageViews(){

		imageSurfaceView = (RemoteImageView)videoLayout.findViewById(R.id.imageSurfaceView);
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
	 * Does nothing until showRunnable has created titleLayout. Otherwise it toggles the pane; when
	 * showing it, the visible button matches the play state and a 5-second auto-hide is armed.
	 */
	private void responsePlayCtrl(){
		if(titleLayout == null) {
			return;
		}
		if(control_pane!=null && 2 != mediaType) {
			if (control_pane.getVisibility() == View.VISIBLE) {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return VideoKeyDownCtrl(keyCode, event);
	}

	private boolean VideoKeyDownCtrl(int keyCode,KeyEvent event){

		// Any key cancels a pending auto-hide of the control pane.
		CancelHideCtrlTimer();	
		if((keyCode == KeyEvent.KEYCODE_BACK)){
			if (7 == mediaType) {
				// a single back press goes to the remote device, two within a second close the session
				long curTimestamp = SystemClock.uptimeMillis();
				if(timestamp == 0){
					timestamp = curTimestamp;
					if (dpsadb != null) {
						dpsadb.sendKeyevent(KeyEvent.KEYCODE_BACK);
					}
					return true;
				}

				if (curTimestamp < timestamp + 1000) {
					timestamp = 0;
					if (dpsadb != null) {
						dpsadb.stop();
					}
					finish();
				} else {
					timestamp = curTimestamp;
					if (dpsadb != null) {
						dpsadb.sendKeyevent(KeyEvent.KEYCODE_BACK);
					}
				}
				return true;
			} else {
				// Non-mirror types drop the RAOP client by its socket descriptor before closing.
				RaopServer.toDisconnectClient(DpsInfoStore.raopSocketFd);
				finish();
				return true;
			}
		} else if (7 == mediaType && keyCode == KeyEvent.KEYCODE_HOME)  {
			// Home and app-switch are forwarded to the remote device in type 7 and consumed here.
			if (dpsadb != null) {
				dpsadb.sendKeyevent(KeyEvent.KEYCODE_HOME);
			}
			return true;
		} else if (7 == mediaType && keyCode == KeyEvent.KEYCODE_APP_SWITCH)  {
			if (dpsadb != null) {
				dpsadb.sendKeyevent(KeyEvent.KEYCODE_APP_SWITCH);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onStart() {
        super.onStart();
		// Without network createPlayers never ran, so no title overlay is prepared.
		if(!bNetworkAvailable) return;

		if (showRunnable == null) {
			// Created once; on its first run it adds the title overlay, which responsePlayCtrl
			// needs before it reacts.
			showRunnable = new Runnable() {
				@Override
				public void run() {
				if(titleLayout == null)
					 initTitleLayout();
				}
			};
		}

    }

	/**
	 * Adds the title view as its own non-focusable window at the top, as wide as videoLayout; with
	 * bottom 0, y is half of the layout's top edge on screen, e.g. 80 gives 40.
	 */
	public void initTitleLayout(){
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		int[] videoLayoutLocation = new int[2];
		videoLayout.getLocationOnScreen(videoLayoutLocation);
		int bottom = 0;
		titleLayout = (HeadUI)getLayoutInflater().inflate(R.layout.title, null);
		int width = videoLayout.getWidth();
		int y = (videoLayoutLocation[1] + bottom)/2;
		if (ttLayoutParams == null) {
			ttLayoutParams = new WindowManager.LayoutParams();
		}
		ttLayoutParams.gravity = Gravity.TOP;
		ttLayoutParams.width = width;
		ttLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		ttLayoutParams.x = 0;
		ttLayoutParams.y = y;
		ttLayoutParams.format = PixelFormat.TRANSLUCENT;
		ttLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		ttLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		ttLayoutParams.token = null;
		ttLayoutParams.windowAnimations = 0;
		wm.addView(titleLayout, ttLayoutParams);
	}
    
    @Override
	protected void onStop() {
   	    // Releases playback and finishes, so the activity does not survive being sent to the
   	    // background.
   	    if(renderPlayer != null)
   	    	renderPlayer.release();

   	    Log.e(TAG, "onStop");
   	 	this.finish();
		super.onStop();
	}

    
    @Override
	protected void onDestroy() {
		// Notifies the client over its event address that the user ended the session.
		if(clientEventPort != 0 && clientEventIP != null) {
			String eventMsg="POST /eventStopByUser HTTP/1.1\r\n"
					+ "Content-Length: 0\r\n"
					+ "CSeq: 0\r\n"
					+ "\r\n";
			sendEventToClient(clientEventIP, clientEventPort, eventMsg);
		}
		// The decoder and audio player are static on RaopServer; clearing them lets the next
		// session's surfaceChanged create new ones.
		if (RaopServer.mVideoPlayer != null) {
			RaopServer.mVideoPlayer.releaseDecoder();
			RaopServer.mVideoPlayer = null;
		}
		if (RaopServer.mAudioPlayer != null) {
			RaopServer.mAudioPlayer.stopPlay();
			RaopServer.mAudioPlayer = null;
		}
		if (client != null) {
			if (projectionId != "") {
				client.EndProjection(this.projectionId);
			}
		}
		// Stops RTMP playback and clears the guest kit, so later lookups see null.
		if (mGuest != null) {
			mGuest.StopRtmpPlay();
			mGuest.Clear();
			mGuest = null;
		}
		if (mSurfaceViewR != null)
			mSurfaceViewR.release();
		// A session that onStop's finish ended still runs its adb mirror.
		if (dpsadb != null)
			dpsadb.stop();
		if (showRunnable != null)
			playHandler.removeCallbacks(showRunnable);
		if (titleLayout != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(titleLayout);
			titleLayout = null;
		}
   	    if(renderPlayer != null)
   	    	renderPlayer.release();
   	    // Release comes first, then the DMR service is unbound, and the reference is dropped last.
   	    if(renderPlayer != null)
   	    	renderPlayer.unBindDMRService();
		renderPlayer = null;
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("MyAirdpsPlayer", "surfaceChanged");
		int vw = videoLayout.getWidth();
		int vh = videoLayout.getHeight();
		Log.i("MyAirdpsPlayer", "videoLayout vw="+ vw + ", vh="+ vh +". Build.MANUFACTURER="+Build.MANUFACTURER);
		if(Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")){
			vw =  videoLayout.getWidth();
			vh = videoLayout.getWidth();
		}else if((Build.MANUFACTURER.equalsIgnoreCase("DomyBox")
				||Build.MANUFACTURER.equalsIgnoreCase("amlogic"))
				&& (1 == DpsInfoStore.displayScaleType)){
			vw = 1920;
			vh = 1920;
		}

		// Stays a single zero byte if reading the asset fails, and is still passed to
		// SendAdbCommands.
		byte[] bytes = {0};

		// Runs once for type 7, since dpsadb is set only after a successful adb setup; a failed
		// setup leaves it null, so the next surface change retries.
		if(7 == mediaType && dpsadb == null) {
			renderPlayer.startRender(this);
			try {
				inputStream = getAssets().open("dpsadb-server.jar");
				// available() is taken as the whole asset length, which is then read in one call
				// and Base64-encoded without line breaks.
				bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				bytes = Base64.encode(bytes, Base64.NO_WRAP);
			} catch (IOException e) {
				Log.e("Asset Manager", e.getMessage());
			} finally {
				if (inputStream != null)
					try { inputStream.close(); } catch (IOException e) { }
			}
			sendCommands = new SendCommands();
			Log.i(TAG, "clientParaVal[0]=" + clientParaVal[0] + ", [1]=" + clientParaVal[1] + ", [2]" + clientParaVal[2]);
			// The third field is scaled by 1024000, e.g. 8 becomes 8192000, the second is passed
			// as an int, and a return of 0 means success.
			int resPonseCode= sendCommands.SendAdbCommands(context, bytes, clientParaVal[0], DpsInfoStore.dlnaIp, Integer.parseInt(clientParaVal[2])*1024000, Integer.parseInt(clientParaVal[1]));
			if (resPonseCode == 0) {
				Log.i(TAG, "Network OR ADB connection OK");
				dpsadb = new Dpsadb();
				// Dpsadb takes height before width, and it reports size changes and stops through
				// playHandler.
				dpsadb.start(mSurfceHolder.getSurface(), clientParaVal[0], vh, vw);
				dpsadb.setVideoMainHandler(playHandler);
			}else {
				mTxtStatus.setText(R.string.dpsadb_connect_statu);
				Toast.makeText(context, "Network OR ADB connection failed", Toast.LENGTH_LONG).show();
				Log.i(TAG, "Network OR ADB connection failed");
			}
		}else if(RaopServer.mVideoPlayer == null){
			Log.i(TAG, "surfaceChanged to create mVideoPlayer...");
			// The decoder and audio player are created at most once per session because of the
			// null checks; the client then gets a mirror-start event.
			RaopServer.mVideoPlayer = new VideoPlayer(holder.getSurface());
			RaopServer.mVideoPlayer.initDecoder(vw, vh);
			renderPlayer.startRender(this);
			if (RaopServer.mAudioPlayer == null) {
				RaopServer.mAudioPlayer = new AudioPlayer();
				RaopServer.mAudioPlayer.start();
			}
			if(clientEventPort != 0 && clientEventIP != null) {
				String eventMsg="POST /eventMirrorStart HTTP/1.1\r\n"
						+ "Content-Length: 0\r\n"
						+ "CSeq: 0\r\n"
						+ "\r\n";
				sendEventToClient(clientEventIP, clientEventPort, eventMsg);
			}
		}
		// Every surface callback hands its holder to renderPlayer, whichever path ran above.
		if(renderPlayer != null)
			renderPlayer.setSurfaceHolder(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyAirdpsPlayer", "surfaceCreated");
		if(renderPlayer != null)
			renderPlayer.setSurfaceHolder(holder);
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyAirdpsPlayer", "surfaceDestroyed");

	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item makes any selection broadcast the DMR to the network.
		menu.add("Broadcast DMR to Network");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(renderPlayer != null)
			renderPlayer.sendBroadcast();
	return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the Timer thread, so it only posts what=1 to handler instead of touching views.
	 */
	private class  HideCtrlTimeTask extends TimerTask{

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}	
	/**
	 * A cancelled Timer cannot schedule again, so the reference is cleared and HideControllerPanel
	 * creates a new one.
	 */
	private void CancelHideCtrlTimer(){

		if(timer!=null){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Each call starts a fresh Timer that hides the pane after 5 seconds.
	 */
	private void HideControllerPanel()
	{
		//hide the control panel 
		CancelHideCtrlTimer();
		timer = new Timer();
		timer.schedule(new HideCtrlTimeTask(), 5000);
	}
    
	@Override
	public void OnRtmplayerOK() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				int vw, vh;
				if(renderPlayer != null){
					vw = renderPlayer.getVideoW();
					vh = renderPlayer.getVideoH();
				}else{
					vw = 1280;
					vh = 720;
				}
					int vwLayout = videoLayout.getWidth();
					int vhLayout = videoLayout.getHeight();
					float scale = Math.max((float) vw / vwLayout , (float) vh / vhLayout);
					vw = (int) Math.ceil(vw / scale);
					vh = (int) Math.ceil(vh / scale);
					int margin = (vhLayout - vh) / 2;
					int lrmagin = (vwLayout - vw) / 2;
					Log.i("MyAirdpsPlayer", "mirror vwLayout = " + videoLayout.getWidth() + "vhLayout = " + videoLayout.getHeight());
					Log.i("MyAirdpsPlayer", "MIRROR_VIDEO_SIZE_CHANGE to show vw = " +vw + " vh = " + vh + " margin=" + margin+ " lrmargin=" + lrmagin);

					RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(vw, vh);
					rl.setMargins(lrmagin, margin, lrmagin, margin);
					mSurfaceViewR.setLayoutParams(rl);
			}
		});
	}

	@Override
	public void OnRtmplayerStatus(final int iWidth, final int iHeight) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void OnRtmplayerCache(final int iCacheTime) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void OnRtmplayerClosed(int iType) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	private void sendEventToClient(final String IP, final int port, final String eventMsg) {
		// Socket I/O runs on its own thread because Android forbids network access on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				try (Socket socket = new Socket(IP, port)) {
					OutputStream os = socket.getOutputStream();
					//向服务器发送信息
					socket.getOutputStream().write(eventMsg.getBytes("UTF-8"));
					// Shutting output marks the end of the request, so the peer can reply and
					// close; the read loop ends when the peer closes its side.
					socket.shutdownOutput();
					//获取服务器端的信息
					InputStream is = socket.getInputStream();
					byte[] bytes = new byte[1024];
					int len;
					StringBuilder sb = new StringBuilder();
					while ((len = is.read(bytes)) != -1) {
						//注意指定编码格式，发送方和接收方一定要统一，建议使用UTF-8
						sb.append(new String(bytes, 0, len,"UTF-8"));
					}
					Log.i("MyAirdpsPlayer", "get message from server: " + sb);
					is.close();
					os.close();
					socket.close();
				} catch (Exception e) {
					// Failures are only printed; the caller is never told whether the event
					// arrived.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
