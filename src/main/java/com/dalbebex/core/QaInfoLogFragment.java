/*
 * Lists APPLICATION-type log entries by supplying that cursor to the shared QA list fragment.
 */
package com.dalbebex.core;

import com.dalbebex.log.VvmLogger;

public class QaInfoLogFragment extends QaInfoListFragment {
	@Override
	public void initCursor() {
		qaCursor = CoreApplication.getVvmLogger().getLogByLogtype(
				VvmLogger.VvmLogType.APPLICATION);
	}
}
