/*
 * Immutable set of resource ids for a video card: the layout to inflate, the views inside it and
 * the video player view. The Builder fixes the layout id first, and chained setters fill in the
 * rest. build copies the values into final fields, so later builder calls leave a built binder
 * unchanged. Any id whose setter is never called stays 0.
 */
package com.vm5.adnsdk;

/**
 * The ids of a native video card's layout and of its views, for VM5NativeVideoAdRenderer.
 */
public class NativeVideoViewBinder {
	final int layoutId;
	final int coverViewId;
	final int iconViewId;
	final int mediaViewId;
	final int titleViewId;
	final int bodyViewId;
	final int ctaViewId;
	final int durationViewId;
	final int videoPlayerId;

	private NativeVideoViewBinder(Builder builder) {
		layoutId = builder.layoutId;
		coverViewId = builder.coverViewId;
		iconViewId = builder.iconViewId;
		mediaViewId = builder.mediaViewId;
		titleViewId = builder.titleViewId;
		bodyViewId = builder.bodyViewId;
		ctaViewId = builder.ctaViewId;
		durationViewId = builder.durationViewId;
		videoPlayerId = builder.videoPlayerId;
	}

	public static class Builder {
		private final int layoutId;
		private int coverViewId;
		private int iconViewId;
		private int mediaViewId;
		private int titleViewId;
		private int bodyViewId;
		private int ctaViewId;
		private int durationViewId;
		private int videoPlayerId;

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

		public Builder titleId(int id) {
			titleViewId = id;
			return this;
		}

		/**
		 * The id of the player view inside the layout, kept in videoPlayerId.
		 */
		public Builder videoPlayerId(int id) {
			videoPlayerId = id;
			return this;
		}

		/** The view that shows the call-to-action text (the renderer's duration slot). */
		public Builder callToActionId(int id) {
			durationViewId = id;
			return this;
		}

		public NativeVideoViewBinder build() {
			return new NativeVideoViewBinder(this);
		}
	}
}
