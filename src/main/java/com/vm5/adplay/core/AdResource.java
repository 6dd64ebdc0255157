/*
 * Tracks the downloadable files of one ad, keyed by file name, each with a source URL, local path,
 * resource id and downloaded flag. Callers register files with addResource, mark them done with
 * setDownloadedByName, and poll isAllDownloaded to learn whether the ad is complete. Lookups by an
 * unknown name return null or 0 instead of throwing.
 */
package com.vm5.adplay.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdResource {
    private static final String LOG_TAG = "AdResource";
    private String adId;
    /**
     * A name maps to at most one entry, so adding the same name again replaces the earlier
     * metadata.
     */
    private HashMap<String, ResourceMeta> resources;

    public AdResource(String adid) {
        resources = new HashMap<String, ResourceMeta>();
        adId = adid;
    }

    public void addResource(String name, String url, String path, int resid, boolean isDownloaded) {
        ResourceMeta meta = new ResourceMeta(name, url, path, resid, isDownloaded);
        resources.put(name, meta);
    }

    public String getUrlByName(String name) {
        ResourceMeta meta = resources.get(name);
        // An unregistered name yields null, the same result as a stored null URL.
        if (meta != null) {
            return meta.getUrl();
        }

        return null;
    }

    public String getPathByName(String name) {
        ResourceMeta meta = resources.get(name);
        if (meta != null) {
            return meta.getPath();
        }

        return null;
    }

    public int getResIdByName(String name) {
        ResourceMeta meta = resources.get(name);
        if (meta != null) {
            return meta.getResId();
        }

        // A missing name returns 0, which callers cannot tell apart from a stored id of 0.
        return 0;
    }

    public void setDownloadedByName(String name) {
        ResourceMeta meta = resources.get(name);
        // Names that were never added are ignored silently, so a misspelled name leaves the ad
        // incomplete.
        if (meta != null) {
            meta.setDownloaded(true);
        }
    }

    // check if all resources are downloaded
    public boolean isAllDownloaded() {
        // With no resources the loop never runs, so an empty ad counts as fully downloaded.
        Iterator<Map.Entry<String, ResourceMeta>> iter = resources.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ResourceMeta> entry = iter.next();
            if (!entry.getValue().isDownloaded()) {
                return false;
            }
        }

        return true;
    }

    public Set<String> getAllResourceNames() {
        // The returned set is a live view backed by the map. Its iteration order is HashMap order,
        // not insertion order, and calling addResource while iterating it throws
        // ConcurrentModificationException.
        return resources.keySet();
    }

    @Override
    public String toString() {
        // Entries are appended in HashMap iteration order, one per line after the "adId:" header.
        String info = adId + ":\n";
        Iterator<Map.Entry<String, ResourceMeta>> iter = resources.entrySet().iterator();
        while (iter.hasNext()) {
            info += iter.next().getValue().toString();
            info += "\n";
        }

        return info;
    }

    /**
     * This is a non-static inner class, so each instance keeps a reference to its enclosing
     * AdResource.
     */
    private class ResourceMeta {
        private String name;
        private String url;
        private String path;
        private boolean downloaded;
        private int resId;

        public ResourceMeta(String name, String url, String path, int resid, boolean isDownloaded) {
            this.name = name;
            this.url = url;
            this.path = path;
            downloaded = isDownloaded;
            resId = resid;
        }

        public int getResId() {
            return resId;
        }

        public void setResId(int resId) {
            this.resId = resId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean isDownloaded) {
            this.downloaded = isDownloaded;
        }

        @Override
        public String toString() {
            return "AdResourceMeta{" + "mName='" + name + '\''
                    + ", mUrl='" + url + '\'' + ", mPath='" + path + '\''
                    + ", mIsDownloaded=" + downloaded + ", mResId=" + resId + '}';
        }
    }
}
