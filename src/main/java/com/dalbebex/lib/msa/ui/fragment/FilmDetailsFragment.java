/*
 * Shows a film's details and its review score with its link. onCreateView takes the API client
 * from the application and inflates the layout; onActivityCreated enables the menu and decodes a
 * default thumbnail. A caller fills the text, image and trailer click through update(Film), and
 * calls setObjid to start a loader keyed by film objid and location. Each result of that loader
 * goes to update(int, String), which sets the score icon, text and click-through. Both update
 * methods look up views in the layout from onCreateView, so they must run after it.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.picasso.Picasso;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.loader.RottentomatoesDataLoader;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.Rottentomatoes;
import com.dalbebex.lib.msa.model.Theater;
import com.dalbebex.lib.msa.ui.widget.YieldMoWebView;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.MediaServerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays film details
 */
public class FilmDetailsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<Rottentomatoes>> {
	private static final String LOGTAG = "FilmDetailsFragment";

	/**
	 * Id that tells this loader apart from others in the fragment's LoaderManager.
	 */
	private static final int ROTTENTOMATOES_LOADER = 2;
	/**
	 * Static, so all instances share it and each onActivityCreated overwrites it.
	 */
	protected static int mDefaultThumb;

	protected Bitmap mDefaultThumbBitmap;

	protected ArrayList<Theater> mTheaters;

	/**
	 * Link from the last score update, opened when the score view is tapped.
	 */
	private String mRtLink;

	/**
	 * Last score shown; a negative value hides the score view.
	 */
	private int mRtScore;

	private ViewGroup mFilmDetails;

	private String mLongitude;

	private String mLatitude;

	/**
	 * Handed to every loader made in onCreateLoader, so loaders must be created after onCreateView
	 * has set it.
	 */
	protected SolrApiClient mSolrApiClient;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onCreateView()");
		// This cast requires the app's Application class to be this library's Application.
		mSolrApiClient = ((Application) getActivity().getApplication())
				.getSolrApiClient();

		mFilmDetails = (ViewGroup) inflater.inflate(
				R.layout.fragment_filmdetails, container, false);

		return mFilmDetails;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		// Default thumbnail
		mDefaultThumb = getResources().getIdentifier("drawable/thumb",
				null, getActivity().getPackageName());
		mDefaultThumbBitmap = BitmapFactory.decodeResource(getResources(),
				mDefaultThumb);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_details_film, menu);
	}

	/**
	 * Plain factory; no arguments are set, so data arrives later through setObjid and update.
	 */
	public static FilmDetailsFragment newInstance() {
		return new FilmDetailsFragment();
	}

	public void setObjid(int objid, String latlong) {
		Bundle passedParams = new Bundle();
		passedParams.putInt("objid", objid);
		passedParams.putString("latlong", latlong);

		// initLoader reuses a loader that already has this id and ignores the new bundle, so a
		// different objid takes effect only after that loader is gone.
		getLoaderManager().initLoader(ROTTENTOMATOES_LOADER, passedParams, this);
	}

	/**
	 * Updates the details view with film details
	 * 
	 * @param film
	 *            the film to display
	 */
	public void update(final Film film) {
		// Built fresh on each call; it only groups the view lookups and is not stored on any view.
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) mFilmDetails.findViewById(R.id.title);
		viewHolder.criticsPick = (TextView) mFilmDetails
				.findViewById(R.id.critics_pick);
		viewHolder.ratingRunningTime = (TextView) mFilmDetails
				.findViewById(R.id.rating_running_time);
		viewHolder.cast = (TextView) mFilmDetails.findViewById(R.id.cast);
		viewHolder.director = (TextView) mFilmDetails
				.findViewById(R.id.director);
		viewHolder.genre = (TextView) mFilmDetails.findViewById(R.id.genre);
		viewHolder.description = (TextView) mFilmDetails
				.findViewById(R.id.description);
		viewHolder.byline = (TextView) mFilmDetails.findViewById(R.id.byline);
		viewHolder.image = (ImageView) mFilmDetails
				.findViewById(R.id.filmimage);
		viewHolder.imagePlay = (ImageView) mFilmDetails
				.findViewById(R.id.filmplay);
		viewHolder.imageContainer = mFilmDetails
				.findViewById(R.id.image_container);
		viewHolder.rottenTomatoRating = (TextView) mFilmDetails
				.findViewById(R.id.rottentomato_rating);

		if (mFilmDetails == null) {
			CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
					"filmDetails is null");
		} else {
			viewHolder.title.setText(film.getTitle());
			viewHolder.criticsPick.setText("Critics Pick");
			// Example: a rating "R" and run time "2 hr" show as "R, 2 hr" with the R bold.
			viewHolder.ratingRunningTime.setText(Html.fromHtml("<strong>"
					+ film.getRating() + "</strong>, " + film.getRunTime()));
			viewHolder.cast.setText(Html.fromHtml("<strong>Cast:</strong> "
					+ film.getCast()));
			viewHolder.director.setText(Html
					.fromHtml("<strong>Director:</strong> "
							+ film.getDirector()));
			viewHolder.genre.setText(Html.fromHtml("<strong>Genre:</strong> "
					+ film.getGenre()));
			viewHolder.description.setText(film.getCapsule());
			viewHolder.byline.setText(film.getReviewer());

			// Uppercasing with Locale.US keeps the result the same whatever the device locale is.
			viewHolder.byline.setText("BY "
					+ film.getReviewer().toUpperCase(Locale.US));

			// Visibility is set both ways because the same layout stays in place across calls, so
			// a film with a pick must undo the GONE left by an earlier one without.
			if (!film.hasCriticsPick()) {
				viewHolder.criticsPick.setVisibility(View.GONE);
			} else {
				viewHolder.criticsPick.setVisibility(View.VISIBLE);
			}

			// Image
			String url = film.getImage();

			// A missing image can also arrive as the text "null"; either way the whole container,
			// play icon included, is hidden.
			if (url == null || url.equals("null")) {
				viewHolder.imageContainer.setVisibility(View.GONE);
			} else {
				// The URL's image version is replaced with 41 before loading.
				url = MediaServerHelper.replaceImageVersion(url,
						41);
				Picasso.with(getActivity()).load(url).into(
						viewHolder.image);

				if (film.hasTrailer()) {
					viewHolder.image
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									// The trailer is sent with a QuickTime MIME type; if no app
									// handles it, startActivity throws, the catch shows a toast,
									// and the tracking hit before it has already been recorded.
									intent.setDataAndType(Uri.parse(film
											.getTrailerLink()),
											"video/quicktime");
									Application.gaTrackerHelper.recordEventHit(
											getActivity(), "films-trailer",
											"opened");
									try {
										startActivity(intent);
									} catch (Exception e) {
										Toast toast = Toast
												.makeText(
														getActivity(),
														"No video player found for video/quicktime",
														Toast.LENGTH_LONG);
										toast.show();
									}
								}
							});
				} else {
					viewHolder.imagePlay.setVisibility(View.GONE);
				}
			}

			// Configure the yieldmo preprod.
			YieldMoWebView ympPreprod = (YieldMoWebView) mFilmDetails
					.findViewById(R.id.webview_yieldmo);
			ympPreprod.loadDataWithBaseURL(null,
					"<html><head></head><body><div id=\"ym_YIELDMO_PLACEMENT_ID\" class=\"ym\"></div><script type=\"text/javascript\">(function(e,t){if(t._ym===void 0){t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\",m.async=!0,m.src=\"http://static.yieldmo.com/ym.m4.js\",(e.getElementsByTagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})(document,window);</script></body></html>",
					"text/html", "utf-8",
					null);
		}
	}

	/**
	 * Score above 60 shows the tomato icon, 0 to 60 the splat icon, and negative hides the view:
	 * 61 gives tomato, 60 gives splat, -1 hides it, though the text is still set to "-1%".
	 */
	public void update(int score, final String link) {
		mRtScore = score;
		mRtLink = link;

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.rottenTomatoRating = (TextView) mFilmDetails
				.findViewById(R.id.rottentomato_rating);

		if (mRtScore > 60) {
			viewHolder.rottenTomatoRating.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_rt_tomato_large, 0, 0, 0);
			viewHolder.rottenTomatoRating.setVisibility(View.VISIBLE);
		} else if (mRtScore >= 0) {
			viewHolder.rottenTomatoRating
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_rt_splat_large, 0, 0, 0);
			viewHolder.rottenTomatoRating.setVisibility(View.VISIBLE);
		} else {
			viewHolder.rottenTomatoRating.setVisibility(View.GONE);
		}

		viewHolder.rottenTomatoRating.setText(String.valueOf(mRtScore) + "%");

		// If we have a link, allow the viewer to click on it
		if (mRtScore >= 0 && mRtLink != null && mRtLink.length() > 0) {
			viewHolder.rottenTomatoRating
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							Application.gaTrackerHelper.recordEventHit(
									getActivity(), "films-rottentomatoes",
									"opened");
							startActivity(intent);
						}
					});
		}
	}

	@Override
	public Loader<List<Rottentomatoes>> onCreateLoader(int id,
			Bundle passedParams) {
		// The loader receives the bundle from setObjid carrying objid and latlong.
		return new RottentomatoesDataLoader(
				getActivity(), mSolrApiClient, passedParams);
	}

	@Override
	public void onLoadFinished(Loader<List<Rottentomatoes>> loader,
			List<Rottentomatoes> rottentomatoes) {
		// Each result is applied in turn, so with several results the last one's score stays
		// displayed; an empty list leaves the view unchanged.
		for (Rottentomatoes rottentomato : rottentomatoes) {
			update(rottentomato.getScore(), rottentomato.getLink());
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Rottentomatoes>> loader) {
	}

	/**
	 * Plain holder for view lookups; its private fields are still reachable from the enclosing
	 * fragment.
	 */
	static class ViewHolder {
		private TextView byline;
		private TextView cast;
		private TextView criticsPick;
		private TextView description;
		private TextView director;
		private TextView genre;
		private ImageView image;
		private View imageContainer;
		private ImageView imagePlay;
		private TextView ratingRunningTime;
		private TextView rottenTomatoRating;
		private TextView title;
	}
}
