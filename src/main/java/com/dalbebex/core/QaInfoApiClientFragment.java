/*
 * Lists API-type log entries by supplying that cursor to the shared QA list fragment.
 */
package com.dalbebex.core;

import com.dalbebex.log.VvmLogger;

public class QaInfoApiClientFragment extends QaInfoListFragment {
	@Override
	public void initCursor() {
		qaCursor = CoreApplication.getVvmLogger().getLogByLogtype(
				VvmLogger.VvmLogType.API);
	}
}
