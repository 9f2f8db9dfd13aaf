/*
 * A right-side sliding menu attached to the activity and filled from a fixed list of SideMenuItem
 * rows, whose clicks go to MainActivity.handleOptionsItemSelected by item id. updateAvatar loads
 * the user's picture into the header. updateSummary runs a GetSummaryTask whose callback,
 * onAfterGetSummary, appends counts to four of the rows and refreshes the list. Those four rows
 * are kept in fields so the callback can change their labels in place.
 */
package com.cyrotia.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.adapters.SideMenuAdapter;
import com.cyrotia.adapters.SideMenuItem;
import com.cyrotia.model.Summary;
import com.cyrotia.model.User;
import com.cyrotia.tasks.GetSummaryTask;
import com.cyrotia.utils.DownloadImageTask;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class CyrotiaSideMenu extends SlidingMenu implements GetSummaryTask.GetSummaryListener {
	private static final String TAG = "CyrotiaSideMenu";
	private View menuView = null;
	/**
	 * Must be non-null: the constructor reads its login and updateAvatar reads its photo URLs.
	 */
	private User user = null;
	private SideMenuItem frItem = null;
	private SideMenuItem eventsItem = null;
	private SideMenuItem msgItem = null;
	private SideMenuItem utwItem = null;
	private SideMenuAdapter adapter = null;
	
	public CyrotiaSideMenu(final Activity activity, User u)
	{
		super(activity);
		
		user = u;
		
		setShadowWidth(getResources().getDimensionPixelSize(R.dimen.shadow_width));
		setShadowDrawable(R.drawable.shadow);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setFadeDegree(0.35f);
		attachToActivity(activity, SLIDING_CONTENT);
		// setMenu must come before the getMenu calls at the end of the constructor, which cast its
		// root to FrameLayout and swap in the inflated side_menu view.
		setMenu(R.layout.menu_frame);
		setMode(RIGHT);
		
		// With TOUCHMODE_NONE, a swipe over the content does not open the menu.
		setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		
		adapter = new SideMenuAdapter(activity);
		
		// Each add below then notifies the list by itself.
		adapter.setNotifyOnChange(true);
		
		frItem =  new SideMenuItem(Html.fromHtml(activity.getString(R.string.friends)), R.drawable.ic_sidemenu_friends, R.id.friends);
		utwItem = new SideMenuItem(Html.fromHtml(activity.getString(R.string.near_users)), R.drawable.ic_sidemenu_users_otw, R.id.near_users);		
		eventsItem =  new SideMenuItem(Html.fromHtml(activity.getString(R.string.upcoming_events_title)), R.drawable.ic_event_black_24dp, R.id.upcoming_events);		
		msgItem = new SideMenuItem(Html.fromHtml(activity.getString(R.string.messages_title)), R.drawable.ic_message_black_24dp, R.id.messages);
		
		// Rows appear in the order they are added, and the rows built with the no-argument
		// constructor give the leading blank row and the two separators.
		adapter.add(new SideMenuItem());//empty item
		adapter.add(frItem);//friends
		adapter.add(utwItem);//users on the way
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.search_users)), R.drawable.ic_sidemenu_searchu, R.id.search_users));
		adapter.add(new SideMenuItem());//separator
		adapter.add(eventsItem);//events
		adapter.add(msgItem);//messages
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.multisport)), R.drawable.ic_sidemenu_multisport, R.id.multisport));
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.send_feedback)), R.drawable.ic_feedback_black_24dp, R.id.send_feedback));
		adapter.add(new SideMenuItem());//separator
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.about)), R.drawable.ic_sidemenu_about, R.id.about));
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.logout)), R.drawable.ic_open_in_new_black_24dp, R.id.logout));
		adapter.add(new SideMenuItem(Html.fromHtml(activity.getString(R.string.menu_label_exit)), R.drawable.ic_exit_to_app_black_24dp, R.id.exit));

		menuView = LayoutInflater.from(activity).inflate(R.layout.side_menu, null);
		ListView menuList = (ListView)menuView.findViewById(R.id.menu_items);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The host activity must be a MainActivity, or this cast fails on the first click.
				SideMenuItem item = adapter.getItem(position);
				
		        ((MainActivity)activity).handleOptionsItemSelected(item.itemId);
		        
			}                    
		});

		// show user login
        TextView userLogin = (TextView)menuView.findViewById(R.id.user_login);
        userLogin.setText(user.getLogin());

        ((FrameLayout)this.getMenu()).removeAllViews();    
        ((FrameLayout)this.getMenu()).addView(menuView);
	}

	public void updateAvatar()
	{
		if(menuView != null)
		{
            ImageView avatar = (ImageView)menuView.findViewById(R.id.avatar);
            // Prefers the photo URL, then the avatar URL, and uses the bundled default image when
            // both are null; downloads run asynchronously in DownloadImageTask.
            if (user.getUrlPhoto() != null ) {
                new DownloadImageTask(avatar).execute(user.getUrlPhoto());
            }else if (user.getUrlAvatar() != null){
                new DownloadImageTask(avatar).execute(user.getUrlAvatar());
            } else{
                avatar.setImageResource(R.drawable.avatar_100x100);
            }
            
            ((FrameLayout)this.getMenu()).invalidate();
		}
	}

	public void updateSummary(){
		Log.d(TAG, "from update summary");
		
    	AsyncTask<String, Void, Boolean> task = new GetSummaryTask(getContext(), this);
    	// From Honeycomb on, the thread-pool executor lets this task run alongside other
    	// AsyncTasks instead of waiting in the default serial queue; the task gets no string
    	// arguments.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    	} else {
    		task.execute(new String[0]);
    	}
    }
	
	@Override
    public void onAfterGetSummary(Summary summary, String notif) {
    	// A null summary leaves every label as it was.
    	if(summary != null){
    		Log.d(TAG, "from after get summary:" + summary.newFriends );
    		
    		// Each counter is handled the same way: a positive count appends the styled count to
    		// the item's clearTag, and anything else resets the label to clearTag, so a count that
    		// drops to zero disappears. Example: newFriends 3 gives the friends label followed by
    		// a bold "(3)".
    		if(summary.newFriends > 0){
    			frItem.tag = Html.fromHtml(frItem.clearTag + getStylledParam(summary.newFriends));
    		} else {
    			frItem.tag = frItem.clearTag;
    		}
    		if(summary.newMessages > 0){
    			msgItem.tag = Html.fromHtml(msgItem.clearTag + getStylledParam(summary.newMessages));
    		} else {
    			msgItem.tag = msgItem.clearTag;
    		}
    		if(summary.eventsTasks > 0){
    			eventsItem.tag = Html.fromHtml(eventsItem.clearTag + getStylledParam(summary.eventsTasks));
    		} else {
    			eventsItem.tag = eventsItem.clearTag;
    		}
    		if(summary.usersOnTheWay > 0){
    			utwItem.tag = Html.fromHtml(utwItem.clearTag + getStylledParam(summary.usersOnTheWay));
    		} else {
    			utwItem.tag = utwItem.clearTag;
    		}
      		
    		if(adapter != null){
    			// The items were changed in place, so the list shows the new labels only after
    			// this notify.
    			adapter.notifyDataSetChanged();
    		}
    	} 
    }
	
	private String getStylledParam(int count){
		// Builds an HTML fragment with a leading space and the count in bold parentheses in a
		// fixed font color; Html.fromHtml turns it into styled text.
		return " <font color=\"#2BC671\"><b>(" + count + ")</b></font>";
	}
}
