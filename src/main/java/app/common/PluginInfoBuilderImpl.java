package app.common;

/**
 * Setters reject null, but fields copied from a base info, or left unset by the no-arg
 * constructor, can still be null until build checks them.
 */
public final class PluginInfoBuilderImpl implements AppInfo.Builder
{
	public String storeId;
	public String bundle;
	public String version;
	public String name;
	
	public PluginInfoBuilderImpl(AppInfo baseInfo) {
		storeId = baseInfo.getKey();
		bundle = baseInfo.getPackageName();
		version = baseInfo.getVersionName();
		name = baseInfo.getAppLabel();
	}
	
	@Override
	public final AppInfo.Builder setAppLabel(String name) {
		if (name == null) {
			throw new NullPointerException("Null name");
		}
		this.name = name;
		return this;
	}
	
	@Override
	public final AppInfo.Builder setVersionName(String version) {
		if (version == null) {
			throw new NullPointerException("Null version");
		}
		this.version = version;
		return this;
	}
	
	@Override
	public final AppInfo build() {
		// Collects every missing field before throwing, so a single message lists them all, e.g.
		// "Missing required properties: version name".
		String missing = "";
		if (storeId == null) {
			missing += " storeId";
		}
		if (bundle == null) {
			missing += " bundle";
		}
		if (version == null) {
			missing += " version";
		}
		if (name == null) {
			missing += " name";
		}
		if (!missing.isEmpty()) {
			throw new IllegalStateException("Missing required properties:" + missing);
		}
		return new AppInfo(storeId, bundle, version, name);
	}

	@Override
	public final AppInfo.Builder setPackageName(String bundle) {
		if (bundle == null) {
			throw new NullPointerException("Null bundle");
		}
		this.bundle = bundle;
		return this;
	}
	
	@Override
	public final AppInfo.Builder setKey(String storeId) {
		if (storeId == null) {
			throw new NullPointerException("Null storeId");
		}
		this.storeId = storeId;
		return this;
	}
	
	public PluginInfoBuilderImpl() {
	}
}
