package com.dalbebex.lib.msa.ui.fragment;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base class for the library's fragments. Currently provides no utility methods.
 */
public abstract class BaseFragment extends SherlockFragment {

}
