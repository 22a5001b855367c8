/*
 * Holds one ad's settings: identifier, weight, transition time, type, active date range, store
 * URL, image file name and effect data. initWithDictionary and loadRules fill them from a parsed
 * dictionary. The image file is chosen by the user's preferred language, with the "en" entry as
 * fallback. loadImage asks bfgAdManager's shared instance to load it. destroy sets every reference
 * field to null.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Hashtable;

public class bfgad
{
    private static final String TAG = "bfgad";

    private String bundleIdentifier;
    /**
     * loadRules turns a missing entry into the default 1 and an explicit 0 into 1.
     */
    private int weight;
    private int transitionTime;
    private String               adtype;
    private Date                beginDate;
    private Date                endDate;
    private String               appstoreUrl;
    private String               imageFileName;
    /**
     * The "effect" entry of the input dictionary, stored as the same object.
     */
    private Hashtable<String, Object>                  animations;

    // getters and setters
    public String getbundleIdentifier()
    {
            return bundleIdentifier;
    }
    public void setbundleIdentifier(String _bundleIdentifier)
    {
            bundleIdentifier = _bundleIdentifier;
    }
    public String getappstoreUrl()
    {
            return appstoreUrl;
    }
    public void setappstoreUrl(String _appstoreUrl)
    {
            appstoreUrl = _appstoreUrl;
    }
    public String getadtype()
    {
            return adtype;
    }
    public void setadtype(String _adtype)
    {
            adtype = _adtype;
    }
    public Date getbeginDate()
    {
            return beginDate;
    }
    public void setbeginDate(Date _beginDate)
    {
            beginDate = _beginDate;
    }
    public Date getendDate()
    {
            return endDate;
    }
    public void setendDate(Date _endDate)
    {
            endDate = _endDate;
    }
    public String getimageFileName()
    {
            return imageFileName;
    }
    public void setimageFileName(String _imageFileName)
    {
            imageFileName = _imageFileName;
    }
    public Hashtable<String, Object> getanimations()
    {
            return animations;
    }
    public void setanimations(Hashtable<String, Object> _animations)
    {
            animations = _animations;
    }
    public int getweight()
    {
            return weight;
    }
    public void setweight(int _weight)
    {
            weight = _weight;
    }
    public int gettransitionTime()
    {
            return transitionTime;
    }
    public void settransitionTime(int _transitionTime)
    {
            transitionTime = _transitionTime;
    }
    // end getters and setters

    public void destroy()
    {
        bundleIdentifier = null;
        appstoreUrl = null;
        adtype = null;
        imageFileName = null;
        // loadRules stores the dictionary's own table, so clearing it also empties it for any
        // other holder of that table.
        if (animations != null) {
            animations.clear();
            animations = null;
        }
        beginDate = null;
        endDate = null;
    }

    /**
     * Returns this so creation and loading chain, as in new bfgad().initWithDictionary(dict).
     */
    public bfgad initWithDictionary (Hashtable<String, Object> dictionary)
    {
        loadRules(dictionary);
        return this;
    }

    public void loadRules(Hashtable<String, Object> dictionary)
    {
        // An absent key yields null; a present value of another type throws ClassCastException
        // from the cast.
        bundleIdentifier = (String)dictionary.get("identifier");
        weight = bfgUtils.readIntFromDictionary(dictionary, "weight", 1);
        // Example: "weight" = 0 gives 1, a missing "weight" gives the default 1, and "weight" = 5
        // stays 5.
        if (weight == 0) {
            weight = 1;
        }
        transitionTime = bfgUtils.readIntFromDictionary(dictionary, "transition_time", 1);
        adtype = (String)dictionary.get("type");
        // A parse failure is swallowed, leaving beginDate as it was, which is null on a fresh
        // object.
        try {
            Object objValue = dictionary.get("start_datetime");
            if (objValue != null) {
                // Parsed with bfgUtils' shared formatter for the current time zone.
                beginDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(objValue.toString());
            }
        }
        catch (Exception e) {
        }
        try {
            Object objValue = dictionary.get("end_datetime");
            if (objValue != null) {
                endDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(objValue.toString());
            }
        }
        catch (Exception e) {
        }
        appstoreUrl = (String)dictionary.get("appstore_url");
        animations = (Hashtable<String, Object>)dictionary.get("effect");
        Hashtable<String, Object> imagesDict = (Hashtable<String, Object>)dictionary.get("images");
        // When the preferred language has no entry, the "en" file is used; if neither exists,
        // imageFileName is null and loadImage returns null.
        imageFileName = (String)imagesDict.get(bfgUtils.userPreferredLanguage());
        if (imageFileName == null) {
            imageFileName = (String)imagesDict.get("en");
        }
    }

    public Bitmap loadImage()
    {
        Bitmap bitmap = null;
        // Without a file name no load is attempted.
        if (imageFileName != null) {
            bitmap = bfgAdManager.sharedInstance().loadImage(imageFileName);
        }
        return bitmap;
    }
 }
