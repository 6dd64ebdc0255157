/*
 * ViewPager that makes a finite adapter look endless by starting far into its index range. When
 * the adapter is an InfinitePagerAdapter, every requested item is shifted forward by 100 times its
 * real count, so users can page backwards from the start. Navigation helpers move one animated
 * page at a time. setCurrentItem requires an adapter to be set first.
 */
package com.learn.mashushu.Utility;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }
 
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Goes through the override below, so a new adapter starts at the offset position, not at
        // index 0.
        setCurrentItem(0);
    }
 
    @Override
    public void setCurrentItem(int item) {
        // With a real count of 5, item 2 becomes 500 + 2 = 502, provided the adapter's count
        // exceeds 2.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()));
    }
 
    /**
     * Assumes a cycle of 5 pages and only ever moves forward. From page 503 (503 % 5 = 3) to index
     * 1, it takes 1 + 5 − 3 = 3 steps and lands on 506. Asking for the current index moves
     * nothing.
     */
    public void gotoPagerIndex(int pagerIndex) {
    	if(getCurrentItem()%5 > pagerIndex){
    		int iDiff = pagerIndex+5-(getCurrentItem()%5);
    		
    		for(int i=0;i<iDiff;i++)
    			goNextPager();
    	}
    	else{
    		int iDiff = pagerIndex-(getCurrentItem()%5);
    		
    		for(int i=0;i<iDiff;i++)
    			goNextPager();
    	}
    }
 
    public void goNextPager() {
        super.setCurrentItem(getCurrentItem() + 1, true);
    }
    
    public void goFrontPager(){
    	 super.setCurrentItem(getCurrentItem() - 1, true);
    }
 
    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // Allow for 100 back cycles from the beginning
            return infAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }
 }
