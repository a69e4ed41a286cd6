/*
 * A Spinner that fills itself with neighborhoods taken from the same facetsBars query that the
 * bars genre spinner uses. Each constructor calls init, which starts the request, and the handler
 * extracts Neighborhood items from the SolrServerResponse and sets them as the adapter. A null
 * response or a null neighborhood list leaves the spinner without an adapter, which is also its
 * state before the reply arrives. The closed spinner shows each neighborhood's name.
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
import com.dalbebex.lib.msa.model.Neighborhood;

import java.util.List;

public class BarsAndClubsNeighborhoodSpinner extends Spinner {

    public static final String LOGTAG = "BarsAndClubsNeighborhoodSpinner";

    private class NeighborhoodSpinnerAdapter extends ArrayAdapter<Neighborhood> {
        public NeighborhoodSpinnerAdapter(Context ctx, List<Neighborhood> neighborhoods) {
            super(ctx, R.layout.spinner_item, neighborhoods);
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

            Neighborhood n = this.getItem(position);
            if (v != null) {
                v.setText(n.getName());
            }

            return v;
        }
    }

    public BarsAndClubsNeighborhoodSpinner(Context context) {
        super(context);
        init();
    }

    public BarsAndClubsNeighborhoodSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarsAndClubsNeighborhoodSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from all three constructors, so every instance issues its own facetsBars request.
     */
    private void init() {
        try {
            SolrApiClient
                    .newInstance(getContext())
                    .facetsBars(
                            new Application.StaticHandler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    // The message payload is cast to SolrServerResponse, so any
                                    // other object type throws here; null skips the update.
                                    SolrServerResponse resp = (SolrServerResponse) msg.obj;
                                    if (resp != null) {
                                        // The bars facet response is read for neighborhoods here,
                                        // where the genre spinner reads genres from the same kind
                                        // of response.
                                        List<Neighborhood> neighborhoods = Neighborhood.getNeighborhoods(resp);
                                        if (neighborhoods != null) {
                                            NeighborhoodSpinnerAdapter nsa = new NeighborhoodSpinnerAdapter(
                                                    getContext(), neighborhoods);
                                            if (nsa != null) {
                                                // getView is the only override, so drop-down rows
                                                // use ArrayAdapter's default binding, which shows
                                                // each Neighborhood's toString() in
                                                // spinner_dropdown_item, not getName().
                                                nsa.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                                BarsAndClubsNeighborhoodSpinner.this.setAdapter(nsa);
                                            }
                                        }
                                    }
                                }

                            });

        } catch (Exception e) {
            // Any exception while setting up the request is printed and swallowed, leaving the
            // spinner empty.
            e.printStackTrace();
        }
    }
}
