/*
 * Manages ad files under a base directory, with one subdirectory per ad id holding a background
 * image, an icon and an apk_info.txt index that maps each file name to its source URL.
 * setLatestAdList must run first, because getLatestAdList, getUpdateAdList and writeAdFileInfo all
 * read latestAdList. getUpdateAdList compares that list with the directories scanLocalList finds
 * on disk. It deletes directories of dropped or changed ads and returns only the ads that still
 * need downloading. Once an ad's files are in place, writeAdFileInfo records their URLs so that
 * later scans treat the ad as current.
 */
package com.vm5.adplay.core;

import com.vm5.utils.AdLog;
import com.vm5.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For loading ads.
 */
public class AdResourceHelper {
    private static final String LOG_TAG = "AdResourceHelper";
    private String basePath;
    /**
     * Rebuilt from scratch by each scanLocalList call, in the order that listFiles returns
     * directories.
     */
    private LinkedHashMap<String, AdResource> localAdList = null;
    /**
     * Insertion order follows the server's JSON array, so the id array and the update list keep
     * that order.
     */
    private LinkedHashMap<String, AdResource> latestAdList = null;

    public AdResourceHelper(String path) {
        AdLog.d(LOG_TAG, "AdResourceHelper path = " + path);
        basePath = path;
    }

    /**
     * For example, base "B", id "a1" and resource "apk_icon.png" give "B/a1/apk_icon.png".
     */
    public String getResourcePath(String adid, String res_name) {
        return basePath + "/" + adid + "/" + res_name;
    }

    public void setLatestAdList(JSONArray ad_list) {
        // Each call replaces the whole map, so ads missing from a new array are dropped rather
        // than kept.
        latestAdList = new LinkedHashMap<String, AdResource>();

        int ad_cnt = ad_list.length();
        for (int i = 0; i < ad_cnt; i++) {
            JSONObject ad_obj = null;
            try {
                ad_obj = ad_list.getJSONObject(i);
                if (ad_obj != null) {
                    String ad_id = ad_obj.getString("ad_id");
                    // Only single, ordinary path segments pass, which keeps each ad's directory
                    // directly under basePath.
                    if (!isAdDirName(ad_id)) {
                        AdLog.e(LOG_TAG, "setLatestAdList: invalid ad_id " + ad_id);
                        continue;
                    }
                    // getString throws JSONException when a key is absent, so an ad lacking either
                    // URL is skipped by the catch below.
                    String icon_url = ad_obj.getString("icon");
                    String bg_url = ad_obj.getString("background");

                    AdResource adResource = new AdResource(ad_id);
                    // Both files start with downloaded set to false, so isAllDownloaded stays
                    // false until each one is marked.
                    adResource.addResource("apk_bg.jpg", bg_url, getResourcePath(ad_id, "apk_bg.jpg"), -100, false);
                    adResource.addResource("apk_icon.png", icon_url, getResourcePath(ad_id, "apk_icon.png"), -101, false);
                    latestAdList.put(ad_id, adResource);
                }
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "setLatestAdList: " + e);
                continue;
            }
        }
    }

    /**
     * return ad_id array of the latest ad list
     */
    public String[] getLatestAdList() {
        // Returns a new array in server order, which is empty when the latest list has no valid
        // ads.
        return new ArrayList<String>(latestAdList.keySet()).toArray(new String[] {});
    }

    /**
     * get the list of ad we don't have and will be downloaded
     */
    public LinkedHashMap<String, AdResource> getUpdateAdList() {
        LinkedHashMap<String, AdResource> localList = scanLocalList();
        // The copy starts with every latest ad, and only unchanged local ads are removed from it.
        // For example, with latest {A, B, C} and local {A with the same URLs, B with a new
        // background URL, D}, D's directory is deleted, B's directory is deleted and B stays in
        // the list, and A is removed, which returns {B, C}.
        LinkedHashMap<String, AdResource> updateList = new LinkedHashMap<String, AdResource>(latestAdList);
        // A missing, non-directory or empty base directory means every latest ad is returned for
        // download.
        if (localList == null || localList.isEmpty()) {
            AdLog.e(LOG_TAG, "getUpdateAdList: localList is empty");
        } else {
            for (Map.Entry<String, AdResource> entry : localList.entrySet()) {
                String localAdId = entry.getKey();
                AdResource oldAdRes = entry.getValue();

                if (!latestAdList.containsKey(localAdId)) {
                    AdLog.d(LOG_TAG, "Remove deprecated ad: " + localAdId);
                    Utils.deleteRecursive(new File(basePath, localAdId));

                    continue;
                }

                AdResource newAdRes  = latestAdList.get(localAdId);
                String oldAdBgUrl = oldAdRes.getUrlByName("apk_bg.jpg");
                String oldAdIconUrl = oldAdRes.getUrlByName("apk_icon.png");
                String newAdBgUrl = newAdRes.getUrlByName("apk_bg.jpg");
                String newAdIconUrl = newAdRes.getUrlByName("apk_icon.png");

                // Old URLs exist only for files that are both present on disk and listed in
                // apk_info.txt. A missing image file therefore yields a null URL here and forces a
                // reload.
                if (oldAdBgUrl == null || newAdBgUrl == null
                        || oldAdIconUrl == null || newAdIconUrl == null
                        || !oldAdBgUrl.equals(newAdBgUrl) || !oldAdIconUrl.equals(newAdIconUrl)) {
                    AdLog.d(LOG_TAG, "Reload updated ad: " + localAdId);
                    Utils.deleteRecursive(new File(basePath, localAdId));

                    continue;
                }

                AdLog.d(LOG_TAG, "Skip non-updated ad: " + localAdId);
                updateList.remove(localAdId);
            }
        }

        return updateList;
    }

    private LinkedHashMap<String, AdResource> scanLocalList() {
        AdLog.d(LOG_TAG, "loadLocalList");
        File basePathFile = new File(basePath);

        // A null result here is treated by getUpdateAdList the same as an empty local list.
        if (basePathFile == null || !basePathFile.exists() || !basePathFile.isDirectory()) {
            AdLog.e(LOG_TAG, "loadLocalList error");
            return null;
        }

        localAdList = new LinkedHashMap<String, AdResource>();

        File[] files = basePathFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Plain files in the base directory are ignored; only subdirectories count as ads.
            if (file.isDirectory()) {
                HashMap<String, String> fileInfo = readAdFileInfo(file);
                // A directory without an apk_info.txt is removed so that it is fetched again as a
                // new ad.
                if (fileInfo == null) {
                    Utils.deleteRecursive(file);
                } else {
                    AdResource adResource = new AdResource(file.getName());
                    // List the files of this ad
                    File[] adfiles = file.listFiles();
                    for (int j = 0; j < adfiles.length; j++) {
                        File adfile = adfiles[j];
                        String res_name = adfile.getName();
                        String res_url = fileInfo.get(res_name);
                        // Only files named in apk_info.txt become resources, and they are marked
                        // as already downloaded.
                        if (res_url != null) {
                            adResource.addResource(res_name, res_url, adfile.getAbsolutePath(),
                                    ResourceManager.NameToId(res_name), true);
                        }
                    }
                    localAdList.put(file.getName(), adResource);
                }
            }

        }

        return localAdList;
    }

    /**
     * The ad id must be in latestAdList, and its directory must already exist, because FileWriter
     * does not create parent directories.
     */
    public void writeAdFileInfo(String adid) {
        AdLog.d("writeAdFileInfo: " + adid);
        File adPath = new File(basePath, adid);
        File allInfoFile = new File(adPath, "apk_info.txt");
        FileWriter writer = null;

        AdResource latestAdRsc = latestAdList.get(adid);
        try {
            writer = new FileWriter(allInfoFile);

            // Each line holds the file name, one space and then the URL. readAdFileInfo splits at
            // the first space, so a URL that itself contains spaces still reads back whole.
            String bg = "apk_bg.jpg" + " " + latestAdRsc.getUrlByName("apk_bg.jpg");
            String icon = "apk_icon.png" + " " + latestAdRsc.getUrlByName("apk_icon.png");
            writer.write(bg);
            writer.write("\n");
            writer.write(icon);
            writer.flush();

        } catch (IOException e) {
            if (AdLog.isErrorLoggingEnabled()) {
                e.printStackTrace();
            }
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                if (AdLog.isErrorLoggingEnabled()) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * judge if local copy needed replaced
     */

    public boolean needReload(String ad_id, String new_icon, String new_bg) {
        // An invalid id returns false before the disk is touched.
        if (!isAdDirName(ad_id)) {
            return false;
        }
        File adPath = new File(basePath, ad_id);
        if (!adPath.exists()) { // we don't have this ad, reload
            return true;
        }

        HashMap<String, String> fileInfo = readAdFileInfo(adPath);
        // A directory without a readable index is deleted and reported as needing a reload.
        if (fileInfo == null) {
            Utils.deleteRecursive(adPath);
            return true;
        } else {
            String icon = fileInfo.get("apk_icon.png");
            String bg = fileInfo.get("apk_bg.jpg");
            // Both new values must be non-null. A stored value that is absent reads as null, makes
            // equals false and so triggers a reload.
            return !new_icon.equals(icon) || !new_bg.equals(bg);
        }
    }

    private static boolean isAdDirName(String adid) {
        // "ad42" passes, while "a/b" fails because getName returns "b"; "", "." and ".." are
        // rejected outright.
        return adid != null && adid.length() > 0 && !adid.equals(".") && !adid.equals("..")
                && adid.equals(new File(adid).getName());
    }

    /**
     * Returns null only when the index file is absent or cannot be opened. An IOException during
     * reading returns the entries parsed so far.
     */
    private HashMap<String, String> readAdFileInfo(File adPath) {
        HashMap<String, String> fileInfo = new HashMap<String, String>();

        File allInfoFile = new File(adPath, "apk_info.txt");
        if (!allInfoFile.exists()) {
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(allInfoFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // A line "apk_bg.jpg U" yields the name "apk_bg.jpg" and the URL "U".
                String name = line.substring(0, line.indexOf(' '));
                String url = line.substring(line.indexOf(' ') + 1, line.length());
                fileInfo.put(name, url);
            }
        } catch (FileNotFoundException e) {
            if (AdLog.isErrorLoggingEnabled()) {
                e.printStackTrace();
            }
            return null;
        } catch (IOException e) {
            if (AdLog.isErrorLoggingEnabled()) {
                e.printStackTrace();
            }
        } finally {
            // Closing the underlying stream also releases the reader built on it.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }

        return fileInfo;
    }
}
