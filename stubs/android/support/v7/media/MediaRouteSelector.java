// Stand-in for the support library's MediaRouteSelector (android.support.v7.media), which no registry
// serves: the control categories a media route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = controlCategories;
	}

	public List<String> getControlCategories() {
		return mControlCategories;
	}

	@Override
	public String toString() {
		return "MediaRouteSelector{" + mControlCategories + "}";
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<String>();

		/**
		 * A null category is accepted here; the support library's builder throws
		 * IllegalArgumentException for it.
		 */
		public Builder addControlCategory(String category) {
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
		}
	}
}
