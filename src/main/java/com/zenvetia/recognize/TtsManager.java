/*
 * Speaks text with the platform TextToSpeech engine when it supports the requested locale.
 * Otherwise it downloads audio over HTTP on a background thread into a temp file and plays it with
 * MediaPlayer. One shared instance lives in a static field, and close clears it so the next
 * getInstance builds a fresh engine. Engine startup is asynchronous: mHasTTSManagerInitSuccess
 * turns true only in the init callback, and until then the speaking methods return early. doSpeak
 * posts start_progress to mHandler to show a progress dialog, and each later path posts
 * stop_progress to dismiss it.
 */
package com.zenvetia.recognize;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TtsManager {
	
	private final String TAG = "TtsManager";
	private final boolean DEBUG = false;

	/**
	 * The first getInstance call fixes the context and engine value. Later arguments are ignored
	 * until close sets this back to null.
	 */
	private static TtsManager instance;
	private TextToSpeech mTts;
	/**
	 * Picks the download path for unsupported locales: 6 selects speakByBaidu, and any other value
	 * selects speakByGoogle.
	 */
	private int mLanguageEngine;
	private ProgressDialog mWaitSpeak;
	protected static final int NETWORK_CONNECT_TIMEOUT = 15000; // milliseconds
	/**
	 * Replaced on each doSpeak call. The handler builds the progress dialog from it, so
	 * start_progress must only follow a doSpeak call.
	 */
	private Context mContext;
	private MediaPlayer mediaPlayer = null;

	/**
	 * Set true only by a successful init callback. It goes false again in close, and while the
	 * engine is rebuilt after speak returns ERROR.
	 */
	private boolean mHasTTSManagerInitSuccess = false;
	
	public static TtsManager getInstance(Context context, int languageEngine) {
		if(instance ==null) {
			instance = new TtsManager( context, languageEngine);
		}

		return instance;
	}

	/**
	 * TextToSpeech initialises asynchronously, so right after this constructor the ready flag is
	 * still false and doSpeak returns early.
	 */
	public TtsManager(Context context, int languageEngine) {

		mLanguageEngine = languageEngine;
		
		// Initial TTS
		mTts = new TextToSpeech(context, initListener);
		log("Default TTS engine = " +  mTts.getDefaultEngine());
	}
	
	public void stop() {
		if (mHasTTSManagerInitSuccess) {
			mTts.stop();
		}
	}
	
	public void close() {
		if (mHasTTSManagerInitSuccess) {
			mHasTTSManagerInitSuccess = false;
			mTts.shutdown();
		}
		
		// Runs even if the engine never became ready, so the next getInstance always constructs a
		// new manager.
		instance = null;
	}
	
	public boolean isSupportLocalTts(String data) {
		
		Locale locale = Utility.convertToLocale(data);
		
		// isLanguageAvailable returns non-negative codes when the locale is supported and negative
		// ones when data is missing or the language is unsupported. A null locale or an engine
		// that isn't ready gives false.
		if (locale != null && mHasTTSManagerInitSuccess && mTts.isLanguageAvailable(locale) >= 0)
			return true;
		
		return false;
	}
	
	/**
	 * Releases the player and nulls the field so that isSpeaking and later playback start from
	 * nothing. A player in an illegal state is handled by dismissing the progress dialog.
	 */
	public void stopMedia() {
		try {
			/* 停止播放內容 */
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				/* 釋放資源 */
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (IllegalStateException ex) {
			Message msg = mHandler.obtainMessage();
			msg.what = R.id.stop_progress;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Returns false before the engine is ready, even if the MediaPlayer is playing. Engine speech
	 * is checked first, then the player.
	 */
	public boolean isSpeaking() {
		
		if (!mHasTTSManagerInitSuccess) {
			return false;
		}
		
		/* check tts speaking */
		if (mTts.isSpeaking())
			return true;
		
		/* check mediaplayblack speaking */	
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				return true;
			}
		} catch (IllegalStateException ex) {
			Message msg = mHandler.obtainMessage();
			msg.what = R.id.stop_progress;
			msg.sendToTarget();
		}
		
		return false;
	}
	
	public void stopSpeak() {
		
		if (!mHasTTSManagerInitSuccess) {
			return;
		}
		
		// Posting stop_progress here closes the dialog that doSpeak opened before it called this
		// method.
		Message msg = mHandler.obtainMessage();
		msg.what = R.id.stop_progress;
		msg.sendToTarget();
		// Engine speech takes precedence, and the player is stopped only when the engine is
		// silent.
		if (mTts.isSpeaking()) {
			mTts.stop();	
		}
		else {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				/* 停止播放內容 */
				mediaPlayer.stop();
				/* 釋放資源 */
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	public void doSpeak(final String data, final String language, Context context, boolean tagHasNoLanguagePackageAndNoNetwork ) {
		
		this.mContext = context;
		
		// The progress dialog is shown before the early returns, so each of those paths posts
		// stop_progress afterwards.
		Message msg = mHandler.obtainMessage();
		msg.what = R.id.start_progress;
		msg.sendToTarget();
		
		// Makes doSpeak a toggle: a call while anything is speaking only stops it and never starts
		// the new text.
		if (isSpeaking()) {
			stopSpeak();
			return;
		}
		
		if (data == null || data.length() == 0) {
			mHandler.sendEmptyMessage(R.id.stop_progress);
			return;
		}

		Locale locale = Utility.convertToLocale(language);
		if (!mHasTTSManagerInitSuccess) {
			mHandler.sendEmptyMessage(R.id.stop_progress);
			return;
		}
		
		// The engine is preferred, and the network path is used only when the engine lacks this
		// locale.
		if (isSupportLocalTts(language)) {
			if (mTts.isSpeaking()) {
				mTts.stop();
			}
			
			mTts.setLanguage(locale);
			// Dismissed before speak because speak only queues the text and returns at once.
			Message msg3 = mHandler.obtainMessage();
			msg3.what = R.id.stop_progress;
			msg3.sendToTarget();
			
			// On ERROR the engine is rebuilt, and its one-off listener marks it ready and retries
			// the same text. Until that callback runs, the false flag makes other calls treat the
			// manager as not ready.
			if (mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
				//無法發音
				mHasTTSManagerInitSuccess = false;
				mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

					@Override
					public void onInit(int status) {
						if(status == TextToSpeech.SUCCESS) {
							Message msg = mHandler.obtainMessage();
							msg.what = R.id.stop_progress;
							msg.sendToTarget();
							mHasTTSManagerInitSuccess = true;
							mTts.speak(data, TextToSpeech.QUEUE_FLUSH, null);
						}
					}
					
				});
			}
		} else {
			// When Utility.isSDCardExist reports false, nothing is downloaded; the progress dialog
			// is dismissed and an alert is shown.
			if (!Utility.isSDCardExist()) {
				mHandler.sendEmptyMessage(R.id.stop_progress);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setIcon(R.drawable.app_icon);
				alertDialog.setTitle(R.string.Menu_sdcard_not_exist_title);
				alertDialog.setMessage(R.string.Menu_sdcard_not_exist);
				alertDialog.setPositiveButton(R.string.Com_ok, null);
				alertDialog.show();
			} else if (Utility.checkInternetConnection(context)) {				
				// The download runs on a new thread because Android forbids network I/O on the
				// main thread. Both download methods report back by posting stop_progress to
				// mHandler.
				new Thread(new Runnable() {					
					@Override
					public void run() {
						if (mLanguageEngine != 6) {
							speakByGoogle(data, language);
						} else {
							speakByBaidu(data, language);
						}
						
					}
				}).start();
			} else {
				mHandler.sendEmptyMessage(R.id.stop_progress);
				// The Recognize activity is told only when the caller sets this flag; otherwise
				// the call ends silently.
				if (tagHasNoLanguagePackageAndNoNetwork) {					
					//無法發音
					Message mag1 = new Message();
					mag1.what = R.id.locale_no_language_package_and_no_network;
					Recognize.staticRecognizeActivityHandler.sendMessage(mag1);
				}
			}
		}		
	}
	
	/**
	 * Created without a Looper argument, so it runs messages on the thread that constructed the
	 * TtsManager. Messages from the download threads therefore touch the dialog on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			/** 開啟等待發音的進度球 */
			if (msg.what == R.id.start_progress) {

				mWaitSpeak = ProgressDialog.show(mContext, null, mContext.getResources().getString(R.string.Com_downloading) , true);
				
			}
			/** 關閉等待發音的進度球 */
			else if (msg.what == R.id.stop_progress) {
				mWaitSpeak.dismiss();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only SUCCESS sets the flag. A failed init leaves the engine treated as unavailable by stop,
	 * close, isSpeaking, stopSpeak and doSpeak.
	 */
	private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		
		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				mHasTTSManagerInitSuccess = true;
			}
		}
	};
	
	
	private void speakByGoogle(String data, final String language) {

		if (data.length() == 0)
			return;

		String lang = language;
		// A trailing "-Hor" or "-Ver" style suffix is cut at the last hyphen, so "zh-TW-Ver"
		// becomes "zh-TW".
		if (language.indexOf("Hor") != -1 || language.indexOf("Ver") != -1) {
			int lastIndex = lang.lastIndexOf("-");
			lang = new String(lang.substring(0, lastIndex).toCharArray());
		}

		// Text is sent in chunks of at most 100 characters. Example: 250 characters gives 250/100
		// = 2 with remainder 50, so 3 segments [0,100), [100,200) and [200,250). Exactly 200
		// characters gives 2.
		int WTS_QUERY_MAX_BUFFER_SIZE = 100; // 每段查詢的字數上限
		int segmentCount = data.length()
				/ WTS_QUERY_MAX_BUFFER_SIZE;

		if (data.length() % WTS_QUERY_MAX_BUFFER_SIZE != 0) {
			++segmentCount;
		}

		String[] segmentData = new String[segmentCount];

		for (int i = 0; i < segmentCount; ++i) {
			if (i == segmentCount - 1) {
				segmentData[i] = data.substring(
						i * WTS_QUERY_MAX_BUFFER_SIZE, data.length());
			} else {
				segmentData[i] = data.substring(
						i * WTS_QUERY_MAX_BUFFER_SIZE, (i + 1)
								* WTS_QUERY_MAX_BUFFER_SIZE);
			}
		}

		HttpURLConnection ucon = null;
		File fileMpeg = null;
		FileOutputStream fos = null ;
		try {

			// Each segment is one GET request, and every response is appended to the same file so
			// the segments play back as one clip.
			for (int i = 0; i < segmentCount; ++i) {

				 String urlstring =
				 "http://translate.google.com/translate_tts?ie=UTF-8&total=1&idx=0&textlen=32&client=tw-ob&q="
				 +
				 URLEncoder.encode(segmentData[i]) +
				 "&tl=" + lang;

				URL url = new URL(urlstring);
				ucon = (HttpURLConnection) url
						.openConnection();
				ucon.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
				ucon.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
				ucon.setRequestMethod("GET");
				ucon.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
				ucon.connect();
				int code = ucon.getResponseCode();
				ucon.getResponseMessage();
				Map<String, List<String>> hdrs = ucon.getHeaderFields();
				InputStream is = null ;
				
				try {
					is = ucon.getInputStream();
					
					if (is != null) {
						// The temp file and its stream are opened only on the first segment that
						// returns a stream, and only an MPEG audio Content-Type creates the file.
						// Later segments append.
						if (fileMpeg == null) {
							
							List<String> val = hdrs.get("Content-Type");
							List<String> len = hdrs.get("Content-Length");
							String mime = (val != null) ? val.get(0) : null;

							if ("audio/mpeg".equalsIgnoreCase(mime)
									|| "audio/x-mpeg"
											.equalsIgnoreCase(mime)) {
								fileMpeg = File.createTempFile("tts", ".mpe");
							}

							fos = new FileOutputStream(fileMpeg);
							
						}

						byte[] buff = new byte[16384];
						int len = 0;

						while ((len = is.read(buff)) > 0) {
							fos.write(buff, 0, len);
						}

						is.close();
					}

				} catch (IOException ioe) {
					// An IOException on one segment sends the HTTP response code to the Recognize
					// activity and dismisses the progress dialog. Because the catch is inside the
					// loop, the remaining segments are still fetched.
					Bundle bundle = new Bundle();
					bundle.putInt("responseCode", code);
					Message msgtt = new Message();
					msgtt.setData(bundle);
					msgtt.what = R.id.recognize_can_not_voice;
					Recognize.staticRecognizeActivityHandler.sendMessage(msgtt);
					
					Log.d("20150901ttsLog", "a 代表不能發音");
					
					Message msg1 = mHandler.obtainMessage();
					msg1.what = R.id.stop_progress;
					msg1.sendToTarget();
					
				}

			} // end of for loop

			if (fos != null) {
				fos.close();
			}

			if (fileMpeg != null && fileMpeg.exists()) {
				
				// Any earlier player is stopped and released first, so only one clip plays at a
				// time.
				if (mediaPlayer != null) {
					Log.i("ZenveTia", "playTTS mediaplayer is playing");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}

				mediaPlayer = new MediaPlayer();
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							// Releases through the field rather than the parameter and then nulls
							// it, so isSpeaking reports false after playback ends.
							public void onCompletion(
									MediaPlayer mediaplayer) {
								/* 釋放資源 */
								mediaPlayer.release();
								mediaPlayer = null;
							}
						});
				mediaPlayer.setVolume(100, 100);
				mediaPlayer.setDataSource(fileMpeg
						.getAbsolutePath());
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				Message msg1 = mHandler.obtainMessage();
				msg1.what = R.id.stop_progress;
				msg1.sendToTarget();
				// The temp file is removed right after start, and playback relies on the player
				// having opened it in prepare.
				fileMpeg.delete();
			}

		} catch (Exception e) {
			
			Message msg1 = mHandler.obtainMessage();
			msg1.what = R.id.stop_progress;
			msg1.sendToTarget();
			
			e.printStackTrace();
		} finally {
			
			// Disconnects the connection in ucon, which the loop reassigns for each segment, so
			// this is the last segment's connection.
			if (ucon != null) {
				ucon.disconnect();
			}
		}

	}

	/**
	 * Uses the same suffix trimming and 100-character segmentation as speakByGoogle, with the
	 * language passed through WebDict.MappingLangForBaidu. Unlike speakByGoogle, it skips the
	 * Content-Type check, and an IOException on any segment ends the whole download through the
	 * outer catch.
	 */
	private void speakByBaidu(String data, String language) {

		if (data.length() == 0)
			return;

		String lang = language;

		if (language.indexOf("Hor") != -1 || language.indexOf("Ver") != -1) {
			int lastIndex = lang.lastIndexOf("-");
			lang = new String(lang.substring(0, lastIndex).toCharArray());
		}

		int WTS_QUERY_MAX_BUFFER_SIZE = 100; // 每段查詢的字數上限
		int segmentCount = data.length()
				/ WTS_QUERY_MAX_BUFFER_SIZE;

		if (data.length() % WTS_QUERY_MAX_BUFFER_SIZE != 0) {
			++segmentCount;
		}

		String[] segmentData = new String[segmentCount];

		for (int i = 0; i < segmentCount; ++i) {
			if (i == segmentCount - 1) {
				segmentData[i] = data.substring(
						i * WTS_QUERY_MAX_BUFFER_SIZE, data.length());
			} else {
				segmentData[i] = data.substring(
						i * WTS_QUERY_MAX_BUFFER_SIZE, (i + 1)
								* WTS_QUERY_MAX_BUFFER_SIZE);
			}
		}

		HttpURLConnection ucon = null ;
		File file = null ;
		FileOutputStream fos = null ;
		try {

			for (int i = 0; i < segmentCount; ++i) {

				String dataTemp = segmentData[i];

				String urlstring = "http://fanyi.baidu.com/gettts?lan="
						+ WebDict.MappingLangForBaidu(lang) + "&text="
						+ URLEncoder.encode(dataTemp) +"&spd=2&source=wise";
				Log.i("ZenveTia",
						"******** playTTS urlstring= " + urlstring);
				URL url = new URL(urlstring);
				ucon = (HttpURLConnection) url
						.openConnection();
				ucon.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
				ucon.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
				ucon.setRequestMethod("GET");
				ucon.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
				ucon.connect();
				InputStream is = ucon.getInputStream();
				if (is != null) {
					// Created on the first segment that returns a stream, and each later segment's
					// bytes are appended to it.
					if (file == null) {
						file = File
								.createTempFile("tts", ".mp3");
						fos = new FileOutputStream(file);
					}

					byte[] buff = new byte[16384];
					int len = 0;
					while ((len = is.read(buff)) > 0) {
						fos.write(buff, 0, len);
					}

					is.close();
				}

			}

			if (fos != null) {
				fos.close();
			}

			/** 開始播放音檔 */
			if (file != null) {
				
				// The previous player is released before a new one starts, as in speakByGoogle.
				if (mediaPlayer != null) {
					/* 停止播放內容 */
					mediaPlayer.stop();
					/* 釋放資源 */
					mediaPlayer.release();
					mediaPlayer = null;
				}

				mediaPlayer = new MediaPlayer();

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mediaplayer) {
								/* 釋放資源 */
								mediaPlayer.release();
								mediaPlayer = null;
							}
						});
				mediaPlayer.setVolume(100, 100);

				mediaPlayer.setDataSource(file.getAbsolutePath());
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				Message msg1 = mHandler.obtainMessage();
				msg1.what = R.id.stop_progress;
				msg1.sendToTarget();
				
				file.delete();
			}
			
		} catch (Exception e) {
			
			Message msg1 = mHandler.obtainMessage();
			msg1.what = R.id.stop_progress;
			msg1.sendToTarget();
			
			e.printStackTrace();
		} finally {
			if (ucon != null) {
				ucon.disconnect();
			}
		}

	}
	
	/**
	 * The body is empty, so the constructor's engine log call produces no output.
	 */
	private void log(String logMessage) {
	}

}
