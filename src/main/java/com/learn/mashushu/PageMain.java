/*
 * Runs the app's main screen: a looping five-page pager of video lists, a title bar whose colour
 * and image follow the current page, a bottom bar of buttons, and a pop-up list that jumps
 * straight to a page. onCreate builds the views, fragments and pager, and fetches hot videos when
 * the network is up. Its reply handler fills the fragments, sets the first title colour and fades
 * out the splash. Swipes blend the title colour using SourceColor, TargetColor and TurnDegree, and
 * an idle pager resets them. The BillingProcessor is handed to three fragments through getItem,
 * and purchase callbacks reach them through Handlers they register with the three setters.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazonaws.demo.s3.AmazonClientManager;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.IBillingHandler;
import com.facebook.android.FaceBookAdapter;
import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.ButtonTouchEffect;
import com.learn.mashushu.Utility.InfinitePagerAdapter;
import com.learn.mashushu.Utility.InfiniteViewPager;
import com.learn.mashushu.Utility.LikeShareHelper;
import com.learn.mashushu.Utility.NetworkUtil;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebServiceFunc;
import com.parse.ParseInstallation;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class PageMain extends FragmentActivity implements IBillingHandler {

	/**
	 * Each fragment is created once in setPagerFragment, and getItem hands back these same
	 * instances. Other code reaches them directly to set header colours, refresh billing or reload
	 * data.
	 */
	private FragmentHot fragmentHots;
	private FragmentUkelele fragmentUkelele;
	private FragmentGuitar fragmentGuitar;
	private FragmentElectricGuitar fragmentElectricGuitar;
	private FragmentMyFavorite fragmentMyFavorite;

	private InfiniteViewPager ivp;
	private PagerAdapter pagerAdapter;

	private RelativeLayout rlTitle;
	private RelativeLayout rlContent;
	private RelativeLayout rlBottom;
	private RelativeLayout rlTitleImage;
	private RelativeLayout rlFuncList;

	private RelativeLayout rlShadowTop;
	private RelativeLayout rlShadowBottom;

	private int titleImageId;

	private BillingProcessor bp;
	private Handler handlerGuitarPurchased;
	private Handler handlerUkelelePurchased;
	private Handler handlerEGuitarPurchased;

	/**
	 * Number of distinct pages; pager positions are folded into 0..4 with % PAGER_COUNT.
	 */
	private final int PAGER_COUNT = 5;
	/**
	 * Set by the page-list buttons so onPageScrolled skips its blending during a programmatic
	 * jump. It is cleared only when the pager next goes idle.
	 */
	private boolean isTouchChange = false;
	/**
	 * Direction lock for one swipe: the first direction seen is kept until the pager goes idle, so
	 * a reversed drag targets the starting page again.
	 */
	private boolean isIncreaseChange = false;
	private boolean isDecreaseChange = false;
	private int iTargerPagerIndex = 0;
	public boolean isFullScreen;

	/**
	 * Packed ARGB colours blended in onPageScrolled. SourceColor is the settled page's colour and
	 * TargetColor is the colour of the page being swiped towards.
	 */
	private int SourceColor;
	private int TargetColor;

	boolean isRunning = true;

	/**
	 * Static, so it stays reachable from other classes; it is replaced each time onCreate runs
	 * initS3.
	 */
	public static AmazonClientManager clientManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pager's fragments are not restored, so the pager asks getItem for the fields' ones.
		super.onCreate(null);

		ParseInstallation.getCurrentInstallation().saveInBackground();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.page_main);
		initView();
		setTitleFunc();
		setPagerFragment();
		// Without a network the fetch is skipped and only a dialog is shown. disableSplash is
		// reached only through handlerGetVideo, so the splash image stays up.
		if (NetworkUtil.checkNetworkStatus(this)) {
			new GCMIntentService().getGCMRegistrationId(PageMain.this);
			WebServiceFunc.getHotVideo(this, handlerGetVideo);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PageMain.this);
			alertDialog.setTitle(null);
			alertDialog.setMessage(getString(R.string.non_network));
			alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
			});
			alertDialog.show();
		}

		setBottomFunc();
		setFunList();
		initS3();
		// The processor is created last. getItem passes bp to three fragments, so bp must exist
		// before the pager first asks for pages 1 to 3.
		initInBilling();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped until the processor reports itself initialized; onBillingInitialized does the
		// first load of owned purchases.
		if (bp != null && bp.isInitialized())
			bp.loadOwnedPurchasesFromGoogle();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Billing is released before the activity is torn down.
		if (bp != null)
			bp.release();
		super.onDestroy();
	}

	private void initInBilling() {
		bp = new BillingProcessor(this);
		bp.verifyPurchasesWithLicenseKey("YOUR_GOOGLE_PLAY_LICENSE_KEY");
		// Registers this activity, so the IBillingHandler callbacks at the end of the class
		// receive billing events.
		bp.setBillingHandler(this);
	}

	private void initS3() {
		clientManager  = new AmazonClientManager();
	}
	
	/**
	 * Wires the five buttons of the pop-up page list. Each one sets isTouchChange so
	 * onPageScrolled will not blend over the jump, moves to a fixed index matching getItem's
	 * order, sets the title colour directly and closes the list.
	 */
	private void setFunList() {
		ImageButton imbtnHots = (ImageButton) findViewById(R.id.imbtnHots);
		imbtnHots.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isTouchChange = true;
				ivp.gotoPagerIndex(0);
				setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS));
				rlFuncList.setVisibility(View.GONE);
			}
		});

		ImageButton imbtnUkelele = (ImageButton) findViewById(R.id.imbtnUkelele);
		imbtnUkelele.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isTouchChange = true;
				ivp.gotoPagerIndex(1);
				setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE));
				rlFuncList.setVisibility(View.GONE);
			}
		});

		ImageButton imbtnGuitar = (ImageButton) findViewById(R.id.imbtnGuitar);
		imbtnGuitar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isTouchChange = true;
				ivp.gotoPagerIndex(2);
				setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_GITER));
				rlFuncList.setVisibility(View.GONE);
			}
		});

		ImageButton imbtnElectricGuitar = (ImageButton) findViewById(R.id.imbtnElectricGuitar);
		imbtnElectricGuitar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isTouchChange = true;
				ivp.gotoPagerIndex(3);
				try {
					setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_E_GITER));
				} catch (Exception ex) {
					Log.e("", "" + ex.getMessage());
				}
				rlFuncList.setVisibility(View.GONE);
			}
		});

		ImageButton imbtnFavorite = (ImageButton) findViewById(R.id.imbtnFavorite);
		imbtnFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				isTouchChange = true;
				ivp.gotoPagerIndex(4);
				setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_FAVORITE));
				rlFuncList.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The arrows colour the title for the neighbouring raw position before moving. For example, at
	 * current item 7 the left arrow colours for 6 (6 % 5 = 1, the ukulele page) and passes 7 % 5 -
	 * 1 = 1 to gotoPagerIndex.
	 */
	private void setTitleFunc() {
		RelativeLayout rlLeftArrow = (RelativeLayout) findViewById(R.id.rlLeftArrow);
		rlLeftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTitleBackgroundByIndex(ivp.getCurrentItem() - 1);
				ivp.gotoPagerIndex((ivp.getCurrentItem() % PAGER_COUNT) - 1);
			}
		});
		RelativeLayout rlRightArrow = (RelativeLayout) findViewById(R.id.rlRightArrow);
		rlRightArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTitleBackgroundByIndex(ivp.getCurrentItem() + 1);
				ivp.gotoPagerIndex((ivp.getCurrentItem() % PAGER_COUNT) + 1);
			}
		});
	}

	/**
	 * Each bottom button gets ButtonTouchEffect's press effect before its click action.
	 */
	private void setBottomFunc() {
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		ButtonTouchEffect.buttonEffect(btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PageMain.this, PageSearch.class));
			}
		});

		Button btnFacebook = (Button) findViewById(R.id.btnFacebook);
		ButtonTouchEffect.buttonEffect(btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalParams.URL_FB));
				startActivity(browserIntent);
			}
		});

		Button btnFuncList = (Button) findViewById(R.id.btnFuncList);
		ButtonTouchEffect.buttonEffect(btnFuncList);
		btnFuncList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the page list; showFullScreen and each page-list button also hide it.
				if (rlFuncList.getVisibility() == View.VISIBLE) {
					rlFuncList.setVisibility(View.GONE);
				} else {
					rlFuncList.setVisibility(View.VISIBLE);
				}
			}
		});

		Button btnPersonal = (Button) findViewById(R.id.btnPersonal);
		ButtonTouchEffect.buttonEffect(btnPersonal);
		btnPersonal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FaceBookAdapter fba = new FaceBookAdapter(PageMain.this);
				// Without a stored Facebook access token the login page opens instead of the
				// personal page.
				if (fba.getAccessToken() == null) {
					startActivity(new Intent(PageMain.this, PageFacebookLogin.class));
				} else {
					Intent intent = new Intent(PageMain.this, PageAboutMe.class);
					startActivity(intent);
				}
			}
		});

		Button btnSetting = (Button) findViewById(R.id.btnSetting);
		ButtonTouchEffect.buttonEffect(btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PageMain.this, PageSetting.class));
			}
		});
	}

	/**
	 * Caches the layouts that later methods show, hide or recolour. The screen size is stored in
	 * GlobalParams before ViewAdjuster reads it.
	 */
	private void initView() {
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
		rlTitleImage = (RelativeLayout) findViewById(R.id.rlTitleImage);
		rlFuncList = (RelativeLayout) findViewById(R.id.rlFuncList);
		rlShadowTop = (RelativeLayout) findViewById(R.id.rlShadowTop);
		rlShadowBottom = (RelativeLayout) findViewById(R.id.rlShadowBottom);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		GlobalParams.SCREEN_WIDTH = display.getWidth();
		GlobalParams.SCREEN_HEIGHT = display.getHeight();

		// Layout was designed for 720x1280; scale all children to the actual screen
		ViewAdjuster va = new ViewAdjuster(720, 1280, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	}

	private void setPagerFragment() {
		fragmentHots = new FragmentHot();
		fragmentUkelele = new FragmentUkelele();
		fragmentGuitar = new FragmentGuitar();
		fragmentElectricGuitar = new FragmentElectricGuitar();
		fragmentMyFavorite = new FragmentMyFavorite();

		// Maps positions 0..4 to the fields' fragments. Any other position returns null, so the
		// InfinitePagerAdapter wrapper must only ask for positions inside getCount.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			public int getCount() {
				return PAGER_COUNT;
			}

			@Override
			public Fragment getItem(int position) {
				BaseFragment fragment = null;
				switch (position) {
				case 0: {
					fragment = fragmentHots;
					break;
				}
				case 1: {
					// Billing is passed in every time the pager asks for this page, so a recreated
					// page view still gets the current processor.
					fragmentUkelele.initInBilling(bp);
					fragment = fragmentUkelele;
					break;
				}
				case 2: {
					fragmentGuitar.initInBilling(bp);
					fragment = fragmentGuitar;
					break;
				}
				case 3: {
					fragmentElectricGuitar.initInBilling(bp);
					fragment = fragmentElectricGuitar;
					break;
				}
				case 4: {
					fragment = fragmentMyFavorite;
					break;
				}
				}
				return fragment;
			}
		};

		ivp = (InfiniteViewPager) findViewById(R.id.ivpControl);
		ivp.setAdapter(new InfinitePagerAdapter(pagerAdapter));
		ivp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// State kept between scroll callbacks. DirectionDegree is the first offset of the
			// current swipe, and 0 means no swipe is under way. PagerIndexBase is the settled page
			// folded to 0..4, PagerIndexTarget is the last selected raw position, and TurnDegree
			// is the blend fraction from 0 to 1.
			private float DirectionDegree = 0f;
			private int PagerIndexBase = 0;
			private int PagerIndexTarget = 0;
			private float TurnDegree = 0f;

			@Override
			public void onPageSelected(int position) {
				PagerIndexTarget = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				// An offset of 0 means the pager is resting on a page, and button jumps are
				// excluded, so neither case blends.
				if (positionOffset == 0f || isTouchChange) {
					return;
				}
				// The first callback of a swipe only records its offset and clears the direction
				// flags. The direction is read from the next callback by comparing against this
				// value.
				if (DirectionDegree == 0) {
					DirectionDegree = positionOffset;
					isIncreaseChange = false;
					isDecreaseChange = false;
					iTargerPagerIndex = 0;
				} else {
					float offsetAbs;
					// A rising offset means moving towards the next page, so the target is base +
					// 1 and TurnDegree is the offset. If the swipe began the other way,
					// isDecreaseChange is already set and the target stays at base. Example: base
					// 2, offsets 0.1 then 0.3 gives target 3 and TurnDegree 0.3.
					if (positionOffset > DirectionDegree) {
						offsetAbs = positionOffset;
						iTargerPagerIndex = PagerIndexBase + 1;
						if (!(isIncreaseChange || isDecreaseChange)) {
							isIncreaseChange = true;
						}
						if (isDecreaseChange) {
							iTargerPagerIndex = PagerIndexBase;
						}

						TurnDegree = positionOffset;
					} else {
						// A falling offset means moving back. The distance travelled is 1 -
						// offset, so an offset of 0.7 gives TurnDegree 0.3 towards base - 1.
						offsetAbs = 1 - positionOffset;
						iTargerPagerIndex = PagerIndexBase - 1;
						if (!(isDecreaseChange || isIncreaseChange)) {
							isDecreaseChange = true;
						}
						if (isIncreaseChange) {
							iTargerPagerIndex = PagerIndexBase;
						}

						TurnDegree = 1 - positionOffset;
					}
					try {
						if (GlobalParams.hmPagerTitleColor != null && GlobalParams.hmPagerTitleColor.size() > 0) {
							// Java's % keeps the sign, so swiping back from base 0 gives target
							// -1, and -1 % 5 = -1; case -1 maps that to the favourite colour.
							// Pages 1 to 3 also get their list header recoloured ahead of arrival.
							switch (iTargerPagerIndex % PAGER_COUNT) {
							case 0: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS);
								break;
							}
							case 1: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE);
								fragmentUkelele.setListViewHeaderColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE));
								break;
							}
							case 2: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_GITER);
								fragmentGuitar.setListViewHeaderColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_GITER));
								break;
							}
							case 3: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_E_GITER);
								fragmentElectricGuitar.setListViewHeaderColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_E_GITER));
								break;
							}
							case 4: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_FAVORITE);
								break;
							}
							case -1: {
								TargetColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_FAVORITE);
								break;
							}

							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Past halfway the target page's image shows with the stepped alpha from
					// getIncreaseAlpha, for example 0.75 gives 0.5. Before halfway the page being
					// left stays, fading as 1 - 2 * offsetAbs, so 0.3 gives 0.4. The ±1 turns the
					// target back into that page's index.
					if (offsetAbs > 0.5) {
						setTitleImageByIndexWithAlpha(iTargerPagerIndex, getIncreaseAlpha(offsetAbs));
					} else if (isIncreaseChange) {
						setTitleImageByIndexWithAlpha(iTargerPagerIndex - 1, 1 - 2 * offsetAbs);
					} else if (isDecreaseChange) {
						setTitleImageByIndexWithAlpha(iTargerPagerIndex + 1, 1 - 2 * offsetAbs);
					}
				}

				// Blend the title color from the source page towards the target page
				int iSourceRed = (SourceColor >> 16) & 0xFF;
				int iSourceGreen = (SourceColor >> 8) & 0xFF;
				int iSourceBlue = (SourceColor >> 0) & 0xFF;

				int iTargetRed = (TargetColor >> 16) & 0xFF;
				int iTargetGreen = (TargetColor >> 8) & 0xFF;
				int iTargetBlue = (TargetColor >> 0) & 0xFF;

				// Linear blend per channel. For example, a source red of 200, a target red of 100
				// and a TurnDegree of 0.3 give 200 - 30 = 170, with the cast truncating. Alpha is
				// always forced to 255.
				int iChangeRed = (int) (iSourceRed + (iTargetRed - iSourceRed) * TurnDegree);
				int iChangeBlue = (int) (iSourceBlue + (iTargetBlue - iSourceBlue) * TurnDegree);
				int iChangeGreen = (int) (iSourceGreen + (iTargetGreen - iSourceGreen) * TurnDegree);
				setTitleBackgroundColor(Color.argb(255, iChangeRed, iChangeGreen, iChangeBlue));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				// Only the idle state matters. It commits the selected page as the new base and
				// resets everything the next swipe depends on.
				case ViewPager.SCROLL_STATE_IDLE:
					try {
						// Pager positions can lie outside 0..4. The % PAGER_COUNT folds them so the base
						// index and the switch below match the five pages.
						PagerIndexBase = PagerIndexTarget % PAGER_COUNT;
						// Clearing DirectionDegree makes the next scroll callback start a new
						// swipe. The title image gets full alpha again and the background snaps to
						// the settled page's colour.
						DirectionDegree = 0f;
						setTitleImageByIndexWithAlpha(PagerIndexBase, 1f);
						setTitleBackgroundByIndex(PagerIndexBase);
						// SourceColor becomes the settled page's colour for the next blend. Pages
						// 1 to 3 refresh their billing state, and the favourite page reloads its
						// data on every arrival.
						switch (PagerIndexBase % PAGER_COUNT) {
						case 0: {
							SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS);
							break;
						}
						case 1: {
							SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE);
							fragmentUkelele.updateBilling();
							break;
						}
						case 2: {
							SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_GITER);
							fragmentGuitar.updateBilling();
							break;
						}
						case 3: {
							SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_E_GITER);
							fragmentElectricGuitar.updateBilling();
							break;
						}
						case 4: {
							SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_FAVORITE);
							fragmentMyFavorite.initData();
							break;
						}
						default:
							break;
						}
						// Placed after the colour lookups, so it is reached only if none of them
						// throws.
						isTouchChange = false;
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Turns the distance past the halfway point into a stepped alpha, so the incoming title image
	 * fades in by bands of 0.1 (0.5 to 0.6 gives 0.1, up to 0.9 to 1.0 giving 0.9). Anything else
	 * stays fully opaque.
	 */
	private float getIncreaseAlpha(float alpha) {
		float result = 1;
		if (alpha > 0.5 && alpha < 0.6) {
			result = 0.1f;
		} else if (alpha > 0.6 && alpha < 0.7) {
			result = 0.3f;
		} else if (alpha > 0.7 && alpha < 0.8) {
			result = 0.5f;
		} else if (alpha > 0.8 && alpha < 0.9) {
			result = 0.7f;
		} else if (alpha > 0.9 && alpha < 1.0) {
			result = 0.9f;
		}
		return result;
	}

	/**
	 * Takes an Integer so a missing map entry can be passed straight from hmPagerTitleColor.get.
	 */
	private void setTitleBackgroundColor(Integer color) {
		// A page whose colour has not come yet (no video reply) leaves the title as it is.
		if (color != null)
			rlTitle.setBackgroundColor(color);
	}

	private void setTitleBackgroundByIndex(int index) {
		// Raw pager positions are folded first, so a position of 12 colours the title as page 2. A
		// negative remainder other than 0 matches no case.
		switch (index % PAGER_COUNT) {
		case 0:
			setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS));
			break;
		case 1:
			setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE));
			break;
		case 2:
			setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_GITER));
			break;
		case 3:
			setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_E_GITER));
			break;
		case 4:
			setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_FAVORITE));
			break;
		default:
			break;
		}
	}

	/**
	 * The last resource id is remembered, so repeated scroll callbacks for the same page do not
	 * reset the background drawable.
	 */
	private void setTitleImage(int resId) {
		if (titleImageId != resId) {
			titleImageId = resId;
			rlTitleImage.setBackgroundResource(titleImageId);
		}
	}

	private void setTitleImageByIndex(int index) {
		switch (index % PAGER_COUNT) {
		case 0:
			setTitleImage(R.drawable.bar_top_new);
			break;
		case 1:
			setTitleImage(R.drawable.bar_top_ukelele);
			break;
		case 2:
			setTitleImage(R.drawable.bar_top_guitar);
			break;
		case 3:
			setTitleImage(R.drawable.bar_top_st);
			break;
		case 4:
			setTitleImage(R.drawable.bar_top_fav);
			break;
		// Covers the target -1 produced when swiping back from page 0, shown as the favourite
		// page.
		case -1:
			setTitleImage(R.drawable.bar_top_fav);
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void setTitleImageByIndexWithAlpha(int index, float alpha) {
		// View.setAlpha needs API 11. Older devices just swap the image without fading.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			rlTitleImage.setAlpha(alpha);
		}
		setTitleImageByIndex(index);
	}

	/**
	 * The fragments register these Handlers. The billing callbacks call dispatchMessage, which
	 * runs the handler at once on the calling thread instead of queueing the message.
	 */
	public void setGuitarPurchasedHandler(Handler handlerListener) {
		this.handlerGuitarPurchased = handlerListener;
	}

	public void setUkelelePurchasedHandler(Handler handlerListener) {
		this.handlerUkelelePurchased = handlerListener;
	}

	public void setEGuitarPurchasedHandler(Handler handlerListener) {
		this.handlerEGuitarPurchased = handlerListener;
	}

	/**
	 * Receives the hot-video reply. msg.what 3 or 4 carry a map of video categories, and any other
	 * code shows the no-network toast. A null or empty map returns without hiding the splash.
	 */
	private Handler handlerGetVideo = new Handler() {

		@Override
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3:
			case 4: {
				HashMap<String, WebServiceDO.VideoCategory> wsdoDO = (HashMap<String, WebServiceDO.VideoCategory>) msg.obj;
				if (wsdoDO == null || wsdoDO.size() <= 0) {
					return;
				}
				// The favourite colour is stored before any fragment reads the colour map.
				initFavorite();
				disableSplash();
				boolean isSuccessInitial = fragmentHots.initData();
				// If the hot page cannot load its data, PageMain is started again with
				// FLAG_ACTIVITY_CLEAR_TOP. The remaining setup below still runs for this instance.
				if (!isSuccessInitial) {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(PageMain.this, PageMain.class);
					startActivity(intent);
				}
				fragmentUkelele.initData();
				fragmentMyFavorite.initData();

				setTitleBackgroundColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS));
				fragmentHots.setListViewHeaderColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS));
				fragmentUkelele.setListViewHeaderColor(GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_UKULELE));

				// The first page shown is the hot page, so its colour is the source for the first
				// swipe's blend.
				SourceColor = GlobalParams.hmPagerTitleColor.get(GlobalParams.PAGER_HOTS);
				break;
			}
			default: {
				Toast.makeText(PageMain.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
				break;
			}
			}
		}

	};

	/**
	 * The favourite page's colour is a fixed value rather than one taken from the reply map.
	 */
	private void initFavorite() {
		GlobalParams.hmPagerTitleColor.put(GlobalParams.PAGER_FAVORITE, Color.parseColor("#FFDA006B"));
	}

	/**
	 * The bottom bar appears as soon as data arrives. The splash runs a one-second animation, then
	 * is hidden and its bitmap dropped, and only then is the help page considered.
	 */
	private void disableSplash() {
		final ImageView ivSplash = (ImageView) findViewById(R.id.ivSplash);
		Animation am = AnimationUtils.loadAnimation(this, R.anim.splash);
		am.setDuration(1000);
		am.setRepeatCount(0);
		am.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivSplash.setVisibility(View.GONE);
				ivSplash.setImageBitmap(null);
				showHelp();
			}
		});
		rlBottom.setVisibility(View.VISIBLE);
		ivSplash.setAnimation(am);
		am.start();
	}

	/**
	 * The help page opens only while LikeShareHelper reports no stored help data, so it shows
	 * until that data is saved.
	 */
	private void showHelp() {
		final LikeShareHelper lsh = new LikeShareHelper(this);
		if (!lsh.isHelpDataStored()) {
			startActivity(new Intent(this, PageHelp.class));
		}
	}

	@SuppressLint("NewApi")
	public void showFullScreen(final boolean isFullScreen) {
		// Scrolling down hides the title and bottom bars so the list fills the screen; scrolling
		// up brings them back.
		if (this.isFullScreen == isFullScreen)
			return;
		this.isFullScreen = isFullScreen;
		int visibility = isFullScreen ? View.GONE : View.VISIBLE;
		rlTitle.setVisibility(visibility);
		rlShadowTop.setVisibility(visibility);
		rlBottom.setVisibility(visibility);
		rlShadowBottom.setVisibility(visibility);
		if (isFullScreen)
			rlFuncList.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results go to the billing processor so a purchase flow started from a fragment
		// can complete. Before initialization they are only logged.
		if (bp != null && bp.isInitialized()) {
			bp.handleActivityResult(requestCode, resultCode, data);
		} else {
			Log.e("onActivityResult", "BillingProcessor is not initialized");
		}
	}

	@Override
	public void onBillingInitialized() {
		Log.i("onBillingInitialized", "Initialized Billing Successful!");
		bp.loadOwnedPurchasesFromGoogle();
	}

	@Override
	public void onProductPurchased(String productId) {
		bp.loadOwnedPurchasesFromGoogle();
		Message msg = new Message();
		if (productId.contains(GlobalParams.BILLING_GUITAR_BY_ID_PATTERN)) {
			Log.i("onProductPurchased", "Guitar productId = " + productId);
			msg.what = 1;
			msg.obj = productId;
			handlerGuitarPurchased.dispatchMessage(msg);
		} else if (productId.contains(GlobalParams.BILLING_UKELELE_BY_ID_PATTERN)) {
			Log.i("onProductPurchased", "Ukelele productId = " + productId);
			msg.what = 1;
			msg.obj = productId;
			handlerUkelelePurchased.dispatchMessage(msg);
		} else if (productId.contains(GlobalParams.BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN)) {
			Log.i("onProductPurchased", "Ukelele productId = " + productId);
			msg.what = 1;
			msg.obj = productId;
			handlerEGuitarPurchased.dispatchMessage(msg);
		} else {
			Log.e("onProductPurchased", "Unknow productId = " + productId);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		bp.loadOwnedPurchasesFromGoogle();
		Message msg = new Message();
		msg.what = 2;
		if (handlerGuitarPurchased != null) {
			handlerGuitarPurchased.dispatchMessage(msg);
		}
		if (handlerUkelelePurchased != null) {
			handlerUkelelePurchased.dispatchMessage(msg);
		}
		if (handlerEGuitarPurchased != null) {
			handlerEGuitarPurchased.dispatchMessage(msg);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		switch (errorCode) {
		case 100: {
			Log.e("onBillingError", "Failed to load purchases!");
			break;
		}
		case 101: {
			Log.e("onBillingError", "Failed to initialize purchases!");
			break;
		}
		case 102: {
			Log.e("onBillingError", "Invalid signature error!");
			break;

		}
		case 103: {
			Log.e("onBillingError", "Lost context error!");
			break;
		}
		case 110: {
			Log.e("onBillingError", "Other Error");
			break;
		}
		}
	}
}
