/*
 * Reads config.xml from the app's assets, parses it with the standard DOM parser, and passes the
 * values to SolutionConfig in one initSuc call, followed by the coordinates and city code. Any
 * exception, whether from a missing asset, bad XML or the DomTool helpers, reaches the single
 * catch. That catch prints the trace and calls SolutionConfig.initFailed instead. Callers
 * therefore learn the outcome only through SolutionConfig's state.
 */
package com.velverio.jcsr.application;

import android.content.Context;
import android.content.res.AssetManager;

import com.velverio.map.solution.SolutionConfig;
import com.velverio.map.utils.DomTool;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JCConfig
{
    public static void initConfig(Context context)
    {
        InputStream isConfig = null;
        AssetManager assets = context.getAssets();
        try
        {
            // The inner try lets the finally close the stream whether parsing succeeds or throws;
            // an exception from close itself also reaches the outer catch.
            try
            {
                isConfig = assets.open("config.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(isConfig);
                Element root = doc.getDocumentElement();
                String name = DomTool.getFirstElementValue(root, "name");
                String org = DomTool.getFirstElementValue(root, "org");
                String ajax = DomTool.getFirstElementValue(root, "ajax");
                String host = DomTool.getFirstElementValue(root, "host");
                String beaconUUID = DomTool.getFirstElementValue(root, "beaconUUID");
                String clientId = DomTool.getFirstElementValue(root, "client_id");
                String clientSecret = DomTool.getFirstElementValue(root, "client_secret");
                String cityCode = DomTool.getFirstElementValue(root, "city_code");
                // The third argument is the default handed to DomTool: 6667 for port, 0 for debug
                // and 0.0 for both coordinates.
                int port = DomTool.getFirstElementInt(root, "port", 6667);
                int debug = DomTool.getFirstElementInt(root, "debug", 0);
                double lat = DomTool.getFirstElementDouble(root, "lat", 0.0d);
                double lon = DomTool.getFirstElementDouble(root, "lon", 0.0d);
                // debug becomes a boolean by comparing it with 1, so only the value 1 turns it on
                // and 2 or any other number counts as off; the eighth argument is always null
                // here.
                SolutionConfig.initSuc(1 == debug, name, org, ajax, host, port, beaconUUID, null, clientId, clientSecret);
                // These run only after initSuc returns, so if anything before them throws,
                // initFailed runs and the coordinates and city code are never applied.
                SolutionConfig.setLatLon(lat, lon);
                SolutionConfig.setCityCode(cityCode);
            }
            finally
            {
                if (null != isConfig)
                {
                    isConfig.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SolutionConfig.initFailed();
        }
    }
}
