/*
 * Gives the base behaviour for code that uses a downloaded package. JSON and images are read from
 * the package folder, and JSON falls back to a zip bundled with the app. The constructor opens
 * that bundled zip once. The load methods first try the cached file under getPackagePath() and use
 * the bundle only if the cached file fails or lacks the needed data. bfgPackageManager calls
 * getPackagePath(), getActiveFiles() and updated() on an instance after it unpacks a download, and
 * subclasses can override those hooks.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgPackageConsumer {

    public static final String kIconsHiddenFolder = ".icons";

    public String getPackagePath(){
        return bfgUtils.getExternalCachePath();
    }

    /**
     * Called by the manager after a download is unzipped and the cache is cleaned, so a consumer
     * can reload. The base version does nothing.
     */
    public void updated(){

    }

    /**
     * A null return tells bfgPackageManager.cleanupCache to skip cache pruning entirely. A list
     * makes it delete every cache entry not named in the list.
     */
    public Vector<String> getActiveFiles(){
        return null;
    }

    public static final String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
    protected ZipLoaderVM defaultPackage_zipFile;

    /**
     * Images are read only from the bundled zip at scale 1.0, with the package path passed along
     * to bfgUtils.
     */
    public Bitmap loadImage(String image){
        return bfgUtils.loadImageFromZipFile(this.defaultPackage_zipFile, image, 1.0f, this.getPackagePath());
    }

    /**
     * A cached file counts as usable only if the key maps to a non-empty Vector. For example,
     * {"ads": []} or a missing "ads" key loads the bundled copy instead. A cached file that cannot
     * be read or parsed also falls back, and the result can still be null if the bundle lacks the
     * file.
     */
    public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String file, String key) {
        Hashtable<String,Object> json = this.loadJSON(file);
        if(json != null){
            Set<String> keys = json.keySet();
            boolean keyExists = keys.contains(key);
            Object vector = json.get(key);
            boolean isVector = vector instanceof Vector;
            boolean vectorIsEmpty = false;
            if(isVector){
                vectorIsEmpty = ((Vector<?>)vector).isEmpty();
            }
            // The same test fails when the key exists with a non-Vector value, so a string or map
            // value also triggers the fallback.
            if(!(keyExists && isVector && !vectorIsEmpty)){
                json = loadFileAsTextFromDefaultPackage(file);
            }
        }else{
            json = loadFileAsTextFromDefaultPackage(file);
        }
        return json;
    }

    public Hashtable<String, Object> loadJSONUseDefaultOnException(String file) {
        Hashtable<String,Object> json = this.loadJSON(file);
        if(json == null){
            json = loadFileAsTextFromDefaultPackage(file);
        }
        return json;
    }

    /**
     * Returns null on any failure (missing file, bad encoding, read or parse error) because every
     * exception is caught. Callers treat null as "use the default package".
     */
    private Hashtable<String,Object> loadJSON(String filename){
        Hashtable<String,Object> resultAsset = null;

        File jsonFile = new File (this.getPackagePath(), filename);
        try {
            FileInputStream is = new FileInputStream(jsonFile);
            try {
                byte[] data = bfgUtils.dataFromInputStream(is);
                String jsonString = new String(data, "UTF-8");
                resultAsset = bfgSettings.readFromJSON(jsonString, null);
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            // don't worry about it
            // just try default/asset package later
        } catch (UnsupportedEncodingException e) {
        }catch(Exception e){

        }
        return resultAsset;
    }

    /***
     * @param keyInBundle = The name of the file we want to load from the bundle
     * @return A hashtable containing the parsed key/value information from a .json file
     *
     * This method does not search for the file in the package path; it only reads the bundle.
     */
    private Hashtable<String, Object> loadFileAsTextFromDefaultPackage(String keyInBundle){
        // If the bundled zip could not be opened, this returns null and the caller gets null.
        return this.defaultPackage_zipFile == null ? null : bfgSettings.readFromJSON(this.defaultPackage_zipFile.fileAsText(keyInBundle), null);
    }

    /**
     * Opens the bundled ad zip once per consumer. A null result leaves defaultPackage_zipFile
     * null, which loadImage passes straight to bfgUtils and which the JSON fallback turns into
     * null.
     */
    public bfgPackageConsumer(){
        String location = bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE);

        this.defaultPackage_zipFile = ZipLoaderVM.initFromZipFile(location);
        if(this.defaultPackage_zipFile == null){
            //We couldn't access the default package
        }
    }
};
