/*
 * Hosts the map layout and gives out its Map widget. The view is either built eagerly by the
 * Context constructor or lazily in onCreateView.
 */
package com.cyrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotia.Map;
import com.cyrotia.R;

public class MapFragment extends Fragment
{
  private final static String TAG = "MapFragment";

  private View rootView;
  private Map map;

  /**
   * The framework recreates the fragment through this one; onCreateView then inflates the layout.
   */
  public MapFragment() {
  }

  /**
   * Inflates at construction so getMap returns the widget before onCreateView runs.
   */
  public MapFragment(Context ctx) {
    rootView = LayoutInflater.from(ctx).inflate(R.layout.fragment_map, null, false);
    map = (Map)rootView.findViewById(R.id.mapview);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
  {
    // Inflates only when no constructor has built the view. The view is then reused on every later
    // call.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_map, container, false);
      map = (Map)rootView.findViewById(R.id.mapview);
    }
    return rootView;
  }

  /**
   * Returns null until a layout with R.id.mapview has been inflated.
   */
  public Map getMap() {
    return map;
  }
}
