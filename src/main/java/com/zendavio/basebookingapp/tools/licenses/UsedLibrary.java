package com.zendavio.basebookingapp.tools.licenses;

/**
 * One entry of the used_libraries.json asset, read by Gson with identity field naming:
 * {"name": .., "url": .., "licenseType": ..}. The license type is looked up with
 * {@link License#getLicenseForType(String)}.
 */
public class UsedLibrary {

	private String name;
	private String url;
	private String licenseType;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLicenseType() {
		return licenseType;
	}

}
