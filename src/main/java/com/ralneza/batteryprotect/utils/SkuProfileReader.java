/*
 * Looks up one tag in an XML profile string taken from device resource values and returns that
 * tag's text, or an empty string when any step fails.
 */
package com.ralneza.batteryprotect.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SkuProfileReader {
    /**
     * Reads the text of the first element with the given tag from the CDA SKU profile XML.
     * @param context
     * @param tag
     * @return the element text, or an empty string when no value can be read
     */

    public static String getSkuProfileItem(Context context, String tag) {
        Element root;
        Resources r = context.getResources();
        TypedValue v = new TypedValue();
        String itemValue = "";
        try {
            // The profile is read only when this resource coerces to exactly "true". Any other
            // value returns "", and a missing resource throws, which also gives "".
            r.getValue("@FIHCDAOneImage@isCDAValid", v, false);
            String xmlstr;
            if (v.coerceToString().equals("true")) {
                r.getValue("@FIHCDAOneImage@getProfileInfo", v, false);
                xmlstr = v.coerceToString().toString();
                Log.i("SKUProfile", "@FIHCDAOneImage@getProfileInfo xmlstr:" + xmlstr);
                if (xmlstr == null || xmlstr.equals("")) {
                    return "";
                }

                // The string is parsed in memory into a DOM tree; a malformed document throws and
                // yields "".
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlstr));
                root = db.parse(is).getDocumentElement();

            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return itemValue;
        }

        try {
            // Takes the first matching element in document order and returns its first child's
            // value; tag "a" in <p><a>x</a></p> gives "x". No match, or an element with no
            // children, throws and returns "".
            NodeList subNode = root.getElementsByTagName(tag);
            Node node = subNode.item(0).getFirstChild();
            itemValue = node.getNodeValue();
            Log.i("SKUProfile", "itemValue: " + itemValue);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SKUProfile", "get item value failed");
            return itemValue;
        }
        return itemValue;
    }

}
