/*
 * Live contact search: every edit to the title search box builds an ORMLite query on the Contact
 * table, runs it through ThreadManager off the main thread and posts the resulting list to a
 * Handler. A counter is increased on each edit and travels with every query, so the handler shows
 * a result only if the text has not changed since that query began. Clearing the box shows an
 * empty list. Touching an empty list or pressing back closes the screen, and tapping a contact
 * opens a chat with them.
 */
package cn.welvivik.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.welvivik.R;
import cn.welvivik.adapter.SearchResultLVAdapter;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.MHandler;
import cn.welvivik.manager.ThreadManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener
{
  private static final String tag  = SearchActivity.class.getSimpleName();

  private EditText            mSearch;
  private ListView            mListView;

  private SearchResultLVAdapter adapter;
  private int                   searches; // counts text changes; only the latest query's list is shown

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The layout is set before super.onCreate, so views looked up during the base class's creation
    // already exist.
    setContentView(R.layout.layout_search);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void findViews()
  {
    mSearch = (EditText) findViewById(R.id.title_middle_search);
    mListView = (ListView) findViewById(R.id.search_lv);
    super.findViews();
  }

  @Override
  public void setListener()
  {
    mSearch.addTextChangedListener(this);
    mListView.setOnItemClickListener(this);
    mListView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Touching the list while it shows nothing closes the search; returning false leaves the
        // touch unconsumed, so normal scrolling and item clicks still work when there are results.
        if(adapter == null || adapter.getCount() == 0)
        {
          finish();
        }
        return false;
      }
    });
    findViewById(R.id.title_search_back).setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
    super.setListener();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    int len = s.length();
    // The counter also goes up when the text is cleared, so a query still running from before the
    // clear is dropped when it returns.
    searches++;
    if(len != 0)
    {
      try
      {
        // Any failure while building the query is printed and the list keeps its previous
        // contents.
        searchContact(s);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else{
      // Empty text clears the list with an empty adapter and a transparent background instead of
      // querying.
      adapter = new SearchResultLVAdapter(this, new ArrayList<Contact>(), null);
      mListView.setAdapter(adapter);
      mListView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }
  }

  /**
   * build query SQL
   * 
   * @param s
   * @throws SQLException
   */
  private void searchContact(CharSequence s) throws SQLException
  {
    Dao<Contact, Integer> dao = dbHelper.getDao(Contact.class);
    QueryBuilder<Contact, Integer> qb = dao.queryBuilder();
    // Chains substring LIKE matches on contactName and contactPhone with an equality on the
    // signed-in user's userId.
    qb.where().like("contactName", "%" + s + "%").or().like("contactPhone", "%" + s + "%").and().eq("userId", user.userId);
    // Grouping by contactName returns one row for each distinct name, even if several contacts
    // share it.
    qb.groupBy("contactName");
    // Snapshot of the counter for this query; it goes back to the handler as arg1.
    final int search = searches;
    
    ThreadManager.getInstance().addTask(new Thread()
    {
      public void run()
      {
        try
        {
          // query
          List<Contact> list = qb.query();
          // The list goes out as obj and the snapshot as arg1, and sendMessage hands both to the
          // main thread.
          Message msg = handler.obtainMessage(1000, search, 0, list);
          handler.sendMessage(msg);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      };
    });
  }

  private Handler handler = new MHandler(this)
  {
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      switch(msg.what)
      {
        case 1000:
          // Example: typing "a" then "ab" sets the counter to 1 and then 2; if the "a" query
          // returns after that, arg1 1 differs from 2 and its list is dropped.
          if(msg.arg1 != searches)
          {
            break; // the text has changed since this query started
          }
          adapter = new SearchResultLVAdapter(SearchActivity.this, (List<Contact>) msg.obj, null);
          // A white background is shown only when there are rows; otherwise it is transparent, as
          // with cleared text.
          if(adapter.getCount() > 0)
          {
            mListView.setBackgroundColor(getResources().getColor(android.R.color.white));
          }
          else
          {
            mListView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
          }
          mListView.setAdapter(adapter);
          break;
      }
    };
  };

  @Override
  public void afterTextChanged(Editable s)
  {

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Only Contact items open a chat; any other item type is ignored.
    Object obj = adapter.getItem(position);
    if(obj instanceof Contact)
    {
      Contact.skipChatting((Contact) obj, this);
    }
  }
}
