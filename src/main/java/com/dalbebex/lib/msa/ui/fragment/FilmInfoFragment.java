/*
 * Shows one film's details in a fragment whose inflated layout root is kept in mFilmInfo. The host
 * calls update with a Film, which writes each field into its TextView as a bold HTML label
 * followed by the value. The rating line adds the advisory only when there is one, and the
 * description and its label are hidden when the description is empty. update needs onCreateView to
 * have run first; otherwise it only logs.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.log.VvmLogger;

public class FilmInfoFragment extends BaseFragment {

	private static final String LOGTAG = "FilmInfoFragment";

	protected static int mDefaultThumb;

	protected Bitmap mDefaultThumbBitmap;
	
	/**
	 * Root view from onCreateView; update looks up every child view in it and does nothing while
	 * it is null.
	 */
	private ViewGroup mFilmInfo;

	/**
	 * Optimization of views by ViewHolder pattern
	 */
	static class ViewHolder {
		private TextView genre;
		private TextView cast;
		private TextView director;
		private TextView release_date;
		private TextView running_time;
		private TextView rating;
		private TextView label_description;
		private TextView description;
	}

	/*
	 * === Fragment setup ===
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		mFilmInfo = (ViewGroup) inflater.inflate(
				R.layout.fragment_filminfo, container, false);
		return mFilmInfo;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this flag onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}
	
	
	/**
	 * Creates the menu items
	 * @param menu The options menu in which you place your fragment's items
	 * @param inflater 
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.options_details_film, menu);
	}


	/*
	 * === public methods ===
	 */

	public static FilmInfoFragment newInstance() {
		return new FilmInfoFragment();
	}

	public void update(Film film) {

		// The holder is built fresh on every call, so each update repeats all eight findViewById
		// lookups.
		ViewHolder viewHolder = new ViewHolder();

		// Reached when update runs before onCreateView; the film is ignored.
		if (mFilmInfo == null) {
			CoreApplication
					.getVvmLogger()
					.d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
							"filmDetails is null");
		} else {

			viewHolder.genre = (TextView) mFilmInfo
					.findViewById(R.id.genre);

			viewHolder.cast = (TextView) mFilmInfo
					.findViewById(R.id.cast);

			viewHolder.director = (TextView) mFilmInfo
					.findViewById(R.id.director);

			viewHolder.release_date = (TextView) mFilmInfo
					.findViewById(R.id.release_date);

			viewHolder.running_time = (TextView) mFilmInfo
					.findViewById(R.id.running_time);

			viewHolder.rating = (TextView) mFilmInfo
					.findViewById(R.id.rating);

			viewHolder.label_description = (TextView) mFilmInfo
					.findViewById(R.id.label_description);

			viewHolder.description = (TextView) mFilmInfo
					.findViewById(R.id.description);

			viewHolder.genre.setText(Html.fromHtml("<strong>Genre:</strong> "
					+ film.getGenre()));

			viewHolder.cast.setText(Html.fromHtml("<strong>Cast:</strong> "
					+ film.getCast()));

			viewHolder.director.setText(Html
					.fromHtml("<strong>Director(s):</strong> "
							+ film.getDirector()));

			viewHolder.running_time.setText(Html
					.fromHtml("<strong>Running Time:</strong> "
							+ film.getRunTime()));

			viewHolder.release_date.setText(Html
					.fromHtml("<strong>Release Date:</strong> "
							+ film.getSpannedReleaseDate()));

			Spanned ratingText = null;
			// The advisory is itself parsed as HTML and then joined as a string, so its markup is
			// reduced to plain text before the outer fromHtml. For example, a rating of R with a
			// non-empty advisory gives "Rating: R - " followed by that text.
			if (film.getAdvisory().length() > 0) {
				ratingText = Html.fromHtml("<strong>Rating:</strong> "
						+ film.getRating() + " - "
						+ Html.fromHtml(film.getAdvisory()));
			} else {
				ratingText = Html.fromHtml("<strong>Rating:</strong> "
						+ film.getRating());
			}
			viewHolder.rating.setText(ratingText);

			// GONE rather than INVISIBLE removes both views from the layout, so no blank
			// description block is left.
			if (film.getDescription().length() > 0) {
				viewHolder.description.setText(Html.fromHtml(film
						.getDescription()));
				viewHolder.description.setVisibility(View.VISIBLE);
				viewHolder.label_description.setVisibility(View.VISIBLE);
			} else {
				viewHolder.description.setVisibility(View.GONE);
				viewHolder.label_description.setVisibility(View.GONE);
			}
		}

	}
	
}
