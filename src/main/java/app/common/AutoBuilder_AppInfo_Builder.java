/*
 * Builds AppInfo values fluently, starting either empty from the no-arg constructor or from a copy
 * of all four properties of an existing AppInfo. Each setter refuses null and returns this, so
 * calls can be chained. build checks all four properties together and only then calls the AppInfo
 * constructor, so a half-filled builder never yields an instance. The fields are public, so code
 * in the package can read or change them without going through the setters.
 */
package app.common;

/**
 * Setters reject null, but fields copied from a base info, or left unset by the no-arg
 * constructor, can still be null until build checks them.
 */
public final class AutoBuilder_AppInfo_Builder implements AppInfo.Builder
{
	public String key;
	public String packageName;
	public String versionName;
	public String appLabel;
	
	/**
	 * baseInfo must not be null; its getter results are stored as they come, without the null
	 * checks the setters apply.
	 */
	public AutoBuilder_AppInfo_Builder(AppInfo baseInfo) {
		key = baseInfo.getKey();
		packageName = baseInfo.getPackageName();
		versionName = baseInfo.getVersionName();
		appLabel = baseInfo.getAppLabel();
	}
	
	@Override
	public final AppInfo.Builder setAppLabel(String appLabel) {
		if (appLabel == null) {
			throw new NullPointerException("Null appLabel");
		}
		this.appLabel = appLabel;
		return this;
	}
	
	@Override
	public final AppInfo.Builder setVersionName(String versionName) {
		if (versionName == null) {
			throw new NullPointerException("Null versionName");
		}
		this.versionName = versionName;
		return this;
	}
	
	@Override
	public final AppInfo build() {
		// Collects every missing field before throwing, so a single message lists them all, e.g.
		// "Missing required properties: versionName appLabel".
		String missing = "";
		if (key == null) {
			missing += " key";
		}
		if (packageName == null) {
			missing += " packageName";
		}
		if (versionName == null) {
			missing += " versionName";
		}
		if (appLabel == null) {
			missing += " appLabel";
		}
		if (!missing.isEmpty()) {
			throw new IllegalStateException("Missing required properties:" + missing);
		}
		// Arguments go in the order key, packageName, versionName, appLabel, which the AppInfo
		// constructor takes by position.
		return new AppInfo(key, packageName, versionName, appLabel);
	}

	@Override
	public final AppInfo.Builder setPackageName(String packageName) {
		if (packageName == null) {
			throw new NullPointerException("Null packageName");
		}
		this.packageName = packageName;
		return this;
	}
	
	@Override
	public final AppInfo.Builder setKey(String key) {
		if (key == null) {
			throw new NullPointerException("Null key");
		}
		this.key = key;
		return this;
	}
	
	/**
	 * Leaves all four fields null, so calling build at once fails and names every property.
	 */
	public AutoBuilder_AppInfo_Builder() {
	}
}
