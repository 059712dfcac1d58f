/*
 * Stand-in for the ad SDK's AdInfo (the real SDK and its ad network can't be had here):
 * one recommended app, as the stand-in server's ad list names it.
 */
package android.openapi.v4;

public class AdInfo {
	private String adName;
	private String adText;

	public AdInfo(String adName, String adText) {
		this.adName = adName;
		this.adText = adText;
	}

	public String getAdName() {
		return adName;
	}

	public String getAdText() {
		return adText;
	}
}
