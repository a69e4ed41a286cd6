/*
 * Shows a one-line readable summary of the active filters and lets the user reset them. setFilters
 * builds the summary from a map of filter keys in a fixed order, writes it to the filters text
 * view and keeps it in mFilterString, which isFilterBarEmpty tests. A click on the reset view
 * blanks mFilterString and calls each registered OnFilterBarResetListener in the order it was
 * added. The click does not clear the text view itself.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.log.VvmLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The View Decorator for the Criteria Section of the Screen!
 *
 */
public class FilterBarFragment extends BaseFragment {
  public interface OnFilterBarResetListener {
    public abstract void onFilterBarReset();
  }

  private static final String LOGTAG = "FilterBarFragment"; //$NON-NLS-1$
  /**
   * Duplicates are checked with equals, so addFilterBarResetListener skips a listener that is
   * already registered.
   */
  private final List<OnFilterBarResetListener> mListeners = new ArrayList<OnFilterBarResetListener>();
  private final View.OnClickListener mResetButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mFilterString = ""; //$NON-NLS-1$

      for (OnFilterBarResetListener listener : mListeners) {
        listener.onFilterBarReset();
      }
    }
  };

  private String mFilterString;

  @Override
  public View onCreateView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {

    // Indicate that we are creating the view
    CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreateView()"); //$NON-NLS-1$

    inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    return inflater.inflate(R.layout.fragment_filterbar, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The reset view is wired here rather than in onCreateView, because getView returns the view
    // only after onCreateView has returned it.
    View v = getView().findViewById(R.id.reset_filters);

    v.setOnClickListener(mResetButtonClickListener);
  }

  public void addFilterBarResetListener(OnFilterBarResetListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public boolean isFilterBarEmpty() {
    // A null value, as before any setFilters call, and text that is only whitespace both count as
    // empty.
    return null == mFilterString || mFilterString.trim().length() == 0;
  }

  /**
   * @param filters New filters defined by the map
   */
  public void setFilters(Map<String, String> filters) {
    // Parts are appended in a fixed order whatever the map's order: the three flags, then keyword,
    // cuisine, genre, feature, neighborhood, date and sort, each followed by a space. For example,
    // {keyword " pizza ", neighborhood "Midtown", sort "dist"} gives "\"pizza\" in Midtown by
    // Distance".
    String filterString = ""; //$NON-NLS-1$
    StringBuilder builder = new StringBuilder();

    // These three flags are tested only by whether the key is present; their values are ignored.
    if (filters.containsKey("criticspick")) { //$NON-NLS-1$
      builder.append("Critics Pick "); //$NON-NLS-1$
    }

    if (filters.containsKey("recommended")) { //$NON-NLS-1$
      builder.append("Recommended "); //$NON-NLS-1$
    }

    if (filters.containsKey("bestof")) { //$NON-NLS-1$
      builder.append("BestOf "); //$NON-NLS-1$
    }

    if (filters.containsKey("keyword")) { //$NON-NLS-1$
      String val = filters.get("keyword").trim(); //$NON-NLS-1$

      // A value that is blank after trimming adds nothing, here and for the other text keys.
      if (val.length() > 0) {
        builder.append("\"" + val + "\" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    if (filters.containsKey("cuisine")) { //$NON-NLS-1$
      String val = filters.get("cuisine").trim(); //$NON-NLS-1$

      if (val.length() > 0) {
        builder.append(val + " "); //$NON-NLS-1$
      }
    }

    if (filters.containsKey("genre")) { //$NON-NLS-1$
      String val = filters.get("genre").trim(); //$NON-NLS-1$

      if (val.length() > 0) {
        builder.append(val + " "); //$NON-NLS-1$
      }
    }

    if (filters.containsKey("feature")) { //$NON-NLS-1$
      String val = filters.get("feature").trim(); //$NON-NLS-1$

      if (val.length() > 0) {
        builder.append("with " + val + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    if (filters.containsKey("neighborhood")) { //$NON-NLS-1$
      String val = filters.get("neighborhood").trim(); //$NON-NLS-1$

      if (val.length() > 0) {
        builder.append("in " + val + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    if (filters.containsKey("date")) { //$NON-NLS-1$
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", //$NON-NLS-1$
        Locale.US);

      // The date is parsed as yyyy-MM-dd. Today reads "Today". Another day reads as the weekday
      // name, then month/day without leading zeros; Calendar.MONTH counts from 0, so index 2 is
      // shown as 3. A parse failure only prints the stack trace and leaves the date out of the
      // summary.
      try {
        Date date = formatter.parse(filters.get("date")); //$NON-NLS-1$

        if (DateUtils.isToday(date.getTime())) {
          builder.append("Today "); //$NON-NLS-1$
        } else {
          Calendar cal = Calendar.getInstance();
          cal.setTime(date);

          String day = cal.getDisplayName(Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.US);

          builder.append(day + ", "); //$NON-NLS-1$
          builder.append((cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE) + " "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    Log.e(LOGTAG, "filters:" + filters.toString()); //$NON-NLS-1$

    // Only the codes best, dist, date and name get a label; any other non-blank value leaves just
    // "by " at the end.
    if (filters.containsKey("sort")) { //$NON-NLS-1$
      String val = filters.get("sort").trim(); //$NON-NLS-1$

      if (val.length() > 0) {
        builder.append("by "); //$NON-NLS-1$

        if (val.contentEquals("best")) { //$NON-NLS-1$
          builder.append("Rating"); //$NON-NLS-1$
        } else if (val.contentEquals("dist")) { //$NON-NLS-1$
          builder.append("Distance"); //$NON-NLS-1$
        } else if (val.contentEquals("date")) { //$NON-NLS-1$
          builder.append("Date"); //$NON-NLS-1$
        } else if (val.contentEquals("name")) { //$NON-NLS-1$
          builder.append("Name"); //$NON-NLS-1$
        }
      }
    }

    // With no parts, the text view is set to the empty string, which isFilterBarEmpty then reports
    // as empty.
    if (builder.length() > 0) {
      filterString = builder.toString();
    }

    TextView text = (TextView) getView().findViewById(R.id.filters);

    text.setText(filterString);

    mFilterString = filterString;
  }
}
