/*
 * Base activity for a handwriting memo screen: the user draws on the pad (mKamiView), and that
 * drawing is pasted as a bitmap word at the cursor of the note (mNoteView), which can then be
 * saved, reloaded or exported as an image through Manager. Subclasses supply only the list
 * activity class that navigation returns to. Background work (save and export AsyncTasks, and the
 * optional auto-paste heartbeat thread) reports through mHandler, which shows toasts, resets and
 * reloads the views, pastes or shares on the UI thread. openKami and hideKami switch between
 * writing mode and the plain toolbar, guarded by mKamiView.kamimode and each flipping
 * mShowWritingBar. The heartbeat polls every 100 ms and, while the activity is resumed and the pad
 * is dirty and idle past the configured interval, posts AUTOMATIC_PASTE.
 */
package tw.alrodor.koji.kakimemo.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.alrodor.koji.kakimemo.library.example.android.ColorPickerDialog;
import tw.alrodor.koji.kakimemo.library.util.SimpleAnimationListener;

public abstract class KakiMemo extends Activity {

	/**
	 * Dialog id understood by onCreateDialog; any other id gets a null dialog there.
	 */
	static final int DIALOG_DATE_TIME_PICKER = 0;
	/**
	 * Message codes read by mHandler: SHOW_TOAST only shows text, SHOW_TOAST_CLEAN also resets
	 * both views and loads the bundled intent, EXPORT_SHOW_TOAST also registers and shares the
	 * exported file, AUTOMATIC_PASTE pastes the pad bitmap.
	 */
	protected static final int SHOW_TOAST = 2;
	protected static final int EXPORT_SHOW_TOAST = 3;
	protected static final int SHOW_TOAST_CLEAN = 4;
	protected static final int AUTOMATIC_PASTE = 5;
	/**
	 * Bundle key for a string resource id; the handler resolves it with getString before showing
	 * the toast.
	 */
	protected static final String STRING_KEY = "STRING_KEY";
	/**
	 * Milliseconds the heartbeat sleeps between checks, so an auto paste fires up to about 100 ms
	 * after the idle interval has passed.
	 */
	private static int AUTO_PASTE_THREAD_CHECKING_TIME = 100;
	/**
	 * Request code for the gallery pick, matched in onActivityResult; it is separate from the
	 * handler message codes.
	 */
	protected static final int SELECT_IMAGE = 1;
	protected NoteView mNoteView;
	protected KamiView mKamiView;
	protected View frame;
	protected View mTouchFrame;
	protected ScrollView mMemoScroll;

	protected FrameLayout mToolBarCloseMode;
	protected FrameLayout mToolBarOpenMode;

	protected ImageButton mCloseKamiButton;
	protected ImageButton mOpenKamiButton;
	protected ImageButton mColorButton;
	protected ImageButton mUndoButton;

	protected ImageButton mRedoButton;
	protected ImageButton mPastePictureButton;
	protected ImageButton mLeftKamiButton;

	protected ImageButton mRightKamiButton;
	protected ImageButton mPasteButton;
	protected ImageButton mSaveButton;
	protected ImageButton mBackspaceButton;
	protected ImageButton mEnterButton;
	protected ImageButton mExportButton;
	protected ImageButton mListButton;

	protected Paint mPaint;

	/**
	 * Name the note is saved and restored under: the "file_name" extra, a fresh random UUID for a
	 * new note, or the value from saved instance state.
	 */
	protected String fileName;

	protected Handler mHandler;

	/**
	 * True while the writing toolbar is shown; openKami animates only when it is false, and each
	 * toggle flips it.
	 */
	protected boolean mShowWritingBar = false;

	/**
	 * Null when auto paste is off; onDestroy interrupts it and clears the reference.
	 */
	protected volatile HeartBeatThread mBeat; // heartbeat
	/**
	 * True only between onResume and onPause; the heartbeat thread reads it, so it is atomic for
	 * cross-thread visibility.
	 */
	final AtomicBoolean checking = new AtomicBoolean(false); // stop flag

	/**
	 * Set once onSaveInstanceState has stored the views, so onDestroy keeps the note bitmap data
	 * for the recreated activity.
	 */
	private boolean isOnSaveInstanceStateCalled = false;

	@Override
	public void onBackPressed() {
		// Back first leaves writing mode; only with the pad closed does it ask about an unsaved
		// note or fall through to the default finish.
		if (mKamiView.kamimode) {
			hideKami();
		} else {
			if (mNoteView.isModified()) {
				askBeforeSave();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Manager is initialised before the handler, tasks and createOrLoad reach it through
		// Manager.getInstance().
		Manager.init(this);
		// The title feature must be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		mKamiView = (KamiView) findViewById(R.id.kami);
		mNoteView = (NoteView) findViewById(R.id.note);

		// The note is given a fixed height equal to the display height in pixels, e.g. 800 px on
		// an 800 px tall screen, inside the scroll view.
		mNoteView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, getResources()
						.getDisplayMetrics().heightPixels));

		frame = findViewById(R.id.frame);
		mTouchFrame = findViewById(R.id.frame_event);
		mMemoScroll = (ScrollView) findViewById(R.id.memo_scroll);

		// Touches on the scroll view go to the note view; when it returns true the scroll view's
		// own touch handling is skipped.
		mMemoScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mNoteView.onTouchEvent(event);
			}
		});

		mCloseKamiButton = (ImageButton) findViewById(R.id.closeButton);
		mOpenKamiButton = (ImageButton) findViewById(R.id.openButton);
		mUndoButton = (ImageButton) findViewById(R.id.undoButton);
		mRedoButton = (ImageButton) findViewById(R.id.redoButton);
		mPastePictureButton = (ImageButton) findViewById(R.id.galleryButton);
		mColorButton = (ImageButton) findViewById(R.id.colorButton);
		mLeftKamiButton = (ImageButton) findViewById(R.id.leftButton);
		mRightKamiButton = (ImageButton) findViewById(R.id.rightButton);
		mPasteButton = (ImageButton) findViewById(R.id.pasteButton);
		mSaveButton = (ImageButton) findViewById(R.id.saveButton);
		mBackspaceButton = (ImageButton) findViewById(R.id.backspaceButton);
		mEnterButton = (ImageButton) findViewById(R.id.enterButton);
		mExportButton = (ImageButton) findViewById(R.id.exportPNGButton);
		mListButton = (ImageButton) findViewById(R.id.backButton);

		mToolBarCloseMode = (FrameLayout) findViewById(R.id.tool_bar_close_mode);
		mToolBarOpenMode = (FrameLayout) findViewById(R.id.tool_bar_open_mode);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(45);
		mPaint.setTypeface(Typeface.MONOSPACE);
		// Created on the UI thread in onCreate, so every message, including those posted by tasks
		// and the heartbeat thread, runs on the UI thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case SHOW_TOAST:
					Toast.makeText(KakiMemo.this,
							getString(msg.getData().getInt(STRING_KEY)), 2000)
							.show();
					break;
				case SHOW_TOAST_CLEAN:
					Toast.makeText(KakiMemo.this,
							getString(msg.getData().getInt(STRING_KEY)), 2000)
							.show();
					// 這邊開始清理
					mNoteView.resetView();
					mKamiView.resetKami();
					// The intent stored by saveAndClean decides whether a stored note is loaded or
					// a new one started.
					createOrLoad((Intent) msg.getData().getParcelable("intent"));

					break;
				case AUTOMATIC_PASTE:
					mNoteView.pasteWord(mKamiView.exportBitMap());
					mMemoScroll.smoothScrollTo(0,
							Math.round(mNoteView.mCursorPoint.y - 50));
					mNoteView.invalidate();
					break;
				case EXPORT_SHOW_TOAST:
					Toast.makeText(KakiMemo.this,
							getString(msg.getData().getInt(STRING_KEY)), 2000)
							.show();
					// The exported file arrives under "data"; the mime type follows Manager's save
					// format, JPEG giving image/jpeg and any other format image/png.
					File f = (File) msg.getData().getSerializable("data");
					String mimeType = "";
					if (Manager.getInstance().getSaveFileFormat() == Bitmap.CompressFormat.JPEG) {
						mimeType = "image/jpeg";
					} else {
						mimeType = "image/png";
					}

					long length = f.length();
					long date = new Date().getTime();

					// A MediaStore row pointing at the file path yields a content Uri, which the
					// ACTION_SEND chooser passes as EXTRA_STREAM.
					ContentValues values = new ContentValues(9);
					values.put(MediaStore.Images.Media.TITLE, f.getName());
					values.put(MediaStore.Images.Media.DISPLAY_NAME,
							f.getName());
					values.put(MediaStore.Images.Media.DATE_TAKEN, date);
					values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
					values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					values.put(MediaStore.Images.ImageColumns.DATA,
							f.getAbsolutePath());
					values.put(MediaStore.Images.Media.SIZE, length);

					Uri uri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);

					Intent it = new Intent();
					it.setAction(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_SUBJECT, "");
					it.putExtra(Intent.EXTRA_STREAM, uri);
					it.setType(mimeType);
					startActivity(Intent.createChooser(it,
							getString(R.string.choose_email)));
					break;
				default:
					break;
				}
			}
		};

		mCloseKamiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				hideKami();
			}
		});

		mOpenKamiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openKami();
			}
		});

		// Pictures, like new lines, are refused on the last line; otherwise the view scrolls to
		// the cursor and the picked image is handled in onActivityResult.
		mPastePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!mNoteView.isLastLine()) {
					mMemoScroll.smoothScrollTo(0,
							Math.round(mNoteView.mCursorPoint.y - 50));
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							SELECT_IMAGE);
				} else {
					Toast.makeText(KakiMemo.this,
							getString(R.string.last_line), 1000).show();
				}
			}
		});

		mLeftKamiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mKamiView.moveRight();
			}
		});

		mRightKamiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mKamiView.moveLeft();
			}
		});

		// Exports the current pad drawing as one word at the cursor, scrolls to keep the cursor
		// visible and redraws the note.
		mPasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mNoteView.pasteWord(mKamiView.exportBitMap());
				mMemoScroll.smoothScrollTo(0,
						Math.round(mNoteView.mCursorPoint.y - 50));
				mNoteView.invalidate();
			}
		});

		mUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mKamiView.undo();
			}
		});

		mRedoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mKamiView.redo();
			}
		});

		mBackspaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mNoteView.deleteWord();
				// The scroll follows wherever deleteWord left the cursor.
				mMemoScroll.smoothScrollTo(0,
						Math.round(mNoteView.mCursorPoint.y - 50));
			}
		});

		mEnterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// New lines follow the same last-line rule as picture paste.
				if (!mNoteView.isLastLine()) {
					mNoteView.changeLine();

					mMemoScroll.smoothScrollTo(0,
							Math.round(mNoteView.mCursorPoint.y - 50));
				} else {
					Toast.makeText(KakiMemo.this,
							getString(R.string.last_line), 1000).show();
				}
			}
		});

		mExportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// A modal progress dialog that cannot be cancelled stays up until onPostExecute
				// dismisses it.
				final ProgressDialog dialog = ProgressDialog.show(
						KakiMemo.this, null, getString(R.string.exporting),
						true, false);
				new AsyncTask<Void, Void, File>() {
					@Override
					protected void onPreExecute() {
						// Runs on the UI thread; the orientation stays pinned until onPostExecute
						// sets it back to sensor.
						System.gc();
						lockScreen();
					}

					@Override
					protected File doInBackground(Void... params) {
						// Names look like memo_ followed by eight date digits, an underscore and
						// six time digits.
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						Bitmap bitmap = null;
						// The snapshot bitmap is recycled in finally on success and failure;
						// OutOfMemoryError yields null, which onPostExecute turns into the oom
						// toast.
						try {
							bitmap = mNoteView.takeSnapshot();
							return Manager.getInstance().takeSnapshot(
									"memo_" + format.format(new Date()), bitmap);
						} catch (OutOfMemoryError e) {
							return null;
						} finally {
							if (bitmap != null) {
								bitmap.recycle();
							}
						}
					}

					@Override
					protected void onPostExecute(File result) {
						// handler的put data
						Message msg = new Message();
						Bundle b = new Bundle();
						// Only a non-null file goes to the share path; null just shows the oom
						// message.
						if (result != null) {
							msg.what = EXPORT_SHOW_TOAST;
							b.putInt(STRING_KEY, R.string.export_done);
							b.putSerializable("data", result);
							msg.setData(b);
						} else {
							msg.what = SHOW_TOAST;
							b.putInt(STRING_KEY, R.string.oom);
							msg.setData(b);
						}

						// The message is queued before the dialog closes and the orientation lock
						// is released.
						mHandler.sendMessage(msg);
						System.gc();
						dialog.dismiss();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}.execute();
			}
		});

		// HAVE_TEMP is written only by onSaveInstanceState, so true means the activity is being
		// rebuilt from its own saved state.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(HAVE_TEMP)) {
			fileName = savedInstanceState.getString(FILE_NAME);
			mNoteView.restoreState(savedInstanceState);
			mKamiView.restoreState(savedInstanceState);
			// The restored kamimode decides which mode is shown again; with kamimode false,
			// hideKami returns at once because it only acts while kamimode is true.
			if (mKamiView.kamimode) {
				// openKami only acts while kamimode is false.
				mKamiView.kamimode = false;
				openKami();
			} else {
				hideKami();
			}
		} else {
			// Without saved state the launching intent decides between loading and a new note.
			createOrLoad(getIntent());
		}

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Saving from this button keeps the editor open (finishThis is false).
				saveFile(fileName, false);
			}
		});

		mListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// An unsaved note goes through the save prompt; otherwise the list activity is
				// started with CLEAR_TOP and this one finishes.
				if (mNoteView.isModified()) {
					askBeforeSave();
				} else {
					Intent intent = new Intent();
					intent.setClass(KakiMemo.this, getKamiListClass());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});

		mColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The picker gets the pad view, its current paint colour and gradiateY.
				new ColorPickerDialog(KakiMemo.this, mKamiView,
						mKamiView.mPaint.getColor(), mKamiView.gradiateY)
						.show();
			}
		});

		// Auto paste is off by default; the idle interval is stored as a string of seconds,
		// default "1.5".
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean autoPaste = sharedPref
				.getBoolean("enable_paste_preference", false);
		String interval = sharedPref.getString(
				"edittext_preference", "1.5");

		try {
			// Seconds become milliseconds, e.g. "2" gives 2000; unparsable text gives 1500 and the
			// preference is rewritten to "1.5" so the next start parses it.
			defaultInterval = Float.parseFloat(interval) * 1000;
		} catch (NumberFormatException e) {
			defaultInterval = Float.parseFloat("1.5") * 1000f;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("edittext_preference", "1.5")
					.commit();
		}

		// The heartbeat exists only with auto paste on; as a daemon thread it does not keep the
		// process alive.
		if (autoPaste) {
			mBeat = new HeartBeatThread(this);
			mBeat.setDaemon(true);
			mBeat.start();
		}
	}

	/**
	 * Idle time in milliseconds after the last pad touch before an automatic paste.
	 */
	private float defaultInterval;
	private static final String HAVE_TEMP = "HAVE_TEMP";
	private static final String FILE_NAME = "FILE_NAME";

	/**
	 * Extras with "is_new" false, or absent since getBoolean then returns false, load the named
	 * note; no extras or "is_new" true start a new UUID-named note with the pad open.
	 */
	private void createOrLoad(Intent intent) {
		if (intent.getExtras() != null
				&& !intent.getExtras().getBoolean("is_new")) {
			fileName = intent.getExtras().getString("file_name");
			hideKami();
			try {
				// Bitmap data is cleared before the restore; any exception shows an error dialog
				// that must be confirmed, and fileName stays set to the requested name.
				mNoteView.clearBitmapData();
				mNoteView.restoreState(Manager.getInstance().restore(fileName));
			} catch (Exception e) {
				new AlertDialog.Builder(KakiMemo.this)
						.setCancelable(false)
						.setTitle(getString(R.string.error))
						.setMessage(getString(R.string.restore_error))
						.setIcon(0)
						.setPositiveButton(getString(R.string.ok), null)
						.create().show();
			}
		} else {
			fileName = UUID.randomUUID().toString();
			openKami();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATE_TIME_PICKER: {
			LayoutInflater factory = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dateTimePickerView = factory.inflate(
					R.layout.datetime_picker,
					(ViewGroup) findViewById(R.id.layout_root));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dateTimePickerView);
			dialog = builder.create();
			break;
		}
		default:
			break;
		}
		return dialog;

	}

	/**
	 * Pins the current orientation while a save or export runs; other orientation values leave the
	 * request unchanged, and callers reset to SCREEN_ORIENTATION_SENSOR afterwards.
	 */
	private void lockScreen() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Saves through SaveNoteViewTask, which clears the modified flag on success before
	 * myPostExecute posts the result toast; with finishThis true the list activity is then started
	 * with CLEAR_TOP.
	 */
	protected void saveFile(String fileName, final boolean finishThis) {
		final ProgressDialog dialog = ProgressDialog.show(KakiMemo.this, null,
				getString(R.string.saving), true, false);

		new SaveNoteViewTask(mNoteView) {
			@Override
			protected void myPreExecute() {
				lockScreen();
			}

			@Override
			protected void myPostExecute(final Boolean result) {
				// handler的put data
				Message msg = new Message();
				msg.what = KakiMemo.SHOW_TOAST;
				Bundle b = new Bundle();
				if (result) {
					b.putInt(KakiMemo.STRING_KEY, R.string.save_done);
				} else {
					b.putInt(KakiMemo.STRING_KEY, R.string.save_error);
				}
				msg.setData(b);
				mHandler.sendMessage(msg);
				dialog.dismiss();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				if (finishThis) {
					Intent intent = new Intent();
					intent.setClass(KakiMemo.this, getKamiListClass());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}.execute(fileName);
	}

	/**
	 * Saves the current note under oldFileName, then posts SHOW_TOAST_CLEAN with the new intent,
	 * so the views are reset and createOrLoad runs only after the old note's save has finished.
	 */
	protected void saveAndClean(String oldFileName, final Intent intent) {
		final ProgressDialog dialog = ProgressDialog.show(KakiMemo.this, null,
				getString(R.string.saving), true, false);

		new SaveNoteViewTask(mNoteView) {
			@Override
			protected void myPreExecute() {
				lockScreen();
			}

			/**
			 * 這邊結束之後， 要重新做一個NODEview 與 KAMIview
			 */
			@Override
			protected void myPostExecute(Boolean result) {
				// handler的put data
				Message msg = new Message();
				msg.what = KakiMemo.SHOW_TOAST_CLEAN;
				Bundle b = new Bundle();
				if (result) {
					b.putInt(KakiMemo.STRING_KEY, R.string.save_done);
				} else {
					b.putInt(KakiMemo.STRING_KEY, R.string.save_error);
				}
				b.putParcelable("intent", intent);
				msg.setData(b);
				mHandler.sendMessage(msg);
				dialog.dismiss();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}.execute(oldFileName);
	}

	/**
	 * Does nothing while kamimode is true; the toolbar slides out, and only at its end does the
	 * pad fade in, the open toolbar, side buttons and paste button slide in, and the frame appear.
	 */
	public void openKami() {
		if (!mKamiView.kamimode) {
			mMemoScroll.smoothScrollTo(0,
					Math.round(mNoteView.mCursorPoint.y - 50));
			if (!mShowWritingBar) {
				// KAMI出來
				Animation anim = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.push_down_out);
				anim.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(final Animation animation) {
						fade(mKamiView, View.VISIBLE, 0f, 1f);
						// KAMI的工具列出來
						Animation anim = AnimationUtils.loadAnimation(
								getApplicationContext(), R.anim.push_up_in);
						mToolBarOpenMode.startAnimation(anim);
						mToolBarOpenMode.setVisibility(View.VISIBLE);
						mLeftKamiButton.setVisibility(View.VISIBLE);
						mRightKamiButton.setVisibility(View.VISIBLE);
						// 貼上的機器出來
						Animation pasteButtonAnim = AnimationUtils
								.loadAnimation(getApplicationContext(),
										R.anim.push_down_in);
						mPasteButton.startAnimation(pasteButtonAnim);
						mPasteButton.setVisibility(View.VISIBLE);
						// 本來的 工具列消失
						mToolBarCloseMode.setVisibility(View.GONE);
						frame.setVisibility(View.VISIBLE);
					}
				});
				mToolBarCloseMode.startAnimation(anim);
				mShowWritingBar = !mShowWritingBar;
			}
			// kamimode is set at once, before the animation ends, so a repeated call during the
			// animation returns immediately.
			mKamiView.kamimode = true;
		}
	}

	public void hideKami() {
		// The writing toolbar slides out; as it starts, the paste button slides up and is hidden
		// when its animation ends, and when the toolbar animation ends the pad fades out and the
		// plain toolbar slides back in.
		if (mKamiView.kamimode) {
			// 書寫用的工具列收起
			Animation anim = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.push_down_out);
			anim.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					// 貼上的機器隱藏
					Animation pasteButtonAnim = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.push_up_out);
					mPasteButton.startAnimation(pasteButtonAnim);
					pasteButtonAnim
							.setAnimationListener(new SimpleAnimationListener() {
								@Override
								public void onAnimationEnd(
										final Animation animation) {
									mPasteButton.setVisibility(View.GONE);
								}
							});
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					// KAMI隱藏
					fade(mKamiView, View.GONE, 1f, 0f);
					Animation anim = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.push_up_in);
					anim.setAnimationListener(new SimpleAnimationListener() {
						@Override
						public void onAnimationEnd(final Animation animation) {
							// The frame and side buttons are hidden only after the plain toolbar
							// has finished sliding in.
							frame.setVisibility(View.GONE);
							mLeftKamiButton.setVisibility(View.GONE);
							mRightKamiButton.setVisibility(View.GONE);
						}
					});

					// 原始的工具列顯現
					mToolBarCloseMode.startAnimation(anim);
					mToolBarCloseMode.setVisibility(View.VISIBLE);

					// 書寫用的工具列隱藏
					mToolBarOpenMode.setVisibility(View.GONE);
				}
			});
			mToolBarOpenMode.startAnimation(anim);
			mShowWritingBar = !mShowWritingBar;
			// Cleared immediately, like openKami's set, so a second call during the animations is
			// ignored.
			mKamiView.kamimode = false;
		}
	}

	/**
	 * Runs a 500 ms alpha animation; the visibility is applied at the start rather than after the
	 * animation ends.
	 */
	private void fade(final View view, final int visibility,
			final float startAlpha, final float endAlpha) {
		AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
		animation.setDuration(500);
		view.startAnimation(animation);
		view.setVisibility(visibility);
	}

	/**
	 * Yes saves under fileName and then opens the list (finishThis true); No discards the changes,
	 * opens the list and finishes this activity.
	 */
	public void askBeforeSave() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.dialog_confirm_exit_save_title);
		dialog.setMessage(getString(R.string.dialog_confirm_exit_save_message));
		dialog.setButton(getString(R.string.dialog_confirm_exit_save_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						saveFile(fileName, true);
					}
				});
		dialog.setButton2(getString(R.string.dialog_confirm_exit_save_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						Intent intent = new Intent();
						intent.setClass(KakiMemo.this, getKamiListClass());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
		dialog.show();
	}

	/**
	 * Called from the heartbeat thread and reads only atomic state; with a 1500 ms interval and a
	 * last touch 1600 ms ago it posts AUTOMATIC_PASTE, and it does not clear dirty itself.
	 */
	private void checkDirtyAndTimeout() {
		if (checking.get() && mKamiView.dirty.get()) {
			long cur = System.currentTimeMillis() - mKamiView.finalTouchTime.get();
			if (cur > defaultInterval) {
				mHandler.sendEmptyMessage(AUTOMATIC_PASTE);
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Manager.getInstance().resetByOrientationChange(
				getResources().getDisplayMetrics());
		mNoteView.myOnConfigurationChanged(newConfig);
		mKamiView.myOnConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Enables the heartbeat check; the thread keeps running while paused but posts nothing.
		checking.set(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		checking.set(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The note bitmap data is cleared only when onSaveInstanceState has not run for this
		// instance.
		if (!isOnSaveInstanceStateCalled) {
			mNoteView.clearBitmapData();
		}
		if (mBeat != null) {
			// Interrupting ends the heartbeat loop; the reference is dropped either way.
			mBeat.interrupt();
		}
		mBeat = null;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked image is resolved to a file path, then decoded by Manager; a null path and a
		// null bitmap show the same error toast.
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			String imgPath = getPath(selectedImage);
			if (imgPath == null) {
				Toast.makeText(KakiMemo.this,
						getString(R.string.getPicFilePathError), 1500).show();
				return;
			}

			Bitmap bitmap = Manager.getInstance().processImage(imgPath);
			if (bitmap == null) {
				Toast.makeText(KakiMemo.this,
						getString(R.string.getPicFilePathError), 1500).show();
			} else {
				mNoteView.pasteImage(bitmap);
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row; returns null only when the query yields
	 * no cursor, and managedQuery ties the cursor to this activity's lifecycle.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(FILE_NAME, fileName);
		// HAVE_TEMP tells onCreate that the bundle holds view state to restore instead of reading
		// the intent.
		outState.putBoolean(HAVE_TEMP, true);
		mNoteView.saveState(outState);
		mKamiView.saveState(outState);
		isOnSaveInstanceStateCalled = true;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Intents relaunched from history are ignored.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// For a modified note: yes saves then cleans via saveAndClean, the neutral button
			// discards and loads the new intent, and cancel keeps the current note and drops the
			// new intent.
			if (mNoteView.isModified()) {
				AlertDialog dialog = new AlertDialog.Builder(KakiMemo.this)
						.create();
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setTitle(R.string.dialog_confirm_exit_save_title);
				dialog.setMessage(getString(R.string.dialog_confirm_exit_save_message));
				dialog.setButton(
						getString(R.string.dialog_confirm_exit_save_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								saveAndClean(fileName, intent);
							}
						});
				dialog.setButton3(
						getString(R.string.dialog_confirm_exit_save_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								mNoteView.resetView();
								mKamiView.resetKami();
								createOrLoad(intent);
							}
						});
				dialog.setButton2(
						getString(R.string.dialog_confirm_exit_save_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// nothing to do
							}
						});
				dialog.show();
			} else {
				mNoteView.resetView();
				mKamiView.resetKami();
				createOrLoad(intent);
			}
		}
	}

	/**
	 * Subclasses name the list activity opened by the list button, the save prompts and
	 * save-and-finish.
	 */
	public abstract Class<?> getKamiListClass();

	/**
	 * Static nested thread holding the activity; it polls checkDirtyAndTimeout until interrupted.
	 */
	private static class HeartBeatThread extends Thread {
		private final KakiMemo kakiMemo;

		public HeartBeatThread(final KakiMemo kakiMemo) {
			this.kakiMemo = kakiMemo;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				kakiMemo.checkDirtyAndTimeout();
				try {
					Thread.sleep(KakiMemo.AUTO_PASTE_THREAD_CHECKING_TIME);
				} catch (InterruptedException e) {
					// Sleep clears the interrupt flag when it throws, so it is set again to make
					// isInterrupted true and end the loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * params[0] is the file name; words and text direction are saved first, then a snapshot; an
	 * IOException makes the result false, while an OutOfMemoryError on the snapshot still counts
	 * as success.
	 */
	public static abstract class SaveNoteViewTask extends
			AsyncTask<String, Void, Boolean> {
		private NoteView noteView;
		/**
		 * Set on the background thread when the snapshot runs out of memory, read in onPostExecute
		 * to show the oom toast after the subclass hook.
		 */
		private transient boolean oomFlag = false;

		public SaveNoteViewTask(final NoteView noteView) {
			this.noteView = noteView;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			final String fileName = params[0];
			boolean rt = true;
			try {
				Manager.getInstance().save(fileName, noteView.mWords,
						noteView.isLeftToRight());
				Bitmap bitmap = null;
				try {
					bitmap = noteView.takeSnapshot();
					// The image goes under the note's own name twice, e.g. "abc" becomes "abc" +
					// separator + "abc".
					Manager.getInstance().takeSnapshot(
							fileName + File.separator + fileName, bitmap);
				} catch (OutOfMemoryError e) {
					oomFlag = true;
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			} catch (IOException e) {
				rt = false;
				Log.e("kakimemo", "error saving file:" + e.getMessage());
			}
			return rt;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// The modified flag is cleared only when the save succeeded, before the subclass hook
			// runs.
			if (result) {
				noteView.setModified(false);
			}
			myPostExecute(result);
			System.gc();
			if (oomFlag) {
				Toast.makeText(noteView.getContext(),
						noteView.getContext().getString(R.string.oom), 2000)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			System.gc();
			super.onPreExecute();
			myPreExecute();
		}

		/**
		 * Runs on the UI thread before the background save starts.
		 */
		protected abstract void myPreExecute();

		/**
		 * Receives true when the note data was written without an IOException.
		 */
		protected abstract void myPostExecute(Boolean result);
	}

}
