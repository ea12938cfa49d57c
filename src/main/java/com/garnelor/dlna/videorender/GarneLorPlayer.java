/*
 * Runs a full-screen landscape activity that renders media pushed over DLNA. It picks a video or
 * image layout from the "dmr_media_type" extra and creates a RenderPlayer that drives playback and
 * reports back through messages to playHandler. Those messages switch mediaType between video (0),
 * music (1) and image (2), which decides the surface used, whether progress polling runs and which
 * keys are handled. An overlay of times, seek bar and play/pause buttons hides itself five seconds
 * after use via a Timer task that posts to a main-thread handler. A title window is added through
 * WindowManager shortly after onStart and removed on stop, and a projection session opened with
 * DSCHttpClient on create is ended on destroy.
 */
package com.garnelor.dlna.videorender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartProjectionInput;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GarneLorPlayer extends Activity implements SurfaceHolder.Callback{

	//消息定义
	public static final int MSG_SET_TITLE  = 0;
	/**
	 * Codes dispatched by playHandler, which RenderPlayer receives in createPlayers; the
	 * MSG_MEDIA_TYPE_* codes rewrite mediaType at runtime.
	 */
	public static final int MSG_SET_PROGRESS  = 1;
	public static final int MSG_SET_PLAYINFO  = 2;
	public static final int MSG_SET_POSITION= 3;
	public static final int MSG_POP_INFO  = 4;
	public static final int MSG_SET_DMRSTATUS  = 5;
	public static final int MSG_BACK  = 6;
	public static final int MSG_VIDEO_SIZE_CHANGE  = 7;
	public static final int MSG_VIDEO_STOP = 8;
	public static final int MSG_MEDIA_TYPE_MUSIC  = 9;
	public static final int MSG_MEDIA_TYPE_IMAGE  = 10;
	public static final int MSG_MEDIA_TYPE_VIDEO  = 11;
	/**
	 * Last seek bar value set by the user, in seconds; onStopTrackingTouch converts it back to
	 * milliseconds for seekTo.
	 */
	private static int seek_progress;
	public static final int SHOW_DEFAULT_TIMEOUT = 10000;	//时间单位，毫秒
	
	//ctrl widgets list
	private TextView start_time;
	private TextView end_time;
	private SeekBar progressBar;
	private LinearLayout  control_pane;
	private ImageButton   control_pause;
	private ImageButton   control_play;
	private DSCHttpClient client = null;
	/**
	 * Replaced asynchronously by the StartProjection result; onDestroy passes whatever value it
	 * holds at that moment to EndProjection.
	 */
	private String projectionId = "";

	static final String TAG            = "VideoRender";
	private RenderPlayer renderPlayer  = null;
	
	private SurfaceView videoSurfaceView  = null;
	private RemoteImageView imageSurfaceView = null;//RemoteImageView
	private SurfaceHolder videoSurfceHolder = null;
	private SurfaceHolder imageSurfceHolder = null;
	private RelativeLayout videoLayout = null;
	
    private HeadUI titleLayout = null;

	private int mediaType = 0;//0,video;1,music;2,image

	private WindowManager.LayoutParams ttLayoutParams = null;

	//Handler
	private Handler playHandler         = null;
	private Runnable showRunnable = null;
	/**
	 * Becomes true only after initRefs and createPlayers have run; onStart checks it before
	 * touching playHandler, which stays null when the network check fails.
	 */
	private boolean        bNetworkAvailable = false;
	private Timer timer                        = null;
	
	/**
	 * Used only to schedule mUpdateProgressRunnable; its handleMessage takes no action for any
	 * message.
	 */
	Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 0:

				default:
					break;

			}
		}
	};
	/**
	 * Polls once a second. While playing it reads position and duration in milliseconds and pushes
	 * them to the overlay; it reposts itself even when paused, so the loop runs until onDestroy
	 * removes it.
	 */
	private Runnable mUpdateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if(renderPlayer!=null&&renderPlayer.isPlaying())
			{
				int curPos = renderPlayer.getCurrentPosition();
				int duration = renderPlayer.getDuration();
				updateUiForRenderStatus(curPos,duration);
			}
			mMainHandler.postDelayed(this, 1000);
		}
	};
	//硬解码界面控制隐藏
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {


			if(msg.what == 1){

				AlphaAnimation aa = new AlphaAnimation(1, 0);
				aa.setDuration(1000L);

				int visible = 0;
				if(control_pane.getVisibility() == View.VISIBLE)
					visible=1;
				if(visible != 0){
					control_pane.startAnimation(aa);
					control_pane.setVisibility(View.GONE);
				}
				// The one-shot task has fired, so the timer is cancelled and its reference cleared
				// so a new one can be created.
				CancelHideCtrlTimer();

			}

			super.handleMessage(msg);
		}


	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A missing extra defaults to 0 and selects the video layout; any other value selects the
		// image-surface layout, which also serves music.
		mediaType = getIntent().getIntExtra( "dmr_media_type",0);

		//Create dlnaPlayer views
		if(mediaType == 0)
			videoLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.video, null);
		else
			videoLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.imagesurfaceview, null);
		setContentView(videoLayout);
		
		//Check if network ready
		if(!DlnaUtil.isNetAccesible()){
			new AlertDialog.Builder(GarneLorPlayer.this)
	        .setMessage("Network is not availbale, Click OK to quit")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
	        }).create().show();
		}else{
			initRefs();
            createPlayers();
			bNetworkAvailable = true;
		}

		// The projection is started whether or not the network check passed.
		client = new DSCHttpClient(this);
		if(client!=null){
			StartProjectionInput projInput = new StartProjectionInput(this);
			projInput.logConnectId = "";
			projInput.types = "DLNAPush";
			client.StartProjection(projInput).subscribe(res ->{
				this.projectionId = res;
			}, e -> Log.e(TAG, "StartProjection: " + e.getMessage()));
		}
	}
	
	//硬解码添加界面控制
	private void initRefs(){
		
		start_time = (TextView)findViewById(R.id.start_time);
		end_time = (TextView)findViewById(R.id.end_time);
		progressBar = (SeekBar)findViewById(R.id.seek);
		control_pane = (LinearLayout) findViewById(R.id.control_pane);
		
		/** Get on screen ui components. */  
		control_pause = (ImageButton) findViewById(R.id.play_control_pause);
        control_play = (ImageButton) findViewById(R.id.play_control_play);
		
		start_time.setText("00:00:00");
	    end_time.setText("00:00:00");
	    
	    progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	        {
	        	// Only user drags are recorded, so periodic setProgress calls from
	        	// updateUiForRenderStatus never overwrite a pending seek.
	        	if(fromUser){
	        		seek_progress = progress;
	        	}
	        }

	        public void onStartTrackingTouch(SeekBar seekBar) 
	        {
	        	// Stops the auto-hide while the user drags, so the pane stays up until release
	        	// re-arms it.
	        	CancelHideCtrlTimer();
	        }

	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
    			// Skipped while duration is 0; otherwise seconds are multiplied by 1000 into
    			// milliseconds.
    			if(renderPlayer.getDuration()!=0){
					renderPlayer.seekTo(seek_progress*1000);			
				}
	        	HideControllerPanel();
	        }
        });
        
        control_pause.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				control_pause.setVisibility(View.GONE);
				control_play.setVisibility(View.VISIBLE);
				renderPlayer.pause();
				CancelHideCtrlTimer();
				
			}
		});
        
        control_play.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				control_play.setVisibility(View.GONE);
				control_pause.setVisibility(View.VISIBLE);
				renderPlayer.start();
				CancelHideCtrlTimer();
				HideControllerPanel();
			}
		});
        
        // Starts hidden; responsePlayCtrl and the key handlers make it visible.
        control_pane.setVisibility(View.INVISIBLE);
	}

	//秒数格式化为 hh:mm:ss
	private String getTimeString(long seconds) {
		StringBuffer buf = new StringBuffer();
		long hours = seconds / (3600);
		long minutes = (seconds % (3600)) / 60;
		long secs = seconds % 60;
		buf.append(String.format("%02d:%02d:%02d", hours ,minutes, secs));
		return buf.toString();
	}
	/**
	 * Updates only for video or music. Positions arrive in milliseconds and are cut to whole
	 * seconds, so the seek bar works in seconds: 65500 ms shows "00:01:05" at progress 65.
	 */
	private void updateUiForRenderStatus(int curPosition ,int duration){
		if(mediaType == 0 || 1 == mediaType){
			start_time.setText(getTimeString(curPosition/1000));
			end_time.setText(getTimeString(duration/1000));
			progressBar.setProgress(curPosition/1000);
			progressBar.setMax(duration/1000);
		}
	}
	/**
	 * Create render player, its views and the handler that processes render messages
	 * @return 0
	 */
	@SuppressLint("HandlerLeak")
	public int createPlayers() {
		renderPlayer = new RenderPlayer(this);
		if(mediaType == 0){
			createViews();
		}
		else{
			createImageViews();
		}

		playHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
	            case MSG_SET_TITLE:
	            	// Shows a toast only when the player has no URL to play.
	            	if(renderPlayer!= null && renderPlayer.playingUrl==null)
	            	{
						Toast.makeText(GarneLorPlayer.this, getString(R.string.no_file_play), Toast.LENGTH_SHORT).show();
						break;
	            	}
	            	else
	            	{
	            		break;
	            	}
	            case MSG_SET_PROGRESS:
					// Each progress message restarts a 10-second countdown before showRunnable
					// shows the title again.
					playHandler.removeCallbacks(showRunnable);
					playHandler.postDelayed(showRunnable, SHOW_DEFAULT_TIMEOUT);
					break;
					
				case MSG_SET_PLAYINFO:
					if(renderPlayer!=null)
					{
						renderPlayer.setPlayInfo();
					}
					break;
					
				case MSG_SET_POSITION:
					if(renderPlayer!=null)
					{
						renderPlayer.setProgress();
					}
					break;
					
				case MSG_POP_INFO:
					break;
					
				case MSG_SET_DMRSTATUS:
					if (msg.arg1 != 0) {
						Toast.makeText(GarneLorPlayer.this, getString(R.string.dmr_service_fail),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case MSG_BACK:
					onBackPressed();
					break;
				case MSG_VIDEO_SIZE_CHANGE:
					// These fallback sizes are used only when renderPlayer is null.
					int vw = 1280;
					int vh = 720;
					// A screen opened for a picture or song has no video surface to fit.
					if(mediaType == 0 && videoSurfaceView != null){
						if(renderPlayer != null){
							vw = renderPlayer.getVideoW();
							vh = renderPlayer.getVideoH();
						}
						Log.i("PlayerDebug", "MSG_VIDEO_SIZE_CHANGE vw = "+vw+"vh = "+vh);
						Log.i("PlayerDebug", "MSG_VIDEO_SIZE_CHANGE vwLayout = "+videoLayout.getWidth() + "vhLayout = "+videoLayout.getHeight());
						int vwLayout = videoLayout.getWidth();
						int vhLayout = videoLayout.getHeight();
						
						// Fits the video inside the layout while keeping its aspect ratio, then
						// centres it with margins. Example: 1920x1080 video in a 1280x800 layout
						// gives scalew 1.5 and scaleh 1.35, so scale 1.5; the view becomes
						// 1280x720 with 40 px top/bottom and 0 left/right.
						float scalew = (float)vw/(float)vwLayout;
						float scaleh = (float)vh/(float)vhLayout;
						float scale = Math.max(scalew, scaleh);
						int vwHanld = (int)Math.ceil(vw/scale);
						int vhHanld = (int)Math.ceil(vh/scale);
						int margin = (vhLayout-vhHanld)/2;
						int lrmargin = (vwLayout-vwHanld)/2;

						Log.i("PlayerDebug", "MSG_VIDEO_SIZE_CHANGE to show vw = "+vwHanld +" vh = " +vhHanld +" margin="+margin +" lrmargin="+lrmargin);
						RelativeLayout.LayoutParams toloayoutpa =new RelativeLayout.LayoutParams(vwHanld, vhHanld);
						toloayoutpa.setMargins(lrmargin, margin, lrmargin, margin);
						videoSurfaceView.setLayoutParams(toloayoutpa);
					}
					break;
				
				 case MSG_VIDEO_STOP:
					GarneLorPlayer.this.finish();
					break;
					
				 // Music reuses the image surface with a background drawable and starts progress
				 // polling so the times and seek bar update.
				 case MSG_MEDIA_TYPE_MUSIC:
					mediaType = 1;
					if(imageSurfaceView == null)
						createImageViews();
					
					imageSurfaceView.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_bg));
					if (mUpdateProgressRunnable != null) {
						mMainHandler.removeCallbacks(mUpdateProgressRunnable);
						mMainHandler.post(mUpdateProgressRunnable);
					}
					break;
					
				 // Images fill the whole layout, with surface buffer and view size both matching
				 // it, before the URL is loaded into the view.
				 case MSG_MEDIA_TYPE_IMAGE:
					mediaType = 2;
					if(imageSurfaceView == null)
						createImageViews();
					RelativeLayout.LayoutParams imgLayPa =new RelativeLayout.LayoutParams(videoLayout.getWidth(), videoLayout.getHeight());
					imageSurfaceView.setLayoutParams(imgLayPa);
					imageSurfceHolder.setFixedSize(videoLayout.getWidth(), videoLayout.getHeight());
					imageSurfaceView.setBackgroundColor(0x00000000);
					 
					imageSurfaceView.setImageUrl(renderPlayer.playingUrl);		
					break;
					
				// Switching to video restarts progress polling on mMainHandler.
				case MSG_MEDIA_TYPE_VIDEO:
					mediaType = 0;
					if (mUpdateProgressRunnable != null) {
						mMainHandler.removeCallbacks(mUpdateProgressRunnable);
						mMainHandler.post(mUpdateProgressRunnable);
					}
					break;
	            default:
					super.handleMessage(msg);
				}
	            }
			};
		// The handler is given to the player both through the setter and by direct field
		// assignment before rendering starts.
		renderPlayer.setVideoMainHandler(playHandler);
	
		
		renderPlayer.videoMainHandler = playHandler;
		renderPlayer.startRender(this);			
		return 0;
	}
	

	 
	/**
	 * Binds the video SurfaceView and registers this activity as holder callback so the surface
	 * callbacks pass the holder to renderPlayer. The on-screen size is set later by
	 * MSG_VIDEO_SIZE_CHANGE; taps toggle the overlay.
	 */
	public  int createViews() {
		videoSurfaceView = (SurfaceView) videoLayout.findViewById(R.id.videoSurfaceView);
		videoSurfceHolder = videoSurfaceView.getHolder();
		videoSurfceHolder.setFixedSize(120, 120);
		videoSurfceHolder.addCallback(this);
		videoSurfceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				responsePlayCtrl();
			}
		});
		return 0;
	}
	 
	/**
	 * Binds the image view, registers the same holder callback and attaches the shared image
	 * cache. It is also called lazily by the music and image messages when no image view exists
	 * yet.
	 */
	public int createImageViews() {
		imageSurfaceView = (RemoteImageView) videoLayout.findViewById(R.id.imageSurfaceView);
		imageSurfceHolder = imageSurfaceView.getHolder();
		imageSurfceHolder.addCallback(this);
        imageSurfaceView.setCache(CacheManager.sImage);
		videoLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				responsePlayCtrl();
			}
		});
		return 0;
	}
	//控制点击事件
	private void responsePlayCtrl() {
		if(titleLayout==null)
			return;
		if (null != control_pane && 2 != mediaType) {
			boolean bVisible = control_pane.getVisibility() == View.VISIBLE;
			
			if (bVisible) {
				// 工具栏可见：取消定时器并隐藏工具栏
				if (null != timer)
					timer.cancel();
				control_pane.setVisibility(View.INVISIBLE);
				
			} else {
				// 显示工具栏
				control_pane.setVisibility(View.VISIBLE);

				// 根据播放状态设置播放/暂停按钮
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

		return;
	}
	
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) { 

			
		  // Video and music keys go to VideoKeyDownCtrl; images, and a player left without its
		  // pane for want of network, get the default handling.
		  if(control_pane != null && (mediaType == 0 || 1 == mediaType))
				return VideoKeyDownCtrl(keyCode,event);
			else
				return super.onKeyDown(keyCode,event);

	    }
	  
	  /**
		 * 
		 * @param keyCode
		 * @param event
		 * @return for硬解码声音界面控制
		 */
		private boolean VideoKeyDownCtrl(int keyCode, KeyEvent event) {
			int duration = 0;
			int pos      = 0;
			
			//取消上次触发的隐藏
			CancelHideCtrlTimer();
		    
			if(keyCode == KeyEvent.KEYCODE_BACK){
				
				boolean bVisible = control_pane.getVisibility()==View.VISIBLE;
				if(bVisible && renderPlayer.isPlaying()){
					control_pane.setVisibility(View.INVISIBLE);  //隐藏操作界面
					return true;
				}else{
					finish();
				}
				
				return true;
			
				
			}else if(keyCode == KeyEvent.KEYCODE_ENTER || 
		    	       keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			
				
				// Pausing leaves the pane shown with no auto-hide armed, so it stays until the
				// next action.
				if(renderPlayer.isPlaying()){
					control_pane.setVisibility(View.VISIBLE);
					// 根据播放状态设置播放/暂停按钮
					control_play.setVisibility(View.VISIBLE);
					control_pause.setVisibility(View.GONE);
					renderPlayer.pause();

				}
				else{
					// 根据播放状态设置播放/暂停按钮
					control_play.setVisibility(View.GONE);
					control_pause.setVisibility(View.VISIBLE);

					renderPlayer.start();

					HideControllerPanel();
					// After resuming, the view that holds focus is made non-focusable.
					View focused = GarneLorPlayer.this.getCurrentFocus();
					if(focused != null)
						focused.setFocusable(false);
				}

				return true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { 
				
				if(renderPlayer.isPlaying()){
					control_pane.setVisibility(View.VISIBLE);
					pos = renderPlayer.getCurrentPosition();  //毫秒
					//后退不低于起点
					if(30000 > pos)
					{
						pos = 30000;
					}
					renderPlayer.seekTo(pos-30000);
					HideControllerPanel();
				}
				return true;
			
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { 
				if(renderPlayer.isPlaying()){
					control_pane.setVisibility(View.VISIBLE);
					
					pos = renderPlayer.getCurrentPosition();
					duration = renderPlayer.getDuration();
					//快进不超过结尾前2秒
					if(pos+30000 >=duration)
					{
						pos = duration-30000-2000;
					}
					
					renderPlayer.seekTo(pos+30000);
					HideControllerPanel();
				}
				return true;
			
			}else{
				// Other keys get the default activity handling.
				return super.onKeyDown(keyCode,event);
			}
			
		}
		

	@Override
	protected void onStart() {
		super.onStart();
		if(!bNetworkAvailable) return;

		//延时显示标题栏
		if(null == showRunnable){
			showRunnable = new Runnable() {
				public void run() {
					if(titleLayout == null)
						initTitleLayout();
					titleLayout.setVisibility(titleLayout.VISIBLE);
				}
			};
		}
		playHandler.postDelayed(showRunnable, 500);
	}
	//创建标题栏窗口
	public void initTitleLayout() {
        
	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    int location[] = new int[2];
	    videoLayout.getLocationOnScreen(location);   //获取视频布局所在位置
	    /**
	     * 创建界面
	     */
        titleLayout = (HeadUI) getLayoutInflater().inflate(R.layout.title, null);  

        /**
         * 创建标题弹窗界面
         */
        
        if(null == ttLayoutParams){
        	ttLayoutParams = new WindowManager.LayoutParams();
        }
        ttLayoutParams.gravity = Gravity.TOP ;
        ttLayoutParams.width = videoLayout.getWidth();
        ttLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ttLayoutParams.x=0;
        ttLayoutParams.y=location[1]/2;
        ttLayoutParams.format = PixelFormat.TRANSLUCENT;
        ttLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        ttLayoutParams.flags = ttLayoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ;
        ttLayoutParams.token = null;
        ttLayoutParams.windowAnimations = 0;
  	  
        windowManager.addView(titleLayout, ttLayoutParams);
	}

	
	@Override
	protected void onStop() {
		//stop play video & release
		if(renderPlayer!=null)
		{
			renderPlayer.release();
		}
		 WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if(null != titleLayout){
		
		windowManager.removeView(titleLayout);
		titleLayout = null;
		}
		  if (null != showRunnable) {
			  playHandler.removeCallbacks(showRunnable);
			  }

		Log.e(TAG, "onStop");
		finish();
		super.onStop();

	}
	
	
	@Override
	protected void onDestroy() {
		if (client != null){
			client.EndProjection(projectionId);
		}

		if(renderPlayer!=null)
		{
			renderPlayer.release();
		}
		
		
		IjkMediaPlayer.native_profileEnd();

	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if(null != titleLayout){
		
		windowManager.removeView(titleLayout);
		titleLayout = null;
		}
		  if (null != showRunnable) {
			  playHandler.removeCallbacks(showRunnable);
			  }
		if (null != mUpdateProgressRunnable) {
			  mMainHandler.removeCallbacks(mUpdateProgressRunnable);
			  }

		if(renderPlayer!=null)
		{
			renderPlayer.unBindDMRService();
			renderPlayer= null;
		}
	
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged");
		if(renderPlayer!= null)
		renderPlayer.setSurfaceHolder(holder);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceChanged");
		if(renderPlayer!= null)
		renderPlayer.setSurfaceHolder(holder);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceChanged");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu item means any selection triggers renderPlayer.sendBroadcast.
		menu.add("Broadcast DMR to Network");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (renderPlayer != null)
			renderPlayer.sendBroadcast();
		return super.onOptionsItemSelected(item);
	}

  //清空隐藏控制面板的定时器
	private void CancelHideCtrlTimer()
	{
		if (null != timer)
		{
			timer.cancel();
			timer = null;
		}
	}
	 //5秒后隐藏控制面板
	private void HideControllerPanel(){

		//取消旧的定时器
		CancelHideCtrlTimer();

		//创建定时器
		timer = new Timer();
		timer.schedule(new HideCtrlTimeTask(), 5000);

	}
	
	/**
	 * Runs on the Timer's thread, so it only posts message 1 to the main-thread handler instead of
	 * touching views.
	 */
	private class HideCtrlTimeTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

}
