/*
 * Shows the saved notes as a scrolling list of cropped title images, each row with an optional
 * save date drawn from digit bitmaps and a delete button. onCreate wires the buttons, the adapter
 * and the scroll and recycler listeners once; each onResume then rebuilds the shared noteList from
 * the note folder on external storage, first moving an older folder to the new path, and asks the
 * adapter to redraw. While the list is scrolling, getView only stores each title image file in the
 * ImageView's tag and shows a placeholder; when scrolling stops, the scroll listener decodes those
 * pending files. Creating or opening a note starts KakiMemo with a file name and an is_new flag.
 */
package tw.alrodor.koji.kakimemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kuad.KuBanner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import tw.alrodor.koji.kakimemo.kuad.IKuBanner;
import tw.alrodor.koji.kakimemo.kuad.KuADWrapper;
import tw.alrodor.koji.kakimemo.library.KamiMemoPreferecneManager;
import tw.alrodor.koji.kakimemo.library.Manager;
import tw.alrodor.koji.kakimemo.library.NoteEntity;

public class KamiList extends Activity {

    /**
     * Re-read from preferences on each resume; it controls whether the date row is visible and
     * also which crop width getNoteTitleImg uses (220 or 260 before scaling).
     */
    private boolean showSaveTime = false;
    /**
     * True unless the write_direction preference holds something other than "LR"; it chooses which
     * edge of a title image is kept when cropping.
     */
    private boolean leftToRight = true;
    /**
     * Produces exactly eight digits, which getView draws one bitmap per character.
     */
    private SimpleDateFormat format;

    /**
     * Indexed by digit value, so numbersBitmaps[7] is the image for the digit 7.
     */
    private Bitmap[] numbersBitmaps;

    /**
     * Holds either a real banner wrapper or a dummy, so onDestroy can call terminate without a
     * null check.
     */
    private IKuBanner mKuBanner;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before the adapter redraws, because getNoteTitleImg relies on
        // Manager.getInstance for scaling and image height.
        Manager.init(this);

        // The adapter holds this same list instance, so it is rebuilt in place; without the clear,
        // every resume would append the notes a second time.
        noteList.clear();

        showSaveTime = PreferenceManager.getDefaultSharedPreferences(KamiList.this).getBoolean("enable_show_date_preference", false);
        leftToRight = "LR".equals(PreferenceManager.getDefaultSharedPreferences(KamiList.this).getString("write_direction", "LR"));
        String oldRootPath = this.getResources().getString(R.string.root_path);
        String newRootPath = this.getResources().getString(R.string.new_root_path);

        format = new SimpleDateFormat("yyyyMMdd");

        // If the old folder exists it is renamed to the new path; the rename result is not
        // checked, so on failure only the new folder is listed.
        File oldDirectory = new File(Environment.getExternalStorageDirectory(), oldRootPath);
        File newDirectory = new File(Environment.getExternalStorageDirectory(), newRootPath);
        if (oldDirectory.exists()) {
            oldDirectory.renameTo(newDirectory);
        }
        if (newDirectory.exists()) {
            File[] files = newDirectory.listFiles();
            // listFiles gives null when the folder cannot be listed, and then no note is shown.
            for (File f : files != null ? files : new File[0]) {
                NoteEntity note = new NoteEntity(f);
                // Entries for which NoteEntity reports no integrity are left out of the list.
                if (note.isIntegrity()) {
                    noteList.add(note);
                }
            }
            // Order comes from NoteEntity's own natural ordering.
            Collections.sort(noteList);
        } else {
            // With no folder yet, it is created and the list stays empty for this resume.
            newDirectory.mkdirs();
        }


        ((BaseAdapter) noteListView.getAdapter()).notifyDataSetChanged();
    }

    protected ListView noteListView;
    protected ImageButton newNoteButton;
    protected ImageButton exitButton;
    protected ImageButton aboutButton;

    /**
     * Created in onCreate and shared by reference with NoteListAdapter, so changes made here or by
     * the delete handler are seen by both.
     */
    protected ArrayList<NoteEntity> noteList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list);

        // KuAD
        KuBanner banner = (KuBanner) findViewById(R.id.kuadview);
        // Falls back to a dummy when the layout has no banner view.
        mKuBanner = banner != null
                ? KuADWrapper.wrapBanner(banner)
                : KuADWrapper.dummy();

        // Digit images are decoded once here and reused for every row's date.
        numbersBitmaps = new Bitmap[10];
        numbersBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.w0);
        numbersBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.w1);
        numbersBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.w2);
        numbersBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.w3);
        numbersBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.w4);
        numbersBitmaps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.w5);
        numbersBitmaps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.w6);
        numbersBitmaps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.w7);
        numbersBitmaps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.w8);
        numbersBitmaps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.w9);

        noteListView = (ListView) findViewById(R.id.noteList);
        newNoteButton = (ImageButton) findViewById(R.id.newButton);
        exitButton = (ImageButton) findViewById(R.id.leaveButton);
        aboutButton = (ImageButton) findViewById(R.id.aboutButton);


        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(KamiList.this, KamiMemoPreferecneManager.class);
                startActivity(intent);
            }
        });

        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(KamiList.this, KakiMemo.class);
                intent.putExtra("file_name", UUID.randomUUID().toString());
                intent.putExtra("is_new", true);
                startActivity(intent);
            }
        });

        // Created after the listeners but still within onCreate, which runs before onResume fills
        // it.
        noteList = new ArrayList<NoteEntity>();
        noteListView.setAdapter(new NoteListAdapter(this, noteList));
        noteListView.setOnScrollListener(new LazyOnScrollListener());
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The holder comes from getView; the tapped row shows the opening image while the
                // editor launches.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.opening));
                NoteEntity item = noteList.get(position);
                Intent intent = new Intent();
                intent.setClass(KamiList.this, KakiMemo.class);
                intent.putExtra("file_name", item.getId());
                intent.putExtra("is_new", false);
                // Clears any activities above an existing KakiMemo instance in the task instead of
                // stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        // When a row is recycled, its bitmap is freed only if the image tag is null, meaning it
        // shows a decoded title bitmap; a non-null tag means a pending file with the loading
        // resource shown, which must not be recycled.
        noteListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ViewHolder tag = (ViewHolder) view.getTag();
                BitmapDrawable bd = (BitmapDrawable) tag.image.getDrawable();
                if (tag.image.getTag() == null
                        && bd != null && bd.getBitmap() != null) {
                    bd.getBitmap().recycle();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner when the activity ends.
        mKuBanner.terminate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so findViewById runs only when a
     * row is first inflated.
     */
    static class ViewHolder {
        ImageView image;
        ImageButton delete;
        View saveDateLayout;
        ImageView yy0;
        ImageView yy1;
        ImageView yy2;
        ImageView yy3;
        ImageView mm0;
        ImageView mm1;
        ImageView dd0;
        ImageView dd1;
    }

    protected class NoteListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        protected ArrayList<NoteEntity> notes;

        public NoteListAdapter(Context context, ArrayList<NoteEntity> notes) {
            this.notes = notes;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its delete listener is
            // attached once and reads the position from the button's tag at click time, so
            // recycled rows still delete the note they currently show.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.note, null);
                convertView.setFocusable(false);
                RelativeLayout saveDateViewLayout = (RelativeLayout) convertView.findViewById(R.id.saveDate);
                ImageView view = (ImageView) convertView.findViewById(R.id.title);
                ImageView yy0 = (ImageView) convertView.findViewById(R.id.yy0);
                ImageView yy1 = (ImageView) convertView.findViewById(R.id.yy1);
                ImageView yy2 = (ImageView) convertView.findViewById(R.id.yy2);
                ImageView yy3 = (ImageView) convertView.findViewById(R.id.yy3);
                ImageView mm0 = (ImageView) convertView.findViewById(R.id.mm0);
                ImageView mm1 = (ImageView) convertView.findViewById(R.id.mm1);
                ImageView dd0 = (ImageView) convertView.findViewById(R.id.dd0);
                ImageView dd1 = (ImageView) convertView.findViewById(R.id.dd1);
                final ImageButton delete = (ImageButton) convertView.findViewById(R.id.delete);
                delete.setFocusable(false);
                delete.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        // Position written into the button's tag at the end of getView.
                        final int idx = (Integer) v.getTag();
                        final NoteEntity item = notes.get(idx);
                        new AlertDialog.Builder(KamiList.this).setCancelable(false)
                                .setTitle(getString(R.string.del_alert)).setMessage(getString(R.string.del_ask))
                                .setIcon(0).setPositiveButton(getString(R.string.del_yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The note is removed from the list only when deleting its
                                        // directory reports success; since notes is the activity's
                                        // noteList, the removal also affects onItemClick lookups.
                                        boolean result = deleteDirectory(item.getDirectory());
                                        if (result) {
                                            notes.remove(idx);
                                            notifyDataSetChanged();
                                            Toast.makeText(KamiList.this, getString(R.string.del_success), 1000).show();
                                        } else {
                                            Toast.makeText(KamiList.this, getString(R.string.del_fail), 1000).show();
                                        }
                                    }
                                }).setNegativeButton(getString(R.string.del_no), null).create().show();


                    }
                });
                holder = new ViewHolder();
                holder.image = view;
                holder.delete = delete;
                holder.saveDateLayout = saveDateViewLayout;
                holder.yy0 = yy0;
                holder.yy1 = yy1;
                holder.yy2 = yy2;
                holder.yy3 = yy3;
                holder.mm0 = mm0;
                holder.mm1 = mm1;
                holder.dd0 = dd0;
                holder.dd1 = dd1;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NoteEntity note = notes.get(position);
            // During scrolling the title file is parked in the image tag and a placeholder shown;
            // the scroll listener decodes it once scrolling stops.
            if (mBusy) {
                holder.image.setTag(note.getTitleImg());
                holder.image.setImageResource(R.drawable.loading);
            } else {
                // The result is null when the file cannot be decoded, which leaves the row without
                // a title image.
                Bitmap smallTitle = getNoteTitleImg(note.getTitleImg());
                holder.image.setImageBitmap(smallTitle);
                holder.image.setTag(null);
            }
            // Characters 0 to 3 are the year, 4 and 5 the month, 6 and 7 the day; each character
            // is parsed to its digit and used as an index, so a month written as "07" shows
            // numbersBitmaps[0] then numbersBitmaps[7].
            String yyyyMMddStr = format.format(note.lastModifyTime());
            holder.yy0.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(0)))]);
            holder.yy1.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(1)))]);
            holder.yy2.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(2)))]);
            holder.yy3.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(3)))]);
            holder.mm0.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(4)))]);
            holder.mm1.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(5)))]);
            holder.dd0.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(6)))]);
            holder.dd1.setImageBitmap(numbersBitmaps[Integer.parseInt(String.valueOf(yyyyMMddStr.charAt(7)))]);
            // The digits are set even when hidden, so a later resume that turns the date on only
            // needs a redraw.
            if (showSaveTime) {
                holder.saveDateLayout.setVisibility(View.VISIBLE);
            } else {
                holder.saveDateLayout.setVisibility(View.GONE);
            }
            // Refreshed on every bind because a recycled row may now show a different position.
            holder.delete.setTag(position);
            return convertView;
        }


    }

    /**
     * Decodes a note's title image and crops it to a strip: width is the scaled 220 or 260,
     * clamped to the bitmap's width, and height is Manager's export image height. Left-to-right
     * keeps the left edge; otherwise the strip starts at bitmap width minus crop width, e.g. a
     * 1000-wide bitmap with crop width 260 starts at x = 740, while a 200-wide bitmap is clamped
     * to 200 and starts at x = 0.
     */
    private Bitmap getNoteTitleImg(File imgFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width;
        if (showSaveTime) {
            width = Manager.getInstance().scale(220);
        } else {
            width = Manager.getInstance().scale(260);
        }
        if (width > bitmap.getWidth()) {
            width = bitmap.getWidth();
        }
        int height = Manager.getInstance().getExportImgHeight();
        Bitmap result;
        if (leftToRight) {
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        } else {
            result = Bitmap.createBitmap(bitmap, bitmap.getWidth() - width, 0, width, height);
        }
        // Tags the crop with Manager's base density so it is drawn at that density's scale.
        result.setDensity((int) Manager.BASE_DENSITY);
        // createBitmap may hand back the source itself when the crop covers the whole bitmap;
        // recycling it then would free the returned image.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Consumes every trackball event so the trackball does nothing on this screen.
        return true;
    }

    /**
     * Deletes depth first: files and subfolders inside path are removed before path itself.
     * Results of the inner deletes are ignored; the return value is only that of the final
     * path.delete, which is false if anything remains inside or if path did not exist.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * Read by getView to decide between deferred and immediate decoding; true during touch
     * scrolling and flinging.
     */
    public boolean mBusy = false;

    /**
     * Switches the adapter between deferred and immediate title loading by scroll state, and fills
     * deferred rows when the list comes to rest.
     */
    private class LazyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mBusy = false;
                    // Only rows currently attached to the list are visited; rows scrolled away
                    // were recycled and will be rebound by getView.
                    int count = view.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View v = view.getChildAt(i);
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // Skips any child that lacks a ViewHolder tag.
                        if (holder == null) {
                            continue;
                        }
                        // A non-null tag is a pending title file left by getView; clearing it
                        // afterwards marks the row as holding a decoded bitmap, which the recycler
                        // listener may later free.
                        if (holder.image.getTag() != null) {
                            holder.image.setImageBitmap(getNoteTitleImg((File) holder.image.getTag()));
                            holder.image.setTag(null);
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mBusy = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mBusy = true;
                    break;
            }
        }
    }
}
