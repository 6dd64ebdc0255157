/*
 * Sizes and assembles ad views inside a host ViewGroup for banner, card and interstitial ads.
 * build clears the host, asks computeSize for a pixel size, then picks a private builder by ad
 * type and by which image, video and icon views the AdObject returns. computeSize starts from the
 * host's measured size, its layout params or the screen size, then fits that to the ad's media
 * dimensions, device kind and orientation. Each builder creates RelativeLayout params, assigns
 * generated ids before any rule refers to them, and adds views through runOnUiThread when the
 * host's context is an Activity, or directly otherwise. buildInterstitialLayout takes views the
 * caller made and places a close button, an image, an overlapping video and a call-to-action
 * button.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.resources.reflection.ResFinder;

/**
 * Stateless helper: every method is static and the only field is the tag passed to Logger.
 */
class ViewCreator {
    private static final String TAG = "ViewCreator";

    /**
     * Handle set up the ads display properly and add to parent ViewGroup
     *
     * @param adObject the ad data
     * @param adType   the type of ad
     * @param layout   the layout
     * @return true if successfully show ad layout, otherwise false.
     */
    public static boolean build(AdObject adObject, AdType adType, final ViewGroup layout) {
        // Only layout is checked here; adObject is used without a check by computeSize for banner
        // and card types and by every branch below.
        if (layout == null) return false;

        // The pair is (width, height) in pixels, already capped to the host and to the per-type
        // limits.
        Pair<Integer, Integer> widthHeight = computeSize(layout, adObject, adType);
        int layoutWidth = widthHeight.first;
        int layoutHeight = widthHeight.second;
        // A zero in either dimension also comes from computeSize's minimum-height rule for small
        // cards, which zeroes both values on purpose.
        if (layoutWidth == 0 || layoutHeight == 0) {
            // may not be valid rendering size
            return false;
        }

        // Clear the layout on the UI thread
        if (layout.getContext() instanceof Activity) {
            ((Activity) layout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs this at once when already on the UI thread, otherwise it
                    // posts it; the builders below post their adds to the same Activity later, so
                    // the queue runs this clear before any add.
                    layout.removeAllViews();
                }
            });
        } else {
            // Without an Activity context the clear runs on the calling thread, so the caller must
            // be on the thread that owns the view.
            layout.removeAllViews();
        }

        if (adType == AdType.BANNER) {
            // Build with size here
            int bannerWidth = layoutWidth;
            // The image is requested at the full computed banner size; whether a video player
            // exists decides which builder runs.
            View imageView = adObject.getImageView(layout.getContext(), bannerWidth, layoutHeight);
            VideoPlayer videoPlayer = adObject.getVideoPlayer(layout.getContext());
            // The overlay is hidden for every banner video before the layout choice is made.
            if (videoPlayer != null)
                videoPlayer.hideOverlay();

            // A video with no image adds nothing here, so a banner never shows the video by
            // itself.
            if (videoPlayer != null) {
                if (imageView != null) {
                    // Video width follows banner height times video ratio: a 150 px high banner
                    // with ratio 1.5 gives a 225 px wide video over the image's left edge.
                    int videoWidth = (int) (layoutHeight * adObject.getVideoRatio());
                    buildBannerWithVideoAndImage(layout, videoPlayer, videoWidth, imageView, bannerWidth, layoutHeight);
                }
            } else if (imageView != null) {
                // Without a video the image fills the whole banner size.
                buildImageOnly(layout, imageView, bannerWidth, layoutHeight);
            }

        } else if (adType == AdType.BANNER_PLAYABLE) {
            // Build with size here
            int bannerWidth = layoutWidth;
            // Playable banners never request a video player; only the image is shown.
            View imageView = adObject.getImageView(layout.getContext(), bannerWidth, layoutHeight);
            if (imageView != null) {
                buildImageOnly(layout, imageView, bannerWidth, layoutHeight);
            }
        } else if (adType == AdType.BANNER_VIDEO) {
            // Build video banner with image
            int bannerWidth = layoutWidth;
            View imageView = adObject.getImageView(layout.getContext(), bannerWidth, layoutHeight);
            VideoPlayer videoPlayer = adObject.getVideoPlayer(layout.getContext());
            if (videoPlayer != null)
                videoPlayer.hideOverlay();

            // Both parts are required here; if either is missing nothing is added, yet build still
            // returns true.
            if (videoPlayer != null && imageView != null) {
                int videoWidth = (int) (layoutHeight * adObject.getVideoRatio());
                buildBannerWithVideoAndImage(layout, videoPlayer, videoWidth, imageView, bannerWidth, layoutHeight);
            }
        } else if (adType == AdType.CARD) {
            // Build with size here
            int cardWidth = layoutWidth;
            int cardImageHeight;
            // Without an image ratio, fall back to the layout height
            if (adObject.getImageRatio() == 0) {
                cardImageHeight = layoutHeight;
            } else {
                // The ratio is used as width over height: a 1000 px card with image ratio 2.0 gets
                // a 500 px image request.
                cardImageHeight = (int) (cardWidth / adObject.getImageRatio());
            }
            // Icon is a 68 dp square in pixels, the same size buildImageCardWithInfo gives its
            // layout params.
            int iconWidthHeight = AppUtils.dpToPx(layout.getContext(),68f);

            View imageView = adObject.getImageView(layout.getContext(), cardWidth, cardImageHeight);
            VideoPlayer videoPlayer = adObject.getVideoPlayer(layout.getContext());
            View iconImageView = adObject.getIconView(layout.getContext(), iconWidthHeight, iconWidthHeight);
            if (videoPlayer != null) {
                if (imageView != null) {
                    // A non-positive ratio yields 0 instead of dividing by it; 1080 px width with
                    // video ratio 1.5 gives a 720 px video height.
                    int videoHeight = (int) (adObject.getVideoRatio() > 0 ? cardWidth / adObject.getVideoRatio() : 0);
                    int imageHeight = (int) (adObject.getImageRatio() > 0 ? cardWidth / adObject.getImageRatio() : 0);

                    // The card's height here is the sum of video and image heights, not the
                    // computed layoutHeight.
                    buildVideoCard(layout, cardWidth, videoPlayer, videoHeight, imageView, imageHeight);
                }
            } else {
                // The info card needs both image and icon; with only the image the card falls back
                // to a centered image.
                if (imageView != null && iconImageView != null) {
                    TextView adTitle = new TextView(layout.getContext());
                    TextView adActionDescription = new TextView(layout.getContext());
                    TextView adDescription = new TextView(layout.getContext());
                    ImageView btnImagePlay = new ImageView(layout.getContext());
                    // The play button bitmap is decoded at 110 by 35 dp, the same size its params
                    // get in buildImageCardWithInfo.
                    btnImagePlay.setImageBitmap(
                            BitmapUtils.decodeBitmapFromResource(layout.getResources(),
                                    ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(),"drawable","ic_play_button"),
                                    AppUtils.dpToPx(layout.getContext(),110f),
                                    AppUtils.dpToPx(layout.getContext(),35f)));
                    // Title, subtitle and description are copied from the AdObject; the builder
                    // styles them.
                    adTitle.setText(adObject.getAdTitle());
                    adActionDescription.setText(adObject.getAdSubTitle());
                    adDescription.setText(adObject.getAdDescription());
                    // The card gets the computed layoutHeight; the image then stretches between
                    // the card top and the title.
                    buildImageCardWithInfo(layout, cardWidth, layoutHeight, imageView, iconImageView,
                            adTitle, adActionDescription, adDescription, btnImagePlay);
                } else if (imageView != null) {
                    buildImageOnly(layout, imageView, cardWidth, layoutHeight);
                }
            }
        } else if (adType == AdType.CARD_PLAYABLE) {
            // Build with size here
            int cardWidth = layoutWidth;
            int cardImageHeight;
            // Without an image ratio, fall back to the layout height
            if (adObject.getImageRatio() == 0) {
                cardImageHeight = layoutHeight;
            } else {
                cardImageHeight = (int) (cardWidth / adObject.getImageRatio());
            }
            int iconWidthHeight = AppUtils.dpToPx(layout.getContext(),68f);

            View imageView = adObject.getImageView(layout.getContext(), cardWidth, cardImageHeight);
            View iconImageView = adObject.getIconView(layout.getContext(), iconWidthHeight, iconWidthHeight);
            // Same info card as CARD, but no video player is ever requested for playable cards.
            if (imageView != null && iconImageView != null) {
                TextView adTitle = new TextView(layout.getContext());
                TextView adActionDescription = new TextView(layout.getContext());
                TextView adDescription = new TextView(layout.getContext());
                ImageView btnImagePlay = new ImageView(layout.getContext());
                btnImagePlay.setImageBitmap(
                        BitmapUtils.decodeBitmapFromResource(layout.getResources(),
                                ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(),"drawable","ic_play_button"),
                                AppUtils.dpToPx(layout.getContext(),110f),
                                AppUtils.dpToPx(layout.getContext(),35f)));
                adTitle.setText(adObject.getAdTitle());
                adActionDescription.setText(adObject.getAdSubTitle());
                adDescription.setText(adObject.getAdDescription());
                buildImageCardWithInfo(layout, cardWidth, layoutHeight, imageView, iconImageView,
                        adTitle, adActionDescription, adDescription, btnImagePlay);
            } else if (imageView != null) {
                // Image-only fallback when the icon is missing.
                buildImageOnly(layout, imageView, cardWidth, layoutHeight);
            }

        } else if (adType == AdType.CARD_VIDEO) {
            // Build with size here
            int cardWidth = layoutWidth;
            int cardImageHeight;
            // Without an image ratio, fall back to the layout height
            if (adObject.getImageRatio() == 0) {
                cardImageHeight = layoutHeight;
            } else {
                cardImageHeight = (int) (cardWidth / adObject.getImageRatio());
            }


            // No icon is requested here; a video card needs both image and video or nothing is
            // added.
            View imageView = adObject.getImageView(layout.getContext(), cardWidth, cardImageHeight);
            VideoPlayer videoPlayer = adObject.getVideoPlayer(layout.getContext());

            if (videoPlayer != null) {
                if (imageView != null) {
                    int videoHeight = (int) (adObject.getVideoRatio() > 0 ? cardWidth / adObject.getVideoRatio() : 0);
                    int imageHeight = (int) (adObject.getImageRatio() > 0 ? cardWidth / adObject.getImageRatio() : 0);

                    buildVideoCard(layout, cardWidth, videoPlayer, videoHeight, imageView, imageHeight);
                }
            }
        }


        // True is returned once sizing passed, whichever branch ran and whether or not any view
        // was added.
        return true;
    }

    /**
     * Compute the suitable width, height for showing ads
     *
     * @param layout   the layout to put ads
     * @param adObject the ad object
     * @param adType   the type of ad
     * @return Pair of (width,height) <br>
     * If the ad would be lower than its minimum height, return (0,0)
     */
    private static Pair<Integer, Integer> computeSize(ViewGroup layout, AdObject adObject, AdType adType) {
        // Measured sizes are 0 before the first layout pass, which the fallbacks below handle.
        int layoutWidth = layout.getWidth();
        int layoutHeight = layout.getHeight();

        int width, height;
        // minHeight stays 0 on every path except the small card, so the final minimum check only
        // applies there.
        int minHeight = 0;
        Context context = layout.getContext();
        // DeviceInfo supplies screen size, the tablet flag and orientation used below.
        DeviceInfo deviceInfo = SDKController.getInstanceOrThrow().getCore();

        // If the layout has no size yet, fall back to its layout params or the screen size
        if (layoutWidth == 0) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // Only positive values count; MATCH_PARENT and WRAP_CONTENT are negative constants, so
            // they fall through to the screen width.
            if (layoutParams != null && layoutParams.width > 0) {
                // Use specified layout params pass from SDK-User
                width = layoutParams.width;
            } else {
                // Current layoutWidth = match or wrap parent

                // Compute size base on screen size
                width = deviceInfo.getScreenWidth();
            }
        } else {
            width = layoutWidth;
        }

        if (layoutHeight == 0) {
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            // Same fallback order as the width: measured, then a positive layout param, then the
            // screen height.
            if (layoutParams != null && layoutParams.height > 0) {
                // Use specified layout params pass from SDK-User
                height = layoutParams.height;
            } else {
                // Current layoutHeight = match or wrap parent

                // Compute size base on screen size
                height = deviceInfo.getScreenHeight();
            }
        } else {
            height = layoutHeight;
        }

        if (adType == AdType.BANNER || adType == AdType.BANNER_PLAYABLE || adType == AdType.BANNER_VIDEO) {
            // Default ratio when the ad gives none; a 120 px high banner then gets 768 px of
            // width.
            float imageRatio = 6.4f;
            if (adObject.getImageRatio() != 0) {
                imageRatio = adObject.getImageRatio();
            }
            // Tablets use a fixed height, 75 dp in portrait and 60 dp in landscape, and derive
            // width from the ratio, ignoring the base width until the caps below.
            if (deviceInfo.isTablet()) {
                if (deviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    // Tablet on Portrait mode
                    height = AppUtils.dpToPx(context, 75f);
                    // At density 2 this is 150 px high and, with ratio 6.4, 960 px wide.
                    width = (int) (imageRatio * height);

                } else {
                    // Tablet on Landscape mode
                    height = AppUtils.dpToPx(context, 60f);
                    width = (int) (imageRatio * height);

                }
            } else {
                if (deviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    // Phone in Portrait mode, the max height also bounds the final size
                    height = (int) (width / imageRatio);
                    // layoutHeight is reused from here on as a height cap for the final check, no
                    // longer the measured height.
                    layoutHeight = AppUtils.dpToPx(context, 75f);
                    if (height > layoutHeight)
                        height = layoutHeight;

                } else {
                    // Phone in Landscape mode
                    height = AppUtils.dpToPx(context, 60f);
                    // Phone landscape uses a fixed 60 dp height and a ratio-derived width, like
                    // tablets.
                    width = (int) (imageRatio * height);

                }
            }
        } else if (adType == AdType.CARD || adType == AdType.CARD_PLAYABLE || adType == AdType.CARD_VIDEO) {
            if (adObject.getVideoWidth() != 0 && adObject.getVideoHeight() != 0) {
                // Card with Video
                int originalWidth = adObject.getVideoWidth();
                // The target shape is the video plus the image scaled to the video's width,
                // stacked as buildVideoCard lays them out.
                int originalHeight = adObject.getVideoHeight();

                if (adObject.getImageWidth() != 0) {
                    // Video 1280x720 and image 1200x600 give 720 + 640 = 1360. The comparison
                    // below divides integers, so on a 1080x1920 screen both sides are 0, the else
                    // branch runs and height becomes 1080*1360/1280 = 1147.
                    originalHeight += originalWidth * adObject.getImageHeight() / adObject.getImageWidth();
                }

                // Has video, use video ratio to find
                if (width / height > originalWidth / originalHeight) {
                    // Has non-suitable height => scale to height
                    width = height * originalWidth / originalHeight;

                } else {
                    // Has non-suitable width => scale to width
                    height = width * originalHeight / originalWidth;

                }

                // Video cards get a height cap of 400 dp in portrait or 300 dp in landscape and no
                // minimum; at density 3 the 1147 px above fits under 1200.
                if (deviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait mode use max height to render card
                    minHeight = 0;
                    layoutHeight = AppUtils.dpToPx(context, 400f);
                } else {
                    minHeight = 0;
                    layoutHeight = AppUtils.dpToPx(context, 300f);
                }

            } else if (adObject.getImageWidth() != 0 && adObject.getImageHeight() != 0) {
                // Small Card (No video)
                int originalWidth = adObject.getImageWidth();
                // The image height is enlarged by 5/3 before fitting; a 1200x600 image is fitted
                // as 1200x1000.
                int originalHeight = adObject.getImageHeight() * 5 / 3;

                // Use image ratio to find
                if (width / height > originalWidth / originalHeight) {
                    // Has non-suitable height => scale to height
                    width = originalWidth * height / originalHeight;

                } else {
                    // Has non-suitable width => scale to width
                    height = width * originalHeight / originalWidth;

                }

                // Use max and min height to render card
                if (deviceInfo.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    // Small cards are capped at 400 dp in portrait and 320 dp in landscape.
                    layoutHeight = AppUtils.dpToPx(context, 400f);
                } else {
                    layoutHeight = AppUtils.dpToPx(context, 320f);
                }
                // A small card that ends below 300 dp is zeroed at the end, which makes build
                // return false.
                minHeight = AppUtils.dpToPx(context, 300f);
            }else{
                // Without media dimensions the base size is kept and only the caps based on the
                // measured size apply.
                minHeight = 0;
            }
        }else{
            // Other types, such as the interstitial, get the base size with only the measured-size
            // caps.
            minHeight = 0;
        }

        // Check whether there is some edge cases:
        //  - non-suitable height (exceed layoutHeight)
        if (width > layoutWidth && layoutWidth != 0) {
            // Has non-suitable width
            height *= layoutWidth;
            // Multiplying before dividing keeps integer precision: 960x150 into an 800 px host
            // gives 120000 / 960 = 125 px high and 800 px wide.
            height /= width;
            width = layoutWidth;
        }

        if (height > layoutHeight && layoutHeight != 0) {
            // Has non-suitable height
            width *= layoutHeight;
            // A layoutHeight of 0 means unmeasured with no cap set, so this step is skipped.
            // Example: 1080x1147 under a 1000 px cap gives width 1080000 / 1147 = 941.
            width /= height;
            height = layoutHeight;
        }

        // Edge case, special in card mode, card mode need to check min height
        if (height < minHeight && minHeight!=0) {
            // Zeroing both values is the signal build reads to give up without adding views.
            height = 0;
            width = 0;
        }

        return new Pair<>(width, height);
    }

    /**
     * Stacks the video over the image at the full card width; a height of 0 from a missing ratio
     * leaves that view with no height.
     */
    private static void buildVideoCard(final ViewGroup layout, int width, final View videoPlayer, int videoHeight, final View imageView, int imageHeight) {
        Logger.info(TAG, "buildVideoCard");

        final RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(width, videoHeight);
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, imageHeight);
        // Ids must be set before the rule below, because addRule stores the anchor id at the time
        // it is called.
        videoPlayer.setId(AppUtils.generateViewId());
        imageView.setId(AppUtils.generateViewId());
        // RelativeLayout rules only take effect when the host is a RelativeLayout.
        imageParams.addRule(RelativeLayout.BELOW, videoPlayer.getId());


        if (layout.getContext() instanceof Activity) {
            ((Activity) layout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted after build's clear on the same UI queue, so these adds land in the
                    // emptied host.
                    layout.addView(videoPlayer, videoParams);
                    layout.addView(imageView, imageParams);
                }
            });
        } else {
            // Without an Activity context the views are added on the calling thread and any
            // exception is caught.
            try {
                layout.addView(videoPlayer, videoParams);
                layout.addView(imageView, imageParams);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Build Card with Image, and information like (icon, title, action description, description,....)
     *
     * @param layout              Parent layout of card
     * @param cardWidth           Width of card
     * @param cardHeight          Height of card
     * @param imageView           Image of card
     * @param iconImageView       Icon of card
     * @param adTitle             Title of card
     * @param adActionDescription Action description of card
     * @param adDescription       Description of card
     * @param btnImagePlay        Play button of card
     */
    private static void buildImageCardWithInfo(final ViewGroup layout, int cardWidth, int cardHeight, final View imageView, final View iconImageView, TextView adTitle, TextView adActionDescription, TextView adDescription, ImageView btnImagePlay) {
        Logger.info(TAG, "buildImageCardWithInfo");

        // Density converts the dp sizes and margins below by plain multiplication.
        float density = AppUtils.getDensity(layout.getContext());

        final RelativeLayout smallCard = new RelativeLayout(layout.getContext());
        View line = new View(layout.getContext());
        // The card is sized by the computed height; its children are placed inside it, and only
        // the card is added to the host.
        final RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

        // One-pixel divider across the full card width.
        final RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(cardWidth, 1);

        // Despite WRAP_CONTENT, the top and ABOVE rules set below pin both edges, so the image
        // fills from the card top down to the title.
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(cardWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (68 * density), (int) (68 * density));
        final RelativeLayout.LayoutParams adTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams adActionDescriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams adDescriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams btnImagePlayParams = new RelativeLayout.LayoutParams((int) (110 * density), (int) (35 * density));

        // Every id is assigned before any rule refers to it, since rules keep the id value given
        // to addRule.
        imageView.setId(AppUtils.generateViewId());
        iconImageView.setId(AppUtils.generateViewId());
        adTitle.setId(AppUtils.generateViewId());
        adActionDescription.setId(AppUtils.generateViewId());
        adDescription.setId(AppUtils.generateViewId());
        line.setId(AppUtils.generateViewId());
        btnImagePlay.setId(AppUtils.generateViewId());

        adTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        adTitle.setTextColor(Color.rgb(23, 23, 23));
        adTitle.setSingleLine(true);
        adTitle.setLines(1);
        adTitle.setEllipsize(TextUtils.TruncateAt.END);
        adActionDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        adActionDescription.setTextColor(Color.rgb(126, 211, 33));
        adActionDescription.setSingleLine(true);
        adActionDescription.setLines(1);
        adActionDescription.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        adDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        adDescription.setTextColor(Color.rgb(74, 74, 74));
        adDescription.setLines(2);
        line.setBackgroundColor(Color.rgb(240, 240, 240));
        // The card background is found by name through ResFinder in the SDK package.
        smallCard.setBackgroundResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "bg_card"));
        // The large image gets radii (5, 5, 0, 0), while the icon gets the class's default radii.
        if (imageView instanceof RoundedImageView) {
            ((RoundedImageView) imageView).setRadii(5, 5, 0, 0);
        } else if (imageView instanceof GifView) {
            ((GifView) imageView).setCornerRadii(5, 5, 0, 0);
        }

        if (iconImageView instanceof RoundedImageView) {
            ((RoundedImageView) iconImageView).setDefaultRadii();
        } else if (iconImageView instanceof GifView) {
            ((GifView) iconImageView).setDefaultCornerRadii();
        }

        // The layout is built upward from the description pinned to the card bottom; every other
        // view hangs off it.
        adDescriptionParams.setMargins((int) (15 * density), (int) (10 * density), (int) (15 * density), (int) (10 * density));
        adDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // Divider sits above the description; the play button, icon and action text all sit above
        // this divider.
        lineParams.addRule(RelativeLayout.ABOVE, adDescription.getId());

        btnImagePlayParams.setMargins((int) (15 * density), (int) (7 * density), (int) (15 * density), (int) (7 * density));
        btnImagePlayParams.addRule(RelativeLayout.ABOVE, line.getId());
        // Play button sits on the right edge, so the action text is told to stay left of it.
        btnImagePlayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        iconParams.addRule(RelativeLayout.ABOVE, line.getId());
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // The 30 dp bottom margin lifts the icon higher than its 68 dp height alone would, next to
        // both text lines.
        iconParams.setMargins((int) (15 * density), 0, 0, (int) (30 * density));

        // Action text starts right of the icon and ends left of the play button, with a 30 dp
        // bottom margin matching the icon.
        adActionDescriptionParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
        adActionDescriptionParams.addRule(RelativeLayout.ABOVE, line.getId());
        adActionDescriptionParams.setMargins((int) (11 * density), (int) (7 * density), 0, (int) (30 * density));
        adActionDescriptionParams.addRule(RelativeLayout.LEFT_OF, btnImagePlay.getId());

        adTitleParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
        // Title sits right of the icon, directly above the action text.
        adTitleParams.addRule(RelativeLayout.ABOVE, adActionDescription.getId());
        adTitleParams.setMargins((int) (11 * density), (int) (11 * density), 0, 0);

        imageParams.addRule(RelativeLayout.ABOVE, adTitle.getId());
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        if (layout.getContext() instanceof Activity) {
            ((Activity) layout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rules use ids, so add order does not change positions; it only sets drawing
                    // order, with later views drawn on top.
                    smallCard.addView(adDescription, adDescriptionParams);
                    smallCard.addView(line, lineParams);
                    smallCard.addView(btnImagePlay, btnImagePlayParams);
                    smallCard.addView(iconImageView, iconParams);
                    smallCard.addView(adActionDescription, adActionDescriptionParams);
                    smallCard.addView(adTitle, adTitleParams);
                    smallCard.addView(imageView, imageParams);
                    layout.addView(smallCard, cardParams);

                    // fix z order
                    iconImageView.bringToFront();

                }
            });
        } else {
            try {
                // The non-Activity path repeats the same adds and bringToFront on the calling
                // thread, with exceptions caught.
                smallCard.addView(adDescription, adDescriptionParams);
                smallCard.addView(line, lineParams);
                smallCard.addView(btnImagePlay, btnImagePlayParams);
                smallCard.addView(iconImageView, iconParams);
                smallCard.addView(adActionDescription, adActionDescriptionParams);
                smallCard.addView(adTitle, adTitleParams);
                smallCard.addView(imageView, imageParams);
                layout.addView(smallCard, cardParams);

                // fix z order
                iconImageView.bringToFront();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Adds one view at an exact size, centered in the host; used for banners and cards with no
     * usable video or icon.
     */
    private static void buildImageOnly(final ViewGroup layout, final View imageView, int imageWidth, int imageHeight) {
        Logger.info(TAG, "buildImageOnly");

        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        // Default set center
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        if (layout.getContext() instanceof Activity) {
            ((Activity) layout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.addView(imageView, imageParams);
                }
            });
        } else {
            try {
                layout.addView(imageView, imageParams);
            } catch (Exception e) {
            }

        }
    }

    /**
     * The image spans the full banner width and the video is laid over its left part, with both
     * views at the same height.
     */
    private static void buildBannerWithVideoAndImage(final ViewGroup layout, final View videoPlayer, int videoWidth, final View imageView,
                                                     int imageWidth, int height) {
        Logger.info(TAG, "buildBannerWithVideoAndImage");

        final RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(videoWidth, height);
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, height);

        videoPlayer.setId(AppUtils.generateViewId());
        imageView.setId(AppUtils.generateViewId());
        // ALIGN_LEFT puts the video's left edge on the image's left edge, so the two overlap
        // instead of sitting side by side.
        videoParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());

        if (layout.getContext() instanceof Activity) {
            ((Activity) layout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Image first, then video, so the video is drawn over the image.
                    layout.addView(imageView, imageParams);
                    layout.addView(videoPlayer, videoParams);
                }
            });
        } else {
            try {
                layout.addView(imageView, imageParams);
                layout.addView(videoPlayer, videoParams);
            } catch (final Exception e) {
            }

        }

    }

    // ========================================================================
    // START of BUILD INTERSTITIAL
    // ========================================================================

    public static void buildInterstitialLayout(AdObject adObject, final RelativeLayout interstitialLayout, View imageView, VideoPlayer videoPlayer, Button btnCall2Action, ImageView btnRemoveAd) {
        Logger.info(TAG, "buildInterstitialVideoLayout");

        // Returns without any change if any argument is null; nothing is reported to the caller.
        if (adObject == null || interstitialLayout == null
                || imageView == null || videoPlayer == null
                || btnCall2Action == null || btnRemoveAd == null)
            return;


        float density = AppUtils.getDensity(interstitialLayout.getContext());

        // Close icon and button background are found by name in the SDK package; button text comes
        // from the ad's CTA text.
        btnRemoveAd.setImageResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "ic_close"));
        btnCall2Action.setBackgroundResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "border"));
        btnCall2Action.setText(adObject.getAdCtaText());
        btnCall2Action.setTextColor(Color.parseColor("#FFFFFF"));

        if (imageView instanceof RoundedImageView) {
            ((RoundedImageView) imageView).setDefaultRadii();
        } else if (imageView instanceof GifView) {
            ((GifView) imageView).setDefaultCornerRadii();
        }

        // INTERSTITIAL has no branch in computeSize, so this is the measured, param or screen size
        // with only the measured-size caps.
        Pair<Integer, Integer> widthHeight = computeSize(interstitialLayout, adObject, AdType.INTERSTITIAL);
        int width = widthHeight.first;
        // 100 dp is taken off the height, leaving room for the close button above the image; 1920
        // px at density 3 leaves 1620.
        int height = widthHeight.second - (int) (100 * density);

        // When the image at full width would be too tall, width is shrunk to fit: width 1920,
        // height 780 and ratio 1.5 give width 1170.
        if (adObject.getImageRatio() > 0 && height < width / adObject.getImageRatio()) {
            // Take height
            width = (int) (height * adObject.getImageRatio());
        }

        // Both heights derive from the final width; a non-positive ratio gives 0 instead of
        // dividing by it.
        int videoHeight = (int) (adObject.getVideoRatio() > 0 ? width / adObject.getVideoRatio() : 0);
        int imageHeight = (int) (adObject.getImageRatio() > 0 ? width / adObject.getImageRatio() : 0);
        final RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(width, videoHeight);
        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, imageHeight);
        final RelativeLayout.LayoutParams btnCall2ActionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RelativeLayout.LayoutParams btnRemoveAdParams = new RelativeLayout.LayoutParams((int) (20 * density), (int) (20 * density));
        imageView.setId(AppUtils.generateViewId());
        videoPlayer.setId(AppUtils.generateViewId());
        btnCall2Action.setId(AppUtils.generateViewId());
        btnRemoveAd.setId(AppUtils.generateViewId());

        // Set margin video
        videoParams.setMargins(0, videoHeight / 3 * 2, 0, 0);

        // The video is anchored to the image's top, then pushed down by its top margin of two
        // thirds of its own height; 658 px gives 219 * 2 = 438.
        videoParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // The image hangs below the close button, which is pinned to the parent top, and is
        // centered horizontally.
        imageParams.addRule(RelativeLayout.BELOW, btnRemoveAd.getId());
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // The call-to-action button overlays the bottom of the image, 27 dp above its lower edge.
        btnCall2ActionParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        btnCall2ActionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        btnCall2ActionParams.setMargins(0, 0, 0, (int) (27 * density));

        btnRemoveAdParams.setMargins(0, 0, (int) (7 * density), (int) (7 * density));
        // The close button's right edge lines up with the image's right edge, 7 dp inside it.
        btnRemoveAdParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        btnRemoveAdParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        if (interstitialLayout.getContext() instanceof Activity) {
            ((Activity) interstitialLayout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Gravity centers the whole group of children inside the interstitial layout.
                    interstitialLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

                    // WARNING: Important ORDER of ADD view
                    // Views added later are drawn on top
                    interstitialLayout.addView(btnRemoveAd, btnRemoveAdParams);
                    // The image goes in after the close button, and the video and button after it,
                    // so both are drawn over the image.
                    interstitialLayout.addView(imageView, imageParams);
                    interstitialLayout.addView(videoPlayer, videoParams);
                    interstitialLayout.addView(btnCall2Action, btnCall2ActionParams);

                }
            });
        } else {
            try {
                // Same gravity and add order on the calling thread when the context is not an
                // Activity, with exceptions caught.
                interstitialLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

                // WARNING: Important ORDER of ADD view
                // Views added later are drawn on top
                interstitialLayout.addView(btnRemoveAd, btnRemoveAdParams);
                interstitialLayout.addView(imageView, imageParams);
                interstitialLayout.addView(videoPlayer, videoParams);
                interstitialLayout.addView(btnCall2Action, btnCall2ActionParams);
            }catch (final Exception e){
            }

        }
    }

    // ========================================================================
    // END of BUILD INTERSTITIAL
    // ========================================================================


}
