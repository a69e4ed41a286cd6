/*
 * A Spinner that fills itself with event categories from the facetsEvents query. Every constructor
 * calls init, which sends the request, and the handler converts the SolrServerResponse into
 * Category items and installs them as the adapter. Before the reply arrives, or when the response
 * or category list is null, the spinner has no adapter. The closed spinner shows each category's
 * name through CategorySpinnerAdapter.getView.
 */
package com.dalbebex.lib.msa.ui.widget.spinner;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Category;

import java.util.List;

public class CalendarCategorySpinner extends Spinner {

    public static final String LOGTAG = "CalendarCategorySpinner";

    private class CategorySpinnerAdapter extends ArrayAdapter<Category> {
        public CategorySpinnerAdapter(Context ctx, List<Category> categories) {
            super(ctx, R.layout.spinner_item, categories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;

            if (convertView != null) {
                // Reuse the view if we can.
                v = (TextView) convertView;
            } else {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = (TextView) vi.inflate(R.layout.spinner_item, null);
            }

            Category c = this.getItem(position);
            if (v != null) {
                v.setText(c.getName());
            }

            return v;
        }
    }

    public CalendarCategorySpinner(Context context) {
        super(context);
        init();
    }

    public CalendarCategorySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarCategorySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Invoked by every constructor, so each instance starts its own events facet request.
     */
    private void init() {
        try {
            SolrApiClient
                    .newInstance(getContext())
                    .facetsEvents(
                            new Application.StaticHandler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    // msg.obj is cast to SolrServerResponse, so a payload of
                                    // another type throws; a null one changes nothing.
                                    SolrServerResponse resp = (SolrServerResponse) msg.obj;
                                    if (resp != null) {
                                        List<Category> categories = Category.getCategories(resp);
                                        if (categories != null) {
                                            CategorySpinnerAdapter csa = new CategorySpinnerAdapter(getContext(),
                                                    categories);
                                            if (csa != null) {
                                                // Because only getView is overridden, the drop-down
                                                // list uses ArrayAdapter's default rows, which
                                                // display each Category's toString() in
                                                // spinner_dropdown_item instead of getName().
                                                csa.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                                CalendarCategorySpinner.this.setAdapter(csa);
                                            }
                                        }
                                    }
                                }

                            });

        } catch (Exception e) {
            // Exceptions from building the client or starting the request are printed only, and
            // the spinner is left without an adapter.
            e.printStackTrace();
        }
    }
}
