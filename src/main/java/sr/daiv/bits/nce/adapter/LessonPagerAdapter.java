/*
 * Supplies four pager pages, one BookListView per index, each built the first time it is shown and
 * then kept. instantiateItem adds the cached view, and destroyItem only detaches it, so a page
 * keeps its state when scrolled away. refreshPages and pauseAll reach only pages already built.
 */
package sr.daiv.bits.nce.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.database.BookDatabase;
import sr.daiv.bits.nce.views.BookListView;

public class LessonPagerAdapter extends PagerAdapter {

  private Context context;
  private BookListView[] pages = new BookListView[4];
  private View[] pageViews = new View[4];
  BookDatabase store;
  LinkedList<Lesson>[] lessonGroups;
  
  public LessonPagerAdapter(Context context, BookDatabase store, LinkedList<Lesson>[] lessonGroups) {
    this.context = context;
    this.store = store;
    this.lessonGroups = lessonGroups;
  }


  /**
   * The index goes to setData as the page's position, and the view is created before showSection
   * is called on it.
   */
  private void createPage(int index) {
    if (pages[index] == null) {
      BookListView lessons = new BookListView(context);
      lessons.setData(index, store, lessonGroups);
      pageViews[index] = lessons.createView();
      lessons.showSection();
      pages[index] = lessons;
    }
  }

  public void refreshPages() {
    // Flags are indexed like pages; a flagged page that has not been built yet is skipped.
    boolean[] refreshables = store.refreshStatus();
    for (int i = 0; i < refreshables.length; i++) {
      if (refreshables[i] && pages[i] != null) {
        pages[i].refresh();
      }
    }
  }

  public void pauseAll() {
    for (BookListView view : pages) {
      if (view != null) {
        view.saveTasks();
      }
    }
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView(pageViews[position]);
  }

  @Override
  public int getCount() {
    return pages.length;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    createPage(position);
    View v = pageViews[position];
    container.addView(v);
    return v;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself as the key, so an identity check matches it.
    return view == object;
  }

}
