/*
 * Backs an adapter view of six book slots for one series, each slot covering pageSize lessons, and
 * draws each slot by its status code: 0 shows the undone cover, 1 the ready cover, 2 and 3 a
 * progress wheel. getView binds the cover, label and wheel from the statuses, progresses and
 * totals arrays, and attaches a click action chosen by that status. Clicking a status-0 slot
 * starts a BookDownloader with this adapter as listener. The callbacks onSheetState and
 * onSheetProgress update the arrays and call notifyDataSetChanged, so getView redraws. Status 1 is
 * written to the store, and saveTasks pauses downloads still in state 3.
 */
package sr.daiv.bits.nce.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.BookListActivity;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.database.BookDatabase;
import sr.daiv.bits.nce.download.BookDownloader;
import sr.daiv.bits.nce.listener.OnSheetListener;
import sr.daiv.bits.nce.util.AppLog;
import sr.daiv.bits.nce.util.ToastUtil;
import sr.daiv.bits.nce.views.ProgressWheel;

public class BookListAdapter extends BaseAdapter implements
        OnSheetListener {

  private int series;
  private String seriesTitle;
  private int pageSize;
  /**
   * Status code per slot, indexed by list position; it has six entries, the same count getCount
   * reports, and refreshLessons fills it from the lesson statuses.
   */
  private int[] statuses = new int[]{0, 0, 0, 0, 0, 0};
  private LayoutInflater inflater = null;
  private Context context;
  /**
   * Last max reported by onSheetProgress for each slot; getView divides it by 360 to scale the
   * wheel.
   */
  private int[] totals = new int[]{0, 0, 0, 0, 0, 0};
  /**
   * Last progress value reported for each slot by onSheetProgress.
   */
  private int[] progresses = new int[]{0, 0, 0, 0, 0, 0};
  protected LinkedList<Lesson>[] lessonGroups;
  LinkedList<Lesson> lessons;
  BookDatabase store;
  /**
   * Downloader per slot, stored when a status-0 slot is clicked and looked up again to pause or
   * cancel it.
   */
  private BookDownloader[] tasks;



  /**
   * Leaves store, lessonGroups and tasks null, so reload, updateLesson, saveTasks and row clicks
   * need the five-argument constructor.
   */
  public BookListAdapter(Context context, int pageSize) {
    this.context = context;
    this.pageSize = pageSize;
    inflater = LayoutInflater.from(context);
  }

  public BookListAdapter(Context context, int pageSize, int series,
                         BookDatabase store, LinkedList<Lesson>[] lessonGroups) {
    this(context, pageSize);
    this.store = store;
    this.lessonGroups = lessonGroups;
    this.series = series;
    // Reads statuses from lessonGroups and series, so both must be assigned before this call.
    refreshLessons();
    tasks = new BookDownloader[6];
  }


  private void log(String msg) {
    AppLog.logInfo(msg);
  }

  /**
   * series is 1-based, so series 1 reads lessonGroups[0]; each lesson's status is copied into the
   * slot with the same index.
   */
  private void refreshLessons() {
    lessons = lessonGroups[series - 1];
    for (int i = 0; i < lessons.size(); i++) {
      statuses[i] = lessons.get(i).getStatus();
    }
  }

  /**
   * Replaces the lesson groups with fresh data from the store, then redraws so statuses saved
   * through updateLesson appear.
   */
  public void reload() {
    lessonGroups = store.loadBooks();
    refreshLessons();
    notifyDataSetChanged();
  }


  @Override
  public void onSheetState(int whichBook, int place, int state) {
    // Completion is persisted and always redraws, even when the slot already held 1.
    if (state == 1) {
      statuses[place] = 1;
      updateLesson(whichBook, place, state);
      notifyDataSetChanged();
      return;
    }
    // Other states redraw only when they differ from the stored code, so repeated reports of the
    // same state cause no redraw.
    if (statuses[place] != state) {
      statuses[place] = state;
      notifyDataSetChanged();
      AppLog.logVerbose(AppConfig.logTag, "status\u66f4\u65b0:" + state);
    }
  }

  @Override
  public void onSheetProgress(int whichBook, int place, int max,
                              int progress) {
    // Every progress report stores both values and redraws the whole list.
    totals[place] = max;
    progresses[place] = progress;
    notifyDataSetChanged();
  }

  public void saveTasks() {
    int i = 0;
    for (BookDownloader task : tasks) {
      // Only slots still in state 3 that have a downloader started from this adapter get paused.
      if (statuses[i] == 3 && task != null) {
        task.pause();
        log(i + "------------save-------------------------------------------");
      }
      i++;
    }
  }


  /**
   * index picks the lesson in the current series list; the lesson object is changed in memory
   * before the store saves it.
   */
  public void updateLesson(int series, int index, int code) {
    Lesson lesson = lessons.get(index);
    lesson.setStatus(code);
    store.updateStatus(lesson);
  }

  /**
   * Always six slots, whatever number of lessons the series list holds.
   */
  public int getCount() {
    return statuses.length;
  }

  public Object getItem(int position) {
    return position;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {

    final int state;
    final int slot;
    final String fileName;
    ViewHolder holder;
    View view;
    // Each slot covers pageSize lessons; for example, series 2, pageSize 16 and position 1 give
    // NCE2_17_32.hj.
    fileName = "NCE" + series + "_" + (pageSize * position + 1) + "_"
            + (pageSize * (position + 1)) + ".hj";

    // A series outside 1 to 4 keeps the seriesTitle from the previous call, which starts as null.
    switch (series) {
      case 1:
        seriesTitle = "第一册·";
        break;
      case 2:
        seriesTitle = "第二册·";
        break;
      case 3:
        seriesTitle = "第三册·";
        break;
      case 4:
        seriesTitle = "第四册·";
        break;
    }
    // Rows are recycled: a row is inflated once with its views cached in a ViewHolder tag, and
    // later calls reuse those views.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(
              R.layout.fragment_main_book_listview_adapter, null);
      holder.cover = (ImageView) convertView
              .findViewById(R.id.nce_book);
      holder.numberLabel = (TextView) convertView
              .findViewById(R.id.nce_book_lesson_number);
      holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.nce_pw_spinner);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.numberLabel.setText(seriesTitle + (pageSize * position + 1)
            + "-" + pageSize * (position + 1));
    holder.numberLabel.setTypeface(AppConfig.typeface);
    if (AppConfig.nightMode)
      holder.numberLabel.setTextColor(context
              .getResources().getColor(R.color.text_night_color));
    else
      holder.numberLabel.setTextColor(context
              .getResources().getColor(R.color.text_day_color));
    holder.position = position;
    int resId;
    int transferred;
    int share;
    // Each status sets the cover image and the wheel's visibility; states 2 and 3 differ only in
    // the wheel's text.
    switch (statuses[position]) {
      case 0:
        holder.state = 0;
        resId = R.drawable.bg_book_undone;
        holder.cover.setImageDrawable(context.getResources().getDrawable(resId));
        holder.progressWheel.setVisibility(View.INVISIBLE);
        break;
      case 1:
        holder.state = 1;
        resId = R.drawable.bg_book;
        holder.cover.setImageDrawable(context.getResources().getDrawable(resId));
        holder.progressWheel.setVisibility(View.INVISIBLE);
        break;
      case 2:
        holder.state = 2;
        resId = R.drawable.bg_book_undone;
        holder.cover.setImageDrawable(context.getResources().getDrawable(resId));
        holder.progressWheel.setVisibility(View.VISIBLE);
        holder.progressWheel.setText(context.getResources().getText(R.string.beginHandleResource).toString());
        transferred = progresses[position];
        // Scales progress to 0 to 360: a total of 720000 gives a share of 2000, so 360000
        // transferred sets 180. Totals below 360 give a share of 0, and the wheel keeps its last
        // progress.
        share = totals[position] / 360;
        if (share != 0) {
          holder.progressWheel.setProgress(transferred / share);
        }
        break;
      case 3:
        holder.state = 3;
        resId = R.drawable.bg_book_undone;
        holder.cover.setImageDrawable(context.getResources().getDrawable(resId));
        holder.progressWheel.setVisibility(View.VISIBLE);
        holder.progressWheel.setText(context.getResources().getText(R.string.beginDownload).toString());
        transferred = progresses[position];
        share = totals[position] / 360;
        if (share != 0) {
          holder.progressWheel.setProgress(transferred / share);
        }
        break;
    }
    // The click action is fixed to the status and slot at bind time, and a status change reaches
    // it only when notifyDataSetChanged rebinds the row.
    state = holder.state;
    slot = holder.position;
    convertView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switch (state) {
          case 0:
            // The slot index and this adapter go to the downloader; the callbacks index the arrays
            // by their place argument.
            BookDownloader task = new BookDownloader(series, slot,
                    context, fileName, BookListAdapter.this);
            task.start();
            tasks[slot] = task;
            break;
          case 1:
            AppLog.logVerbose(AppConfig.logTag, "数据准备完毕,进入下一个界面!");
            context.startActivity(new Intent(context,
                    BookListActivity.class).putExtra("fileName", fileName));
            break;
          case 2:
            ToastUtil.showToast(context, "第" + series + "册第"
                    + (slot + 1)
                    + "本导入中,稍等片刻即好.");
            break;
          case 3:
            AlertDialog.Builder dialog = new AlertDialog.Builder(
                    context);
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Relies on tasks[slot] having been stored when this slot's download started.
                tasks[slot].cancel();
                dialog.dismiss();
              }
            });
            dialog.setNegativeButton(context
                            .getResources().getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    });
            dialog.setMessage("第" + series + "册第" + (slot + 1)
                    + "本下载中,确定中止？");
            // Not cancelable, so the dialog closes only through one of its two buttons.
            dialog.setCancelable(false);
            dialog.show();
            break;

          default:
            break;
        }
      }
    });
    return convertView;

  }

  /**
   * Caches the view lookups of a recycled row, plus the status and position it was last bound to.
   */
  static class ViewHolder {
    ImageView cover;
    TextView numberLabel;
    ProgressWheel progressWheel;
    int state;
    private int position;
  }

}
