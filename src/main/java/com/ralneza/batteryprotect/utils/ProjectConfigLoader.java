/*
 * Loads battery-protection settings into public static fields, mostly from XML files under
 * /system/etc, with app resources as the fallback. getDeviceModel drives the load. It records the
 * build product name and runs loadConfig on the main config file. When that fails, it reads a
 * model string from /proc/devmodel and applies resource values chosen by that model. It then reads
 * the product config and, if the SKU Locale matches an item in the main or FCC file, the aging
 * settings from the FCC file. The XML readers all go through parseXmlFile and mostly take the text
 * of the first child of the first element with a given tag. The fields are shared static state
 * with no locking, so a later call overwrites an earlier result; isWearDevice and
 * isUiStyleV2Device re-read a single flag on demand, and sizeWindowParams sizes a window from the
 * display dimensions.
 */
package com.ralneza.batteryprotect.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager.LayoutParams;

import com.ralneza.batteryprotect.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectConfigLoader {

    /**
     * Raw text of bt_shutdown_ap_white_list, null until the config supplies it and reset to null
     * when that element's first child is not text.
     */
    public static String shutdownApWhiteList;
    /**
     * Comes from bt_maxtemp_mode_shutdown_delaytime or, for models in the default resource branch,
     * from a resource integer; the declared value stands otherwise.
     */
    public static int maxtempShutdownDelay = 8000;
    /**
     * The four mode flags start on. loadConfig can only clear them, on the text "OFF", while the
     * default branch of applyModelConfig can set them either way.
     */
    public static boolean maxtempModeEnabled = true;
    public static boolean cooldownModeEnabled = true;
    public static boolean alarmModeEnabled = true;
    public static boolean lowModeEnabled = true;
    /**
     * False until bt_only_support_maxtemp_mode reads "ON" or the default resource branch sets it.
     */
    public static boolean onlyMaxtempModeSupported;
    /**
     * An integer parsed from bt_enable_service_detect or a resource rather than a boolean, 0 until
     * one of those sets it.
     */
    public static int enableServiceDetect;
    public static int serviceDetectTime = 180000;
    public static boolean supportInvalidBatteryDetect;
    /**
     * A separate file, read by loadProductConfig only for the battery manufacturer path.
     */
    public static String productConfigPath = "/system/etc/BatteryProtectProductConfig.xml";
    /**
     * Both flags are rewritten by loadConfig and by isWearDevice and isUiStyleV2Device, so they
     * hold whichever of these ran last.
     */
    public static boolean isWear = false;
    public static boolean isUiStyleV2 = false;

    /**
     * Thresholds are doubles: loadConfig parses them as decimal text, while applyModelConfig
     * widens resource integers into them.
     */
    public static double lowModeThreshold = 0;
    public static double alarmModeThreshold = 55;
    public static double cooldownModeThreshold = 68;
    public static double maxtempModeThreshold = 70;
    public static double normalModeThreshold = 60;
    public static double warningModeThreshold = -128;
    /**
     * These backlight values and paths change only when adjustBacklightEnabled is already true at
     * the point loadConfig reaches them.
     */
    public static int backlightManualValue = 128;
    public static int backlightAutoValue = 255;
    public static int backlightAutoValuePs = 255;
    public static String backlightMtkFilePath = "/sys/class/leds/lcd-backlight/brightness";
    public static String backlightQcFilePath = "/sys/class/leds/lcd-backlight/brightness";
    public static boolean adjustBacklightEnabled = false;
    public static double adjustBacklightThreshold = 48;
    public static double adjustBacklightExitThreshold = 40;
    /**
     * Set only while bt_decrease_charging is present; when it is absent the flag is cleared but
     * these keep 0 or whatever was set earlier.
     */
    public static double highModeDecreaseCharging = 0;
    public static double lowModeDecreaseCharging = 0;
    public static boolean decreaseChargingEnabled = false;

    /**
     * Turned on by the bt_low_mode_shutdown element or by a readable shutdown file; the threshold
     * is the element's number unless the file's number replaces it.
     */
    public static boolean lowModeShutdownEnabled = false;
    public static double lowModeShutdownThreshold = -100;
    public static String shutdownFilePath = "";
    /**
     * All lines of the file at shutdownFilePath joined with no separator, as last read by
     * readShutdownFile.
     */
    public static String shutdownFileContent = "";
    public static String fullChargeFilePath = "/sys/class/power_supply/battery/device/jeita_full_capacity";
     /**
      * The display time is read from the config only when level detection is already on.
      */
     public static boolean batteryLevelDetectEnabled = false;
     public static int batteryLevelUiDisplayTime = 3000;

    public static int batteryChangeIntentMinInterval = 10000;

    /**
     * Read from the config only when isWear is true at load time.
     */
    public static boolean wearFihStyleOn = false;
    /**
     * Build product name, refreshed from the system property on every getDeviceModel call.
     */
    public static String productName = "N/A";
    public static boolean isOled = false;
    /**
     * The aging fields change only through loadFccConfig, which runs when the SKU locale matches
     * an item in the main or FCC config.
     */
    public static boolean agingDetectEnabled = false;
    public static boolean agingDetectLogEnabled = true;
    public static boolean agingAlertEnabled = false;
    public static int agingIntervalThreshold = 0;
    public static int agingStatusSlight = 0;
    public static int agingStatusModerate = 0;
    public static int agingStatusSerious = 0;
    public static int slightAlertFrequency = 0;
    public static int moderateAlertFrequency = 0;
    public static int seriousAlertFrequency= 0;
    public static int agingWatchDropCycleCount = 0;
    /**
     * The three aging paths stay null until loadFccConfig reaches its final assignments.
     */
    public static String agingDccPath;
    public static String agingFccPath;
    public static String agingCcPath;
    public static int agingReadInterval = 5000;

    /**
     * Used as is when the product config gives no path.
     */
    public static String batteryManufacturerPath = "/sys/class/power_supply/battery/manufacturer";

    /**
     * Main config file, read in full by loadConfig and again for single values by isWearDevice,
     * isUiStyleV2Device and findLocaleValue.
     */
    public static String configPath = "/system/etc/BatteryProtectConfig.xml";

    private static String logTag = "[BatteryProtectApp]";

    /**
     * Returns the first line of /proc/devmodel when the main config could not be used, "Common"
     * when it could or that line was null, and "" when /proc/devmodel cannot be opened or read.
     * That early "" return also skips loadProductConfig and the locale step. Most static fields
     * keep their declared defaults until this method has run.
     */
    public static String getDeviceModel(Context context) {
        // Set from the build property, with "N/A" when the property is unset, before any file is
        // read, so it is set even when the method returns "".
        productName = SystemProperties.get("ro.build.product","N/A");

        String devModel = null;

        try {
            // loadConfig returns false when the main config file is missing or unparsable, or when
            // a field it treats as required has no value; an element it reads outside any try that
            // is absent, empty or not a number throws, and counts the same. Only then is the model
            // read from /proc/devmodel and the resource values applied. They overwrite whatever
            // loadConfig had already set for the same fields.
            boolean loaded = false;
            try {
                loaded = loadConfig(context);
            } catch (RuntimeException e) {
                // the fallback below
            }
            // devModel stays null when loadConfig succeeded, and that null is what makes the
            // method return "Common" then.
            if (!loaded) {    // load build-in pre-installed config
                // A missing /proc/devmodel throws FileNotFoundException, an IOException, so the
                // outer catch returns "". The finally block closes the reader even if readLine
                // throws. readLine gives null for an empty file, and applyModelConfig then takes
                // its default branch.
                BufferedReader reader = new BufferedReader(new FileReader("/proc/devmodel"), 256 );
                try {
                    devModel = reader.readLine();
                } finally {
                    reader.close();
                }
                applyModelConfig(context, devModel);
            }
            // Its boolean result is ignored; it only changes batteryManufacturerPath, and only
            // when the product file supplies a path.
            loadProductConfig(context);
        } catch (IOException ioe) {
            return "";
        }

        // load Locale based config
        final String locale = SkuProfileReader.getSkuProfileItem(context, "Locale");
        // With no SKU locale the aging config is left alone, and its fields keep their declared
        // defaults.
        if (locale != null) {
            // Each lookup parses its file again; only whether either result is non-null matters
            // here, not the text it returns.
            final String configLocale = findLocaleValue(locale);
            final String fccLocale = findFccLocaleValue(locale);

            // The aging config is loaded when the SKU locale matches an item in either the main or
            // the FCC file. Its failures are swallowed so the model string is still returned, and
            // turn aging detection off, since a value that is not a number throws after it was on.
            if ((configLocale != null) || (fccLocale != null)) {
                try {
                    loadFccConfig(context);
                } catch (Exception e) {
                    agingDetectEnabled = false;
                }
            }
        }

        return (devModel != null) ? devModel : "Common";
    }

    /**
     * Parses the main config file afresh on each call and returns true only when the first
     * bt_is_wear element holds an integer equal to 1. Any other integer, a non-integer, or a
     * missing or empty element gives false. When the file cannot be parsed, isWear is left as it
     * was and its current value is returned, so an earlier loadConfig or call decides the answer.
     */
    public static boolean isWearDevice(Context context) {
        Element rootElement = parseXmlFile(configPath);

        if(rootElement != null) {
            //Read is wear flag
            try {
                NodeList wearNodeList = rootElement.getElementsByTagName("bt_is_wear");
                String wearTemp = wearNodeList.item(0).getFirstChild().getNodeValue();
                 if(wearTemp != null) {
                    // Integer.valueOf does not trim, so a value with surrounding spaces throws and
                    // lands in the catch as false.
                    if(Integer.valueOf(wearTemp) == 1) {
                        isWear = true;
                    } else {
                        isWear = false;
                    }
                 }
            } catch (Exception ex) {
                isWear = false;
            }
        }
        return isWear;
    }

    /**
     * Same steps as isWearDevice for the bt_is_ui_style_v2 element, updating and returning
     * isUiStyleV2, including the fall-back to its current value when the file cannot be parsed.
     */
    public static boolean isUiStyleV2Device(Context context) {
        Element rootElement = parseXmlFile(configPath);

        if(rootElement != null) {
            //Read UI style v2 flag
            try {
                NodeList uiStyleV2NodeList = rootElement.getElementsByTagName("bt_is_ui_style_v2");
                String uiStyleV2Temp = uiStyleV2NodeList.item(0).getFirstChild().getNodeValue();
                 if(uiStyleV2Temp != null) {
                    if(Integer.valueOf(uiStyleV2Temp) == 1) {
                        isUiStyleV2 = true;
                    } else {
                        isUiStyleV2 = false;
                    }
                 }
            } catch (Exception ex) {
                isUiStyleV2 = false;
            }
        }

        return isUiStyleV2;
    }

    /**
     * Returns the root element of the XML file at filePath, or null when the file is missing
     * (silently) or cannot be opened or parsed (stack trace printed). Every caller treats null as
     * no config at all.
     */
    private static Element parseXmlFile(String filePath) {
        Element rootElement = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            File file = new File(filePath);
            FileInputStream in = new FileInputStream(file);
            try {
                Document doc = db.parse(in);
                rootElement = doc.getDocumentElement();
            } finally {
                // Closes the stream whether parsing succeeded or threw; a parse exception then
                // reaches the catches below and the method returns null.
                in.close();
            }
        } catch (FileNotFoundException fe) {
        } catch (Exception e) {
             e.printStackTrace();
        }

        return rootElement;
    }

    /**
     * Reads the whole file at shutdownFilePath, joining lines with no separator, so lines "4" and
     * "2" become "42", and stores the result in shutdownFileContent. Returns true only when the
     * file was read to the end. On an error the content still holds whatever lines were read
     * before it, so loadConfig must check the result before parsing that content.
     */
    private static boolean readShutdownFile (Context context) {
        FileInputStream inTemp = null;
        String tmpContent = "";
        boolean success = false;
        try {
            File file = new File(shutdownFilePath);
            inTemp = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(inTemp);
            BufferedReader br = new BufferedReader(isr);

            String str = "";
            while((str = br.readLine()) != null) {
                tmpContent += str;
            }

            br.close();
            success = true;
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }

        // Assigned whether or not the read succeeded, replacing any earlier content.
        shutdownFileContent = tmpContent;
        return success;
    }

    /**
     * Fills most static fields from the main config file and returns true only if the file parsed
     * and no checked value came back null. A value is null when the element's first child is not
     * text, such as a nested element, since DOM gives elements a null node value. Most optional
     * settings sit in their own try and keep their previous value on any error. The five mode
     * thresholds, the low mode shutdown values and the decrease charging values are read outside
     * any try, so their errors reach getDeviceModel.
     */
    private static boolean loadConfig(Context context) {
        Element rootElement = parseXmlFile(configPath);
        boolean failedFlag = false;

        if(rootElement != null) {
            //Read is wear flag
            try {
                NodeList wearNodeList = rootElement.getElementsByTagName("bt_is_wear");
                String wearTemp = wearNodeList.item(0).getFirstChild().getNodeValue();
                 if(wearTemp != null) {
                    if(Integer.valueOf(wearTemp) == 1) {
                        isWear = true;
                    } else {
                        isWear = false;
                    }
                 }
            } catch (Exception ex) {
                isWear = false;
            }

            //Read UI style v2 flag
            try {
                NodeList uiStyleV2NodeList = rootElement.getElementsByTagName("bt_is_ui_style_v2");
                String uiStyleV2Temp = uiStyleV2NodeList.item(0).getFirstChild().getNodeValue();
                 if(uiStyleV2Temp != null) {
                    if(Integer.valueOf(uiStyleV2Temp) == 1) {
                        isUiStyleV2 = true;
                    } else {
                        isUiStyleV2 = false;
                    }
                 }
            } catch (Exception ex) {
                isUiStyleV2 = false;
            }

            //Read wear Fih Style flag
            if(isWear) {
                // Read after the wear flag because it applies only to wear devices; for others
                // wearFihStyleOn keeps its previous value. Any text other than "ON" turns it off,
                // and only a non-text first child marks the load as failed.
                try{
                    NodeList FihStyleNodeList  = rootElement.getElementsByTagName("bt_wear_fih_style");
                    String FihStyleTemp = FihStyleNodeList.item(0).getFirstChild().getNodeValue();
                    if(FihStyleTemp == null) {
                        wearFihStyleOn = false;
                        failedFlag = true;
                    } else {
                        if(FihStyleTemp.equals("ON")) {
                            wearFihStyleOn = true;
                        }else {
                            wearFihStyleOn = false;
                        }
                    }
                } catch (Exception ex) {
                    wearFihStyleOn = false;

                }
            }

            // Read Low Mode Threshold
            NodeList nodeList = rootElement.getElementsByTagName("bt_low_mode_threshold");
            // item(0) is null for a missing element and getFirstChild is null for an empty one,
            // and both throw. Double.valueOf trims spaces, so " 5 " parses to 5.0, while the
            // Integer fields further down would reject the same text.
            String tempVal = nodeList.item(0).getFirstChild().getNodeValue();
            if(tempVal != null)
                lowModeThreshold = Double.valueOf(tempVal);
            else
                failedFlag = true;

            //read low mode shutdown flag
            nodeList = rootElement.getElementsByTagName("bt_low_mode_shutdown");
            // Presence alone turns the shutdown on, with the element's number as the threshold;
            // removing the element turns it off.
            if(rootElement.getElementsByTagName("bt_low_mode_shutdown").getLength() > 0) {
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                lowModeShutdownThreshold = Double.valueOf(tempVal);
                lowModeShutdownEnabled = true;
            } else {
                lowModeShutdownEnabled = false;
            }

            // read low mode shutdown file path
            nodeList = rootElement.getElementsByTagName("bt_low_mode_shutdown_path");
            // When a path is given and the file reads fully, the file's number replaces the
            // element's threshold and enables shutdown even without bt_low_mode_shutdown; for
            // example, element -5 and file content "3" give 3.0. A failed read leaves the earlier
            // threshold and enabled state as they were, and file text that is not a number throws
            // out of loadConfig.
            if(rootElement.getElementsByTagName("bt_low_mode_shutdown_path").getLength() > 0) {
                shutdownFilePath = nodeList.item(0).getFirstChild().getNodeValue();
                if(readShutdownFile(context)) {
                    lowModeShutdownThreshold = Double.valueOf(shutdownFileContent);
                    lowModeShutdownEnabled = true;
                }
            }

            //read decrease charging flag
            if(rootElement.getElementsByTagName("bt_decrease_charging").getLength() > 0) {
                // The high and low values are optional: when absent or not text they keep their
                // previous values and do not mark the load as failed.
                decreaseChargingEnabled = true;
                if(rootElement.getElementsByTagName("bt_high_mode_decrease_charging").getLength() > 0) {
                    tempVal = rootElement.getElementsByTagName("bt_high_mode_decrease_charging").item(0).getFirstChild().getNodeValue();
                    if(tempVal != null)
                        highModeDecreaseCharging = Double.valueOf(tempVal);
                }
                if(rootElement.getElementsByTagName("bt_low_mode_decrease_charging").getLength() > 0) {
                    tempVal = rootElement.getElementsByTagName("bt_low_mode_decrease_charging").item(0).getFirstChild().getNodeValue();
                    if(tempVal != null)
                        lowModeDecreaseCharging = Double.valueOf(tempVal);
                }
            } else {
                decreaseChargingEnabled = false;
             }

            // Read Alarm Mode Threshold
            nodeList = rootElement.getElementsByTagName("bt_alarm_mode_threshold");
            // Alarm, cooldown, normal and maxtemp are read the same way as the low threshold. A
            // non-text child marks failure but loading goes on, so the later fields are still set
            // before the false result sends getDeviceModel to the resource fallback.
            tempVal = nodeList.item(0).getFirstChild().getNodeValue();
            if(tempVal != null)
                alarmModeThreshold = Double.valueOf(tempVal);
            else
                failedFlag = true;

            // read cooldown threshold
            nodeList = rootElement.getElementsByTagName("bt_cooldown_mode_threshold");
            tempVal = nodeList.item(0).getFirstChild().getNodeValue();
            if(tempVal != null)
                cooldownModeThreshold = Double.valueOf(tempVal);
            else
                failedFlag = true;

            // read normal threshold
            nodeList = rootElement.getElementsByTagName("bt_normal_mode_threshold");
            tempVal = nodeList.item(0).getFirstChild().getNodeValue();
            if(tempVal != null)
                normalModeThreshold = Double.valueOf(tempVal);
            else
                failedFlag = true;

            // read maxtemp threshold
            nodeList = rootElement.getElementsByTagName("bt_maxtemp_mode_threshold");
            tempVal = nodeList.item(0).getFirstChild().getNodeValue();
            if(tempVal != null)
                maxtempModeThreshold = Double.valueOf(tempVal);
            else
                failedFlag = true;

            // read warning threshold
            try {
                // From here on each setting has its own try: a missing, empty or malformed element
                // is ignored and the field keeps its default or earlier value, while a non-text
                // child still marks the load as failed.
                nodeList = rootElement.getElementsByTagName("bt_warning_mode_threshold");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null)
                    warningModeThreshold = Double.valueOf(tempVal);
                else
                    failedFlag = true;
            } catch (Exception e) {
                // do nothing
            }

            //read service detect mode
            try {
                nodeList = rootElement.getElementsByTagName("bt_enable_service_detect");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null)
                    enableServiceDetect = Integer.valueOf(tempVal);
                else
                    failedFlag = true;
            } catch (Exception ex) {
                //do nothing
            }

            // service detect time
            try {
                nodeList = rootElement.getElementsByTagName("bt_service_detect_time");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    serviceDetectTime = Integer.valueOf(tempVal);
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                //do nothing
            }

            // read battery change intent minium interval
            try {
                nodeList = rootElement.getElementsByTagName("bt_battery_change_intent_min_interval");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null)
                    batteryChangeIntentMinInterval = Integer.valueOf(tempVal);
                else
                    failedFlag = true;
            } catch (Exception e) {
                // do nothing
            }

            // read all mode flag
            try {
                nodeList = rootElement.getElementsByTagName("bt_low_mode");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // Only "OFF" changes the flag, and only to false; any other text leaves it as
                    // it was, so nothing in this file turns a cleared flag back on.
                    if(tempVal.equals("OFF")) {
                        lowModeEnabled = false;
                    }
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

             try {
                nodeList = rootElement.getElementsByTagName("bt_is_oled");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // Integer 1 means true and any other integer false. Unlike the mode flags, a
                    // missing or malformed value resets it to false, and a non-text child leaves
                    // it unchanged without marking failure.
                    if(Integer.valueOf(tempVal) == 1) {
                        isOled = true;
                    } else {
                        isOled = false;
                    }
                }
            } catch (Exception ex) {
                isOled = false;
            }

             try {
                nodeList = rootElement.getElementsByTagName("bt_alarm_mode");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    if(tempVal.equals("OFF")) {
                        alarmModeEnabled = false;
                    }
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                nodeList = rootElement.getElementsByTagName("bt_cooldown_mode");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    if(tempVal.equals("OFF")) {
                        cooldownModeEnabled = false;
                    }
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                nodeList = rootElement.getElementsByTagName("bt_maxtemp_mode");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    if(tempVal.equals("OFF")) {
                        maxtempModeEnabled = false;
                    }

                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                // read only support maxtemp mode flag
                nodeList = rootElement.getElementsByTagName("bt_only_support_maxtemp_mode");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // The reverse of the mode flags: only "ON" changes it, to true, and nothing in
                    // this method clears it.
                    if(tempVal.equals("ON")) {
                        onlyMaxtempModeSupported = true;
                    }
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                // read maxtemp mode shutdown delay
                nodeList = rootElement.getElementsByTagName("bt_maxtemp_mode_shutdown_delaytime");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    maxtempShutdownDelay = Integer.valueOf(tempVal);
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

             try {
                // Read Adjust Backlight Mode Enable Flag.
                nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_enable");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // Read before the backlight block at the end of the method, which runs only
                    // when this flag is on.
                    if(Integer.valueOf(tempVal) == 1) {
                        adjustBacklightEnabled = true;
                    } else {
                        adjustBacklightEnabled = false;
                    }
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
                // do nothing
            }

             // Read full charge mode file path
            try {
                nodeList = rootElement.getElementsByTagName("bt_full_charge_mode_file_path");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // A missing or empty element keeps the declared default path.
                    fullChargeFilePath = tempVal;
                } else {
                    failedFlag = true;
                }
            } catch (Exception ex) {
              //Default path : /sys/class/power_supply/battery/device/jeita_full_capacity
            }

            // Read is support invalid battery detection flag
            try {
                nodeList = rootElement.getElementsByTagName("bt_is_support_invalid_battery_detect");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // Only the exact words "ON" and "OFF" change the flag; other text and non-text
                    // children leave it unchanged and never mark failure.
                    if(tempVal.equals("OFF")) {
                       supportInvalidBatteryDetect = false;
                    } else if(tempVal.equals("ON")) {
                       supportInvalidBatteryDetect = true;
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                nodeList = rootElement.getElementsByTagName("bt_shutdown_ap_white_list");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // A missing element keeps the earlier value; only a non-text first child
                    // clears it to null.
                    shutdownApWhiteList = tempVal;
                } else {
                    shutdownApWhiteList = null;
                }
            } catch (Exception ex) {
                // do nothing
            }

            try {
                nodeList = rootElement.getElementsByTagName("bt_enable_battery_level_detect");
                tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    // Only "ON" enables level detection, and nothing here disables it; the display
                    // time below is looked up only after it is enabled.
                    if(tempVal.equals("ON")) {
                       batteryLevelDetectEnabled = true;
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }

            if(batteryLevelDetectEnabled) {
                try {
                    nodeList = rootElement.getElementsByTagName("bt_battery_level_ui_displaytime");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null) {
                        batteryLevelUiDisplayTime = Integer.valueOf(tempVal);
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }

            // Read Backlight Adjust related values
            if(adjustBacklightEnabled) {
                // With the flag off, these values keep their declared defaults even if the file
                // lists them; with it on, each marks failure on a non-text child and keeps its
                // value on any other error.
                try {
                    // Read Adjust Backlight Threshold
                    nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_mode_threshold");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null) {
                        adjustBacklightThreshold = Double.valueOf(tempVal);
                    }
                    else {
                        failedFlag = true;
                    }
                }catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Adjust Backlight Exit Threshold
                    nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_mode_exit_threshold");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null)
                        adjustBacklightExitThreshold = Double.valueOf(tempVal);
                    else
                        failedFlag = true;
                } catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Adjust Backlight Manual Value
                    nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_manual_value");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null) {
                        backlightManualValue = Integer.valueOf(tempVal);
                    } else {
                        failedFlag = true;
                    }
                } catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Adjust Backlight Auto Value
                    nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_auto_value");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null)
                        backlightAutoValue = Integer.valueOf(tempVal);
                    else {
                        failedFlag = true;
                    }
                } catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Adjust Backlight Auto Value Ps
                    nodeList = rootElement.getElementsByTagName("bt_adjust_backlight_auto_value_ps");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null)
                        backlightAutoValuePs = Integer.valueOf(tempVal);
                    else {
                        failedFlag = true;
                    }
                } catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Backlight MTK Virtual File Path
                    nodeList = rootElement.getElementsByTagName("bt_backlight_mtk_virtual_file_path");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal != null) {
                        backlightMtkFilePath = tempVal;
                    }
                    else {
                        failedFlag = true;
                    }
                } catch (Exception ex) {
                    // do nothing
                }

                try {
                    // Read Backlight QC Virtual File Path
                    nodeList = rootElement.getElementsByTagName("bt_backlight_qc_virtual_file_path");
                    tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                    if(tempVal!= null)
                        backlightQcFilePath = tempVal;
                    else
                        failedFlag = true;
                } catch (Exception ex) {
                    // do nothing
                }
            }

        } else {
            // A main config file that is missing or does not parse counts as failure, which sends
            // getDeviceModel to /proc/devmodel and the resource values.
            failedFlag = true;
        }

        return !failedFlag;
    }

    /**
     * Reads one setting, the battery manufacturer file path, from the product config file. Returns
     * false and logs when the file cannot be parsed or the element's first child is not text. A
     * missing or empty element is swallowed, leaving the path unchanged, and the method still
     * returns true and logs the current path.
     */
    private static boolean loadProductConfig(Context context) {
         Element productRootElement = parseXmlFile(productConfigPath);
        boolean failedFlag = false;

        if(productRootElement != null) {
            try {
                NodeList nodeList = productRootElement.getElementsByTagName("bt_battery_manufacturer_file_path");
                String tempVal = nodeList.item(0).getFirstChild().getNodeValue();
                if(tempVal != null) {
                    batteryManufacturerPath = tempVal;
                } else {
                    failedFlag = true;
                    Log.i(logTag, "ProjectInfo: ReadDefaultProductConfigFile() bt_battery_manufacturer_file_path fail");
                }
            } catch (Exception ex) {
                // do nothing
            }
        } else {
            failedFlag = true;
            Log.i(logTag, "ProjectInfo: ReadDefaultProductConfigFile() [root == null] ");
        }

         if (failedFlag)
            return false;
        Log.i(logTag, "ProjectInfo:  ReadDefaultProductConfigFile(): BATTERY_MANUFACTURER_PATH = " + batteryManufacturerPath);
        return true;
    }

    /**
     * Resource lookups used by applyModelConfig; they throw Resources.NotFoundException if the id
     * has no value for the current configuration.
     */
    private static int getConfigInt(Context context, int intId) {
        return context.getResources().getInteger(intId);
    }

    private static boolean getConfigBoolean(Context context, int booleanId) {
        return context.getResources().getBoolean(booleanId);
    }

    /**
     * Sizes a window from the display's short side and returns the same params object, changed in
     * place. The portrait branch bases both sizes on the width, and the other branch, taken also
     * for square displays, on the height. A 480x782 portrait display gets 480 wide by 528 tall
     * (480 * 1.1, truncated); any other gets a square of about 95 percent of the short side, for
     * example about 1026 for a 1080x1920 display.
     */
    public static LayoutParams sizeWindowParams(Display display, LayoutParams params) {
        if(display.getHeight() > display.getWidth()) {
            if(display.getHeight() == 782 && display.getWidth() == 480) {
                params.height = (int) (display.getWidth() * 1.1);
                params.width = display.getWidth();
            } else {
                params.height = (int) (display.getWidth() * 0.95);
                params.width = (int) (display.getWidth() * 0.95);
            }
        } else {
            if(display.getHeight() == 782 && display.getWidth() == 480) {
                params.height = (int) (display.getHeight() * 1.1);
                params.width = display.getHeight();
            } else {
                params.height = (int) (display.getHeight() * 0.95);
                params.width = (int) (display.getHeight() * 0.95);
            }
        }
        return params;
    }

    /**
     * A null model (an empty /proc/devmodel) takes the last branch. In every branch
     * normalModeThreshold copies the alarm threshold, so the two always match after this runs.
     * Resource integers are widened to double for the thresholds.
     */
    private static void applyModelConfig(Context context, String model) {
        // The FCNJ and FCN models set only thresholds and detection timing; mode, backlight and
        // battery level flags keep whatever loadConfig or the declared defaults left.
        if("FCNJ".equals(model) || "FCN".equals(model)) {
            lowModeThreshold = getConfigInt(context, R.integer.low_mode_threshold);
            alarmModeThreshold = getConfigInt(context, R.integer.alarm_mode_threshold);
            cooldownModeThreshold = getConfigInt(context, R.integer.cooldown_mode_threshold);
            maxtempModeThreshold = getConfigInt(context, R.integer.maxtemp_mode_threshold);
            normalModeThreshold = alarmModeThreshold;

            warningModeThreshold = getConfigInt(context, R.integer.warning_mode_threshold);
            enableServiceDetect = getConfigInt(context, R.integer.enable_service_detect);
            serviceDetectTime = getConfigInt(context, R.integer.service_detect_time);
            batteryChangeIntentMinInterval = getConfigInt(context, R.integer.battery_change_intent_min_interval);
        } else if("SAE".equals(model) || "S1U".equals(model) || "S1M".equals(model) ||  "S2U".equals(model) ||  "S2M".equals(model)) {
            // This group differs from the first only in taking the alarm threshold, and so the
            // normal threshold, from pss_alarm_mode_threshold.
            lowModeThreshold = getConfigInt(context, R.integer.low_mode_threshold);
            alarmModeThreshold = getConfigInt(context, R.integer.pss_alarm_mode_threshold);
            cooldownModeThreshold = getConfigInt(context, R.integer.cooldown_mode_threshold);
            maxtempModeThreshold = getConfigInt(context, R.integer.maxtemp_mode_threshold);
            normalModeThreshold = alarmModeThreshold;

            warningModeThreshold = getConfigInt(context, R.integer.warning_mode_threshold);
            enableServiceDetect = getConfigInt(context, R.integer.enable_service_detect);
            serviceDetectTime = getConfigInt(context, R.integer.service_detect_time);
            batteryChangeIntentMinInterval = getConfigInt(context, R.integer.battery_change_intent_min_interval);
        } else {
            // Other models use the default resource values
            lowModeThreshold = getConfigInt(context, R.integer.low_mode_threshold);
            alarmModeThreshold = getConfigInt(context, R.integer.alarm_mode_threshold);
            cooldownModeThreshold = getConfigInt(context, R.integer.cooldown_mode_threshold);
            maxtempModeThreshold = getConfigInt(context, R.integer.maxtemp_mode_threshold);
            normalModeThreshold = alarmModeThreshold;

            //Read below configs for all
            warningModeThreshold = getConfigInt(context, R.integer.warning_mode_threshold);
            enableServiceDetect = getConfigInt(context, R.integer.enable_service_detect);
            serviceDetectTime = getConfigInt(context, R.integer.service_detect_time);
            batteryChangeIntentMinInterval = getConfigInt(context, R.integer.battery_change_intent_min_interval);

            // Only the default branch also sets the mode, maxtemp delay, backlight and battery
            // level settings from resources, so it can turn a mode on as well as off, unlike
            // loadConfig.
            lowModeEnabled = getConfigBoolean(context, R.bool.enable_low_mode);
            alarmModeEnabled = getConfigBoolean(context, R.bool.enable_alarm_mode);
            cooldownModeEnabled = getConfigBoolean(context, R.bool.enable_cooldown_mode);
            maxtempModeEnabled = getConfigBoolean(context, R.bool.enable_maxtemp_mode);
            onlyMaxtempModeSupported = getConfigBoolean(context, R.bool.only_support_maxtemp_mode);
            maxtempShutdownDelay = getConfigInt(context, R.integer.maxtemp_mode_shutdown_delaytime);
            adjustBacklightEnabled = getConfigBoolean(context, R.bool.enable_backlight_adj_mode);
            batteryLevelDetectEnabled = getConfigBoolean(context, R.bool.enable_battery_level_detect);
            batteryLevelUiDisplayTime = getConfigInt(context, R.integer.battery_level_ui_displaytime);
        }
    }

    /**
     * Scans every item element in the FCC config file and returns the text of the last one whose
     * Locale attribute equals locale, so a later match overwrites an earlier one. Returns null
     * when nothing matches or the file cannot be parsed.
     */
    private static String findFccLocaleValue(String locale) {
        final String fccConfigPath = "/system/etc/BatteryProtectFCCConfig.xml";
        Element root = parseXmlFile(fccConfigPath);
        String value = null;
        if(root != null) {
            NodeList itemNodes = root.getElementsByTagName("item");
            for(int i=0; i<itemNodes.getLength(); i++) {
                Element item = (Element)itemNodes.item(i);
                if(locale.equals(item.getAttribute("Locale"))){
                    value = item.getFirstChild().getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * Same scan as findFccLocaleValue, over the main config file instead.
     */
    private static String findLocaleValue(String locale) {
        Element root = parseXmlFile(configPath);
        String value = null;
        if(root != null) {
            NodeList itemNodes = root.getElementsByTagName("item");
            for(int i=0; i<itemNodes.getLength(); i++) {
                Element item = (Element)itemNodes.item(i);
                if(locale.equals(item.getAttribute("Locale"))){
                    value = item.getFirstChild().getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * Returns the FCC file's item text for the SKU Locale when present, otherwise the main config
     * file's, and null when there is no locale or neither file has a match. Both files are parsed
     * on every call, even when the FCC file already has a match.
     */
    public static String getLocaleValue(Context context) {
        final String locale = SkuProfileReader.getSkuProfileItem(context, "Locale");
        String value = null;
        String configValue = null;
        if(locale != null) {
           configValue = findLocaleValue(locale);
            value = findFccLocaleValue(locale);
        }
        return (value != null) ? value : configValue;
    }

    /**
     * All fifteen elements are fetched before any check, so a single missing or empty one throws
     * out of this method before any field changes. The caller swallows that and turns aging
     * detection off.
     */
    private static boolean loadFccConfig(Context context) {
        final String configPathForLocale = "/system/etc/BatteryProtectFCCConfig.xml";
        Element rootElement = parseXmlFile(configPathForLocale);
        if(rootElement != null) {
            String agingStatusTmp = rootElement.getElementsByTagName("bt_aging_detect").item(0).getFirstChild().getNodeValue();
            String agingDetectLogTmp = rootElement.getElementsByTagName("bt_aging_detect_log").item(0).getFirstChild().getNodeValue();
            String agingIntervalThresholdTmp = rootElement.getElementsByTagName("bt_aginginterval_threshold").item(0).getFirstChild().getNodeValue();
            String agingStatusSlightTmp = rootElement.getElementsByTagName("bt_agingstatus_slight").item(0).getFirstChild().getNodeValue();
            String agingStatusModerateTmp = rootElement.getElementsByTagName("bt_agingstatus_moderate").item(0).getFirstChild().getNodeValue();
            String agingStatusSeriousTmp = rootElement.getElementsByTagName("bt_agingstatus_serious").item(0).getFirstChild().getNodeValue();
            String slightAlertFrequencyTmp = rootElement.getElementsByTagName("bt_agingstatus_slight_alertfreq").item(0).getFirstChild().getNodeValue();
            String moderateAlertFrequencyTmp = rootElement.getElementsByTagName("bt_agingstatus_moderate_alertfreq").item(0).getFirstChild().getNodeValue();
            String seriousAlertFrequencyTmp = rootElement.getElementsByTagName("bt_agingstatus_serious_alertfreq").item(0).getFirstChild().getNodeValue();
            String agingWatchDropCycleCountTmp = rootElement.getElementsByTagName("bt_aging_watch_drop_every_cyclecnt").item(0).getFirstChild().getNodeValue();
            String agingAlertEnableTmp = rootElement.getElementsByTagName("bt_agingstatus_slight_alert_enable").item(0).getFirstChild().getNodeValue();
            String agingDccPathTmp = rootElement.getElementsByTagName("bt_aging_detect_dcc_path").item(0).getFirstChild().getNodeValue();
            String agingFccPathTmp = rootElement.getElementsByTagName("bt_aging_detect_fcc_path").item(0).getFirstChild().getNodeValue();
            String agingCcPathTmp = rootElement.getElementsByTagName("bt_aging_detect_cc_path").item(0).getFirstChild().getNodeValue();
            String agingReadIntervalTmp = rootElement.getElementsByTagName("bt_aging_detect_readfile_interval").item(0).getFirstChild().getNodeValue();

            // A non-text first child of bt_aging_detect, or a value of 0, turns aging detection
            // off; text that is not an integer throws to the caller, and any other integer goes on
            // to the checks below.
            if(agingStatusTmp == null) {
                agingDetectEnabled = false;
                return false;
            }

            if(Integer.valueOf(agingStatusTmp) == 0) {
                agingDetectEnabled = false;
                return false;
            }

            // These two checks return false without touching any field, so agingDetectEnabled
            // keeps whatever it held before, unlike the two disabling cases above.
            if( agingDetectLogTmp == null ||
                agingIntervalThresholdTmp == null ||
                agingAlertEnableTmp == null ||
                agingStatusSlightTmp == null ||
                agingStatusModerateTmp == null ||
                agingStatusSeriousTmp == null ||
                slightAlertFrequencyTmp == null ||
                moderateAlertFrequencyTmp == null ||
                seriousAlertFrequencyTmp == null ||
                agingDccPathTmp == null ||
                agingFccPathTmp == null ||
                agingCcPathTmp == null) {
                return false;
            }

            if(agingReadIntervalTmp == null) {
                return false;
            }

            // The log and alert flags are only ever set to true here; 0 or any other integer
            // leaves them as they were, so agingDetectLogEnabled stays at its default of true.
            if(Integer.valueOf(agingDetectLogTmp) == 1) {
                agingDetectLogEnabled = true;
            }
            if(Integer.valueOf(agingAlertEnableTmp) == 1) {
                agingAlertEnabled = true;
            }

            // Set before the integer parses below. The numbers go into the fields as parsed, so
            // threshold text "30" stores 30, and the three paths are stored exactly as given.
            agingDetectEnabled = true;
            agingIntervalThreshold = Integer.valueOf(agingIntervalThresholdTmp);
            agingStatusSlight = Integer.valueOf(agingStatusSlightTmp);
            agingStatusModerate = Integer.valueOf(agingStatusModerateTmp);
            agingStatusSerious = Integer.valueOf(agingStatusSeriousTmp);
            slightAlertFrequency = Integer.valueOf(slightAlertFrequencyTmp);
            moderateAlertFrequency = Integer.valueOf(moderateAlertFrequencyTmp);
            seriousAlertFrequency = Integer.valueOf(seriousAlertFrequencyTmp);
            agingWatchDropCycleCount = Integer.valueOf(agingWatchDropCycleCountTmp);
            agingDccPath = agingDccPathTmp;
            agingFccPath = agingFccPathTmp;
            agingCcPath = agingCcPathTmp;
            agingReadInterval = Integer.valueOf(agingReadIntervalTmp);
            return true;
        }
        return false;
    }

}
