/*
 * Mirrors one SharedPreferences file into a named section of a JSON file on external storage. The
 * constructor compares the update_time in prefs with the update_time in the file's section, and
 * reads come from the file only when the file is newer. A write session is startEdit, then put or
 * remove calls, then commit: each change goes to both the editor and the in-memory section. Commit
 * stamps a new update_time, commits the editor and rewrites the whole JSON file. When external
 * storage is not mounted, only SharedPreferences is used.
 */
package com.torrora.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.utils.log.QGLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedPreferences {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    String prefsName;

    /**
     * True means getString reads SharedPreferences; it becomes false only when the file's
     * update_time is newer than the prefs update_time.
     */
    boolean preferLocal = true;

    boolean storageMounted;

    /**
     * The whole parsed file; sectionJson is the object under prefsName inside it, so edits to the
     * section are written out together with the root.
     */
    JSONObject rootJson;
    JSONObject sectionJson;

    public CachedPreferences(Context c, String prefsName) {

        context = c;

        this.prefsName = prefsName;

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        String updateKey = "update_time";
        long lastUpdate = prefs.getLong(updateKey, 0);

        // Without mounted storage the constructor returns here, leaving rootJson and sectionJson
        // null; the methods check storageMounted before they touch either one.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            storageMounted = true;
            Log.e("QGSP", "11111111111111");
        } else {
            return;
        }

        rootJson = readJsonFile();

        if (rootJson.has(prefsName)) {

            try {
                sectionJson = rootJson.getJSONObject(prefsName);
                if (sectionJson.has(updateKey)) {

                    // Example: a prefs update_time of 1000 and a file update_time of 2000 switch
                    // reads to the file; an equal or older file time keeps reads on
                    // SharedPreferences.
                    if (sectionJson.getLong(updateKey) > lastUpdate) {
                        preferLocal = false;
                    }
                }
            } catch (JSONException e) {
                // A section that is not a JSON object is replaced with an empty one.
                sectionJson = new JSONObject();
                try {
                    rootJson.put(prefsName, sectionJson);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

        } else {

            sectionJson = new JSONObject();
            try {
                rootJson.put(prefsName, sectionJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has to be called before putString, putLong, remove or commit, because each of them uses
     * editor.
     */
    public void startEdit() {
        editor = prefs.edit();
    }

    public JSONObject readJsonFile() {
        if (!storageMounted) {
            return null;
        }

        String final_path = "";
        // The shared path is the same for every package; otherwise the folder is named after this
        // app's package.
        if(QuickGameSDKImpl.isUseSharePath){
            final_path = "quickgame/linfo/com.torrora.sharepath";
        }else{
            final_path = "quickgame/linfo/".concat(context.getPackageName());
        }

        Log.d("QGSp","final_path="+final_path);
        File dir = new File(Environment.getExternalStorageDirectory(), final_path);

        if (!dir.exists()) {
            Log.d("QGSp","dir not exists,start mkdirs.");
            dir.mkdirs();
        }
        final File cfgFile = new File(dir, "info.qg");

        // A missing or empty file counts as an empty object, and so does unreadable or malformed
        // content in the catch below.
        if (!cfgFile.exists() || cfgFile.length() == 0) {
            return new JSONObject();
        }
        JSONObject json = null;
        // read the json file
        try (FileInputStream fis = new FileInputStream(cfgFile)) {
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream readText = new ByteArrayOutputStream();
            while ((len = fis.read(buffer)) != -1) {
                readText.write(buffer, 0, len);
            }
            json = new JSONObject(readText.toString());
        } catch (Exception e) {
            e.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }

    public void putString(String key, String value) {

        Log.d("QGSp","putString -- key:"+key);

        // Removing first clears any old entry under the key in both stores before the new value is
        // set.
        remove(key);

        editor.putString(key, value);

        if (!storageMounted) {
            return;
        }

        try {
            sectionJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(String key, String defValue) {

        Log.d("QGSp","getString -- key:"+key+",value:"+defValue);

        // Reads the file's section only when it is newer. A key missing there falls back to prefs,
        // and a failed read there returns defValue.
        if (preferLocal) {
            return prefs.getString(key, defValue);
        }

        if (!storageMounted) {
            return defValue;
        }

        if (sectionJson.has(key)) {
            try {
                return sectionJson.getString(key);
            } catch (JSONException e) {
                QGLog.LogException(e);
            }
        } else {
            return prefs.getString(key, defValue);
        }

        return defValue;
    }

    public void putLong(String key, long value) {

        remove(key);

        editor.putLong(key, value);

        if (!storageMounted) {
            return;
        }

        try {
            sectionJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void remove(String key) {
        Log.e("QGSP","remove");
        editor.remove(key);

        if (!storageMounted) {
            return;
        }

        if (sectionJson.has(key)) {
            sectionJson.remove(key);
        }
    }

    public void commit() {
        Log.e("QGSP","commit");
        // Both stores get the same timestamp, so a later construction reads prefs unless the file
        // is written again after this commit.
        putLong("update_time", System.currentTimeMillis());

        editor.commit();

        if (!storageMounted) {
            return;
        }
        // An empty section is not written; prefs has already been committed above.
        if (sectionJson.length() == 0) {
            return;
        }

        String final_path = "";
        if(QuickGameSDKImpl.isUseSharePath){
            final_path = "quickgame/linfo/com.torrora.sharepath";
        }else{
            final_path = "quickgame/linfo/".concat(context.getPackageName());
        }

        Log.d("QGSp","final_path="+final_path);

        File dir = new File(Environment.getExternalStorageDirectory(), final_path);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File f = new File(dir, "info.qg");

        // write to json file
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Writes every section held in rootJson, not only this one, encoded with the platform
            // default charset.
            fos.write(rootJson.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
