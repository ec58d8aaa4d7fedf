// Stand-in for the ad network SDK's interstitial manager. It fetches nothing: show() only logs
// that an interstitial was shown, so that a run can see it.
package ads;

import android.app.Activity;
import android.util.Log;

public class AdManager {
	private final AdUnit unit;

	private AdManager(AdUnit unit) {
		this.unit = unit;
	}

	public static Builder builder() {
		return new Builder();
	}

	public void show(Activity activity) {
		Log.i("ads", unit + " shown in " + activity.getLocalClassName());
	}

	public static class Builder {
		private AdUnit unit;

		public Builder unit(AdUnit unit) {
			this.unit = unit;
			return this;
		}

		public AdManager load(Activity activity) {
			return new AdManager(unit);
		}
	}
}
