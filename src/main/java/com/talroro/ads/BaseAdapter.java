/*
 * Maps an ad type string to an adapter class name and builds that adapter by reflection, so a
 * class can be absent from a build without breaking the rest. getAdapterForType first resolves the
 * type to a class through sAdapterMap and Class.forName, then calls the class's (TalroroView,
 * String) constructor. Each failure along that path is logged under the "Talroro" tag and turned
 * into a null result. Subclasses supply loadAd and invalidate.
 */
package com.talroro.ads;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Abstract base for native ad adapters, created by reflection from the ad type.
 */
public abstract class BaseAdapter
{   
   /**
    * Keys are ad type strings and values are fully qualified class names; the table is filled once
    * in the static block and is only read afterwards.
    */
   private static final HashMap<String, String> sAdapterMap = new HashMap<String, String>();
   
   static
   {
        sAdapterMap.put("admob_native",    "com.talroro.ads.GoogleAdMobAdapter");
        sAdapterMap.put("millennial_native", "com.talroro.ads.MillennialAdapter");
        sAdapterMap.put("adsense",         "com.talroro.ads.AdSenseAdapter");
   }
   
    public abstract void invalidate();
    
    public abstract void loadAd();
    
    /**
     * Returns null for a null type, an unmapped type, a class absent from the build, or any
     * constructor failure. Every adapter must have a public (TalroroView, String) constructor.
     */
    public static BaseAdapter getAdapterForType(TalroroView adView, String type, HashMap<String, String> paramsHash)
    {
        if (type == null) {
            return null;
        }

        Class<?> adapterClass = classForAdapterType(type, paramsHash);
        if(adapterClass == null) {
            return null;            
        }
        
        
        // These parameter types must match the adapter's public constructor exactly, because
        // getConstructor does no widening or subclass matching.
        Class[] constructorArgsClass = new Class[2];
        constructorArgsClass[0] = TalroroView.class;
        constructorArgsClass[1] = String.class;
        
        Object[]  constructorArgsObj = new Object[2];
        constructorArgsObj[0] = adView;
        // The adapter receives only the "X-Nativeparams" entry, which is null when that key is
        // missing; paramsHash itself must be non-null, since this lookup runs outside the try.
        constructorArgsObj[1] = paramsHash.get("X-Nativeparams");
        
        
        Constructor<?> constructor = null;
        BaseAdapter anAdapter = null;
        try {
            constructor = adapterClass.getConstructor(constructorArgsClass);
            anAdapter = (BaseAdapter) constructor.newInstance(constructorArgsObj);
            
        }
        catch (Exception e) {
            Log.d("Talroro", "Couldn't create native adapter for type: " + type);
            return null;
        }

        return anAdapter;
    }
    
    private static String classStringForAdapterType(String type, HashMap<String, String> paramsHash) 
   {
        // Gives null for any type with no entry, for example "banner".
        return sAdapterMap.get(type);            
   }
    
    private static Class<?> classForAdapterType(String type, HashMap<String, String> paramsHash)
    {
        String className = classStringForAdapterType(type, paramsHash);            
        Class<?> adapterClass = null;
        if(className == null)
        {
            Log.d("Talroro", "Couldn't find a handler for this ad type: " + type +
                    ". Talroro for Android does not support it at this time.");
            return null; 
        }
        
        try 
        {
            // Loads and initializes the class through the caller's class loader, so the adapter's
            // static initializers run here.
            adapterClass = Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            Log.d("Talroro", "Couldn't find " +className +
                    "class. Make sure the project includes the adapter library for "
                    +className+" from the extras folder");
            
            return null;
        }
        
        return adapterClass;
    }
}
