/*
 * Lists the installed StarDict dictionaries, lets the user tick rows and delete them, and imports
 * new archives picked through a file explorer. The import button opens the explorer with request
 * code 1010. onActivityResult turns the result into a path array and hands it to
 * importDictionaries, which imports on a worker thread behind mPw. Failures are posted to
 * mHandler, and dismissing mPw rebuilds the list through ConstructList. Row data lives in two
 * parallel lists, mStarDictList and mStarDictSelected, which must stay the same length and
 * index-aligned because the adapter and the delete action both index them by list position.
 */
package com.zenvetia.worldpenscan.engine.StarDict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.utility.Global;

import java.util.ArrayList;

public class StarDictMagament extends Activity {
	private static final String TAG = "StarDictManagement";
	private static final boolean DEBUG = true;
	private StarDict stardict = null;
	/**
	 * Dictionaries in the order StarDict.getStarInfo returned them; index i is list row i and also
	 * mStarDictSelected entry i.
	 */
	private ArrayList<StarInfo> mStarDictList = new ArrayList<StarInfo>();
	/**
	 * Tick flag per row, parallel to mStarDictList; addStarInfo appends false alongside each entry
	 * and clear empties both lists together.
	 */
	private ArrayList<Boolean> mStarDictSelected = new ArrayList<Boolean>();
	private ListView mListView = null;
	private MyAdapter mAdapter = null;
	/**
	 * Progress dialog for imports; its dismiss listener rebuilds the list, so dismissing it at the
	 * end of an import is what refreshes the display.
	 */
	private ProgressDialog mPw = null;
	/**
	 * Number of ticked rows, raised and lowered by the row title click listener and reset to zero
	 * by ConstructList; the delete button is enabled only while it is above zero.
	 */
	private int mCheckedCount = 0;
	private ImageButton mImportBtn = null;
	private ImageButton mDeleteBtn = null;

	/**
	 * Message what value that importDictionaries sends and mHandler matches.
	 */
	public static final int IMPORT_RESULT = 5716243;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stardict_management);
		mCheckedCount = 0;

		// Shared StarDict object used for both deleteDict and importDicts.
		stardict = StarDict.getInstance(this);

		mPw = new ProgressDialog(this);
		mPw.setIcon(R.drawable.app_icon);
		mPw.setCancelable(false);
		mPw.setCanceledOnTouchOutside(false);
		mPw.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				ConstructList();
				mAdapter.notifyDataSetChanged();
			}
		});

		mImportBtn = (ImageButton) findViewById(R.id.dictionary_import);
		mDeleteBtn = (ImageButton) findViewById(R.id.dictionary_delete);
		// Nothing is ticked yet, so delete starts disabled.
		mDeleteBtn.setEnabled(false);
		mListView = (ListView) findViewById(R.id.stardict_dictionaries_listview);
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
		// Copies the row's current CheckedTextView state into mStarDictSelected without toggling
		// it or touching mCheckedCount; the toggling and counting happen in the title listener set
		// up in getView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				CheckedTextView ctv = (CheckedTextView) view
						.findViewById(R.id.stardict_dictionary_name);
				boolean checked = ctv.isChecked();
				mStarDictSelected.set(pos, checked);
				log("******** after toogled : selected dictionary pos = " + pos
						+ " id = " + id + " checked? " + checked);
			}
		});
		// mAdapter must already exist here, because ConstructList starts with mAdapter.clear.
		ConstructList();

		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						StarDictMagament.this);
				dialog.setIcon(R.drawable.app_icon);
				dialog.setTitle(R.string.bookmark_delete_title);
				dialog.setMessage(R.string.bookmark_delete_message);
				dialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								// delete every selected dictionary, then rebuild the list
								for (int i = 0; i < mStarDictSelected.size(); i++) {
									StarInfo si = mStarDictList.get(i);
									log("delete dictionary : " + si.mStarDictName);
									if (mStarDictSelected.get(i)) {
										boolean result = stardict
												.deleteDict(si);
										log("******** dict " + si.mStarDictName
												+ " deleted? " + result);
									}
								}
								// Rebuilding reloads from StarDict.getStarInfo, so deleted entries
								// drop out and all ticks, the count and the delete button are
								// reset.
								ConstructList();
							}
						});
				dialog.setNegativeButton(R.string.no, null);
				dialog.show();
			}
		});

		mImportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The explorer is filtered to ".tar.bz2" archives, and request code 1010 is the
				// one onActivityResult handles.
				Intent intent = prepareExtraForExplorer(
						StarDictMagament.this, ".tar.bz2");
				try {
					startActivityForResult(intent, 1010);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Rebuilds both parallel lists from StarDict.getStarInfo, with every row unticked, and
	 * disables delete since mCheckedCount is back to zero.
	 */
	private void ConstructList() {
		mAdapter.clear();
		mCheckedCount = 0;
		if (mDeleteBtn != null)
			mDeleteBtn.setEnabled(false);
		ArrayList<StarInfo> aa = StarDict.getStarInfo(this);
		log("dict count = " + aa.size());
		for (int i = 0; i < aa.size(); i++) {
			StarInfo si = aa.get(i);
			mAdapter.addStarInfo(si);
			mAdapter.notifyDataSetChanged();
		}
		mListView.requestLayout();
		mListView.invalidate();
	}

	/**
	 * Adapter over the activity's own lists; it holds no data itself, and getCount reads
	 * mStarDictList.size().
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private MyAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mStarDictList.size();
		}

		/**
		 * Appends to both lists at once to keep them aligned; always returns 0.
		 */
		public int addStarInfo(StarInfo si) {
			mStarDictList.add(si);
			mStarDictSelected.add(false);
			return 0;
		}

		public void clear() {
			mStarDictList.clear();
			mStarDictSelected.clear();
			notifyDataSetChanged();
		}

		/**
		 * Finds the entry with indexOf, which uses equals, and removes the same index from both
		 * lists; returns -1 when absent and 0 when removed.
		 */
		public int removeStarInfo(StarInfo si) {
			int result = -1;
			int index = mStarDictList.indexOf(si);
			if (index != -1) {
				mStarDictList.remove(index);
				mStarDictSelected.remove(index);
				result = 0;
			}
			return result;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * View holder pattern: a new row is inflated only when there is no view to recycle, and
		 * every call rebinds text, tick and position from the lists, so a recycled row never shows
		 * a previous row's state.
		 */
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// if there is no old view a new one needs to be created
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.stardict_dictionary_list_item, null);

				holder.title = (CheckedTextView) convertView
						.findViewById(R.id.stardict_dictionary_name);

				// Attached once per inflated row and shared across reuses; it finds the holder
				// through the parent's tag, so it depends on the title being a direct child of the
				// row root that carries the tag.
				holder.title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View cv) {
						View convertedView = (View) cv.getParent();
						ViewHolder vh = (ViewHolder) convertedView.getTag();
						log("tag = " + vh);
						if (vh != null) {
							// Reads the position stored at the last bind, which is correct even
							// when the view has been recycled for another row.
							int position = vh.position;
							CheckedTextView chkv = vh.title;

							// Toggles the tick, with a null entry treated as unticked.
							if (mStarDictSelected.get(position) == null
									|| mStarDictSelected.get(position) == false) {
								chkv.setChecked(true);
								log("checked false position = " + position
										+ " converted to true");
								mStarDictSelected.set(position, true);
							} else {
								chkv.setChecked(false);
								log("checked true position = " + position
										+ " converted to false");
								mStarDictSelected.set(position, false);
							}

							boolean checked = mStarDictSelected.get(position);
							log("******** check result "
									+ mStarDictSelected.get(position));
							// Ticking adds one and unticking subtracts one, never below zero; e.g.
							// ticking two rows then unticking one leaves 1, so delete stays
							// enabled.
							if (checked) {
								mCheckedCount++;
							} else {
								if (mCheckedCount > 0)
									mCheckedCount--;
							}
							log("******** checked = " + checked
									+ " mCheckedCount = " + mCheckedCount);

							if (mCheckedCount > 0) {
								mDeleteBtn.setEnabled(true);
							} else {
								mDeleteBtn.setEnabled(false);
							}
						}
					}
				});

				// the tag can be any object but this is probably the most
				// convenient
				convertView.setTag(holder);

			} else {
				// get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			String dictName = mStarDictList.get(position).mStarDictName;
			boolean checked = mStarDictSelected.get(position);

			log("******** dictName = " + dictName + " Checked? = " + checked);

			holder.title.setText(dictName);
			holder.title.setChecked(checked);
			// Refreshed on every bind so the click listener above acts on the row now shown.
			holder.position = position;

			return convertView;
		}
	}

	/**
	 * Per-row cache stored as the row view's tag: the title view plus the list position it was
	 * last bound to.
	 */
	static class ViewHolder {
		public CheckedTextView title;
		public int position;
	}

	/**
	 * Constructed with the activity, so messages are handled on the thread that created the
	 * activity and dialogs can be shown from here.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMPORT_RESULT:
				Bundle data = msg.getData();
				if (data != null) {
					String file = data.getString("ImportFile");
					int resultCode = data.getInt("ResultCode");

					boolean got_error = false;
					// msg.obj carries the names importDictionaries failed to import; the dialog
					// lists each on its own line, e.g. two failures give "a\nb\n".
					ArrayList<String> errorPath = (ArrayList<String>) msg.obj;
					if (errorPath != null && !errorPath.isEmpty()) {
						// got error?
						got_error = true;
					}
					if (got_error) {
						String errorName = "";
						for (int i = 0; i < errorPath.size(); i++) {
							errorName += errorPath.get(i) + "\n";
						}
						new AlertDialog.Builder(StarDictMagament.this)
								.setTitle(R.string.bookmark_import_fail)
								.setMessage(errorName)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Offers local or Dropbox as an import source; both paths start an activity for result with
	 * request code 1010 on the given activity.
	 */
	public static void GeneralSelectImportSource(Activity aActivity, String type) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(aActivity);
		builderSingle.setIcon(R.drawable.app_icon);
		String title = aActivity.getString(R.string.import_document);

		builderSingle.setCancelable(true);
		builderSingle.setTitle(title);
		final String local = aActivity.getString(R.string.local_import);
		final String dropbox = aActivity.getString(R.string.dropbox_import);
		final Activity activity = aActivity;
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				activity, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add(local);
		arrayAdapter.add(dropbox);

		builderSingle.setNegativeButton(aActivity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strName = arrayAdapter.getItem(which);
						// The choice is matched by its localized label, compared
						// case-insensitively.
						if (dropbox.equalsIgnoreCase(strName)) {
							Intent intent = activity.getPackageManager()
									.getLaunchIntentForPackage(
											"com.dropbox.android");
							String dropboxType = "file/*." + type;
							if (intent != null) {
								try {
									intent.setType(dropboxType);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setAction(Intent.ACTION_PICK);
									activity.startActivityForResult(intent,
											1010);
								} catch (ActivityNotFoundException ex) {
									ex.printStackTrace();
								}
							} else {
								Toast.makeText(
										activity,
										activity.getString(R.string.dropbox_not_installed),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Intent intent = prepareExtraForExplorer(activity,
									type);
							try {
								activity.startActivityForResult(intent,
										1010);
							} catch (ActivityNotFoundException ex) {
								ex.printStackTrace();
							}
						}
						dialog.dismiss();
					}
				});
		builderSingle.show();
	}

	/**
	 * Builds an explicit intent for FileExplorerMainActivity whose extras all carry fixed values;
	 * only the file extension varies with the caller.
	 */
	public static Intent prepareExtraForExplorer(Activity activity, String type) {
		int chooseMode = 0;
		int mode = 1;
		int maxCount = 0;

		Intent it = new Intent();
		activity.getIntent().getExtras();
		it.setClass(activity, FileExplorerMainActivity.class);
		it.putExtra("fileExtension", type);
		it.putExtra("chooseMode", chooseMode);
		it.putExtra("mode", mode);
		it.putExtra("maxCount", maxCount);
		it.putExtra("mainLayout", 0);
		it.putExtra("adapterLayout", 0);
		it.putExtra("sortIconDrawable", 0);
		it.putExtra("fileIconDrawable", 0);
		it.putExtra("dirIconDrawable", 0);
		it.putExtra("jpgBackgroundDrawable", 0);
		it.putExtra("checkAllBtnDrawable", 0);
		it.putExtra("reverseAllBtnDrawable", 0);
		it.putExtra("trianglePositionDrawable", 0);
		it.putExtra("triangleNagativeDrawable", 0);
		return it;
	}

	/**
	 * Shows mPw, then imports each non-empty path in turn on a new thread. From
	 * "/sdcard/d/foo.tar.bz2" it takes fileName "foo.tar.bz2" and dbName "/sdcard/d/foo"; a path
	 * without ".tar" keeps its whole text as dbName. Results other than 0 and -1 add dbName to
	 * errorPath, so a dictionary that already exists is not reported as a failure. A message is
	 * sent only if at least one path was non-empty.
	 */
	protected void importDictionaries(final String[] aList, final Handler aHandler) {
		// Dismissing first means a dialog left open by an earlier import is closed before this one
		// is shown.
		if (mPw.isShowing())
			mPw.dismiss();
		mPw.setTitle(getString(R.string.busy));
		mPw.setMessage(getString(R.string.dictionary_importing));
		mPw.show();
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				int leng = aList.length;
				int importResult = 0;
				String path = "";
				int index = 0;
				int import_count = 0;
				ArrayList<String> errorPath = new ArrayList<String>();
				while (index < leng) {
					path = aList[index];
					if (path != null && !path.isEmpty()) {
						import_count++;
						String msg = getString(R.string.import_stardict);
						int pos = path.lastIndexOf("/");
						String fileName = "";
						if (pos == -1) {
							fileName = path = aList[index];
						} else
							fileName = path.substring(pos + 1);
						msg += "\n" + fileName;
						log("******** prepare for StarDict = " + path);

						pos = path.lastIndexOf(".tar");
						if (pos < 0) {
							pos = path.length();
						}
						String dbName = path.substring(0, pos);
						StarDict stardict = StarDictMagament.this.stardict;
						log("******** dbName = " + dbName);
						importResult = stardict.importDicts(path, dbName);
						// 0: success, -1: already exists, -2: fail,
						// -3: confused params, -4: not enough space
						if (importResult == 0) {
							log("******** import success");
						} else if (importResult == -1) {
							log("******** db already Exist");
						} else if (importResult == -2) {
							log("******** import fail");
						} else if (importResult == -3) {
							log("******** import confused params");
						}

						if (importResult == -4) {
							log("******** import space not enough");
						}

						if (importResult != 0
								&& importResult != -1) {
							errorPath.add(dbName);
						}
					}
					index++;
				}
				if (import_count > 0 && aHandler != null) {
					log("******** send success message,  leng = " + leng
							+ " import_count = " + import_count);
					Bundle bundle = new Bundle();
					// These hold the result of the last import attempted and the last array
					// element, not a summary of the whole batch.
					bundle.putInt("ResultCode", importResult);
					bundle.putString("ImportFile", path);
					Message m = aHandler.obtainMessage();
					m.what = StarDictMagament.IMPORT_RESULT;
					m.obj = errorPath;
					m.setData(bundle);
					aHandler.sendMessage(m);
				}
				// Dismissal fires the dismiss listener set in onCreate, which rebuilds the list
				// with the new dictionaries.
				if (mPw.isShowing())
					mPw.dismiss();
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult");
		switch (requestCode) {
		case 1010:
			if (resultCode == Activity.RESULT_OK) {
				// The explorer returns its selection under FileExplorerMainActivity.PATH;
				// otherwise the single data Uri's path is used, so a pick from another app yields
				// a one-element array.
				String[] multi_path = data
						.getStringArrayExtra(FileExplorerMainActivity.PATH);
				if (multi_path == null) {
					log("可能不是來自 FileExplorerMainActivity");
					Uri uri = data.getData();
					log("******** 1 uri = " + uri);
					if (uri != null) {
						String path = uri.getPath();
						log("******** 1 path = " + path);
						if (path != null) {
							multi_path = new String[] { path };
						}
					}
				}

				if (multi_path != null) {
					log("******** multi_selection : length = "
							+ multi_path.length);
				} else {
					log("******** multi_seleciton : null");
				}

				// Nothing is imported for a null or empty selection.
				if (multi_path != null && multi_path.length > 0) {
					importDictionaries(multi_path, mHandler);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the shared flag whenever this screen is paused.
		Global.IsAppRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes debug output only while DEBUG is true.
	 */
	private void log(String string) {
		if (DEBUG) {
			Log.d(TAG, string);
		}
	}
}
