/*
 * Plays text aloud, either through the device's TextToSpeech engine or, when the local engine
 * cannot speak the language, by downloading MP3 audio from Google or Baidu translate endpoints and
 * playing it with a MediaPlayer. A single shared instance owns one engine whose asynchronous
 * initialization is reported by initListener, which sets isTTSEngineReady and a flag on TTSWaitObj
 * and wakes any thread waiting on that monitor. Each doSpeak call first waits briefly on that
 * monitor, then picks the local or online path. The online path runs speakByGoogle or speakByBaidu
 * on a new thread, and they post failure toasts back through mHandler.
 */
package com.zenvetia.worldpenscan.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.engine.BaiDuEngine;
import com.zenvetia.worldpenscan.utility.Const;
import com.zenvetia.worldpenscan.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TtsManager {
	
	private final String TAG = "TtsManager";
	private final boolean DEBUG = true;
	
	private static TtsManager instance;

	/**
	 * Lazily creates the shared instance on the first call; later calls return the same object and
	 * ignore their context until close clears it. The first call must come from a thread with a
	 * Looper, because constructing the instance creates mHandler with the no-argument Handler
	 * constructor.
	 */
	public static TtsManager getInstance(Context context) {
		if(instance == null)
			instance = new TtsManager(context);
		return instance;
	}
	
	private TextToSpeech mTts;
    private MediaPlayer mediaPlayer = null;
    /**
     * Fifteen seconds in milliseconds, used as both the connect and the read timeout of every
     * online request.
     */
    protected static final int NETWORK_CONNECT_TIMEOUT = 15*1000;
    /**
     * Bound to the Looper of the thread that built the instance, so the toasts that the download
     * threads post here are shown on that thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Static and set by the constructor; the download threads use it to build failure toasts,
     * since they receive no context of their own.
     */
    private static Context mContext;
    
    /**
     * Mirrors TTSWaitObj.ttsEngineReady; every writer except the error-retry path in doSpeak sets
     * both flags together while holding TTSWaitObj.
     */
    private boolean isTTSEngineReady = false;
    
    
    /**
     * Field initializers, including initListener and TTSWaitObj, run before this body, so the
     * engine created here already has a non-null listener and monitor to report to.
     */
    private TtsManager(Context context) {
		super();
		
		isTTSEngineReady = false;
		mTts = new TextToSpeech(context, initListener);
		String engine = mTts.getDefaultEngine();
        log("Default TTS engine = " + engine);
        
        mContext = context;
	}
	
	/**
	 * Only interrupts the local engine, and only once it has reported ready; stopSpeak also halts
	 * the MediaPlayer.
	 */
	public void stop() {
		if(isTTSEngineReady && mTts != null)
			mTts.stop();
	}
	
	/**
	 * Shuts the engine down only if it had become ready, and wakes any thread blocked in doSpeak's
	 * wait loop so it sees the flag cleared. The instance and engine references are dropped in
	 * every case, so the next getInstance builds a fresh engine.
	 */
	public void close() {
		if(isTTSEngineReady && mTts != null){
			synchronized(TTSWaitObj){
				mTts.shutdown();
				TTSWaitObj.ttsEngineReady = false;
				isTTSEngineReady = false;
				TTSWaitObj.notifyAll();
			}
        	Log.i("SearchBunker", "tts engine debounded");
		}
			
		instance = null;
		mTts = null;
	}
	
	/**
	 * Reports false without asking the engine when the language code gives no locale or the engine
	 * is not ready yet.
	 */
	public boolean isSupportLocalTts(String lang){
		log("isSupportLocalTts");
		log("lang = " + lang);
		
		Locale locale = Utility.convertToLocale(lang);
    	int result = -1;
    	
		boolean isSupport = false;
		if(locale != null && isTTSEngineReady && mTts != null){
			result = mTts.isLanguageAvailable(locale);
			log("result = " + Utility.getStringResult(result));
			Log.i("SearchBunker", Utility.getStringResult(result));
			// isLanguageAvailable returns zero or a positive code when the language, country or
			// variant is available, and a negative code for missing data or no support, so any
			// non-negative result counts as supported.
			isSupport = result >= 0;
		}
		log("isSupport = " + isSupport);
		return isSupport;
	}
	
	/**
	 * Returns false whenever the engine flag is down, without checking the MediaPlayer, so online
	 * playback is only reported while the local engine is ready.
	 */
	public boolean isSpeaking(){
		if(isTTSEngineReady == false)
			return false;
		if(mTts != null && mTts.isSpeaking()){
			return true;
		}
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike stop, this ignores the ready flag, and it also stops and releases any online playback
	 * so the next download builds a new player.
	 */
	public void stopSpeak(){
		if(mTts != null && mTts.isSpeaking()){
			mTts.stop();
		}
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Serves as the monitor that initialization callbacks notify; its flag is read only while
	 * holding that monitor.
	 */
	private class WaitInitReady{
		public boolean ttsEngineReady = false;
	}
	
	private WaitInitReady TTSWaitObj = new WaitInitReady();
	
	/**
	 * Acts as a toggle: a call made while anything is playing just stops it. Otherwise it waits
	 * for the engine, speaks locally when the language is supported or the Cantonese option
	 * applies, and falls back to online audio chosen by the search engine in use.
	 */
	public void doSpeak(final String data, final String lang, final Context context, boolean showToast){
		log("doSpeak");
		log("data = " + data);
		log("lang = " + lang);
		
		if(isSpeaking()){
			stopSpeak();
			return;
		}
		
		if(data == null || data.length() == 0)
			return;
		
		Locale locale = Utility.convertToLocale(lang);
    	
        if(mTts == null){
        	if(context == null)
        		return;

        	mTts = new TextToSpeech(context, initListener);
        }
          	
		// Polls readiness in steps of up to 100 ms, at most six steps (about 600 ms). The flag is
		// checked only after each wait, so even an engine that is already ready costs one wait
		// unless a notify arrives.
		int waitReadyCount = 0;
		do {
			synchronized(TTSWaitObj){
				Log.i("SearchBunker", "******** synchronized, ttsEngineReady = " + TTSWaitObj.ttsEngineReady);
				try {
					TTSWaitObj.wait(100);
				} catch (InterruptedException e1) {
					Log.i("SearchBunker", "******** Wait TTS Synchronize object fail = " + e1.getMessage());
					e1.printStackTrace();
					return;
				}
				waitReadyCount++;
				if(TTSWaitObj.ttsEngineReady == true)
					break;				
			}
			// After the second empty wait (about 200 ms) the engine is torn down and rebuilt once;
			// a break on readiness leaves the loop before this check runs.
			if(waitReadyCount == 2){			
				mTts.shutdown();
				mTts = new TextToSpeech(context, initListener);				
			}				
		}while(waitReadyCount < 6);
		
		Log.i("SearchBunker", "******** Wait TTS done, RetryCount = " + waitReadyCount);		
        
        // The RecogHK value is read and discarded; only RecogHKVoice equal to 1 switches on
        // Cantonese output.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.getInt("RecogHK", 0);
        int hongkongVoiceFlag = mSharedPreferences.getInt(
    			"RecogHKVoice", 0); 
         
		SearchEngineManager searchManager = SearchEngineManager.getInstance(context, null);
		boolean isNotBaidu = !(searchManager.getCurrentEngine() instanceof BaiDuEngine);
		
        // Readiness seen only on the sixth wait still leaves the count at 6, so the first clause
        // then fails and only the Cantonese clause can choose the local path. Example: lang
        // "zh-TW", RecogHKVoice 1, engine not Baidu takes the local path even if the language
        // check fails.
        if((isSupportLocalTts(lang) && waitReadyCount < 6)||			//有支援該語言	
        	(hongkongVoiceFlag == 1 && isNotBaidu && lang.contains("zh-TW")))	//有勾選支援粵語
		{	
	        if(mTts.isSpeaking()){
	            mTts.stop();
	        }
	        Locale hongKongLocale = new Locale("yue_HKG", "HK");
	        // A Taiwan locale with the Cantonese option forces the Google engine package and the
	        // yue_HKG/HK locale; every other case uses the locale parsed from lang.
	        if(locale.getCountry().equals("TW") && hongkongVoiceFlag == 1) {          
	            mTts.setEngineByPackageName("com.google.android.tts");
	            mTts.setLanguage(hongKongLocale);                                  
	        }else {
	            mTts.setLanguage(locale);
	        }           
	        	
	        // 播放失敗就重新建立 TTS, 初始化成功後再播放一次
	        int returnCode = mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null);  
	        log("returnCode = " + returnCode);
	        Log.i("SearchBunker", "******** first play result = " + returnCode);
	    	// On a failed first speak, both flags are dropped and a new engine is built whose own
	    	// listener re-raises the flags, notifies waiters and repeats the same text with
	    	// QUEUE_FLUSH once initialization succeeds.
	    	if(returnCode == TextToSpeech.ERROR){
	    		isTTSEngineReady = false;
	    		synchronized(TTSWaitObj){
        			TTSWaitObj.ttsEngineReady = false;
        		}
	    		mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
	    			public void onInit(int status) {
	    				Log.i("SearchBunker", "******** second init status = " + status);
	    				if(status == TextToSpeech.SUCCESS){
	    					synchronized(TTSWaitObj){
	    	        			TTSWaitObj.ttsEngineReady = true;
	    	        			isTTSEngineReady = true;
	    	        			TTSWaitObj.notifyAll();
	    	        		}
	    					int returnCode = mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
	    					Log.i("SearchBunker", "******** second play, result = " + returnCode);
	    				}else{
	    					synchronized(TTSWaitObj){
	    	        			TTSWaitObj.ttsEngineReady = false;
	    	        			isTTSEngineReady = false;
	    	        			TTSWaitObj.notifyAll();
	    	        		}
	    				}
	    			}
	    		});
	    		
	        }
		
		}else{ //如果沒有支援或是要使用粵語但是此語言沒有支援粵語
			// The online path writes the downloaded audio to a temp file, so without external
			// storage it shows a dialog and stops before any network work.
			if(!Utility.isSDCardExist()){
				log("Utility.isSDCardExist =  false");
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setIcon(R.drawable.app_icon);
				dialog.setTitle(R.string.sdcard_not_exist_title);
				dialog.setMessage(R.string.sdcard_not_exist);
				dialog.setPositiveButton(R.string.confirm, null);
				dialog.show();
				
				return;
			}
			
			log("使用google 語音合成, 檢查網路可以連接之後, 就會傳送文字到 google, 再從google接收語音資料並且播送");
		
			// The download runs on a new thread so the caller is not blocked; without a connection
			// it only shows a toast, and only when showToast is set.
			if(Utility.checkInternetConnection(context)){
				new Thread(new Runnable() {			
					@Override
					public void run() {
						Looper.prepare();	
						
						SearchEngineManager searchManager = SearchEngineManager.getInstance(context, null);
						if(!(searchManager.getCurrentEngine() instanceof BaiDuEngine))						
							speakByGoogle(data, lang);
						else
							speakByBaidu(data, lang);					
						
					}
				}).start();
			}else{					
				if(showToast)
					Toast.makeText(context, context.getResources().getString(R.string.internet_disable), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same flow as the other doSpeak, except that the caller picks the online service: engine 0
	 * means Google, for both the Cantonese condition and the fallback, and any other value means
	 * Baidu.
	 */
	public void doSpeak(final String data, final String lang, final Context context, boolean showToast, final int engine){
		log("doSpeak");
		log("data = " + data);
		log("lang = " + lang);
		
		if(isSpeaking()){
			stopSpeak();
			return;
		}
		if(data == null || data.length() == 0)
			return;
		
		Locale locale = Utility.convertToLocale(lang);
    	
        if(mTts == null){
        	if(context == null)
        		return;

        	mTts = new TextToSpeech(context, initListener);
        }
          	
		int waitReadyCount = 0;
		do {
			synchronized(TTSWaitObj){
				Log.i("SearchBunker", "******** synchronized, ttsEngineReady = " + TTSWaitObj.ttsEngineReady);
				try {
					TTSWaitObj.wait(100);
				} catch (InterruptedException e1) {
					Log.i("SearchBunker", "******** Wait TTS Synchronize object fail = " + e1.getMessage());
					e1.printStackTrace();
					return;
				}
				waitReadyCount++;
				if(TTSWaitObj.ttsEngineReady == true)
					break;				
			}
			if(waitReadyCount == 2){			
				mTts.shutdown();
				mTts = new TextToSpeech(context, initListener);				
			}				
		}while(waitReadyCount < 6);
		
		Log.i("SearchBunker", "******** Wait TTS done, RetryCount = " + waitReadyCount);		
        
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSharedPreferences.getInt("RecogHK", 0);
        int hongkongVoiceFlag = mSharedPreferences.getInt(
    			"RecogHKVoice", 0); 
         
		boolean isUseGoogle = false;
		if(engine == 0)
			isUseGoogle = true;
		
        if((isSupportLocalTts(lang) && waitReadyCount < 6)||			//有支援該語言	
        	(hongkongVoiceFlag == 1 && isUseGoogle && lang.contains("zh-TW")))	//有勾選支援粵語
		{	
	        if(mTts.isSpeaking()){
	            mTts.stop();
	        }
	        Locale hongKongLocale = new Locale("yue_HKG", "HK");
	        if(locale.getCountry().equals("TW") && hongkongVoiceFlag == 1) {          
	            mTts.setEngineByPackageName("com.google.android.tts");
	            mTts.setLanguage(hongKongLocale);                                  
	        }else {
	            mTts.setLanguage(locale);
	        }           
	        	
	        // 播放失敗就重新建立 TTS, 初始化成功後再播放一次
	        int returnCode = mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null);  
	        log("returnCode = " + returnCode);
	        Log.i("SearchBunker", "******** first play result = " + returnCode);
	    	if(returnCode == TextToSpeech.ERROR){
	    		isTTSEngineReady = false;
	    		synchronized(TTSWaitObj){
        			TTSWaitObj.ttsEngineReady = false;
        		}
	    		mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
	    			public void onInit(int status) {
	    				Log.i("SearchBunker", "******** second init status = " + status);
	    				if(status == TextToSpeech.SUCCESS){
	    					synchronized(TTSWaitObj){
	    	        			TTSWaitObj.ttsEngineReady = true;
	    	        			isTTSEngineReady = true;
	    	        			TTSWaitObj.notifyAll();
	    	        		}
	    					int returnCode = mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
	    					Log.i("SearchBunker", "******** second play, result = " + returnCode);
	    				}else{
	    					synchronized(TTSWaitObj){
	    	        			TTSWaitObj.ttsEngineReady = false;
	    	        			isTTSEngineReady = false;
	    	        			TTSWaitObj.notifyAll();
	    	        		}
	    				}
	    			}
	    		});
	    		
	        }
		
		}else{ //如果沒有支援或是要使用粵語但是此語言沒有支援粵語
			if(!Utility.isSDCardExist()){
				log("Utility.isSDCardExist =  false");
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setIcon(R.drawable.app_icon);
				dialog.setTitle(R.string.sdcard_not_exist_title);
				dialog.setMessage(R.string.sdcard_not_exist);
				dialog.setPositiveButton(R.string.confirm, null);
				dialog.show();
				
				return;
			}
			
			log("使用google 語音合成, 檢查網路可以連接之後, 就會傳送文字到 google, 再從google接收語音資料並且播送");
		
			if(Utility.checkInternetConnection(context)){
				new Thread(new Runnable() {			
					@Override
					public void run() {
						Looper.prepare();	
						
						if(engine == 0)						
							speakByGoogle(data, lang);
						else
							speakByBaidu(data, lang);					
						
					}
				}).start();
			}else{					
				if(showToast)
					Toast.makeText(context, context.getResources().getString(R.string.internet_disable), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Splits the text into 100-character pieces and requests each from the Google endpoint in
	 * order. It appends every response body to one temp file, then plays that file once. Any
	 * non-200 reply stops the work after posting a failure toast.
	 */
	private void speakByGoogle(String data, String lang){
		Log.i("ZenveTia", "speakByGoogle");
		if(data.length() == 0)
			return;
		String queryLang = lang;
		// Codes carrying a "Hor" or "Ver" marker lose everything from the last hyphen, so
		// "zh-TW-Hor" is sent as "zh-TW".
		if(lang.indexOf("Hor") != -1 || lang.indexOf("Ver") != -1){
			int index = lang.lastIndexOf("-");
			queryLang = new String(lang.substring(0, index).toCharArray());
		}
		// Rounds up to whole pieces: 250 characters give 2 + 1 = 3 pieces, covering 0–100, 100–200
		// and 200–250, with the last piece taking the remainder.
		int sendCount = data.length()/100;
		if(data.length()%100 != 0)
			sendCount++;
		
		String[] sendData = new String[sendCount];
		for(int i = 0; i < sendCount; i++){
			if(i == sendCount - 1)
				sendData[i] = data.substring(i*100, data.length());
			else
				sendData[i] = data.substring(i*100, (i+1)*100);
		}
		
		String urlstring = null;
		HttpURLConnection httpConnect = null;
        File downloadingMediaFile = null;
        FileOutputStream fos = null;
        
        try {
        	for(int index = 0; index < sendCount; index++){
	        	String queryData = sendData[index];
				Log.d("20160831joshLog", "queryLang: " + queryData + " lang: " + queryLang);
	        	// Each piece gets its own GET request, with the text URL-encoded into the q
	        	// parameter and the language in tl.
	        	urlstring = "http://translate.google.com/translate_tts?ie=UTF-8&total=1&idx=0&textlen=32&client=tw-ob&q=" + URLEncoder.encode(queryData)
	                            + "&tl=" + queryLang;
	            Log.i("ZenveTia", "******** playTTS urlstring= " + urlstring);
	            
	            String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2)"
	        	    + " Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)";
	            // 用java.net 裡面的 HttpURLConnection 連接Google_TTS的伺服器
	            URL audioUrl = new URL(Const.serviceUrl(urlstring));
	            httpConnect = (HttpURLConnection) audioUrl.openConnection();                            
	            httpConnect.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
	            httpConnect.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
	            httpConnect.setRequestMethod("GET");                            
	            httpConnect.setRequestProperty("User-Agent", userAgent);                          
	            httpConnect.connect();

	            int response = httpConnect.getResponseCode();
	            Log.i("ZenveTia", "responseCode = "+ response + " responseString = "+httpConnect.getResponseMessage());
	            Log.d("20160831joshLog", "responseCode: " + response);
	            
	            // Returns from the worker thread immediately, so pieces already written stay in
	            // the temp file and are never played.
	            if(response != HttpURLConnection.HTTP_OK){
	            	mHandler.post(new Runnable() {			
	    				@Override
	    				public void run() {
	    					Toast.makeText(mContext, mContext.getString(R.string.tts_failed) , Toast.LENGTH_SHORT).show();
	    				}
	    			});
	            	return;				  			
				}             
	            
	            Map<String,List<String>> map = httpConnect.getHeaderFields();
	            Log.i("ZenveTia", "map = " + map);
	            InputStream stream = httpConnect.getInputStream();
	            if (stream != null) {
	                // The temp file is created only on the first piece, and only for an audio/mpeg
	                // or audio/x-mpeg content type. With any other type the file stays null,
	                // opening the output stream throws, and the catch block posts the failure
	                // toast.
	                if(downloadingMediaFile == null){
	                	List<String> mappings = map.get("Content-Type");
	                    List<String> tmpSize = map.get("Content-Length");
	                    String tmpType = mappings != null ? mappings.get(0) : null;
	                    Log.i("ZenveTia", "******** format = " + tmpType + " result = " + "audio/mpeg".equalsIgnoreCase(tmpType));
	                    if("audio/mpeg".equalsIgnoreCase(tmpType) || "audio/x-mpeg".equalsIgnoreCase(tmpType))
	                    	downloadingMediaFile = File.createTempFile("tts", ".mpe");
	                    
	                    Log.d("20160808joshLog", "google format: " + tmpType);
	                    fos = new FileOutputStream(downloadingMediaFile);
	                }
	                
	                Log.i("ZenveTia", "downloadingMediaFile = "+ downloadingMediaFile);
	                
	                // Copies the body in 16 KB reads until read returns zero or -1, appending
	                // after whatever earlier pieces wrote.
	                byte buf[] = new byte[16384];
	                do {
	                    int numread = stream.read(buf);
	                    if (numread <= 0) {
	                        break;
	                    }
                        fos.write(buf, 0, numread);
	                } while (true);
	                stream.close();
	            } else {
	            	Log.i("ZenveTia", "inputStream stream = " + stream);
	            	break;
	            }
        	}
        	// Closing before playback flushes all pieces to disk so the MediaPlayer reads the
        	// complete file.
        	if (fos != null) {
                fos.close();                    
            }
        	
            /******************* Read back from the temp file **************/
            
            if(downloadingMediaFile != null){
            	// A player left over from earlier playback is stopped and released before the
            	// field is replaced.
            	if(mediaPlayer != null){
            		log("playTTS mediaplayer is playing");
            		Log.i("ZenveTia", "playTTS mediaplayer is playing");
            		mediaPlayer.stop();
            		mediaPlayer.release();
            		mediaPlayer = null;
            	}
                mediaPlayer = new MediaPlayer();
                Log.i("ZenveTia", "playTTS mediaPlayer = " + mediaPlayer);
                // Releasing and clearing the field on completion lets isSpeaking and stopSpeak
                // treat finished playback as idle.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			
        			@Override
        			public void onCompletion(MediaPlayer mp) {
        				// Called when playback is complete
        				mediaPlayer.release();
        				mediaPlayer = null;
        				log("playTTS play completion");
        			}
        		});

                mediaPlayer.setVolume(100, 100);
                Log.i("ZenveTia", "mediaPlayer.setVolume");
                mediaPlayer.setDataSource(downloadingMediaFile.getAbsolutePath());
                Log.i("ZenveTia", "mediaPlayer.setDataSource");
                // prepare is synchronous, which is acceptable here because this code runs on the
                // download thread; the temp file is deleted right after start.
                mediaPlayer.prepare();
                Log.i("ZenveTia", "mediaPlayer.prepare");
                mediaPlayer.start();
                Log.i("ZenveTia", "mediaPlayer.start");
                downloadingMediaFile.delete();
                Log.i("ZenveTia", "downloadingMediaFile.delete");
                log("playTTS after play");
            }
            
        } catch (Exception e) {
            // Covers I/O, malformed URL and player errors alike; each ends in the same toast,
            // posted through mHandler because this runs on the worker thread.
            Log.d(TAG, "playTTS error" + e.getMessage());
            Log.i("ZenveTia", "playOnlineTTS error : " + e.getLocalizedMessage());
            e.printStackTrace();
            mHandler.post(new Runnable() {			
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.tts_failed) , Toast.LENGTH_SHORT).show();
				}
			});
        } finally {
            // The connection variable is reassigned for each piece, so this disconnects the one
            // opened last.
            if (httpConnect != null) {
            	httpConnect.disconnect();
            }
        }		
	}
	
	/**
	 * Same chunking, temp-file and playback flow as speakByGoogle, but each piece goes to the
	 * Baidu endpoint, with the language mapped by BaiDuEngine and spd fixed at 2.
	 */
	private void speakByBaidu(String data, String lang){	
		Log.i("ZenveTia", "speakByBaidu");
		if(data.length() == 0)
			return;
		String queryLang = lang;
		if(lang.indexOf("Hor") != -1 || lang.indexOf("Ver") != -1){
			int index = lang.lastIndexOf("-");
			queryLang = new String(lang.substring(0, index).toCharArray());
		}
		int sendCount = data.length()/100;
		if(data.length()%100 != 0)
			sendCount++;
		
		String[] sendData = new String[sendCount];
		for(int i = 0; i < sendCount; i++){
			if(i == sendCount - 1)
				sendData[i] = data.substring(i*100, data.length());
			else
				sendData[i] = data.substring(i*100, (i+1)*100);
		}
		
		String urlstring = null;
		HttpURLConnection httpConnect = null;
        File downloadingMediaFile = null;
        FileOutputStream fos = null;
        
        try {
        	for(int index = 0; index < sendCount; index++){
	        	String queryData = sendData[index];
				// Each 100-character piece is URL-encoded into the text parameter of its own GET
				// request.
				urlstring = "http://fanyi.baidu.com/gettts?lan=" + BaiDuEngine.MappingLangForEngine(queryLang) + "&text=" + URLEncoder.encode(queryData) 
	                            + "&spd=2&source=wise";
	            Log.i("ZenveTia", "******** playTTS urlstring= " + urlstring);
	            String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2)"
	        	    + " Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)";
	            URL audioUrl = new URL(Const.serviceUrl(urlstring));
	            httpConnect = (HttpURLConnection) audioUrl.openConnection();                            
	            httpConnect.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
	            httpConnect.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
	            httpConnect.setRequestMethod("GET");                            
	            httpConnect.setRequestProperty("User-Agent", userAgent);                          
	            httpConnect.connect();
	           
	            int response = httpConnect.getResponseCode();
	            Log.i("ZenveTia", "Baidu : responseCode = "+ response + " responseString = "+httpConnect.getResponseMessage());
	            if(response != HttpURLConnection.HTTP_OK){
	            	mHandler.post(new Runnable() {			
	    				@Override
	    				public void run() {
	    					Toast.makeText(mContext, mContext.getString(R.string.tts_failed) , Toast.LENGTH_SHORT).show();
	    				}
	    			});
	            	return;				  			
				}
	            // Headers are read after opening the body stream here; the content-type test that
	            // decides whether a temp file is created matches speakByGoogle.
	            InputStream stream = httpConnect.getInputStream();
	            Map<String,List<String>> map = httpConnect.getHeaderFields();
	            List<String> tmpTypeList = map.get("Content-Type");
	            String tmpType = tmpTypeList != null ? tmpTypeList.get(0) : null;
	            Log.d("20160808joshLog", "Baidu format: " + tmpType);
	            if (stream != null) {
	                if(downloadingMediaFile == null){	                	
	                    if("audio/mpeg".equalsIgnoreCase(tmpType) || "audio/x-mpeg".equalsIgnoreCase(tmpType))
	                    	downloadingMediaFile = File.createTempFile("tts", ".mpe");
	                    fos = new FileOutputStream(downloadingMediaFile);
	                }
	                
	                byte buf[] = new byte[16384];
	                do {
	                    int numread = stream.read(buf);
	                    if (numread <= 0) {
	                        break;
	                    }
                        fos.write(buf, 0, numread);
	                } while (true);
	                stream.close();                
	            } else {
	            	break;
	            }
        	}
        	
        	if (fos != null) {
                fos.close();                    
            }
        	
            /******************* Read back from the temp file **************/
            
            if(downloadingMediaFile != null){
            	if(mediaPlayer != null){
            		log("playTTS mediaplayer is playing");                    	
            		mediaPlayer.stop();
            		mediaPlayer.release();
            		mediaPlayer = null;
            	}
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			
        			@Override
        			public void onCompletion(MediaPlayer mp) {
        				// Called when playback is complete
        				mediaPlayer.release();
        				mediaPlayer = null;
        				log("playTTS play completion");
        			}
        		});

                mediaPlayer.setVolume(100, 100);  
                mediaPlayer.setDataSource(downloadingMediaFile.getAbsolutePath());               
                mediaPlayer.prepare();                
                mediaPlayer.start(); 
                downloadingMediaFile.delete();
                log("playTTS after play");
            }
            
        } catch (Exception e) {
            Log.d(TAG, "playTTS error : " + e.getMessage());
            e.printStackTrace();
            mHandler.post(new Runnable() {			
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.tts_failed) , Toast.LENGTH_SHORT).show();
				}
			});
        } finally {
            if (httpConnect != null) {
            	httpConnect.disconnect();
            }
        }		
	}
	
	  /**
	   * Checks a file's 16-byte header as a RIFF/WAVE file. It returns false when the file is
	   * missing, any read fails, the tags do not match, or the declared size disagrees with the
	   * file length.
	   */
	  static public boolean isWAVFile(String a_File)
	  {
	  	int size = 4*4;
	  	byte[] buf = new byte[size];
	  	try
	  	{
	  		File file = new File(a_File);
	  		if(file.exists()==false)
	  		{
	  			Log.d("OpusTool", a_File + ":File does not exist.");
	  			return false;
	  		}
	  		long totalsize = file.length();
	  		
	      	FileInputStream in = new FileInputStream(file);
	    		in.read(buf,0,size);
	    		in.close();
	      	// Joins bytes 0–3 ("RIFF") with bytes 8–15 ("WAVE" followed by "fmt "), skipping the
	      	// four size bytes between them.
	      	String tag1 = new String(buf,0,4)+new String(buf,8,8);
	      	if(tag1.equals("RIFFWAVEfmt ")==false)
	      	{
	      		Log.d("OpusTool", a_File + ":It's not a WAV file!");
	      		return false;
	      	}
	      	// Assembles bytes 4–7 as a little-endian unsigned size, which must equal the file
	      	// length minus the 8-byte RIFF header; a 1044-byte file must declare 1036.
	      	int tmp = ((0xff&buf[5])<<8)|(0xff&buf[4])|((0xff&buf[6])<<16)|((0xff&buf[7])<<24);
	      	if(tmp != totalsize-8)
	      	{
	      		Log.d("OpusTool", a_File + ":It might be a WAV file, but it's corrupted!");
	      		return false;
	      	}
	  	}
	  	catch(Exception ex)
	  	{
	  		Log.d("OpusTool", a_File + ":File Error");
	  		return false;
	  	}
	  	
	  	return true;
	  }

	
	/**
	 * Shared by every engine built through the constructor or the wait loop. It raises or lowers
	 * both readiness flags under TTSWaitObj and calls notifyAll, which ends doSpeak's timed waits
	 * early.
	 */
	private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		public void onInit(int status) {
			PPLog.releaseLog("SearchBunker", "******** first init status = " + status);
			if (status == TextToSpeech.SUCCESS) {				
				
				synchronized(TTSWaitObj){
					isTTSEngineReady = true;
					TTSWaitObj.ttsEngineReady = true;
					TTSWaitObj.notifyAll();
				}
			} else {				
				synchronized(TTSWaitObj){
					isTTSEngineReady = false;
					TTSWaitObj.ttsEngineReady = false;
					TTSWaitObj.notifyAll();
				}
			}
		}
	};
		
	/**
	 * DEBUG is a constant true, so every message goes to the debug log under TAG.
	 */
	private void log(String message){
		if(DEBUG)
			Log.d(TAG, message);
	}
}
