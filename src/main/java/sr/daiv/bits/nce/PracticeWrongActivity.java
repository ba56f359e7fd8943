/*
 * Shows the wrongly answered exercises from PracticeDao in a swipe-menu list. Pinned exercises,
 * those with a non-blank update time, come first, newest first; unpinned ones follow. Every row's
 * swipe menu has a delete item and a pin or unpin item. Each action writes through the DAO,
 * reloads and re-sorts the list, and notifies the adapter. Tapping a row opens the detail screen
 * with the exercise placed in AppConfig. The list and its listeners are rebuilt on every onResume.
 */
package sr.daiv.bits.nce;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.database.PracticeDao;
import sr.daiv.view.swipemenulistview.SwipeMenu;
import sr.daiv.view.swipemenulistview.SwipeMenuCreator;
import sr.daiv.view.swipemenulistview.SwipeMenuItemBuilder;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

public class PracticeWrongActivity extends AActivity
{
    PracticeDao practiceDao;
    WrongListAdapter adapter;
    ArrayList<AnsweredExercise> wrongExercises;

    private TextView emptyView;
    private SwipeMenuListView listView;

    /**
     * Delete is always added first, so it is index 0 in onMenuItemClick, and the pin item is index
     * 1.
     */
    SwipeMenuCreator menuCreator = new SwipeMenuCreator()
    {
        @Override
        public void create(SwipeMenu menu)
        {
            addDeleteItem(menu);

            switch (menu.getViewType())
            {
                // View type 0 (blank update time, not pinned) offers "置顶". View type 1 offers
                // "取消置顶".
                case 0:
                    addTopItem(menu, true);
                    break;
                case 1:
                    addTopItem(menu, false);
                    break;
                default:
                    return;
            }
        }

        private void addTopItem(SwipeMenu menu, boolean isTop)
        {
            SwipeMenuItemBuilder topItem = new SwipeMenuItemBuilder(
                    getApplicationContext());
            topItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                    0xCE)));
            // This width is in raw pixels, unlike the delete item, which is converted from dp.
            topItem.setWidth(155);
            topItem.setTitle(isTop ? "置顶" : "取消置顶");
            topItem.setTitleSize(16);
            topItem.setTitleColor(Color.WHITE);
            menu.addMenuItem(topItem);
        }

        private void addDeleteItem(SwipeMenu menu)
        {
            SwipeMenuItemBuilder deleteItem = new SwipeMenuItemBuilder(
                    getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            deleteItem.setWidth(dpToPx(100));
            deleteItem.setIcon(R.drawable.ic_action_discard);
            menu.addMenuItem(deleteItem);
        }
    };

    private int dpToPx(int dp)
    {
        // Converts by screen density. For example, at density 2.0, 100 dp gives 200 px, and the
        // cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The update time holds a pin timestamp as text, and a blank value means unpinned.
     * Pinned exercises are sorted newest first, and unpinned ones follow in DAO order.
     */
    private void loadWrongExercises()
    {
        wrongExercises = practiceDao.getAll();

        ArrayList<AnsweredExercise> timedWrongExercises = new ArrayList<>();
        ArrayList<AnsweredExercise> noTimeWrongExercises = new ArrayList<>();

        // Blank or whitespace-only update times count as unpinned, so only digits should reach the
        // comparator's parseLong.
        for (AnsweredExercise exercise : wrongExercises)
        {
            // trim runs before the test, so an update time of only spaces also counts as unpinned.
            if (TextUtils.isEmpty(exercise.getUpdateTime().trim()))
            {
                noTimeWrongExercises.add(exercise);
            } else
            {
                timedWrongExercises.add(exercise);
            }
        }

        // Only the pinned list is sorted. Unpinned exercises keep the order getAll returned.
        Collections.sort(timedWrongExercises, new UpdateTimeComparator());

        // The list is refilled in place with pinned exercises first and unpinned after them.
        wrongExercises.clear();

        wrongExercises.addAll(timedWrongExercises);
        wrongExercises.addAll(noTimeWrongExercises);
    }

    private void showEmptyView()
    {
        // The list is hidden and the empty message shown in the app typeface.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setTypeface(AppConfig.typeface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_collection_list);

        emptyView = (TextView) findViewById(R.id.nocollections);
        listView = (SwipeMenuListView) findViewById(R.id.collection_list);

        setViewBackground(findViewById(R.id.layout_wrong));

        practiceDao = new PracticeDao(this);

        // actionBar comes from the inherited activity setup, since it is not assigned here.
        actionBar.setTitle("错题集");
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        loadWrongExercises();

        // The adapter and both listeners are recreated on each resume, after the list is reloaded.
        if (wrongExercises.size() == 0)
        {
            showEmptyView();
        } else
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            adapter = new WrongListAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    startActivity(new Intent(PracticeWrongActivity.this, PracticeWrongDetailActivity.class));
                    // The detail screen gets the tapped exercise through
                    // AppConfig.selectedWrongExercise rather than an intent extra.
                    AppConfig.selectedWrongExercise = wrongExercises.get(i);
                }
            });

            listView.setMenuCreator(menuCreator);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
                {
                    switch (index)
                    {
                        case 0:
                            // The exercise is removed by its question text. The list is then
                            // reloaded so positions match the DAO again.
                            practiceDao.remove(wrongExercises.get(position).getQuestion());

                            loadWrongExercises();

                            if (wrongExercises.size() == 0)
                            {
                                showEmptyView();
                                // After the last exercise is deleted, the empty view replaces the
                                // list and the adapter is not notified.
                                return false;
                            }

                            break;
                        case 1:
                            switch (menu.getViewType())
                            {
                                case 0:
                                    // getTime gives the current time in milliseconds, which
                                    // becomes the pin timestamp the comparator parses.
                                    Time nowTime = new Time(System.currentTimeMillis());
                                    logMessage(nowTime.getTime() + "-----------" + nowTime.toLocaleString());
                                    logMessage("响应置顶操作");

                                    // View type 0 is an unpinned row, so this pins it with the
                                    // current time.
                                    practiceDao.updateTime(wrongExercises.get(position), false, nowTime);
                                    break;
                                case 1:
                                    logMessage("响应取消置顶操作");
                                    // View type 1 is a pinned row, so this clears its time and
                                    // unpins it.
                                    practiceDao.updateTime(wrongExercises.get(position), true, null);
                                    break;
                                default:
                                    return false;
                            }

                            // Reloading re-sorts the list, so a newly pinned row moves to the top
                            // and an unpinned one drops below the pinned rows.
                            loadWrongExercises();
                            break;
                        default:
                            return false;
                    }

                    // The adapter reads the reloaded wrongExercises field on each call, so
                    // notifying it is enough to redraw.
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    /**
     * Orders by the parsed update timestamp, largest (most recent) first.
     */
    class UpdateTimeComparator implements Comparator<AnsweredExercise>
    {
        @Override
        public int compare(AnsweredExercise wrongExercise1, AnsweredExercise wrongExercise2)
        {
            // parseLong throws on text that is not a number. loadWrongExercises passes only
            // exercises with a non-blank update time to this comparator.
            long updateTime1 = Long.parseLong(wrongExercise1.getUpdateTime());
            long updateTime2 = Long.parseLong(wrongExercise2.getUpdateTime());

            // For example, times 2000 and 1000 return -1, so the exercise with 2000 sorts first.
            if (updateTime1 > updateTime2)
            {
                return -1;
            } else if (updateTime1 < updateTime2)
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Reads the activity's wrongExercises field on every call, so it always reflects the latest
     * reload.
     */
    public class WrongListAdapter extends BaseAdapter
    {
        /**
         * Returns true when the update time is blank.
         */
        private boolean isUnpinned(int position)
        {
            return TextUtils.isEmpty(wrongExercises.get(position).getUpdateTime().trim());
        }

        private String getLessonLabel(int position)
        {
            // The lesson is expected as "book|lesson". If there is no "|", taking index 1 throws.
            String lesson = wrongExercises.get(position).getLesson();
            // lesson is expected as "book|lesson". If there is no "|", index 1 throws.
            String bookName = lesson.split("\\|")[0];
            String lessonName = lesson.split("\\|")[1];

            // For a book code other than NCE1 to NCE4, the raw lesson is used as the label.
            String lessonLabel = lesson;

            if ("NCE1".equals(bookName))
            {
                lessonLabel = "第一册·" + lessonName;
            } else if ("NCE2".equals(bookName))
            {
                lessonLabel = "第二册·" + lessonName;
            } else if ("NCE3".equals(bookName))
            {
                lessonLabel = "第三册·" + lessonName;
            } else if ("NCE4".equals(bookName))
            {
                lessonLabel = "第四册·" + lessonName;
            }

            return lessonLabel;
        }

        private String getQuestionText(int position)
        {
            // "[br]" markers in the stored question become real line breaks.
            return wrongExercises.get(position).getQuestion().replace("[br]", "\n");
        }

        @Override
        public int getCount()
        {
            return wrongExercises.size();
        }

        @Override
        public Object getItem(int i)
        {
            return wrongExercises.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The id comes from hashCode, so two equal-hashing exercises share an id.
            return wrongExercises.get(i).hashCode();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Uses the same blank test as isUnpinned. The view type also decides which pin item
            // the swipe menu offers.
            String upDatetime = wrongExercises.get(position).getUpdateTime().trim();

            logMessage("upDatetime is :" + upDatetime);

            if (TextUtils.isEmpty(upDatetime))
            {
                return 0;
            } else
            {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount()
        {
            // Two view types mean recycled row views are reused only within the pinned group or
            // within the unpinned group.
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            String lessonLabel = getLessonLabel(position);

            if (view == null)
            {
                // Inflated with a null parent, so the layout's root parameters are not applied
                // from a parent.
                view = LayoutInflater.from(PracticeWrongActivity.this).inflate(R.layout.activity_practice_wrong_list, null);
            }

            // Rows with a non-blank update time (pinned) get the pinned background.
            if (!isUnpinned(position))
            {
                // Unpinned rows keep the layout's own background. Because recycling stays within
                // one view type, a pinned background is never reused for an unpinned row.
                view.setBackgroundResource(R.drawable.bg_practice_wrong_up);
            }

            TextView lessonNameTxt = (TextView) view.findViewById(R.id.nce_lesson_artice);
            lessonNameTxt.setText(lessonLabel);
            lessonNameTxt.setTypeface(AppConfig.typeface);

            TextView practiceTitle = (TextView) view.findViewById(R.id.practice_title);
            practiceTitle.setText(getQuestionText(position));

            return view;
        }

    }

}
