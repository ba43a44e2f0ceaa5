/*
 * Shows a week's programme guide one day at a time, with seven day buttons above a list.
 * onCreateView wires the buttons and picks today, then onViewCreated requests the guide; the
 * response is kept in mGuide and filtered by showDay into mGuideItems, the list the adapter
 * shares. For today, getSelectedItem finds the show on air from the clock and the list scrolls to
 * it. An error panel appears whenever the guide holds no days.
 */
package com.cydadex.radios.lared.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.AnalyticsManager;
import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.RequestEntityListListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.api.GuideApiClient;
import com.cydadex.radios.lared.network.api.model.GuideDayItem;
import com.cydadex.radios.lared.network.api.model.GuideItem;
import com.cydadex.radios.lared.view.adapter.GuideItemAdapter;
import com.cydadex.radios.lared.view.decoration.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class GuideFragment extends Fragment {
  private static final String TAG = GuideFragment.class.getSimpleName();

  private RecyclerView mRecyclerView;
  private LinearLayoutManager mLayoutManager;
  private GuideItemAdapter mGuideItemAdapter;
  private View mContentError;

  /**
   * The same list instance is handed to the adapter, so showDay changes it in place and notifies
   * rather than replacing it.
   */
  private List<GuideItem> mGuideItems;
  private List<GuideDayItem> mGuide;
  /**
   * Uses Calendar.DAY_OF_WEEK numbering, 1 for Sunday to 7 for Saturday, so the matching button
   * index is this value minus one.
   */
  private int mSelectedDay;
  private ArrayList<Button> mButtonBar;

  public GuideFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mGuideItems = new ArrayList<>();
    mGuide = new ArrayList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_guide, container, false);

    mButtonBar = new ArrayList<>();
    mButtonBar.add(0, (Button) rootView.findViewById(R.id.guide_button_0));
    mButtonBar.add(1, (Button) rootView.findViewById(R.id.guide_button_1));
    mButtonBar.add(2, (Button) rootView.findViewById(R.id.guide_button_2));
    mButtonBar.add(3, (Button) rootView.findViewById(R.id.guide_button_3));
    mButtonBar.add(4, (Button) rootView.findViewById(R.id.guide_button_4));
    mButtonBar.add(5, (Button) rootView.findViewById(R.id.guide_button_5));
    mButtonBar.add(6, (Button) rootView.findViewById(R.id.guide_button_6));

    for (Button button : mButtonBar) {
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          Button clickedButton = (Button) v;
          // Button 0 maps to day 1, Sunday, so index 3 shows day 4, Wednesday.
          int daySelected = mButtonBar.indexOf(clickedButton);

          showDay(daySelected + 1);
          for (int index = 0; index < mButtonBar.size(); index++) {
            mButtonBar.get(index).setSelected(index == daySelected);
          }

          // With no guide loaded the day still switches to an empty list, and a toast explains
          // why.
          if (mGuide.size() == 0) {
            Toast.makeText(getActivity(), R.string.guide_empty_message, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }

    Calendar cal = Calendar.getInstance();
    mSelectedDay = cal.get(Calendar.DAY_OF_WEEK);
    // Set here, before onViewCreated requests the guide, so the first response shows today's
    // shows.
    mButtonBar.get(mSelectedDay - 1).setSelected(true);

    mRecyclerView = (RecyclerView) rootView.findViewById(R.id.guide_recycler_view);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    // use a linear layout manager
    mLayoutManager = new LinearLayoutManager(this.getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);

    // specify an adapter
    mGuideItemAdapter = new GuideItemAdapter(getActivity(), mGuideItems, null);
    mRecyclerView.setAdapter(mGuideItemAdapter);

    mContentError = rootView.findViewById(R.id.content_error);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    requestGuide();
  }

  private void showDay(int day) {
    Log.d(TAG, String.format("showDay: %d", day));
    mSelectedDay = day;

    // Cleared first, so a day with no entry in the guide shows an empty list.
    mGuideItems.clear();
    for (GuideDayItem guideDayItem : mGuide) {
      // getDayKey is given the zero-based day, hence the minus one; every guide entry whose key
      // matches adds its shows, so duplicate keys are merged.
      if (guideDayItem.getKey().equals(GuideDayItem.getDayKey(mSelectedDay - 1))) {
        // Sorts the response's own list in place; getSelectedItem later walks the shows in this
        // order.
        Collections.sort(guideDayItem.getItems());
        mGuideItems.addAll(guideDayItem.getItems());
      }
    }
    mGuideItemAdapter.notifyDataSetChanged();

    Calendar cal = Calendar.getInstance();
    boolean isToday = cal.get(Calendar.DAY_OF_WEEK) == mSelectedDay;

    if (isToday) {
      int selected = getSelectedItem();
      mGuideItemAdapter.setSelectedPosition(selected);
      mLayoutManager.scrollToPosition(selected);
    } else {
      mGuideItemAdapter.clearSelection();
      mLayoutManager.scrollToPosition(0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsManager.getInstance().trackPageView("Pantalla Grilla", "https://www.lared.am/contenidos/grilla.html");
  }

  private void requestGuide() {
    Log.d(TAG, "requestGuide");

    GuideApiClient.getGuide(getActivity(), new RequestEntityListListener<GuideDayItem>() {
      @Override
      public void onResponse(List<GuideDayItem> response) {
        Log.d(TAG, "onResponse: " + response.toString());

        // The response replaces the list made in onCreate; on error the earlier guide is kept, so
        // the panel appears only if nothing was ever loaded.
        mGuide = response;
        showDay(mSelectedDay);
        showContentError(mGuide.size() == 0);
      }

      @Override
      public void onError(RequestException error) {
        Log.e(TAG, error.getMessage());
        showContentError(mGuide.size() == 0);
      }
    });
  }

  /**
   * Picks the last show whose start is not after now, comparing HHmm integers. At 14:05 with
   * starts 0600, 1200, 1800, now is 1405, the first later start is 1800 at index 2, so 1 is
   * returned. If the first show starts later or the list is empty the result is -1; if none starts
   * later, the last index.
   */
  private int getSelectedItem() {
    Calendar cal = Calendar.getInstance();

    // current time as HHmm
    String compare = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE));

    for (int index = 0; index < mGuideItems.size(); index++) {
      GuideItem guideItem = mGuideItems.get(index);

      // The two substrings rejoin the whole start string, so it must be all digits in HHmm form or
      // parseInt throws.
      int start = Integer.parseInt(guideItem.getStart().substring(0, 2) + guideItem.getStart().substring(2, guideItem.getStart().length()));
      if (Integer.parseInt(compare) < start) {
        Log.d(TAG, String.format("Selected found %d < %d", Integer.parseInt(compare), start));
        return index - 1;
      }
    }
    return mGuideItems.size() - 1;
  }

  private void showContentError(boolean show) {
    mContentError.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
