/*
 * Supplies fixed build identity values to the IUTMCBuildInfo interface from one instance created
 * when the class loads; getInstance always returns that same object.
 */
package com.taobao.statistic.info;

import com.ut.mini.base.IUTMCBuildInfo;

public class TBSBuildInfo implements IUTMCBuildInfo {
	private static final String BUILD_ID = "354868";
    private static final String GIT_COMMIT_ID = "6b23cd050d739da26dfce8efcea62d2d728c4812";
	private static final String SHORT_SDK_VERSION = "4.3.3.3";
	/**
	 * The full version is the short version, a dot, and BUILD_ID.
	 */
	private static final String FULL_SDK_VERSION = "4.3.3.3.354868";
	
	/**
	 * Set only here in the shown code, so isWuHenMode reports true.
	 */
	private boolean mIsWuHenMode = true;
	
	private static TBSBuildInfo s_instance = new TBSBuildInfo();
	
	public static TBSBuildInfo getInstance() {
		return s_instance;
	}
	
	@Override
	public String getBuildID() {
		return BUILD_ID;
	}
	
	@Override
    public String getGitCommitID() {
        return GIT_COMMIT_ID;
    }

	@Override
	public String getShortSDKVersion() {
		return SHORT_SDK_VERSION;
	}

	@Override
	public String getFullSDKVersion() {
		return FULL_SDK_VERSION;
	}

	@Override
	public boolean isWuHenMode() {
		return mIsWuHenMode;
	}
	
	@Override
	public boolean isTestMode() {
		return false;
	}
}
