/*
 * Wraps the native JNISDK_ASW phrase engine to suggest words related to a given word and to feed
 * the user's choices back into its learning record. A process-wide singleton keeps the most recent
 * Context. A static field keeps the code buffer from the last getAssociate call, which
 * updateAssociate pairs with the newly chosen word. initASWSDK must run before lookups: it
 * reconnects the engine with a chosen area code and a learning file in the app's data directory,
 * creating that file when absent. Every native call is serialized on one lock object, so connects,
 * lookups and learning updates never overlap.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.ime.freewriter.Utility;
import com.zenvetia.worldpenscan.ime.freewriter.preference.HWSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class RelationModel
{
	private static final String TAG = "RelationModel";

	/**
	 * Replaced on each getInstance call, so initASWSDK reads whichever Context was passed last.
	 */
	private static Context mContext;

	// 語彙關聯的數量
	private static final short MAX_PHRASE = 1024;

	// 語彙關聯所需的代號暫存
	private static char[] mRelationCode;

	/**
	 * Set and cleared by AiUpdateTask on the main thread; while it is true, further update
	 * requests are dropped rather than queued.
	 */
	private boolean mIsUpdatingAi = false;

	private static RelationModel mInstance;

	/**
	 * Lazily creates the single instance; the context argument replaces the stored one on every
	 * call, not only the first.
	 */
	public static RelationModel getInstance( Context context )
	{
		if ( mInstance == null )
		{
			mInstance = new RelationModel();
		}

		mContext = context;

		return mInstance;
	}

	// 語言代號由輸入法決定
	private static final int LANG_FROM_SETTING = -1;
	private static final int LANG_FROM_COUNTRY = -2;

	private static final Object objASWSDK = new Object();

	public void initASWSDK( int aASWMode )
	{
		// 避免 thread 執行順序的問題
		// 卡住 InitASWSDK 的 API
		synchronized ( objASWSDK )
		{
			// The disconnect runs before every connect, so this method can be called again to
			// switch area.
			JNISDK_ASW.PhraseDisconnect();

			// 未指定語言來源時，直接使用傳入的代號
			int ASWArea = aASWMode;

			// 取得系統語系
			Locale locale = mContext.getResources().getConfiguration().locale;
			String localestr = locale.getCountry();
			String path = mContext.getApplicationInfo().dataDir + "/";
			final String aAILearningFileName = "asw_ai.bin";
			final String aiFilePath = path + aAILearningFileName;
			File aiFile = new File( aiFilePath );
			// When no learning file exists, a 65536-byte file of zeros is written for the engine
			// to open. Write failures are only printed, and the connect still proceeds.
			if ( !aiFile.exists() )
			{
				PPLog.debugLog( TAG, "aiFile.exists = false" );
				// 宣告 ai.bin 大小為 65536byte
				byte aiByte[] = new byte[65536];

				for ( int i = 0; i < 65536; i++ )
				{
					byte myByte = aiByte[i];
				}

				// 輸出 buffer 到檔案中
				try
				{
					FileOutputStream out = new FileOutputStream( aiFile );
					out.write( aiByte );
					out.close();
				}
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			PPLog.debugLog( TAG, "SpecifyLang = " + aASWMode );
			PPLog.debugLog( TAG, "localestr = " + localestr );

			// Precedence: a Japanese environment forces area 932 whatever was passed; otherwise
			// the two negative sentinels take the area from the recognition setting or from the
			// country; any other argument is used as the area directly. Example: aASWMode -2 with
			// country CN gives 936, and with any country other than TW or CN it gives 950.
			if ( Utility.isJapanEnv( mContext ) )
			{
				PPLog.debugLog( TAG, "日文詞庫" );
				ASWArea = 932;
			}
			else if ( aASWMode == LANG_FROM_SETTING )
			{
				// Recognition results 0 and 2 share area 950, and any unlisted result falls to
				// 1024.
				int LanCode = HWSettings.getRecognizeResult();
				switch ( LanCode )
				{
				case 0:
					ASWArea = 950;
					break;

				case 1:
					ASWArea = 936;
					break;

				case 2:
					ASWArea = 950;
					break;

				default:
					ASWArea = 1024;
					break;
				}
			}
			else if ( aASWMode == LANG_FROM_COUNTRY ) // 由系統語系抓取吧~
			{
				if ( localestr.compareToIgnoreCase( "TW" ) == 0 )
				{
					ASWArea = 950;
				}
				else if ( localestr.compareToIgnoreCase( "CN" ) == 0 )
				{
					ASWArea = 936;
				}
				else
				{
					ASWArea = 950;
				}
			}

			// The result code is logged but not returned to the caller.
			int iASWRlt = JNISDK_ASW.PhraseConnect( ASWArea, path.getBytes(), aiFilePath.getBytes() );
			PPLog.debugLog( TAG, "initASWSDK ASWArea= " + ASWArea );
			PPLog.debugLog( TAG, "initASWSDK iASWRlt= " + iASWRlt );
		}
	}

	/**
	 * 取得語彙關聯的聯想字
	 * 
	 * @param code
	 *            要關聯的字
	 * @return 關聯到的字
	 */
	public String[] getAssociate( String code )
	{

		PPLog.releaseLog( TAG, "getAssociate" );

		String[] vocabularyRelationResultList = null;

		char[] usingWords = new char[MAX_PHRASE];
		// The extra trailing slot stays zero, so the native call receives a zero-terminated copy
		// of code.
		char[] codeWord = new char[code.length() + 1];
		for ( int i = 0; i < codeWord.length; i++ )
		{
			char myChar = codeWord[i];
		}
		for ( int i = 0; i < code.length(); i++ )
		{
			codeWord[i] = code.charAt( i );
		}
		// 語彙關聯, 取得關聯字
		int iUsingWordsCount = 0;
		synchronized ( objASWSDK )
		{
			// The parse below expects usingWords to hold space-separated words followed by a zero
			// char.
			iUsingWordsCount = ( int ) JNISDK_ASW.PhraseAssociateCharsV2( codeWord, usingWords );
		}

		// 把 codeWord 的內容做備份，給 updateAssociate 使用
		mRelationCode = codeWord;

		PPLog.debugLog( TAG, "****** UsingWordsCount = " + iUsingWordsCount );

		if ( iUsingWordsCount > 0 )
		{

			// 把關聯字的結果放到回傳的變數中
			String str = new String( usingWords );

			// Text up to the first zero char is split on spaces; for example, a buffer holding "ab
			// cd" then zero yields {"ab", "cd"}. When the count is zero or less, the method
			// returns null.
			vocabularyRelationResultList = str.substring( 0, str.indexOf( 0 ) ).split( String.valueOf( ' ' ) );

		}

		return vocabularyRelationResultList;
	}

	/**
	 * Runs one learning update off the UI thread, with the busy flag set before it starts and
	 * cleared after it ends, both on the main thread.
	 */
	private class AiUpdateTask extends AsyncTask< Void, Void, Void >
	{
		private char[] mCode;
		private char[] mRelationCode;

		public AiUpdateTask( char[] code, char[] relationCode )
		{
			mCode = code;
			mRelationCode = relationCode;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mIsUpdatingAi = true;
		}

		@Override
		protected Void doInBackground( Void... arg0 )
		{
			// Exceptions from the native update are printed and swallowed, so onPostExecute still
			// runs and clears the busy flag.
			try
			{
				// 避免 thread 執行順序的問題
				// 卡住 UpdateAIRecord 的 API
				synchronized ( objASWSDK )
				{
					// update ASW AI
					JNISDK_ASW.UpdateAIRecord( mCode, mRelationCode );
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			super.onPostExecute( result );
			mIsUpdatingAi = false;
		}
	}

	/**
	 * 更新語彙關聯
	 * 
	 * @param code
	 *            要更新的字
	 */
	public void updateAssociate( String code )
	{

		char[] codeWord = new char[code.length() + 1];
		for ( int i = 0; i < codeWord.length; i++ )
		{
			char myChar = codeWord[i];
		}
		for ( int i = 0; i < code.length(); i++ )
		{
			codeWord[i] = code.charAt( i );
		}

		// A request made while another update is running is discarded, not deferred. mRelationCode
		// is read at this point, so the new word is paired with whatever the last lookup was.
		if ( !mIsUpdatingAi )
		{
			new AiUpdateTask( codeWord, mRelationCode ).execute();
		}
	}
}
