/*
 * Lets the user view installed StarDict dictionaries, import new ones from archives and delete
 * checked ones. The screen keeps two lists side by side, dictionary info and a checked flag, which
 * MyAdapter changes together so one position indexes the same dictionary in both. To import, the
 * user presses the import button, picks files in the file explorer under request 1010, and
 * onActivityResult passes the paths to importDictionaries. That method runs StarDict.importDicts
 * on a worker thread, posts failures to mHandler and dismisses the progress dialog, whose dismiss
 * listener rebuilds the list. To delete, the user confirms, StarDict.deleteDict runs for each
 * checked entry, and the list is rebuilt.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.blemanager.Global;
import com.zenvetia.dictionaryaar.PreferenceInfoManager;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;

public class StarDictManagement extends Activity {
	private static final String TAG = StarDictManagement.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	/**
	 * Message.what value that importDictionaries sets and mHandler checks; any other message goes
	 * straight to the superclass handler.
	 */
	public static final int IMPORT_RESULT = 5716243;
	
	/**
	 * Number of checked rows, raised and lowered by the row title click listener and reset by
	 * ConstructList; the delete button is enabled only while this is above zero.
	 */
	private int mCheckedCount = 0;
	/**
	 * Checked flag per row, parallel to mStarDictList: index i in both lists refers to the same
	 * dictionary.
	 */
	private ArrayList<Boolean> mStarDictSelected = new ArrayList<Boolean>();
	private ArrayList<StarInfo> mStarDictList = new ArrayList<StarInfo>();
	
	private ActionBar mActionBar;
	private ImageButton mImportBtn = null;
	private ImageButton mDeleteBtn = null;
	private ListView mListView = null;
	private ProgressDialog mPw = null;
	private TextView mNoDictTV;
	
	private StarDict stardict = null;
	private MyAdapter mAdapter = null;
	
	/**
	 * Caches a row's title view and the list position it shows now; the position is rewritten on
	 * every bind because ListView reuses row views.
	 */
	static class ViewHolder {
		public CheckedTextView title;
		public int position;
	}
	
	/**
	 * Built while the Activity is constructed, so it runs on the main thread, and the import
	 * thread's result is shown in a dialog there.
	 */
	final Handler mHandler = new Handler() {
	  @Override
	  public void handleMessage(Message msg) {
	  	if (msg.what == IMPORT_RESULT) {
	  		Bundle data = msg.getData();
	    	if (data != null) {
	    		@SuppressWarnings("unused")
				String import_file = data.getString("ImportFile");
	    		@SuppressWarnings("unused")
				int result_code = data.getInt("ResultCode");

	    		@SuppressWarnings("unchecked")
				ArrayList<String> result_err = (ArrayList<String>) msg.obj;
	    		// Shows a dialog only when some files failed; names are joined with a newline
	    		// after each, e.g. ["a", "b"] becomes "a\nb\n".
	    		if (result_err != null && !result_err.isEmpty()) {
		    		String contents = "";
		    		for (int i = 0; i < result_err.size(); i++) {
		    			contents = contents + result_err.get(i) + "\n";
		    		}
	    			new AlertDialog.Builder(StarDictManagement.this)
		        .setTitle(R.string.bookmark_import_fail)
		        .setMessage(contents)
		        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
		        .show();
		    } 
	    	}
	  	}
	    super.handleMessage(msg);
	  }
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stardict_management);
		
		// init must come first: initClick attaches listeners to the views and progress dialog that
		// init creates.
		init();
		initClick();
		setActionbar();		
	}

	private void init() {
		mCheckedCount = 0;
		stardict = StarDict.getInstance(this);
    // The dialog can't be closed by back or by an outside touch, so it goes away only through the
    // dismiss calls in importDictionaries.
    mPw = new ProgressDialog(this);
    mPw.setIcon(R.drawable.app_icon);
    mPw.setCancelable(false);
    mPw.setCanceledOnTouchOutside(false);
    
    mNoDictTV = (TextView)findViewById(R.id.no_start_dict_textview);
    mImportBtn = (ImageButton)findViewById(R.id.dictionary_import);
		mDeleteBtn = (ImageButton)findViewById(R.id.dictionary_delete);
		mListView = (ListView)findViewById(R.id.stardict_dictionaries_listview);
		
		// Nothing is checked when the screen opens, so deletion starts disabled.
		mDeleteBtn.setEnabled(false);

    mAdapter = new MyAdapter(this);
    mListView.setAdapter(mAdapter);
    
    ConstructList();		
	}
	
	private void initClick() {
		// Every dismissal, including the one that ends an import and the one before a new import
		// starts, rebuilds the list from the installed dictionaries so that new imports show up.
		mPw.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	@Override
    	public void onDismiss(DialogInterface dialog) {
    		ConstructList();
        mAdapter.notifyDataSetChanged();
    	}
    });
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	  	@Override
	    public void onItemClick(AdapterView<?> pos, View v, int position, long id) 
	    { 
	  		// Copies the checked state the row view shows now into mStarDictSelected at that
	  		// position; it neither toggles the state nor changes mCheckedCount.
	  		CheckedTextView textView = (CheckedTextView) v.findViewById(R.id.stardict_dictionary_name);
    		boolean rValue = textView.isChecked();
    		mStarDictSelected.set(position, rValue);
	    	log("******** after toogled : selected dictionary pos = " + position + " id = " + id + " checked? " + rValue);
		  }
		});
		
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(StarDictManagement.this);			
    		builder.setIcon(R.drawable.app_icon);
    		builder.setTitle(R.string.bookmark_delete_title);
      	builder.setMessage(R.string.bookmark_delete_message);
      	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	PreferenceWPSManager pm = PreferenceWPSManager.getInstance(StarDictManagement.this);
                	pm.getStarDictFileName();
                  pm.getStarDictFilePath();
                  PreferenceInfoManager im = PreferenceInfoManager.getInstance(StarDictManagement.this);
                  // Reads the current StarDict selection and engine mode before anything is
                  // deleted, so the loop can tell when a deleted dictionary was the selected one.
                  String def_star_dict_filename = im.getSelectStarDictFileName();
                  String def_star_dict_filepath = im.getSelectStarDictFilePath();
                  String def_star_dict_name = im.getSelectStarDictName();
                  int def_engine_mode = im.getEngineMode();

                  // Walks the flags and dictionaries in parallel by index; only checked entries
                  // are passed to StarDict.deleteDict.
                  for (int i = 0; i < mStarDictSelected.size(); i++) {
                  	StarInfo d = mStarDictList.get(i);
                  	log("delete dictionary : " + d.mStarDictName);
                  	if (mStarDictSelected.get(i)) {
                  		boolean ret = stardict.deleteDict(d);
                  		log("******** dict " + d.mStarDictName + " deleted? " + ret);
                  		// clear the selected StarDict when it is the one being deleted
                  		if (def_engine_mode == 5 && d.mStarDictFileName.equalsIgnoreCase(def_star_dict_filename) && d.mStarDictPath.equalsIgnoreCase(def_star_dict_filepath) && d.mStarDictName.equalsIgnoreCase(def_star_dict_name)) {
                    // Empties file name and path in PreferenceWPSManager and file path, file name
                    // and name in PreferenceInfoManager, then sets engine mode 6 if Utility
                    // reports a simplified environment, otherwise 0.
                    pm.setStarDictFileName("");
	        	          pm.setStarDictFilePath("");
	        	          im.setSelectStarDictFilePath("");
	        	          im.setSelectStarDictFileName("");
	        	          im.setSelectStarDictName("");
	        	          im.setEngineMode(Utility.isSimplifiedEnv() ? 6 : 0);
                  		}
                  	}
                  }
                  
                  // Rebuilding also clears every checked flag, resets mCheckedCount and disables
                  // delete.
                  ConstructList();
              }
          }
        );

      	builder.setNegativeButton(R.string.no, null);
      	builder.show();
    	}
    });	
		
		mImportBtn.setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Opens the file explorer filtered to ".tar.bz2" under request code 1010, which
    		// onActivityResult matches; a missing activity is only logged.
    		Intent intent = StarDictManagement.prepareExtraForExplorer(StarDictManagement.this, ".tar.bz2");
    		try {
    			startActivityForResult(intent, 1010);
    		} catch (android.content.ActivityNotFoundException ex) {
  		    ex.printStackTrace();
  		  }
      }
  	});
	}
	
	private void setActionbar() {
		// Replaces the action bar content with a custom layout whose previous button finishes this
		// screen.
		mActionBar = this.getActionBar();
		LinearLayout abLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.stardict_management_actionbar_layout, null);

		LinearLayout abPreviousButton = (LinearLayout) abLayout
				.findViewById(R.id.linearlayout_stardict_management_previous);
		abPreviousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StarDictManagement.this.finish();
			}
		});

		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(abLayout, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			// A transparent icon, with title and home hidden, leaves only the custom layout
			// visible.
			mActionBar.setIcon(new ColorDrawable(0x00000000));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
	
	/**
	 * Adapter over the Activity's two parallel lists; its add, remove and clear change both lists
	 * together so their indexes stay aligned.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater = null;
		
		private MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
    	mContext = context;
		}
					
		public int getCount() {
			return mStarDictList.size();
		}
		
		/**
		 * New entries start unchecked; the return value is always 0 and the list is not notified
		 * here.
		 */
		public int addStarInfo(StarInfo d) {
    	mStarDictList.add(d); 
    	mStarDictSelected.add(false);
    	return 0;
    }
		
		public void clear() {
			mStarDictList.clear();
			mStarDictSelected.clear();
			this.notifyDataSetChanged();
		}
    
    /**
     * Finds the entry by equality through indexOf, returns -1 if it is absent and 0 once it is
     * removed; it does not notify the list.
     */
    public int removeStarInfo(StarInfo d) {
    	int index = mStarDictList.indexOf(d);
    	if (index == -1)
    		return -1;
    	
    	mStarDictList.remove(index);
  		mStarDictSelected.remove(index);
  		
    	return 0;
    }
    
    /**
     * Returns the position itself, not the dictionary, so callers must index mStarDictList
     * directly.
     */
    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }
    
    

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View cView;
        // A listener is attached only when a new row view is inflated; reused rows keep theirs and
        // rely on the refreshed holder.position.
        if (convertView == null) {
        	holder = new ViewHolder();
        	cView = mInflater.inflate(
        			R.layout.stardict_dictionary_list_item, null);
        	
        	holder.title = 
        			(CheckedTextView)cView.findViewById(R.id.stardict_dictionary_name);
        	holder.title.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reads the holder from the title's parent, so the title must be a
							// direct child of the inflated row view, which holds the tag.
							ViewHolder holder = (ViewHolder)((View)v.getParent()).getTag();
							log("tag = " + holder);
							if (holder != null) {
								int pos = holder.position; 
								CheckedTextView checkbox = holder.title;
								boolean rValue = false;
								// Toggles the flag for the holder's current position and mirrors
								// it on the checkbox.
								if (mStarDictSelected.get(pos) != null &&
									mStarDictSelected.get(pos).booleanValue() == true) {
										checkbox.setChecked(false);
										log("checked true position = " + pos 
															+ " converted to false");
										mStarDictSelected.set(pos, false);
                        } else {
                        	checkbox.setChecked(true);
	                        log("checked false position = " + pos
														+ " converted to true");
                        	mStarDictSelected.set(pos, true);
                        }
              
                rValue = mStarDictSelected.get(pos).booleanValue();
                
                log("******** check result " + mStarDictSelected.get(pos));

                // Keeps the count in step with the toggle; unchecking at zero leaves it at zero
                // rather than going negative.
                if (rValue == true) 
  	              mCheckedCount = mCheckedCount + 1;
  	            else {
  	            	if (mCheckedCount > 0)
  	            		mCheckedCount = mCheckedCount - 1;
  	            }
                
                log("******** checked = " + rValue + " mCheckedCount = " + mCheckedCount);
  	            
  	            if (mCheckedCount > 0)
  	            	mDeleteBtn.setEnabled(true);
  	            else
  	            	mDeleteBtn.setEnabled(false);
            	}
            }
        	});
        	cView.setTag(holder);
        } else {
        	cView = convertView;
        	holder = (ViewHolder)cView.getTag();
        }
        
        // Binds name and checked flag from the same index, which depends on the two lists staying
        // parallel.
        String dictName = mStarDictList.get(position).mStarDictName;
        boolean checked = mStarDictSelected.get(position);
        
        log("******** dictName = " + dictName + " Checked? = " + checked);
        
        holder.title.setText(dictName);
        holder.title.setChecked(checked);
        holder.position = position;

        return cView;
			}
    }
	
    /**
     * Shows a one-choice dialog between local and Dropbox import; both paths start an activity for
     * result under request code 1010, so aActivity's onActivityResult must handle that code.
     */
    public static void GeneralSelectImportSource(final Activity aActivity, final String type) {
			AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
			builder.setIcon(R.drawable.app_icon);
			final String mTitle = aActivity.getString(R.string.import_document);
			builder.setCancelable(true);
			builder.setTitle(mTitle);
	 
			final String local_str = aActivity.getString(R.string.local_import);
			final String dropbox_str = aActivity.getString(R.string.dropbox_import);
	    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(aActivity,
          android.R.layout.select_dialog_singlechoice);
			arrayAdapter.add(local_str);
			arrayAdapter.add(dropbox_str);
	 
			builder.setNegativeButton(aActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
	 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
	 
			builder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
	 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strName = arrayAdapter.getItem(which);
							Intent explorerIntent = null;
							// Uses the Dropbox app's launch intent, changed into an openable pick
							// request; if the app is not installed a toast is shown instead.
							if (dropbox_str.equalsIgnoreCase(strName)) {
								try {
	                explorerIntent = 
	                		aActivity.getPackageManager().getLaunchIntentForPackage(
	                    "com.dropbox.android");
	                String file_type = "file/*." + type;
	                if (explorerIntent != null) {
	                	explorerIntent.setType(file_type);
	                	explorerIntent.addCategory(Intent.CATEGORY_OPENABLE);
	                	explorerIntent.setAction(Intent.ACTION_PICK);
	                  aActivity.startActivityForResult(explorerIntent, 1010);
	                } else {	
	                  Toast.makeText(aActivity, aActivity.getString(R.string.dropbox_not_installed), Toast.LENGTH_SHORT).show();
	                }
	              } catch (android.content.ActivityNotFoundException ex) {
	                ex.printStackTrace();
	              }
							} else {
								// The local choice opens the file explorer through
								// prepareExtraForExplorer with the same type string.
								explorerIntent = 
	        			  		StarDictManagement.prepareExtraForExplorer(aActivity, type);
	                try {
	                  aActivity.startActivityForResult(explorerIntent, 1010);
	                } catch (android.content.ActivityNotFoundException ex) {
	                  ex.printStackTrace();
	                }
							}
							// The chooser closes after either choice, even if no activity started.
							dialog.dismiss();
						}
					});
	 
			builder.show();
	  }
	
	/**
	 * Builds an explicit intent for FileExplorerMainActivity; only fileExtension carries the
	 * caller's filter, and the remaining layout, mode and drawable extras are all set to 0.
	 */
	public static Intent prepareExtraForExplorer(Activity a, String file_type) {
		 Intent resultIntent = new Intent();
		 a.getIntent().getExtras();
			 
		 resultIntent.setClass (a, com.zenvetia.fileexplorer.FileExplorerMainActivity.class);
		         
		 resultIntent.putExtra("fileExtension", file_type);
		 
		 resultIntent.putExtra("chooseMode", 0);
		 
		 resultIntent.putExtra("mode", 1);
		 
		 resultIntent.putExtra("maxCount", 0);
		         
		 resultIntent.putExtra("mainLayout", 0);

		 resultIntent.putExtra("adapterLayout", 0);

		 resultIntent.putExtra("sortIconDrawable", 0);
		 
		 resultIntent.putExtra("fileIconDrawable", 0);
		 
		 resultIntent.putExtra("dirIconDrawable", 0);
		 
		 resultIntent.putExtra("jpgBackgroundDrawable", 0);
		 
		 resultIntent.putExtra("checkAllBtnDrawable", 0);
		 
		 resultIntent.putExtra("reverseAllBtnDrawable", 0);
		 
		 resultIntent.putExtra("trianglePositionDrawable", 0);
		 
		 resultIntent.putExtra("triangleNagativeDrawable", 0);

		 return resultIntent;
	}
    
    protected void importDictionaries(final String[] aList, final Handler aHandler) {
    	// Dismissing an open dialog here also fires the list rebuild in the dismiss listener.
    	if (mPw.isShowing())
    		mPw.dismiss();
    	
      mPw.setTitle(getString(R.string.busy));
      mPw.setMessage(getString(R.string.dictionary_importing));
      mPw.show();
      
    	new Thread(new Runnable() {
    		public void run() {
    			Looper.prepare();
    			
    			String file = "", dbName = "";
    			int result = -1; 
    			int leng = aList.length;
    			int import_count = 0;
    			StarDict dict = stardict;
    			ArrayList<String> result_err = new ArrayList<String>();
    			// Null or empty paths are skipped and not counted, so import_count holds only the
    			// real files tried.
    			for (int i = 0; i < leng; i++) {
    				file = aList[i];
    				if (file != null && !file.isEmpty()) {
    					import_count++;
    					String msg = getString(R.string.import_stardict);
    					int index = file.lastIndexOf("/");
    					if (index == -1)
    						msg = msg + "\n" + file;
    					else
    						msg = msg + "\n" + file.substring(index + 1);

    					log("******** prepare for StarDict = " + file);
    			    
              // The database name is the path with everything from the last ".tar" removed, e.g.
              // "/sdcard/en.tar.bz2" gives "/sdcard/en"; a path without ".tar" is used whole.
              index = file.lastIndexOf(".tar");
              if (index < 0)
              	index = file.length();
              
              dbName = file.substring(0, index);
              log("******** dbName = " + dbName);
    					result = dict.importDicts(file, dbName);

    					// The result codes, as the logs read them, are 0 success, -1 already
    					// present, -2 failure, -3 bad parameters and -4 not enough space.
    					if (result == 0) {
    						log("******** import success");
    					} else if (result == -1) {
    						log("******** db already Exist");
    					} else if (result == -2) {
    						log("******** import fail");
    					} else if (result == -3) {
    						log("******** import confused params");
    					}
    					
    					if (result == -4) {
    						log("******** import space not enough");
    					}
    					
    					// An already present dictionary (-1) is not reported as a failure; every
    					// other nonzero code adds the name to the error list.
    					if (result != 0 && result != -1)
    						result_err.add(dbName);
    				}
    			}
    			
    			// Sends a message only if at least one path was tried; ResultCode and ImportFile
    			// hold the last file's values, and obj carries the full failure list.
    			if (import_count > 0 && aHandler != null) {
    				log("******** send success message,  leng = " + leng + " import_count = " + import_count);
    				//代表結果
    				Bundle bundle = new Bundle();
    				bundle.putInt("ResultCode", result);
    				bundle.putString("ImportFile", file);
    				Message msg = aHandler.obtainMessage();
    				msg.what = IMPORT_RESULT;
    				msg.obj = result_err; 
    				msg.setData(bundle);        	
    				aHandler.sendMessage(msg);
    			}
    			
    			// Closing the dialog triggers the dismiss listener, which rebuilds the list with
    			// the new imports.
    			if (mPw.isShowing())
            mPw.dismiss();
    		}
    	}).start();
    }
	
	/**
	 * Clears both parallel lists and the checked count, then reloads every dictionary that
	 * StarDict.getStarInfo reports, each unchecked.
	 */
	private void ConstructList() 
	{
		mAdapter.clear();
		mCheckedCount = 0;
		if (mDeleteBtn != null)
			mDeleteBtn.setEnabled(false);
		
		ArrayList<StarInfo> stardicts = StarDict.getStarInfo(this);
		log("dict count = " + stardicts.size());
			
		for (int i = 0; i < stardicts.size(); i++) {
	    StarInfo info = stardicts.get(i);
	    mAdapter.addStarInfo(info);
	    mAdapter.notifyDataSetChanged();
		}
		
		mListView.requestLayout();
		mListView.invalidate();
		
		// With no dictionaries the list is hidden and the empty-state text is shown in its place.
		if (stardicts != null && !stardicts.isEmpty()) {
			mListView.setVisibility(View.VISIBLE);
			mNoDictTV.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mNoDictTV.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
  protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {
  	log("onActivityResult");
  	String[] multi_selection = null;
  	if ( requestCode == 1010 && resultCode == Activity.RESULT_OK )
    {
      multi_selection = intent.getStringArrayExtra(FileExplorerMainActivity.PATH);
      if (multi_selection == null) {
      	log("可能不是來自 FileExplorerMainActivity");
      	Uri uri = intent.getData();
      	log("******** 1 uri = " + uri);
      	if (uri != null) {
      		String path = uri.getPath();
      		log("******** 1 path = " + path);
      		if (path != null) {
      			multi_selection = new String[1];
      			multi_selection[0] = path;
      		}
      	}
      }
      
      if (multi_selection != null)
      	log("******** multi_selection : length = " + multi_selection.length);
      else
      	log("******** multi_seleciton : null");
      
      // Starts an import only when at least one path was found; a cancelled pick or another
      // request code does nothing here.
      if (multi_selection != null && multi_selection.length > 0)
      	importDictionaries(multi_selection, mHandler);
    }
  	
  	super.onActivityResult(requestCode, resultCode, intent);
  }	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the shared Global running flag each time this screen pauses.
		Global.mIsAppRunning = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void log(String msg) {
		// DEBUG is a compile-time true, so every message is logged at debug level under this
		// class's simple name.
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

}
