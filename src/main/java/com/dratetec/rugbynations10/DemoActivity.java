/*
 * Hosts the game and bridges it to the native library. onCreate passes device facts to native code
 * through nativeProjectSetProperty (keyboard, language, pre-Eclair touch, VFP from /proc/cpuinfo)
 * and installs a DemoGLSurfaceView. It then points native file access at the packres.png asset
 * inside the APK, creates an orientation listener and sets up OpenFeint. Lifecycle callbacks flag
 * and save the renderer, clear keys and pause or release sound. Sounds live in a SoundPool with
 * two arrays indexed by SFX id, loaded samples and playing streams; until soundLoad runs, every
 * other sound method returns at once.
 */
package com.dratetec.rugbynations10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DemoActivity extends Activity {

    private DemoGLSurfaceView mGLView;
    /**
     * When false, debugPrint writes nothing, so the CPU and build dump in ReadCPUinfo stays
     * silent.
     */
    public static final boolean DEBUG = false;
    private OrientationEventListener m_oel;
    /**
     * When true, onCreate skips all OpenFeint setup.
     */
    public static final boolean DISABLE_OPENFEINT = false;
    
    /**
     * project configuration
     */
    public static native void nativeProjectSetProperty(int prop,int val);
    public static native int nativeProjectGetProperty(int prop,int val);
    
    /**
     * Property ids for nativeProjectSetProperty; this class sets KEYBOARD, SYSLANG, SLOW_TOUCH and
     * VFP, with 0 or 1 or a LANGID_* value.
     */
    public static final int PRJ_CFG_KEYBOARD = 1;
    public static final int PRJ_CFG_SYSLANG = 2;
    public static final int PRJ_CFG_VFP = 3;
    public static final int PRJ_CFG_NEON = 4;
    public static final int PRJ_CFG_SLOW_TOUCH = 5;
    
    /**
     * Language ids produced by getDefaultLanguageCode and sent as PRJ_CFG_SYSLANG.
     */
    public static final int LANGID_EN = 0;
    public static final int LANGID_FR = 1;
    public static final int LANGID_DE = 2;
    public static final int LANGID_IT = 3;
    public static final int LANGID_ES = 4;

    private native void nativePause();
    
    /**
     * Called when the activity is first created.
     */
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	int val;
        super.onCreate(savedInstanceState);

 
        // detect device abilities
        val = getResources().getConfiguration().keyboard;
        // Only a QWERTY keyboard counts as 1; any other configuration value, such as a 12-key pad,
        // becomes 0.
        if(val==Configuration.KEYBOARD_QWERTY)
        	val = 1;
        else
        	val = 0;
        nativeProjectSetProperty(PRJ_CFG_KEYBOARD,val);
        
        // detect language
        nativeProjectSetProperty(PRJ_CFG_SYSLANG,DemoActivity.getDefaultLanguageCode());
        
        // see if slow touch
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR)
        	nativeProjectSetProperty(PRJ_CFG_SLOW_TOUCH,1);
        else
        	nativeProjectSetProperty(PRJ_CFG_SLOW_TOUCH,0);

        // The view must exist before setActivity and before the lifecycle methods, all of which
        // use mGLView without a null check.
        mGLView = new DemoGLSurfaceView(this);
        setContentView(mGLView);
        mGLView.setId(0xFFAAAAFF);
        
        // get board info
        ReadCPUinfo();

        
        // sound system
        mGLView.setActivity(this);
        
        // init file system
        initFileSystem("packres.png");

        
        // Enabled in onStart and onRestart and disabled in onStop and onDestroy. Readings of
        // ORIENTATION_UNKNOWN, given when the device lies close to flat, are dropped rather than
        // forwarded.
        m_oel = new OrientationEventListener(this,android.hardware.SensorManager.SENSOR_DELAY_UI) {

	        @Override public void onOrientationChanged(int orientation)
	        {
	            if (orientation == ORIENTATION_UNKNOWN)
	            	return;
	            if(mGLView!=null)
	            	mGLView.setOrientation(orientation);
	        }
	    };

    OFDelegate.setActivity(this);

	if(DISABLE_OPENFEINT == false) {
		// initializeWithoutLoggingIn sets OpenFeint up without signing the user in.
		OpenFeintSettings settings = new OpenFeintSettings("Rugby Nations 10", "YOUR_PRODUCT_KEY",
				"YOUR_PRODUCT_SECRET", "YOUR_APP_ID");
		OpenFeint.initializeWithoutLoggingIn(this, settings, new OFDelegate());
	}
    }
    
    

    
    @Override protected void onPause() {
        super.onPause();
        // The renderer is flagged before the GL view pauses; onResume clears the flag only once
        // DemoRenderer.m_surfaceCreated is set, so the flag stays set while no surface exists.
        mGLView.mRenderer.m_interupted = true;
        mGLView.onPause();
        nativePause();
        mGLView.mRenderer.saveState();
        mGLView.clearKeys();

        // Playing streams keep their ids, so soundResumeAll can pick them up again later.
        soundPauseAll();
        
    }

    @Override protected void onResume() {
        super.onResume();
        mGLView.onResume();
        mGLView.clearKeys();
        if(DemoRenderer.m_surfaceCreated)
        	mGLView.mRenderer.m_interupted = false;
    }
    @Override protected void onStart()
    {
    	super.onStart();
    	m_oel.enable();
    }
    
    @Override protected void onStop()
    {
    	super.onStop();
    	m_oel.disable();
    	mGLView.clearKeys();
    }
    
    @Override protected void onRestart()
    {
    	super.onRestart();
    	m_oel.enable();
    	mGLView.clearKeys();
    }
    
    @Override protected void onDestroy()
    {
    	super.onDestroy();

    	// State is saved and the renderer exits before the sound pool is released; soundUnload
    	// returns at once if sounds were never loaded.
    	mGLView.mRenderer.saveState();
    	mGLView.mRenderer.exit();
    	
    	soundUnload();
    	m_oel.disable();
    }
    
    private static native boolean nativeSetFileSystem(String path,int off,int len);
    
    /**
     * The native side gets the APK path plus the asset's start offset and length inside it, so it
     * can read the asset in place. openFd works only on assets stored uncompressed; any exception
     * yields false.
     */
    private boolean initFileSystem(String resfile)
    {
    	boolean ret = false;
    	try
    	{
	    	String name = this.getPackageName();
	    	ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(name, 0);
	    	AssetFileDescriptor fd = this.getAssets().openFd(resfile);
	        ret = nativeSetFileSystem(appInfo.sourceDir,(int)fd.getStartOffset(),(int)fd.getLength());
	        fd.close();
    	} catch(Exception e) {}
        return ret;
    }


	/**
	 * Loads librugbynations10 when the class is initialised, before any native method here can
	 * run.
	 */
	static
	{
		System.loadLibrary("rugbynations10");
	}
	

	/**
	 * Stream id of the last play for each SFX index; 0 means nothing playing, which makes vol,
	 * stop, pause and resume skip that index.
	 */
	private int m_soundStream[];
	private SoundPool m_soundPool;
	/**
	 * Pool sample id for each SFX index; -1 means not loaded, so soundPlay ignores that index.
	 */
	private int m_soundList[];
	private static final int SFX_CROWDAMBIENT = 0;
	private static final int SFX_CELEBRATION = 1;
	private static final int SFX_DISSAPOINTED = 2;
	private static final int SFX_BARGETACKLE1 = 3;
	private static final int SFX_HUMANOOF = 4;
	private static final int SFX_PLAYERGRUNT2 = 5;
	private static final int SFX_PLAYERSHOUT1 = 6;
	private static final int SFX_PLAYERSHOUT2 = 7;
	private static final int SFX_BALLKICKED01 = 8;
	private static final int SFX_WHISTLESTART = 9;
	private static final int SFX_WHISTLEEND = 10;
	private static final int SFX_BALLKICKED02 = 11;
	private static final int SFX_CHEERTRIMMED01 = 12;
	private static final int SFX_CHEERTRIMMED02 = 13;
	private static final int SFX_SCOREPOINTS0 = 14;
	private static final int SFX_SCOREPOINTS1 = 15;
	private static final int SFX_SCOREPOINTS2 = 16;
	private static final int SFX_SCOREPOINTS3 = 17;
	private static final int SFX_SCOREPOINTS4 = 18;
	private static final int SFX_SCOREPOINTS5 = 19;
	private static final int SFX_DRUMRIFF = 20;
	private static final int NUM_SOUNDS = 21;
	
	/**
	 * Returns early when a pool already exists, so a second call does not reload anything.
	 */
	public void soundLoad()
	{
		if(m_soundPool!=null)
			return;
		m_soundList = new int[NUM_SOUNDS];
		m_soundStream = new int[NUM_SOUNDS];
		
		// At most 4 sounds play at once, all on the music stream.
		m_soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);
		
		// Slots start at -1, so any index never loaded, such as SFX_DRUMRIFF, stays unplayable.
		for(int i=0;i<NUM_SOUNDS;i++)
			m_soundList[i] = -1;
		
		// load sound assets
		m_soundList[SFX_CROWDAMBIENT] = m_soundPool.load(this,R.raw.crowdambient,1);
		m_soundList[SFX_CELEBRATION] = m_soundPool.load(this,R.raw.celebration,1);
		m_soundList[SFX_DISSAPOINTED] = m_soundPool.load(this,R.raw.dissapointed,1);
		m_soundList[SFX_BARGETACKLE1] = m_soundPool.load(this,R.raw.barge_tackle_1,1);
		m_soundList[SFX_HUMANOOF] = m_soundPool.load(this,R.raw.human_oof,1);
		m_soundList[SFX_PLAYERGRUNT2] = m_soundPool.load(this,R.raw.playergrunt2,1);
		// Several indexes share one sample: both shouts reuse the grunt, whistle end reuses
		// whistle start, the second kick reuses the first, and both cheers reuse the celebration.
		m_soundList[SFX_PLAYERSHOUT1] = m_soundList[SFX_PLAYERGRUNT2];
		m_soundList[SFX_PLAYERSHOUT2] = m_soundList[SFX_PLAYERGRUNT2];
		m_soundList[SFX_BALLKICKED01] = m_soundPool.load(this,R.raw.ballkicked,1);
		m_soundList[SFX_WHISTLESTART] = m_soundPool.load(this,R.raw.whistlestart,1);
		m_soundList[SFX_WHISTLEEND] = m_soundList[SFX_WHISTLESTART];
		m_soundList[SFX_BALLKICKED02] = m_soundList[SFX_BALLKICKED01];
		m_soundList[SFX_CHEERTRIMMED01] = m_soundList[SFX_CELEBRATION];
		m_soundList[SFX_CHEERTRIMMED02] = m_soundList[SFX_CELEBRATION];
		m_soundList[SFX_SCOREPOINTS0] = m_soundPool.load(this,R.raw.score_points_0,1);
		m_soundList[SFX_SCOREPOINTS1] = m_soundPool.load(this,R.raw.score_points_1,1);
		m_soundList[SFX_SCOREPOINTS2] = m_soundPool.load(this,R.raw.score_points_2,1);
		m_soundList[SFX_SCOREPOINTS3] = m_soundPool.load(this,R.raw.score_points_3,1);
		m_soundList[SFX_SCOREPOINTS4] = m_soundPool.load(this,R.raw.score_points_4,1);
		m_soundList[SFX_SCOREPOINTS5] = m_soundPool.load(this,R.raw.score_points_5,1);
	}
	
	/**
	 * The arrays and pool are set to null, so later sound calls return until soundLoad runs again.
	 */
	public void soundUnload()
	{
		if(m_soundPool==null)
			return;
		int i;
		for(i=0;i<NUM_SOUNDS;i++)
		{
			if(m_soundList[i]>=0)
			{
				m_soundPool.unload(m_soundList[i]);
				m_soundList[i] = -1;
				m_soundStream[i] = 0;
			}
		}
		m_soundPool.release();
		m_soundList = null;
		m_soundStream = null;
		m_soundPool = null;
	}
	
	/**
	 * volume is a percentage scaled by the current music-stream level. For example, 80 with the
	 * stream at 10 of 15 gives 80*0.667/100, about 0.53, on both channels. The crowd ambience
	 * loops without end (loop -1); others play once.
	 */
	public void soundPlay(int index,int volume,int x,int y)
	{
		if(m_soundPool==null)
			return;
		if(index<0||index>=NUM_SOUNDS||m_soundList[index]==-1)
			return;
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume/mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		int loop = 0;
		if(index==SFX_CROWDAMBIENT)
			loop = -1;
		
		m_soundStream[index] = m_soundPool.play(m_soundList[index],volume*streamVolume/100.0f,volume*streamVolume/100.0f,1,loop,1.0f);
	}
	
	/**
	 * Applies the same percentage-times-stream-level scaling to a stream already playing; nothing
	 * happens if no stream is recorded for sid.
	 */
	public void soundVol(int sid,int vol)
	{
		if(m_soundPool==null)
			return;
		if(sid<0||sid>=NUM_SOUNDS)
			return;
		if(m_soundList[sid]<0||m_soundStream[sid]==0)
			return;
		
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float stmVol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		stmVol = stmVol/mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		stmVol = vol*stmVol/100.0f;
		
		m_soundPool.setVolume(m_soundStream[sid],stmVol,stmVol);
	}
	
	/**
	 * Resetting the stream id to 0 makes later vol, pause and resume calls skip this index.
	 */
	public void soundStop(int sid)
	{
		if(m_soundPool==null)
			return;
		if(sid<0||sid>=NUM_SOUNDS)
			return;
		if(m_soundList[sid]<0||m_soundStream[sid]==0)
			return;
		m_soundPool.stop(m_soundStream[sid]);
		m_soundStream[sid] = 0;
	}
	
	public void soundStopAll()
	{
		if(m_soundPool==null)
			return;
		int i;
		for(i=0;i<NUM_SOUNDS;i++)
			soundStop(i);
	}
	
	public void soundPauseAll()
	{
		if(m_soundPool==null)
			return;
		int i;
		for(i=0;i<NUM_SOUNDS;i++)
		{
			if(m_soundList[i]<0||m_soundStream[i]==0)
				continue;
			m_soundPool.pause(m_soundStream[i]);
		}
	}
	
	public void soundResumeAll()
	{
		if(m_soundPool==null)
			return;
		int i;
		for(i=0;i<NUM_SOUNDS;i++)
		{
			if(m_soundList[i]<0||m_soundStream[i]==0)
				continue;
			m_soundPool.resume(m_soundStream[i]);
		}	
	}
	
	/**
	 * Opens the URL with a VIEW intent; any failure, such as no app to handle it, is swallowed.
	 */
	public void startWebView(String url)
	{
		try
		{
			Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
			startActivity(viewIntent);
		}
		catch(Exception e) {}
	}
	
	public static void debugPrint(String msg)
	{
		if(DEBUG)
			System.out.println(msg);
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and joins the output, decoding each chunk of up to 1024 bytes
	 * separately. PRJ_CFG_VFP is set to 1 when the text contains "vfp" and is never set to 0 here.
	 * After an IOException the text holds only what was read so far, possibly nothing.
	 */
	private String ReadCPUinfo()
	{
		String result = "";
		try
		{
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while ((n = in.read(re)) != -1)
			{
				result = result + new String(re, 0, n);
			}
			in.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		debugPrint("----- CPUInfo -----");
		debugPrint(result);
		debugPrint("BOARD "+Build.BOARD);
		debugPrint("BRAND "+Build.BRAND);
		debugPrint("CPU "+Build.CPU_ABI);
		debugPrint("DEVICE "+Build.DEVICE);
		debugPrint("DISPLAY "+Build.DISPLAY);
		debugPrint("FINGERPRINT "+Build.FINGERPRINT);
		debugPrint("HOST "+Build.HOST);
		debugPrint("ID "+Build.ID);
		debugPrint("MANU "+Build.MANUFACTURER);
		debugPrint("MODEL "+Build.MODEL);
		debugPrint("PRODUCT "+Build.PRODUCT);
		debugPrint("TAGS "+Build.TAGS);
		
		// does it contain vfp
		if(result.contains("vfp"))
		{
			// vfp
			nativeProjectSetProperty(PRJ_CFG_VFP,1);
		}
		// Both values are only printed in debug builds.
		long maxMem = Runtime.getRuntime().maxMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		debugPrint("Max memory="+maxMem+" total="+totalMem);
		return result;
	}
	
	/**
	 * Maps the default locale's language code to a LANGID_* value; "fr" gives 1, and any unlisted
	 * code, such as "pt", falls back to LANGID_EN (0).
	 */
	private static int getDefaultLanguageCode()
	{
		String langcode = Locale.getDefault().getLanguage();
		int langval = LANGID_EN;
		if(langcode.compareTo("en")==0)
			langval = LANGID_EN;
		else if(langcode.compareTo("fr")==0)
			langval = LANGID_FR;
		else if(langcode.compareTo("it")==0)
			langval = LANGID_IT;
		else if(langcode.compareTo("de")==0)
			langval = LANGID_DE;
		else if(langcode.compareTo("es")==0)
			langval = LANGID_ES;
		return langval;
	}
	
	
	/**
	 * Looks up the installed package whose name equals this class's Java package and returns its
	 * versionName, or null if the lookup throws.
	 */
	public String getVersion()
	{
		String s = null;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getClass().getPackage().getName(), PackageManager.GET_META_DATA);
			s = pInfo.versionName;
		}
		catch(Exception e) {}
		return s;
	}
}
