package com.cyrotia;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Базовая активити со списком и обновлением по свайпу
 */
public abstract class CyrotiaListActivity extends CyrotiaActionBarActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = "CyrotiaListActivity";

	protected SwipeRefreshLayout swipeRefreshLayout   = null;
	protected ListView           list                 = null;
	protected TextView		     message	          = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // The refresh layout is looked up on every resume and is optional in the layout. The
        // scroll listener is installed only if initList already set the list.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if ( swipeRefreshLayout != null )
        {
            swipeRefreshLayout.setOnRefreshListener(this);
            if ( list != null )
            {
                list.setOnScrollListener(new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        boolean enable = true;
                        // Swipe refresh is enabled only when the first row sits exactly at the
                        // top. An empty list has no children and can always be reloaded.
                        if(list != null && list.getChildCount() > 0)
                        {
                            // check if the first item of the list is visible
                            boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                            // check if the top of the first item is visible
                            boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                            // enabling or disabling the refresh layout
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        swipeRefreshLayout.setEnabled(enable);
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh()
    {
        onCustomRefresh();
    }

    /**
     * Called when the list is refreshed by swipe
     */
    public abstract void onCustomRefresh();

    protected ListView getListView()
    {
        // The layout must contain a ListView with id android.R.id.list, because initList uses the
        // result without a null check.
        return (ListView) findViewById(android.R.id.list);
    }

    protected void setListAdapter( ListAdapter adapter)
    {
        // This does nothing until initList has set the list.
        if (list != null) list.setAdapter(adapter);
    }

    /**
     * Действие при нажатии на элемент списка
     */
    protected void onListItemClick(int position){}

    /**
     * Initializes the list
     */
	protected void initList()
	{
		list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(list);
		// The empty-state view is optional. When present, it is made visible with the "not found
		// users" text.
		message = (TextView) findViewById(android.R.id.empty);
		if ( message != null )
		{
			message.setVisibility(View.VISIBLE);
			message.setText(R.string.not_found_users);
		}
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3)
            {
                onListItemClick(position);
            }
        });
	}
}
