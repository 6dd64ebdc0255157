/*
 * Immutable set of resource ids that a playable card's renderer reads: the layout to inflate and
 * the views inside it. The Builder takes the layout id up front and the view ids through chained
 * setters that each return the builder. build copies them into final fields, so later builder
 * calls leave a built binder unchanged. The setter names follow the card, while the fields follow
 * the renderer's slots.
 */
package com.vm5.adnsdk;

/**
 * The ids of a native playable card's layout and of its views, for VM5NativePlayableAdRenderer.
 */
public class NativePlayableViewBinder {
	final int layoutId;
	/**
	 * Ids whose setters are never called stay 0.
	 */
	final int coverViewId;
	final int iconViewId;
	final int mediaViewId;
	final int titleViewId;
	final int bodyViewId;
	final int ctaViewId;
	final int badgeViewId;

	private NativePlayableViewBinder(Builder builder) {
		layoutId = builder.layoutId;
		coverViewId = builder.coverViewId;
		iconViewId = builder.iconViewId;
		mediaViewId = builder.mediaViewId;
		titleViewId = builder.titleViewId;
		bodyViewId = builder.bodyViewId;
		ctaViewId = builder.ctaViewId;
		badgeViewId = builder.badgeViewId;
	}

	public static class Builder {
		private final int layoutId;
		private int coverViewId;
		private int iconViewId;
		private int mediaViewId;
		private int titleViewId;
		private int bodyViewId;
		private int ctaViewId;
		private int badgeViewId;

		public Builder(int layoutId) {
			this.layoutId = layoutId;
		}

		/** The cover shown until the card's images are loaded. */
		public Builder loadingId(int id) {
			coverViewId = id;
			return this;
		}

		/**
		 * The main image fills the renderer's media slot.
		 */
		public Builder mainImageId(int id) {
			mediaViewId = id;
			return this;
		}

		public Builder iconImageId(int id) {
			iconViewId = id;
			return this;
		}

		/** The play badge. */
		public Builder playImageId(int id) {
			badgeViewId = id;
			return this;
		}

		public Builder titleId(int id) {
			titleViewId = id;
			return this;
		}

		/** The subtitle goes to the renderer's body slot. */
		public Builder subTitleId(int id) {
			bodyViewId = id;
			return this;
		}

		/** The description goes to the renderer's call-to-action slot. */
		public Builder descriptionId(int id) {
			ctaViewId = id;
			return this;
		}

		public NativePlayableViewBinder build() {
			return new NativePlayableViewBinder(this);
		}
	}
}
