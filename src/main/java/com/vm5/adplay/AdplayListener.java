package com.vm5.adplay;

/**
 * Listener interface
 */
public interface AdplayListener
{

    /**
     * When an advertising is ready, adId will be reported.
     *
     * @param adId the ready adId
     */
    void onAdplayReady(String adId);

    /**
     * When an error occurs, an error code will be reported.
     * @param adId the ad id which causes the error
     * @param error the error code for each error type
     */
    void onAdplayError(String adId, AdplayErrorCode error);

    /**
     * When an ad is closed, an close info will be reported.
     *
     * @param adId the closed adId
     * @param closeCode the close code
     * @param exitCode the exit code
     */
    void onAdplayClosed(String adId, AdplayCloseCode closeCode, int exitCode);

    /**
     * When an ad is finished, an end info will be reported.
     *
     * @param adId the finished adId
     */
    void onAdplayFinished(String adId);

    /**
     * When an ad is shown to user, an open info will be reported.
     *
     * @param adId the shown adId
     */
    void onAdplayShown(String adId);

    /**
     * When an ad status is ready for showing, a list of ready ad id will be reported.
     *
     * @param adIds the adId list
     */
    void onAdplayAdListReady(String[] adIds);

    /**
     * When Start Button in Intro View is clicked, this will be reported.
     */
    void onAdplayIntroStartBtnClicked();

}
