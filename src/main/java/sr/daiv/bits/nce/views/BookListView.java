/*
 * Shows one section of the book's lesson list, with its title and a ListView. setData stores the
 * section, the database and the lesson lists and loads the English and Chinese title arrays.
 * createView inflates and labels the layout, and showSection sets the page size and the section's
 * adapter. The calls must come in that order, because createView reads the titles and section
 * index and showSection uses bookList. The inflater, title arrays and pageSize are static, so
 * every instance shares them.
 */
package sr.daiv.bits.nce.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.database.BookDatabase;
import sr.daiv.bits.nce.adapter.BookListAdapter;

public class BookListView extends LinearLayout {
    BookDatabase bookData;
    LinkedList<Lesson>[] sections;
    private static String[] enItems;
    private static String[] chItems;
	private Context context;
	private int sectionIndex;
	/**
	 * There is one adapter slot per section, so sectionIndex must lie between 1 and 4.
	 */
	private BookListAdapter[] adapters = new BookListAdapter[4];
	static LayoutInflater inflater;
	private static int pageSize=24;
	ListView bookList;
	TextView sectionLabel;

	public BookListView(Context context) {
        super(context);
        this.context = context;
        BookListView.inflater = LayoutInflater.from(context);
    }
	/**
	 * Levels 1 to 4 map to 24, 16, 10 and 8 lessons. -1 or any other value leaves pageSize as it
	 * is.
	 */
	public static void setPageSizeLevel(int level){
		switch(level){
		case -1:break;
		case 1:pageSize = 24;break;
		case 2:pageSize = 16;break;
		case 3:pageSize = 10;break;
		case 4:pageSize = 8;break;
		}
	}

	public View createView() {
		View rv = inflater.inflate(R.layout.fragment_main_book_listview, null);
        sectionLabel = (TextView) rv.findViewById(R.id.section_label);
        sectionLabel.setText(enItems[sectionIndex-1]+"\n"+chItems[sectionIndex-1]);
		bookList = (ListView) rv.findViewById(R.id.booklist);

        applyTheme();
        
		return rv;
	}

    public void setData(int i, BookDatabase bookData, LinkedList<Lesson>[] sections) {
        // Stored 1-based: i = 0 gives section 1, whose titles sit at index 0 of the arrays.
        this.sectionIndex = i+1;
        this.bookData = bookData;
        this.sections = sections;
        enItems = context.getResources().getStringArray(R.array.nce_items_en);
        chItems = context.getResources().getStringArray(R.array.nce_items_ch);
    }

    public void showSection() {
		// The section number picks the page size, so section 3 lists 10 lessons a unit.
		setPageSizeLevel(sectionIndex);
		// Each section's adapter is created once and reused, keeping the page size it was built
		// with.
		BookListAdapter adapter = adapters[sectionIndex - 1];
		if (  adapter== null) {
		    adapter = new BookListAdapter(
		    		context,
					pageSize, sectionIndex, bookData, sections);
		    adapters[sectionIndex - 1] = adapter;
	    }
		bookList.setAdapter(adapter);
	}

    public void refresh() {
        System.out.println("refreshUI in BookListView");
        // showSection must have run first for this section, or the slot is still empty.
        adapters[sectionIndex - 1].reload();
    }

    public void applyTheme() {
        sectionLabel.setTypeface(AppConfig.typeface);
        if(AppConfig.nightMode) {

            this.sectionLabel.setTextColor(getResources().getColor(R.color.text_night_color));
        } else {
            this.sectionLabel.setTextColor(getResources().getColor(R.color.text_day_color));
        }
    }

    public void saveTasks() {
        // Sections that were never shown have no adapter and are skipped.
        for(BookListAdapter a:adapters) if(a!=null) a.saveTasks();
    }
}
