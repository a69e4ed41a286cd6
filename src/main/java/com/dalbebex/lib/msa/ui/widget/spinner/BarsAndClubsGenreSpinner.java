/*
 * A Spinner that fills itself with genres from the bars facet query. Every constructor calls init,
 * which starts an asynchronous facetsBars request, and the handler turns the SolrServerResponse
 * into Genre items and installs them as the adapter. Until that response arrives, or if the
 * response or the genre list is null, the spinner has no adapter. The closed spinner shows each
 * genre's name through GenreSpinnerAdapter.getView.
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
import com.dalbebex.lib.msa.model.Genre;

import java.util.List;

public class BarsAndClubsGenreSpinner extends Spinner {

    public static final String LOGTAG = "BarsAndClubsGenreSpinner";

    private class GenreSpinnerAdapter extends ArrayAdapter<Genre> {
        public GenreSpinnerAdapter(Context ctx, List<Genre> genres) {
            super(ctx, R.layout.spinner_item, genres);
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

            Genre g = this.getItem(position);
            if (v != null) {
                v.setText(g.getName());
            }

            return v;
        }
    }

    public BarsAndClubsGenreSpinner(Context context) {
        super(context);
        init();
    }

    public BarsAndClubsGenreSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarsAndClubsGenreSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, so each spinner instance sends its own facet request.
     */
    private void init() {
        try {
            SolrApiClient
                    .newInstance(getContext())
                    .facetsBars(
                            new Application.StaticHandler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    // msg.obj must be a SolrServerResponse or the cast throws; a
                                    // null response leaves the spinner unchanged.
                                    SolrServerResponse resp = (SolrServerResponse) msg.obj;
                                    if (resp != null) {
                                        List<Genre> genres = Genre.getGenres(resp);
                                        if (genres != null) {
                                            GenreSpinnerAdapter gsa = new GenreSpinnerAdapter(getContext(), genres);
                                            if (gsa != null) {
                                                // Only getView is overridden, so drop-down rows come
                                                // from ArrayAdapter's default view, which writes
                                                // each Genre's toString() into spinner_dropdown_item
                                                // rather than getName().
                                                gsa.setDropDownViewResource(R.layout.spinner_dropdown_item);
                                                BarsAndClubsGenreSpinner.this.setAdapter(gsa);
                                            }
                                        }
                                    }
                                }

                            });

        } catch (Exception e) {
            // Failures while creating the client or starting the request are only printed, and the
            // spinner then stays without an adapter.
            e.printStackTrace();
        }
    }
}
